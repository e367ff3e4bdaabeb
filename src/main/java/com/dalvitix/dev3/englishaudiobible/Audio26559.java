/*
 * Runs an audio playlist screen made of a RecyclerView of tracks, a control bar with seek bar,
 * times and mode buttons, and a context menu for each track. Playback goes through a bound
 * AudioService, and downloads go through an AudioCacheService that is both started and bound. Both
 * services are bound, and three local broadcast receivers registered, in onStart; onStop undoes
 * all of it. An expandable playlist is requested from Audio26559_PlaylistManager, whose broadcasts
 * hand the list back, while a static list is built from resource arrays in onCreate.
 * PlaylistSyncTask reconciles cache entries in the background, and the repeat and shuffle modes
 * persist in shared preferences.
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
 * The adapter created in updateAdapter gets this activity as its first three arguments, so the
 * list rows call back into onTrackClicked and onCreateTrackContextMenu. The control bar buttons
 * all share onClick, which tells them apart by view id.
 */
public class Audio26559 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener,
        ContextMenuHelper.ContextItemCallback
{

    /*****************************************************************
     Instance variables
     *****************************************************************/
    private static boolean firstRunFlag = true;

    /**
     * Activity helper (onscreen instructions)
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Background color of the music controls
     */
    private int toolbarBackgroundColor;

    /**
     * Status bar text
     */
    private String statusText;

    /**
     * Local broadcast receiver to listen to AudioService events
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Local broadcast receiver to listen to SetRingtoneService events
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /*****************************************************************
         Overridden methods
         *****************************************************************/
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService,
            // and unregistered in onStop. setAsRingtone is what starts that service.
            final String action = intent.getAction();

            // Neither a set ringtone nor an error leads to any action here
            if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
            }

        } // ends onReceive

    } // ends SetRingtoneReceiver

    /**
     * Broadcast manager to receive local broadcasts
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Local broadcast receiver to listen to SetRingtoneService events
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Local broadcast receiver to listen to PlaylistManager events
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcast receiver to listen to PlaylistManager events
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Receiver for broadcasts from PlaylistManager
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Which event occurred?
            String action = intent.getAction();

            // Sent after loadPlaylistWithMaxAge asks the manager to load. The new list is not
            // carried in the intent; it is read from
            // Audio26559_PlaylistManager.getCurrentPlaylist().
            if ("com.dalvitix.dev3.englishaudiobible.Audio26559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Should the audio service get the loaded list afterwards?
                boolean updateService = true;

                // updateService ends up true only when the service is connected and either has no
                // playlist or holds one that isSameAs the list shown before this load. The guarded
                // block below therefore never touches a service that is busy with another list. A
                // null audioService forces false, so the later calls on the service never
                // dereference null.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSameAs(currentPlaylist))) {
                    updateService = false;
                }

                // Have to get repeat mode and shuffle mode before
                // loading, as this information isn't in the save file
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both getters read the shared preferences first, so the user's saved choice
                // survives the replacement of the playlist object.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Load the new playlist data
                Playlist newList = Audio26559_PlaylistManager.getCurrentPlaylist();

                // A null list leaves currentPlaylist, the adapter and the service untouched and
                // skips the whole UI refresh.
                if (newList != null) {

                    // Get the repeat and shuffle modes back
                    currentPlaylist = newList;
                    // The modes are put back onto the new object because the saved file does not
                    // carry them.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // currentPlaylist has just been replaced, so inside syncServicePlaylist the
                    // argument and currentPlaylist are the same object. With a connected service,
                    // that method ends by giving this list to the service.
                    syncServicePlaylist(currentPlaylist);

                    // Update the GUI
                    updateAdapter();
                    // updateModeIndicators reads the modes from the preferences again, the same
                    // source that was used above.
                    updateModeIndicators();
                    // savePlaylist hands currentPlaylist to the manager and starts its SAVE
                    // action, so the list just loaded is written back to the json file, now
                    // carrying this activity's modes.
                    savePlaylist();

                    if (updateService) {
                        // In this class, every time a list is handed to the service, startPosition
                        // is also set to 0.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes the seek bar, times, title and buttons, because the list shown may
                    // now be the one the service plays.
                    updatePlayerUi();

                    // If the user paused playback,
                    // make the time text flash
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        // Mirrors the Paused case of AudioServiceReceiver, so a paused list that
                        // finishes loading late still shows the flashing time.
                        startTitleBlink();
                    }

                }

            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio26559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The expandable playlist wasn't available
                // from the local cache, so try and expand it
                expandPlaylist();

            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio26559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Should the audio service get the expanded list afterwards?
                boolean updateService = true;

                // Uses the same test as the loaded case: a null service, or a service playing
                // another list, leaves updateService false.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSameAs(currentPlaylist))) {
                    updateService = false;
                }

                // Have to get repeat mode and shuffle mode before
                // loading, as this information isn't in the save file
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Load the new playlist data
                Playlist newList = Audio26559_PlaylistManager.getCurrentPlaylist();

                // This branch calls neither savePlaylist nor updatePlayerUi. expandPlaylist
                // already asked the manager to save after expanding, through the
                // SAVE_AFTER_EXPANDING extra.
                if (newList != null) {

                    // Get the repeat and shuffle modes back
                    currentPlaylist = newList;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // The order matches the loaded case: the list is replaced, the modes are
                    // restored, and the service is synced before the adapter sees the list.
                    syncServicePlaylist(currentPlaylist);

                    // Update the GUI
                    updateAdapter();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                }

                // Runs even when no list came back, so the refresh action stops animating after
                // every finished expansion, whether it succeeded or not.
                stopRefreshAnimation();

            }
            else if (!"com.dalvitix.dev3.englishaudiobible.Audio26559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.dalvitix.dev3.englishaudiobible.Audio26559.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the remaining actions only ERROR is acted on; PLAYLIST_SAVED needs no UI
                // change. The STATUS extra must name a PlaylistStatus constant, because valueOf
                // throws for any other string.
                String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    // Only ERROR_EXPANDING changes the UI, by ending the refresh animation that
                    // expandPlaylist started. Save and load errors return without any visible
                    // change, and other statuses break out with nothing done.
                    switch (playlistStatus) {

                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;

                    } // ends switch

                }

            }

        } // ends onReceive

    } // ends PlaylistManagerReceiver

    /**
     * Local broadcast receiver to listen to AudioCacheService events
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /*****************************************************************
         Overridden methods
         *****************************************************************/
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    } // ends AudioCacheServiceReceiver

    /**
     * Background task to synch the playlist with the cached data.
     */
    final class PlaylistSyncTask extends AsyncTask {

        /**
         * Set by startPlaylistCacheTask before execute. doInBackground reads this activity's
         * playlist and service fields on a worker thread, while onPostExecute touches the views on
         * the UI thread.
         */
        Audio26559 activity;

        /**
         * Called on the UI thread after this task.
         *
         * @param result Value returned by the task
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so the cast and the unboxing below
            // cannot fail.
            Boolean isChanged = (Boolean) result;

            // If the cache states changed, then refresh the list
            if (!isCancelled() && isChanged && (activity.recyclerView != null)) {
                // The list is redrawn only when the run was not cancelled, something changed, and
                // the RecyclerView still exists.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    // A single notifyDataSetChanged redraws every row, because the task does not
                    // record which entries changed.
                    adapter.notifyDataSetChanged();
                }

            }

        } // ends onPostExecute

        /**
         * Checks each item's cache entry against the files on disk and, when the audio service is
         * connected, against its playing state; it then reports whether any entry was corrected.
         * isCancelled is polled before each item, so a cancelled run stops early, and
         * onPostExecute drops its partial result.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.currentPlaylist;
            boolean playlistChanged = false;

            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Both settings are read once per run, so a change made during the scan takes
                // effect on the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // isLoaded tells whether the service plays this very list. Only then can an
                    // item of this list be the service's active track.
                    boolean isLoaded = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the playing item is AudioItem.empty().
                    // Every use of isCurrent below is paired with isLoaded, so no item of this
                    // list is treated as active in that case.
                    AudioItem playingItem = isLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    playlistChanged = false;

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem current = activity.currentPlaylist.getItem(i);

                        if (current != null) {
                            // The item's uri keys every cache-service call below, while the
                            // entry's own fileName is the local path tested by
                            // isCachedFileAvailable.
                            String fileName = current.uri;
                            boolean isCurrent = current.isSameAs(playingItem);

                            // Check if existing state data is inconsistent
                            if (activity.audioCacheService.hasEntry(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);

                                // An entry flagged as cached loses the flag when its file is gone
                                // or caching is disabled. Example: caching off and the file
                                // present gives cacheEnabled false, so setInCache(false) runs and
                                // the row is refreshed.
                                if (cacheItem.cached) {

                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setInCache(fileName, false);
                                        playlistChanged = true;
                                    }

                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setInCache(fileName, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }

                                    playlistChanged = true;
                                }

                                // The state tested next is the one read from cacheItem before the
                                // corrections above.
                                CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED entry starts downloading only when auto-download is on,
                                // and only for downloadable items that are not live streams. This
                                // does not set playlistChanged, so the row is not redrawn for it.
                                if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED)) {

                                    // Live streams cannot be downloaded
                                    if (current.isDownloadable() && !current.type.isLiveStream()) {
                                        activity.audioCacheService.download(current.uri, false);
                                    }

                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!isLoaded || !isCurrent)) {
                                    activity.audioCacheService.setState(fileName, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }

                            }

                            // Reflect the state of the audio service's active track
                            if (isLoaded && isCurrent) {

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(fileName, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setState(fileName, CacheItem.CacheState.PLAYING);
                                    }

                                }
                                else {

                                    // When the service is neither playing nor paused, the entry
                                    // keeps its state and the loop moves on to the next item
                                    // without marking a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    activity.audioCacheService.setState(fileName, CacheItem.CacheState.PAUSED);
                                }

                                playlistChanged = true;
                            }

                        }

                    }

                }
                else {
                    // Without a service, only the cached flag and the DOWNLOADED state are
                    // reconciled, using the same rules as the branch above. Playing states and
                    // queued downloads are left alone.
                    int count = activity.currentPlaylist.size();
                    playlistChanged = false;

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem current = activity.currentPlaylist.getItem(i);

                        if (current != null) {
                            String fileName = current.uri;

                            if (activity.audioCacheService.hasEntry(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);

                                // A cached entry whose file exists while caching is on is already
                                // consistent, so it is skipped without a change.
                                if (cacheItem.cached) {

                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setInCache(fileName, false);
                                }
                                else {

                                    // Entries that are neither cached nor DOWNLOADED are
                                    // consistent as far as this pass checks, so they are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setInCache(fileName, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }

                                }

                                // Reached only after one of the corrections above, so every
                                // correction marks the list as changed.
                                playlistChanged = true;
                            }

                        }

                    }

                }

            }
            else if (activity.currentPlaylist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Stays false when the playlist or the cache service is missing, so onPostExecute then
            // leaves the list as it is.
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() {
        }

    } // ends PlaylistSyncTask

    /**
     * Handle to the synch task that synchronizes the
     * cached data with the playlist
     */
    private PlaylistSyncTask playlistSyncTask;

    /**
     * Handle to the layout for the track info dialog
     */
    private View trackInfoView;

    /**
     * The scroll position of the track info vertical scroll bar
     */
    int trackInfoScrollY;

    /**
     * Title text for the currently loaded track info
     */
    String trackInfoTitle;

    /**
     * Album text for the currently loaded track info
     */
    String trackInfoAlbum;

    /**
     * Artist text for the currently loaded track info
     */
    String trackInfoArtist;

    /**
     * Released date text for the currently loaded track info
     */
    String trackInfoYear;

    /**
     * Stream status text for the currently loaded track info
     */
    String trackInfoShoutcast;

    /**
     * Description text for the currently loaded track info
     */
    String trackInfoDescription;

    /**
     * The track that was selected for getting information
     */
    AudioItem pendingAudioItem;
    /**
     * Set when onPrepareDialog starts a metadata or info request for the status dialog. It is
     * cleared by showTrackInfo when the answer arrives, and cancelled when the status dialog is
     * cancelled or in onDestroy.
     */
    TrackInfoTask pendingTrackInfoTask;

    /**
     * URL whose stream information could last not be read
     */
    volatile String lastInvalidInfoUrl;

    /**
     * Flag indicating that the playlist can be expanded
     */
    private boolean playlistExpandable;

    /**
     * Flag indicating that playback should start automatically for a new service connection
     */
    private boolean autoPlayPending;

    /**
     * Flag indicating that the activity is being retained across a configuration change
     */
    private boolean activityRetained;

    /**
     * Recycler view that will hold the data
     */
    protected RecyclerView recyclerView;

    /**
     * LayoutManager to manage the layout for the list
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Handle on the refresh action menu item for
     * animation during the refresh operation
     */
    private MenuItem refreshMenuItem;

    /**
     * Flag indicating that when the refresh action
     * becomes ready, its animation should be started
     */
    private boolean startProgressWhenReady;

    /**
     * Flag indicating if the refresh action is needed
     */
    private boolean needRefreshAction;

    /**
     * Flag indicating that the track info dialog is visible,
     * which must be restored after a configuration change
     */
    boolean showingTrackInfo;

    /**
     * Handle to the currently active playlist
     */
    private Playlist currentPlaylist;

    /**
     * Cache helper, released when the cache service disconnects
     */
    private TrackInfoLoader cacheMonitor;

    /**
     * The current audio server connection
     */
    private AudioService audioService;

    /**
     * Flag indicating if the activity is bound to the AudioCacheService
     */
    private boolean cacheServiceBound;
    /**
     * Taken from the binder when the cache service connects. The calls below test it for null and,
     * where they can, send an intent to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;

    /**
     * Service connection for the audio service
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // audioService and serviceBound are set before updatePlayerUi, which shows the player
        // state only when the service exists and plays this activity's list.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; the checks that follow allow the reference it
            // yields to be null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

            // If the user paused playback,
            // make the time text flash
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTitleBlink();
            }

            // Syncing the lists and honouring an auto-play request both need a service and a
            // playlist. Without a playlist, the request waits for updateAdapter to run once the
            // list arrives.
            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist servicePlayList = audioService.getPlaylist();

                // A null or empty service playlist counts as no list at all, and the else branch
                // replaces it with this activity's list.
                if ((servicePlayList != null) && (servicePlayList.size() != 0)) {

                    // If the lists match, use the service's instance so
                    // that its dynamic playlist data won't be lost
                    if (currentPlaylist.isSameAs(servicePlayList)) {
                        // From here on, this activity and the service share one Playlist object,
                        // so the adapter must also be switched to it.
                        currentPlaylist = servicePlayList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Update the adapter with the service's playlist instance
                        PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (trackAdapter != null) {
                            trackAdapter.setPlaylist(servicePlayList);
                        }

                    }

                }
                else {

                    // No current playlist, so send this activity's playlist
                    // to the audio service
                    audioService.setPlaylist(currentPlaylist);
                    // The same start position and auto-resume setting are used whenever this
                    // activity hands the service a list before playing.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // If there was a request to auto-play, start playing
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }

                    // Consume the auto-play track request
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }

            }

            // Update the shuffle and repeat mode indicators
            updateModeIndicators();
        } // ends onServiceConnected

        // Only serviceBound is reset here; the audioService reference stays until onDestroy clears
        // it.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

    };

    /**
     * Service connection for the AudioCacheService
     */
    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Without the cache service nothing can be checked; the cache connection callback and
        // updateAdapter call this method again. A running task is cancelled with interruption and
        // replaced, because an AsyncTask instance can be executed only once. The old task stops at
        // its next isCancelled check.
        if (audioCacheService != null) {
            if (playlistSyncTask != null) {
                playlistSyncTask.cancel(true);
            }
            playlistSyncTask = new PlaylistSyncTask();
            playlistSyncTask.activity = this;
            playlistSyncTask.execute();
        }
    }

    /**
     * Bound in every onStart, after the service has also been started, and unbound in every
     * onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected first, then this activity's own cache file is
            // loaded into the service. The sync task starts only after both calls.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio26559_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag and cacheMonitor are reset; audioCacheService keeps its last
            // reference.
            cacheServiceBound = false;
            cacheMonitor = null;
        }

    };

    /**
     * Local broadcast receiver to listen to AudioService events
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /*****************************************************************
         Overridden methods
         *****************************************************************/
        @Override
        public void onReceive(Context context, Intent intent) {

            // What was the event?
            String action = intent.getAction();

            // Only react if this activity's playlist is playing
            if (!isPlayingCurrentPlaylist()) {
                // Broadcasts that arrive while the service plays another list, or while no service
                // is connected, change nothing here.
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant, because valueOf throws for a
                // missing or unknown name.
                String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {

                    // A new track is about to play: its now-playing text becomes the title, the
                    // pause button shows, and any pause flashing stops. The slider and time are
                    // zeroed so the previous track's position is not left on screen.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);
                        stopTitleBlink();

                        // Ensure slider and timer are reset
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the seek bar and time, shows the play button, and leaves the
                    // time text steady.
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        stopTitleBlink();

                        // If a track was shown, clear the track title
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // updatePlayerUi reads the duration and position again and starts the
                    // one-second progress updates.
                    case Playing:
                        updatePlayerUi();
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        break;

                    // Pause does not zero the slider, so the position stays visible while the time
                    // text flashes.
                    case Paused:

                        // Show the play button again so
                        // that the user can resume playing
                        setPlayPauseVisible(false);

                        // Make the time text flash during a pause
                        startTitleBlink();
                        break;

                    default:
                        break;

                } // ends switch

                // Update the current track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {

                // Update the seek bar and current track time
                if (seekBar != null) {
                    // The same value drives both the seek bar and the time text. It must therefore
                    // use the units of getDuration, which updatePlayerUi sets as the seek bar
                    // maximum.
                    int progress = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }

            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Update the current track title
                String trackTitle = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");

                // A missing or empty text shows no_track. A real title is blanked when the service
                // has already stopped and a track title is on screen, matching the Stopped case.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {

                    // Playback has stopped, so blank out the title
                    trackTitle = "";
                }

                setTrackTitle(trackTitle);

            }
            else if (!"com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {

                // Display the error message in the track title text
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");

                // Of the remaining actions only ERROR is shown. The error message replaces the
                // title and becomes statusText, so it is also saved across a configuration change.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

            }

        } // ends onReceive

    } // ends AudioServiceReceiver

    /**
     * Handler used for posting UI updates
     */
    private final Handler mainHandler = new Handler();

    /**
     * Timer that makes the current time text blink
     */
    private BlinkTimer titleBlinker = new BlinkTimer(
            new Runnable() {

                // Each run applies the current blinkVisible and then flips it, so successive runs
                // alternate. The first run hides the text, because blinkVisible starts false.
                @Override
                public final void run() {
                    if (currentTimeView != null) {

                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        // Only toggle after using the original value
                        blinkVisible = !blinkVisible;
                    }

                }

            }
    );

    /**
     * Index of the track that the audio service will start, if it isn't already playing
     */
    private int autoPlayTrackIndex = -1;

    /**
     * The index handed to TrackLabels.getLabel to build share text when no text can be built from
     * a track.
     */
    private int currentTrackIndex = -1;

    /**
     * Context menu selection waiting for a permission
     */
    private int pendingGroupId = -1, pendingItemId = -1;

    /**
     * Active player type
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Handle on the SeekBar representing the current position in the content
     */
    private SeekBar seekBar;

    /**
     * Handle on the TextView displaying the current time into the content
     */
    private TextView currentTimeView;

    /**
     * Handle on the TextView displaying the current length of the content
     */
    private TextView totalTimeView;

    /**
     * Handle on the TextView displaying the current status of the content
     */
    private TextView trackTitleView;

    /**
     * Handle on the play button of the player
     */
    private ImageButton playButton;

    /**
     * Handle on the pause button of the player
     */
    private ImageButton pauseButton;

    /**
     * Reused toast for short messages
     */
    private Toast toast = null;

    /**
     * Color used for the button and info text accents
     */
    private int accentColor = -536870913;

    /**
     * The tint for mode indicators whose mode is off. It starts at the same value as accentColor
     * until applyThemeColors derives it from the toolbar theme.
     */
    private int iconTintColor = -536870913;

    /**
     * Keys used for saving playlist data to the preferences
     */
    private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Both keys store enum constant names in the preferences from getPrefs; getRepeatMode and
     * getShuffleMode parse them back with valueOf.
     */
    private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Flag indicating if the activity is bound to the AudioService
     */
    private boolean serviceBound = false;

    /**
     * Flag indicating if binding to the service has been requested so that
     * multiple pending requests are not sent out.
     */
    private boolean bindRequested = false;

    /**
     * Flag indicating if ringtones can be saved from this activity
     */
    private boolean ringtoneEnabled = false;

    /**
     * Flag indicating if notifications can be saved from this activity
     */
    private boolean notificationEnabled = false;

    /**
     * Flag indicating if alarms can be saved from this activity
     */
    private boolean alarmEnabled = false;

    /**
     * Flag indicating if tracks can be shared from the context menu
     */
    private boolean shareEnabled = true;

    /**
     * Flag indicating if the share action is shown in the options menu
     */
    private boolean shareActionEnabled = true;

    /**
     * Stores the current state of the blinking text
     * over the course of the blink cycle
     */
    private boolean blinkVisible = false;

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
        return getString(R.string.Audio26559_activity_title);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Controls are wired and state is restored here, but no service is bound until onStart.
        // Auto-play is therefore resolved later, in onServiceConnected or updateAdapter.
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager to receive pushes
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title in the activity's toolbar
        setActivityTitle(R.string.Audio26559_activity_title);

        // The music controls live in a ViewStub that is inflated once here. The stub is hidden if
        // inflation yields no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {

            // Inflate the music controls
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps any id that the music_controls layout gives its own root, instead of
            // replacing it with an id assigned by the stub.
            stub.setInflatedId(View.NO_ID);

            // Hide the music controls if there is an inflation problem
            View result = stub.inflate();

            if (result == null) {
                stub.setVisibility(View.GONE);
            }

        }

        // Setup UI views
        if (playButton == null) {
            // The buttons are looked up here or later by setPlayPauseVisible. Each lookup runs
            // only while the field is still null.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Build the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager to show the tracks in a simple list
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Is this a configuration change? If so,
        // restore the displayed data
        boolean trackInfoPending;

        // The keys match those written in onSaveInstanceState. Without a bundle nothing is
        // restored, and no track info counts as pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");

            // A saved pendingAudioItem means an info request was in flight during the
            // configuration change. It counts as pending track info, so the load below passes a
            // max age of 0 instead of one day.
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingAudioItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The scroll position defaults to 0 when the dialog was not showing at save time,
            // since the key is then absent.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restores the title text at once; updatePlayerUi may replace it later.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A requested refresh animation waits until onCreateOptionsMenu finds the refresh
            // item.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent launchIntent = getIntent();

        // Find out which track to play automatically
        if (launchIntent != null) {
            // -1, the default, means no auto-play track. Any other index is played once the
            // service connects or the list arrives.
            autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Only the index from the intent can request auto-play at creation; the index-less request
        // starts cleared.
        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent; its next
        // broadcast delivers the list to PlaylistManagerReceiver.
        if (!Audio26559_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio26559_track_types,
                    R.array.Audio26559_track_files
            );

            if (playlistExpandable) {
                // needRefreshAction keeps the refresh item in the options menu. The age limit used
                // below is 86400000 ms, that is 24 × 60 × 60 × 1000, or one day.
                needRefreshAction = true;

                // Load the cached playlist if it is less than one day old,
                // or whatever is cached when restoring the track info
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {

                // Just a static song list, so read the resources directly
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // expandPlaylist gives its expander the same path.
                builder.path = "Audio26559/playlist_254216_214224_26559";

                // The four arrays are parallel, giving each track its file, title, description and
                // type.
                Playlist.PlaylistExpander expander = builder.addTracks(
                        this,
                        R.array.Audio26559_track_files,
                        R.array.Audio26559_track_titles,
                        R.array.Audio26559_track_descriptions,
                        R.array.Audio26559_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // Both builders in this class use the class name as the playlist id.
                expander.id = getClass().getName();
                currentPlaylist = expander.build();

                // updateAdapter shows the static list at once; its auto-play block waits for a
                // connected service.
                updateAdapter();
            }

        }
        else {

            // This setting only matters the first time
            // the list is loaded
            if (savedInstanceState == null) {
                // With a bundle, playlistExpandable and needRefreshAction keep their restored
                // values; only a fresh start computes them here.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio26559_track_types,
                        R.array.Audio26559_track_files
                );
            }

            // Animate the refresh action while the playlist is expanding
            if (Audio26559_PlaylistManager.isExpanding(this)) {
                // A refresh that started before a configuration change keeps animating.
                startRefreshAnimation();
            }

        }

        // The hardware volume keys then control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display currentDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (currentDisplay != null) {
            // Stored once, when the activity is created.
            lastRotation = currentDisplay.getRotation();
        }

        // -1 makes applyThemeColors derive the accent from the toolbar theme.
        applyThemeColors(-1);

    } // ends onCreate

    /**
     * The display rotation at creation time
     */
    private int lastRotation = -1;

    /**
     * Applies the current theme colors to the related
     * UI views that aren't handled by the default style.
     *
     * @param defaultColor The accent color to apply, or -1 to take it from the theme
     */
    private void applyThemeColors(int defaultColor) {

        // Get the accent color
        if (defaultColor == -1) {
            // -1 is the sentinel for deriving the color, so opaque white, which is -1 as a packed
            // int, cannot be passed as an explicit accent.
            int titleBarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            // Without a toolbar theme attribute, accentColor keeps its current value.
            if (titleBarThemeAttr != 0) {
                accentColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, titleBarThemeAttr)
                );
            }

        }
        else {
            accentColor = defaultColor;
        }

        // iconTintColor starts equal to accentColor and becomes the theme's inactive variant of it
        // when the toolbar theme exists. The shuffle and repeat indicators use it while their mode
        // is off.
        iconTintColor = accentColor;

        int titleBarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (titleBarThemeAttr != 0) {
            iconTintColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, titleBarThemeAttr),
                    accentColor
            );
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            // SRC_IN recolors the icon's opaque pixels with the accent and keeps its shape.
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

    }

    /**
     * Applies the theme colors to the music controls.
     *
     * @param backgroundColor Background color for the music controls, or -1 to keep it
     * @param accentColor     Color to use for the controls and texts
     */
    @Override
    protected final void applyColors(int backgroundColor, int accentColor) {

        // -1 keeps the current background. Any other value is stored and painted on the music
        // controls, and the accent is applied either way.
        if (backgroundColor != -1) {
            toolbarBackgroundColor = backgroundColor;

            // Apply background to the music controls view
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarBackgroundColor);
            }

        }

        // Apply the color accents
        applyThemeColors(accentColor);
    }

    private static String getEventName() {
        // Returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        // Runs on every start: it binds both services, registers three local receivers, and then
        // refreshes the controls.
        super.onStart();

        // Update the player type
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent playIntent = new Intent(
                    "com.dalvitix.dev3.englishaudiobible.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );

            // The START action and a PLAYER_TYPE of 0 match the values the play button sends.
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        // Starting the service before binding keeps it alive after onStop unbinds.
        bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered once per start. onStop unregisters it and sets
        // the field to null, so the next onStart registers a fresh one.
        if (audioServiceReceiver == null) {

            // Create the receiver that will listen to AudioService events
            IntentFilter filterAudioService = new IntentFilter(
                    "com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED"
            );

            filterAudioService.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterAudioService.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            filterAudioService.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            filterAudioService.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            // The same default category is added to each of the three filters.
            filterAudioService.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filterAudioService
                );
            }

        }

        if (setRingtoneReceiver == null) {

            IntentFilter filterRingtone = new IntentFilter(
                    "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET"
            );

            filterRingtone.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filterRingtone.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        filterRingtone
                );
            }

        }

        if (playlistManagerReceiver == null) {
            IntentFilter currentIntentFilter = new IntentFilter(
                    "com.dalvitix.dev3.englishaudiobible.Audio26559.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );

            currentIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            currentIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26559.PlaylistManager.broadcast.PLAYLIST_SAVED");
            currentIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            currentIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26559.PlaylistManager.broadcast.ERROR");
            currentIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        currentIntentFilter
                );
            }

        }

        // Runs before the bind completes. On a first start audioService is null and the no-track
        // state shows; on a restart it still holds the earlier reference.
        updatePlayerUi();
    } // ends onStart

    @Override
    protected void onRestart() {
        // Only expandable lists are reloaded here. After an EXPANDED status the list is expanded
        // again, after SAVED the saved file is loaded with the one-day limit, and other statuses
        // change nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus currentStatus = Audio26559_PlaylistManager.getStatus(this);

            if (currentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (currentStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }

        }

    } // ends onRestart

    @Override
    protected void onResume() {
        super.onResume();
    } // ends onResume

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // savePlaylistState runs on every pause, so the scroll position that updateAdapter
        // restores is always the latest one.
        super.onPause();

        // Save the list position and the playlist state
        savePlaylistState();

        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it again before a
        // configuration change.
        activityRetained = false;

    } // ends onPause

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    } // ends refreshAds

    @Override
    protected void onStop() {
        // Saves the expandable list unless the manager is busy saving or expanding. It then
        // cancels the sync task, unbinds both services, and unregisters the receivers.
        super.onStop();

        // Save any changes back to the playlist file.
        if (playlistExpandable && !Audio26559_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The task reads this activity's fields on a worker thread, so it is stopped before the
        // services go away.
        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        // The binding is undone, completed or still pending. That is also the only place where
        // bindRequested is reset.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onStart binds the cache service on every start, so this unbind pairs with that call.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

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

        // Release the widget references
        trackTitleView = null;
        // Like trackTitleView, the seek bar is looked up again by updatePlayerUi or resetSeekBar
        // after the next start.
        seekBar = null;

        // A refresh that is still running stops animating; onCreate restarts the animation if the
        // manager is still expanding.
        stopRefreshAnimation();

    } // ends onStop

    @Override
    protected void onDestroy() {

        // Cancel any running track info request
        if (pendingTrackInfoTask != null) {
            // An info request still running is cancelled and dropped.
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }

        pendingAudioItem = null;
        audioService = null;

        if (titleBlinker != null) {
            // The blink timer is always stopped here, whereas stopTitleBlink stops it only when
            // the time view exists.
            titleBlinker.stop();
        }
        super.onDestroy();

    } // ends onDestroy

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the retained case; onPause clears the flag again.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // ends onRetainCustomNonConfigurationInstance

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Saves the track info texts, the dialog state and the refresh flags under the keys that
        // onCreate reads back.
        super.onSaveInstanceState(savedState);

        if (pendingAudioItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        // Written even when null, so a restored activity starts with the same lastInvalidInfoUrl.
        savedState.putString("LastBad7Html", lastInvalidInfoUrl);

        // Save state related to track info
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it shows. Otherwise the key
        // is absent and onCreate falls back on 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the refresh action UI data
        savedState.putBoolean(
                "StartProgressWhenActionReady",
                startProgressWhenReady
        );

        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The title text survives rotation and is shown again in onCreate before the service
        // reconnects.
        savedState.putString("StatusText", statusText);

    } // ends onSaveInstanceState

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    } // ends onRestoreInstanceState

    private void expandPlaylist() {

        // Stores a new list as the manager's current playlist, built from an expander that has
        // only a path, load mode, modes and id. It then starts the EXPAND action with the resource
        // array ids and the file name. The answer arrives as PLAYLIST_EXPANDED or ERROR in
        // PlaylistManagerReceiver.
        Intent expanderIntent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.Audio26559.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio26559_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio26559/playlist_254216_214224_26559";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The modes set on the expander come from the preferences, like those the receiver
        // restores after expanding.
        Audio26559_PlaylistManager.setCurrentPlaylist(expander.build());

        expanderIntent.putExtra(
                "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio26559_track_files
        );

        expanderIntent.putExtra(
                "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio26559_track_titles
        );

        expanderIntent.putExtra(
                "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio26559_track_descriptions
        );

        expanderIntent.putExtra(
                "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio26559_track_types
        );

        expanderIntent.putExtra(
                "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio26559_playlist.json"
        );

        // With this flag set, the manager is asked to save the expanded list, so the expanded
        // branch of the receiver does not save again.
        expanderIntent.putExtra(
                "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );

        // The expansion runs in the manager service, so this returns before any list arrives.
        startService(expanderIntent);

        // Ensure the user is aware that data is loading
        startRefreshAnimation();

    } // ends expandPlaylist

    private void updateAdapter() {

        // Does nothing before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }

        // Does an adapter need to be created?
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as its three listeners; later
            // calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    currentPlaylist,
                    R.layout.audio_list_row_audio26559
            ));
        }
        else {
            PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (trackAdapter != null) {
                trackAdapter.setPlaylist(currentPlaylist);
            }

        }
        // Each new list is checked against the cache again.
        startPlaylistCacheTask();

        // Restore the saved scroll position
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // listIndex is the first fully visible row saved by savePlaylistState, or 0 when
            // nothing was saved.
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }

        }

        // If requested, start the track
        if ((currentPlaylist != null) && (audioService != null)) {

            // Same rule as in onServiceConnected: play only if the service is stopped, or paused
            // on another list, and then consume the index.
            if (autoPlayTrackIndex >= 0) {
                boolean isPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrackIndex);
                }

                // Consume the auto-play track request
                autoPlayTrackIndex = -1;
            }
            else {

                // Without a pending auto-play there is nothing more to do, and the return also
                // skips clearing the flag.
                if (!autoPlayPending) {
                    return;
                }

                boolean isPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }

            }

            // Consume the auto-play request
            autoPlayPending = false;
        }

    }  // ends updateAdapter

    @Override
    public final void onTrackClicked(int trackIndex) {

        // Make sure the selection was valid
        if (trackIndex < 0) {
            return;
        }

        // Start playing the requested track
        playTrack(trackIndex);

        getEventName();
        getString(R.string.Audio26559_activity_title);
        // The analytics event is sent for every valid click, even when playTrack returns without
        // playing.
        Analytics.trackEvent("Audio", "Play", "Audio26559");
    }

    /**
     * Starts playback of the track at the specified index in the playlist
     *
     * @param trackIndex Index of the track to play
     */
    private void playTrack(int trackIndex) {

        // Update the playlist's current track
        if (currentPlaylist != null) {
            // The list's current index moves even when the service is missing, so the row
            // selection follows the click.
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, not from currentPlaylist. A missing adapter or row
        // stops playback here.
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        // Don't play a null track or
        // if the service is not ready
        if ((audioItem == null) ||
                (audioService == null)) {
            return;
        }

        // The service gets this list before the play intent is sent, with position 0 and no
        // auto-resume; TRACK_INDEX then picks the track.
        audioService.setPlaylist(currentPlaylist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        Intent audioIntent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
        );

        audioIntent.putExtra(
                "com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                trackIndex
        );

        // Start playback
        startService(audioIntent);

        // The title view has to be looked up again
        trackTitleView = null;

        // Start listening to the audio service if not already
        if (!serviceBound) {
            bindRequested = true;
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }

        updatePlayerUi();

    } // ends playTrack

    /**
     * Holds the repeat and shuffle modes, while the list position and track state go to
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.dalvitix.dev3.englishaudiobible.AudioActivity",
                Context.MODE_PRIVATE
        );
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        // Update the audio service's playlist
        if (audioService != null) {
            // The service, this list and the indicator are updated before the mode is saved, so a
            // later getRepeatMode returns it even when no playlist exists.
            audioService.setRepeatMode(repeatMode);
        }

        // Update this activity's list
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        // Update the GUI
        updateRepeatIndicator(repeatMode);

        // Save the repeat mode setting
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(
                        REPEAT_MODE_KEY,
                        repeatMode.name()
                );
                // commit writes synchronously, so the new mode is stored before this method
                // returns.
                editor.commit();
            }

        }

        // Menu selections pass null, so only the indicator button shows a toast.
        if ((toastMessage != null) &&
                (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }

    } // ends setRepeatMode

    /**
     * Sets the shuffle mode to apply to both this activity's and
     * the underlying audio service's play lists.
     *
     * @param shuffleMode The shuffle mode to apply
     */
    private void setPlaylistMode(
            Playlist.ShuffleMode shuffleMode,
            String toastMessage) {

        // Update this activity's list
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;

            // Shuffle indices if needed
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling happens only when switching to SHUFFLE; switching back to SEQUENTIAL
                // only changes the mode flag.
                currentPlaylist.shuffle();
            }

        }

        // Update the audio service's playlist
        Playlist audioServiceList = audioService != null ? audioService.getPlaylist() : null;

        if (audioServiceList != null) {
            audioServiceList.shuffleMode = shuffleMode;

            // Shuffle the service's list too unless it shares
            // the order of this activity's list
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((currentPlaylist == null) ||
                            !audioServiceList.hasSameOrder(currentPlaylist))) {
                audioServiceList.shuffle();
            }

        }

        // Update the GUI
        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode setting
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(
                        PLAYLIST_MODE_KEY,
                        shuffleMode.name()
                );
                // Stored under PLAYLIST_MODE_KEY, so getShuffleMode reads it back on the next
                // start.
                editor.commit();
            }

        }

        if ((toastMessage != null) &&
                (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }

    } // ends setPlaylistMode

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // valueOf returns a constant or throws, so mode is null only when getPrefs yields
            // null. Only then do the playlist, the service or OFF supply the mode.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name()
            ));
        }
        else {
            mode = null;
        }

        if (mode == null) {

            // Get the value from the active playlists
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Same pattern as getRepeatMode, with SEQUENTIAL as the stored default and the final
            // fallback.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()
            ));
        }
        else {
            mode = null;
        }

        if (mode == null) {

            // Get the value from the active playlists
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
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
     * Saves the current list position and track state
     * to be applied the next time that this activity
     * starts up.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {

            // Get the first visible item so that it can be restored on startup
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // so 0 is stored.
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);

                    if (currentPlaylist != null) {
                        // playerState and currentTrack are written to the activity's own
                        // preferences, the playback state by its enum name.
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }

            }

        }

    } // ends savePlaylistState


    /**
     * Sets up the share and refresh items: share is pinned to the action bar or removed, and
     * refresh is kept only for an expandable list.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }

        }
        else {

            // No sharing, remove the menu item
            menu.removeItem(R.id.share);
        }

        // Show the refresh action if the playlist can be refreshed
        if (needRefreshAction) {
            // Keeping the item lets startRefreshAnimation and stopRefreshAnimation expand and
            // collapse its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the animation that was requested before
            // the action was created
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }

        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu is passed to the superclass's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(menuInflater, menu);
    } // ends onCreateOptionsMenu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Select the shuffle setting menu item
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubmenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem shuffleItem = shuffleSubmenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on
                );

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }

            }

        }

        // Select the repeat setting menu item
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();

            if (repeatSubmenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;

                // OFF and any other value keep the repeat_mode_off item checked.
                switch (mode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatItem = repeatSubmenu.findItem(repeatModeId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }

            }

        }

        return super.onPrepareOptionsMenu(menu);
    } // ends onPrepareOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {

            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();

                handled = true;
                break;

            case R.id.refresh: {

                // Save the current position and expand the playlist
                savePlaylistState();
                // The scroll position is saved before expanding, so updateAdapter can restore it
                // when the expanded list arrives.
                expandPlaylist();

                getEventName();
                getString(R.string.Audio26559_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio26559");
                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
                break;
            }

            case R.id.repeat_mode_all:

                // Each repeat item needs a playlist. Without one, handled stays false and the
                // superclass gets the item.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case R.id.repeat_mode_off:

                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case R.id.repeat_mode_single:

                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case R.id.share: {

                // Share the active track to other apps
                String listeningText = "";

                // With a track loaded in the service, its now-playing text is shared, plus the uri
                // for a remote item. Example: title T and remote uri U give the listening_to text
                // for T, a space, then U.
                if ((audioService != null) &&
                        audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.isRemote()) {

                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }

                        listeningText = listeningText + audioItem.uri;
                    }

                }
                else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {

                    // Nothing is playing, so share the selected track
                    listeningText = buildShareText(currentPlaylist.getCurrentItem());
                }

                // An empty text falls back on the label from TrackLabels.
                String shareText = listeningText.length() == 0
                        ? getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex))
                        : listeningText;

                // The text goes out as a plain ACTION_SEND with no chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            // handled stays false for both shuffle items, so after the mode change the item is
            // also passed to the superclass.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:

                // Send the stop intent to the service
                if (audioService != null) {
                    // Stopping goes through the service's own stop action, sent as a start
                    // request.
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    ));
                }

                handled = true;
                break;

            default:
                handled = false;
                break;

        } // ends switch

        // Unhandled items go to the superclass; handled ones return true.
        return handled || super.onOptionsItemSelected(item);
    } // ends onOptionsItemSelected

    /**
     * Returns true if the audio service is playing this activity's playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // The central guard of this class: true only with a connected service whose playlist
        // isSameAs this activity's list.
        return (audioService != null) &&
                (currentPlaylist != null) &&
                currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

        // An invalid position or a missing list leaves the menu empty.
        if ((currentPlaylist == null) ||
                !currentPlaylist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = currentPlaylist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Item ids carry the row position and group ids carry the action: 6 is track info, 1
            // ringtone, 2 notification, 3 alarm and 4 share. onContextItemSelected decodes both.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone option is only available on phones
        if (ringtoneEnabled && hasTelephony()) {
            // The ringtone item also needs a phone radio, matching the check in setAsRingtone.
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        // The last argument tells the helper whether this row is the track the service is on.
        // onContextItemSelected also handles groups 11 to 19, which this method does not add
        // itself.
        PlaylistAdapter.addCacheMenuItems(menu, position, audioItem, audioCacheService, audioService, isPlayingCurrentPlaylist() && currentPlaylist.isCurrentIndex(position));

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item ID holds the track index
        int itemId = item.getItemId();

        // -1 marks items that were not created for a row; they go to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // For track info, the item is stored and the status dialog is shown; onPrepareDialog then
        // starts the request for it.
        if (groupId == 6) {

            // Show the track info
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(itemId);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingAudioItem = audioItem;
                    showDialog(TRACK_INFO_STATUS_DIALOG);
                }

            }

            return true;
        }

        switch (groupId) {

            // Settings access is checked first. With it, the storage permission step runs; without
            // it, the user is sent to the system settings screen, whose result comes back in
            // onActivityResult.
            case 1:         // Setting track as a ringtone

                if (ringtoneEnabled) {

                    if (canWriteSettings()) {
                        requestSaveWithPermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }

                }

                return true;

            case 2:         // Setting track as a notification sound

                if (notificationEnabled) {

                    if (canWriteSettings()) {
                        requestSaveWithPermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }

                }

                return true;

            case 3:         // Setting track as an alarm sound

                if (alarmEnabled) {

                    if (canWriteSettings()) {
                        requestSaveWithPermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }

                }

                return true;

            // The share text comes from buildShareText, and an empty result falls back on the
            // label from TrackLabels.
            case 4:          // Share the track with other apps
                Intent shareIntent = null;

                if (shareEnabled) {

                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);

                        if (audioItem != null) {
                            String messageText = buildShareText(audioItem);

                            if (messageText.length() == 0) {
                                messageText = getString(
                                        R.string.listening_to,
                                        TrackLabels.getLabel(this, currentTrackIndex)
                                );
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                    }
                    else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }

                }

                return true;

            // Download and play: a PendingIntent for the PLAY action carries the track index,
            // playlist id, manager prefix, title, and a nested PendingIntent that loads the saved
            // playlist. It goes to the cache service, to be started once the download completes.
            // Without a bound cache service, the same request goes out as a DOWNLOAD intent.
            case 11:        // Download and play when downloaded

                if (currentPlaylist != null) {
                    AudioItem currentItem = currentPlaylist.getItem(itemId);

                    // Live streams cannot be downloaded
                    if ((currentItem != null) && currentItem.isDownloadable() &&
                            !currentItem.type.isLiveStream()) {
                        // Each download takes its own request code from RequestCodes.next(). With
                        // no FLAG_UPDATE_CURRENT, asking for a service PendingIntent whose intent is equal and
                        // whose code is the same returns the existing one, and extras are not
                        // compared. That existing intent would carry an earlier track's
                        // TRACK_INDEX.
                        int onCompleteRequestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String trackTitle = currentItem.title;

                        // Intent that starts playback when the download is complete
                        Intent audioIntent = new Intent(
                                "com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );

                        audioIntent.putExtra(
                                "com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                                itemId
                        );

                        audioIntent.putExtra(
                                "com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE",
                                0
                        );

                        if (playlist != null) {
                            audioIntent.putExtra(
                                    "com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
                                    playlist.id
                            );
                        }

                        audioIntent.putExtra(
                                "com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio26559_PlaylistManager.getActionPrefix()
                        );

                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            audioIntent.putExtra(
                                    "com.dalvitix.dev3.englishaudiobible.extra.TITLE",
                                    trackTitle
                            );
                        }

                        // Intent to load the playlist prior to audio playback
                        Intent loadIntent = Audio26559_PlaylistManager.createLoadIntent(this, "Audio26559_playlist.json");

                        // The load intent gets its own code from RequestCodes.next(), just as the
                        // play intent does, so neither matches an earlier PendingIntent.
                        audioIntent.putExtra(
                                "com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        PendingIntent.FLAG_IMMUTABLE
                                )
                        );

                        PendingIntent playIntent = PendingIntent.getService(
                                this,
                                onCompleteRequestCode,
                                audioIntent,
                                PendingIntent.FLAG_IMMUTABLE
                        );

                        if (playIntent != null) {

                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        currentItem.uri,
                                        false,
                                        true,
                                        playIntent
                                );
                            }
                            else {

                                // Without a bound cache service, the download is requested by
                                // intent, with AUTOPLAY true and the play PendingIntent attached.
                                Intent cacheIntent = new Intent(
                                        "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );

                                cacheIntent.putExtra(
                                        "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                        currentItem.uri
                                );

                                cacheIntent.putExtra(
                                        "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY",
                                        true
                                );

                                cacheIntent.putExtra(
                                        "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT",
                                        playIntent
                                );

                                startService(cacheIntent);
                            }

                            getEventName();
                            getString(R.string.Audio26559_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio26559");
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                    }

                }

                return true;

            // Download only: the same rules for live streams and the same choice between service
            // and intent apply, without auto-play.
            case 12:        // Download

                if (currentPlaylist != null) {
                    AudioItem currentItem = currentPlaylist.getItem(itemId);

                    // Live streams cannot be downloaded
                    if ((currentItem != null) && currentItem.isDownloadable() &&
                            !currentItem.type.isLiveStream()) {

                        if (audioCacheService != null) {
                            audioCacheService.download(currentItem.uri, false);
                        }
                        else {

                            Intent cacheIntent = new Intent(
                                    "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            cacheIntent.putExtra(
                                    "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                    currentItem.uri
                            );

                            cacheIntent.putExtra(
                                    "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY",
                                    false
                            );

                            startService(cacheIntent);
                        }

                    }

                }

                return true;

            // Cancelling needs a bound cache service; without one, the item does nothing.
            case 13:        // Stop the download

                if ((currentPlaylist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }

                }

                return true;

            // Groups 14 and 15 both play the row's track.
            case 14:
            case 15:        // Play the track
                playTrack(itemId);

                getEventName();
                getString(R.string.Audio26559_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio26559");

                return true;

            // Pause and stop act only when the service plays this list and the row is its current
            // track; otherwise the item is ignored.
            case 16:        // Pause the track if it is the current one

                if ((audioService != null) && (currentPlaylist != null) &&
                        currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    ));
                }

                return true;

            case 17:         // Stop the track if it is the current one

                if ((audioService != null) && (currentPlaylist != null) &&
                        currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    ));
                }

                return true;

            // Rewinding seeks the service to 0 when the row is the active track. In either case,
            // with a bound cache service, the stored progress of the row's uri is reset, and any
            // change redraws the list.
            case 18:        // Rewind the track to the start

                if ((audioService != null) && (currentPlaylist != null)) {
                    boolean changed = false;

                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    currentPlaylist.getUri(itemId),
                                    0
                            );
                        }

                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                currentPlaylist.getUri(itemId),
                                0
                        );
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    }

                }

                return true;

            // Deleting uses the bound cache service or, without it, a DELETE intent carrying the
            // row's uri.
            case 19:        // Delete the downloaded file

                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);

                    if (audioItem != null) {

                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {

                            Intent cacheIntent = new Intent(
                                    "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            cacheIntent.putExtra(
                                    "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                    audioItem.uri
                            );

                            startService(cacheIntent);
                        }

                    }

                }

                return true;

            default:
                return super.onContextItemSelected(item);

        } // ends switch

    }

    /**
     * Requests storage permission if needed before saving files.
     *
     * @param groupId the ID of the selected group (ringtone, notification, etc.)
     * @param itemId  the index of the item selected from the context menu
     */
    private void requestSaveWithPermission(int groupId, int itemId) {

        // Save the selection for use by the permission callbacks
        pendingGroupId = groupId;
        // The pending ids survive the permission dialogs and the settings screen, and each handled
        // outcome below resets them to -1.
        pendingItemId = itemId;

        // Without WRITE_EXTERNAL_STORAGE, the permission is requested, after a rationale when the
        // system advises one. With it, the sound is set at once.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {

                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                switch (which) {

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGroupId = -1;
                                        pendingItemId = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The group id doubles as the request code, so
                                        // onRequestPermissionsResult maps codes 1, 2 and 3 back to
                                        // ringtone, notification and alarm. Example: a
                                        // notification request uses code 2 and ends in
                                        // TYPE_NOTIFICATION.
                                        ActivityCompat.requestPermissions(
                                                Audio26559.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingGroupId
                                        );
                                        return;

                                    default:
                                        pendingGroupId = -1;
                                        pendingItemId = -1;
                                        return;

                                } // ends switch

                            } // ends onClick

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingGroupId = -1;
                                pendingItemId = -1;
                            } // ends onCancel

                        }
                );

                return;
            }

            // Requested directly, with the group id as the request code, just as after the
            // rationale.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    groupId
            );

            return;
        }

        // The permission has already been granted
        switch (groupId) {
            case 1:
                setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        } // ends switch

        // The pending request has been handled
        pendingGroupId = -1;
        pendingItemId = -1;

    } // ends requestSaveWithPermission

    private void showPermissionRationale(
            String rationale,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        // Both buttons share one click listener, which tells them apart by the which argument. The
        // cancel listener covers dismissal by back or an outside touch.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    } // ends showPermissionRationale

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // Codes 1 to 3 come from requestSaveWithPermission and use pendingItemId to find the
        // track; a denied or empty result sets nothing. Every code, handled or not, clears the
        // pending ids afterwards.
        switch (requestCode) {

            case 1:

                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:

                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:

                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults
                );
                break;

        } // ends switch

        // The pending request has been handled
        pendingGroupId = -1;
        pendingItemId = -1;

    } // ends onRequestPermissionsResult

    private void requestWriteSettingsPermission(int groupId, int itemId) {

        // Save the selection for use by the permission callbacks
        pendingGroupId = groupId;
        pendingItemId = itemId;

        // The rationale's OK opens the system screen for modifying settings with request code 50,
        // and onActivityResult continues from there.
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE: {

                                // Let the user allow modifying the system settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: scheme opens the screen for this package's own
                                // settings permission.
                                intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                                Audio26559.this.startActivityForResult(intent, 50);
                                return;
                            }

                            default:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                return;

                        } // ends switch

                    } // ends onClick

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    } // ends onCancel

                }
        );

    } // ends requestWriteSettingsPermission

    private boolean canWriteSettings() {
        // Before Android M this permission is granted at install, so true is returned there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Shows the track info dialog with the specified information.
     *
     * @param result   The audio item for which to display an info dialog
     * @param metadata The stream metadata to display, if any
     */
    void showTrackInfo(final AudioItem result, final ShoutcastMetadata metadata) {

        // The request has been serviced
        pendingTrackInfoTask = null;
        // The pending fields are cleared first, because this may be called from a background
        // callback; the dialog work is posted to the main thread.
        pendingAudioItem = null;

        if (mainHandler != null) {
            mainHandler.post(
                    new Runnable() {

                        @Override
                        public final void run() {
                            // removeDialog drops the status dialog so that the next showDialog
                            // creates it anew.
                            removeDialog(TRACK_INFO_STATUS_DIALOG);
                            setTrackInfo(result, metadata);

                            // Show the dialog scrolled to the top
                            trackInfoScrollY = 0;
                            // The flag lets onPrepareDialog fill the dialog and lets
                            // onSaveInstanceState record that it is showing.
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);

                            // The analytics label depends on whether the uri differs from
                            // lastInvalidInfoUrl.
                            if (isNewInfoUrl(result.uri)) {
                                Analytics.trackEvent(
                                        "Audio",
                                        "Show Track Info",
                                        "Valid 7.html"
                                );
                                return;
                            }

                            Analytics.trackEvent(
                                    "Audio",
                                    "Show Track Info",
                                    "Invalid 7.html"
                            );
                        }

                    }
            );

        }

    } // ends showTrackInfo

    /**
     * Fills the track info texts from the audio item and the stream metadata.
     */
    private void setTrackInfo(AudioItem result, ShoutcastMetadata metadata) {

        // metadata is compared by identity with ShoutcastMetadata.empty(), so only that exact
        // object counts as no metadata.
        if ((metadata != null) &&
                (metadata != ShoutcastMetadata.empty())) {
            String newLine = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                // With a song title, the dialog title becomes the track title, a blank line, and
                // the song title. Example: T and S give T, two line separators, then S.
                trackInfoTitle = result.title + newLine + newLine + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = result.title;
            }

            // Format the stream status
            trackInfoShoutcast = getString(
                    metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline
            ) +
                    newLine +
                    getString(
                            R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners)
                    ) +
                    newLine +
                    getString(
                            R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)
                    ) +
                    newLine +
                    getString(
                            R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)
                    ) +
                    newLine +
                    getString(
                            R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate)
                    );
        }
        else {
            trackInfoTitle = result.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always empty here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = result.description;
    } // ends setTrackInfo

    private boolean isNewInfoUrl(String infoUrl) {
        // A null uri never counts as new; any other uri is new unless it equals
        // lastInvalidInfoUrl.
        return (infoUrl != null) && !infoUrl.equals(lastInvalidInfoUrl);
    }

    /**
     * Dialog showing the track info
     */
    private final static int TRACK_INFO_DIALOG = 2;

    /**
     * Dialog indicating that track info is being retrieved
     */
    private final static int TRACK_INFO_STATUS_DIALOG = 3;

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll view.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(
                                android.R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear showingTrackInfo, so the dialog
                                        // is not restored after rotation.
                                        showingTrackInfo = false;
                                    }

                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {

                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }

                                }
                        )
                        .create();

            case TRACK_INFO_STATUS_DIALOG:
                // An indeterminate progress dialog shows while the info request runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                // Cancel the running request
                                if (pendingTrackInfoTask != null) {
                                    pendingTrackInfoTask.cancel(true);
                                    pendingTrackInfoTask = null;
                                    pendingAudioItem = null;
                                    removeDialog(TRACK_INFO_STATUS_DIALOG);
                                }

                            }

                        }
                );

                return progressDialog;

            default:
                return super.onCreateDialog(id);

        } // ends switch

    } // ends onCreateDialog

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each section is filled or hidden from the trackInfo fields; for the
        // status dialog, the info request for pendingAudioItem is started.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {

            // Nothing is filled unless the dialog is meant to show and its view exists.
            if (showingTrackInfo && (trackInfoView != null)) {

                // Track/title text
                TextView trackTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (trackTextView != null) {

                    // A null or empty title shows track_has_no_title.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        trackTextView.setText(trackInfoTitle);
                    }
                    else {
                        trackTextView.setText(getString(R.string.track_has_no_title));
                    }

                }

                // Artist
                View metadataHeading = trackInfoView.findViewById(R.id.artist_heading);
                View metadataDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView metadataText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section follows the same rule: non-empty text shows the heading, divider
                // and text, and otherwise all three are GONE.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

                    if (metadataHeading != null) {
                        metadataHeading.setVisibility(View.VISIBLE);
                    }

                    if (metadataDivider != null) {
                        metadataDivider.setVisibility(View.VISIBLE);
                    }

                    if (metadataText != null) {
                        metadataText.setText(trackInfoArtist);
                        metadataText.setVisibility(View.VISIBLE);
                    }

                }
                else {

                    if (metadataHeading != null) {
                        metadataHeading.setVisibility(View.GONE);
                    }

                    if (metadataDivider != null) {
                        metadataDivider.setVisibility(View.GONE);
                    }

                    if (metadataText != null) {
                        metadataText.setVisibility(View.GONE);
                    }

                }

                // Album
                metadataHeading = trackInfoView.findViewById(R.id.album_heading);
                metadataDivider = trackInfoView.findViewById(R.id.album_line);
                metadataText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {

                    if (metadataHeading != null) {
                        metadataHeading.setVisibility(View.VISIBLE);
                    }

                    if (metadataDivider != null) {
                        metadataDivider.setVisibility(View.VISIBLE);
                    }

                    if (metadataText != null) {
                        metadataText.setText(trackInfoAlbum);
                        metadataText.setVisibility(View.VISIBLE);
                    }

                }
                else {

                    if (metadataHeading != null) {
                        metadataHeading.setVisibility(View.GONE);
                    }

                    if (metadataDivider != null) {
                        metadataDivider.setVisibility(View.GONE);
                    }

                    if (metadataText != null) {
                        metadataText.setVisibility(View.GONE);
                    }

                }

                // Year
                metadataHeading = trackInfoView.findViewById(R.id.year_heading);
                metadataDivider = trackInfoView.findViewById(R.id.year_line);
                metadataText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {

                    if (metadataHeading != null) {
                        metadataHeading.setVisibility(View.VISIBLE);
                    }

                    if (metadataDivider != null) {
                        metadataDivider.setVisibility(View.VISIBLE);
                    }

                    if (metadataText != null) {
                        metadataText.setText(trackInfoYear);
                        metadataText.setVisibility(View.VISIBLE);
                    }

                }
                else {

                    if (metadataHeading != null) {
                        metadataHeading.setVisibility(View.GONE);
                    }

                    if (metadataDivider != null) {
                        metadataDivider.setVisibility(View.GONE);
                    }

                    if (metadataText != null) {
                        metadataText.setVisibility(View.GONE);
                    }

                }

                // Stream status
                metadataHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                metadataDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                metadataText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {

                    if (metadataHeading != null) {
                        metadataHeading.setVisibility(View.VISIBLE);
                    }

                    if (metadataDivider != null) {
                        metadataDivider.setVisibility(View.VISIBLE);
                    }

                    if (metadataText != null) {
                        metadataText.setText(trackInfoShoutcast);
                        metadataText.setVisibility(View.VISIBLE);
                    }

                }
                else {

                    if (metadataHeading != null) {
                        metadataHeading.setVisibility(View.GONE);
                    }

                    if (metadataDivider != null) {
                        metadataDivider.setVisibility(View.GONE);
                    }

                    if (metadataText != null) {
                        metadataText.setVisibility(View.GONE);
                    }

                }

                // Description
                metadataHeading = trackInfoView.findViewById(R.id.description_heading);
                metadataDivider = trackInfoView.findViewById(R.id.description_line);
                metadataText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {

                    if (metadataHeading != null) {
                        metadataHeading.setVisibility(View.VISIBLE);
                    }

                    if (metadataDivider != null) {
                        metadataDivider.setVisibility(View.VISIBLE);
                    }

                    if (metadataText != null) {
                        metadataText.setText(trackInfoDescription);
                        metadataText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview
                        );

                        // The scroll is posted so it runs after layout, once the scroll view knows
                        // its content height. It is restored only when the description section
                        // shows.
                        if (scrollview != null) {
                            scrollview.post(
                                    new Runnable() {

                                        @Override
                                        public final void run() {
                                            scrollview.scrollTo(0, trackInfoScrollY);
                                        }

                                    }
                            );
                        }

                        return;
                    }

                }
                else {

                    if (metadataHeading != null) {
                        metadataHeading.setVisibility(View.GONE);
                    }

                    if (metadataDivider != null) {
                        metadataDivider.setVisibility(View.GONE);
                    }

                    if (metadataText != null) {
                        metadataText.setVisibility(View.GONE);
                    }

                }

            }

        }
        else if (id == TRACK_INFO_STATUS_DIALOG) {

            // Check for a pending request
            final AudioItem result = pendingAudioItem;

            // A null pending item leads to the failure task and the analytics event below.
            if (result != null) {

                // Live streams get their info from the stream server
                if (result.type.isLiveStream()) {

                    // Skip the server if its info could not be read last time
                    if (isNewInfoUrl(result.uri)) {
                        pendingAudioItem = result;

                        // The download listener receives the fetch result for this item.
                        MetadataFetchTask task = new MetadataFetchTask(new Audio26559TrackDownloadListener(this, result));
                        pendingTrackInfoTask = task;
                        task.execute(new String[]{result.uri});
                        return;
                    }

                    showTrackInfo(result, ShoutcastMetadata.empty());
                    return;
                }

                pendingAudioItem = result;

                // Tracks that are not streams share one callback for both the asset and the remote
                // info tasks.
                MetadataCallback listener = new Audio26559TrackInfoCallback(this, result);

                // Read the info of tracks stored in the assets
                if (result.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTrackInfoTask = task;

                    try {
                        String fileName = result.uri;
                        // A null or empty folder means the file
                        // name is used as the asset path, otherwise for example folder "x" and
                        // file "a.mp3" give "x/a.mp3".
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        String assetPath = ((folder != null) && !"".equals(folder))
                                ? folder + "/" + fileName
                                : fileName;

                        // openFd throws IOException for a missing asset, which is handled below.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e) {
                        // The request is dropped, and a task posted to the main thread shows the
                        // basic track info instead.
                        e.printStackTrace();

                        pendingTrackInfoTask = null;
                        pendingAudioItem = null;

                        // Fall back on the basic track info
                        if (mainHandler != null) {
                            mainHandler.post(new Audio26559TrackInfoErrorTask(this, result));
                        }

                        return;
                    }

                }

                // Any other item, neither a live stream nor an asset, is read from its uri by
                // RemoteInfoTask.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                pendingTrackInfoTask = task;
                task.execute(new String[]{result.uri});
                return;
            }

            // Without a pending item, a failure task is posted and an error event is tracked.
            if (mainHandler != null) {
                mainHandler.post(new Audio26559TrackInfoFailedTask(this));
            }

            Analytics.trackEvent(
                    "Audio",
                    "Show Track Info",
                    "Error (AudioItem null)"
            );

        }

    } // ends onPrepareDialog

    /**
     * Continues a pending save once the user returns from the
     * system settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {

        // Code 50 is the return from the system settings screen. Granted settings access reruns
        // the storage step for the pending choice, and refused access drops it.
        if (requestCode == 50) {

            if (canWriteSettings()) {

                // Rerun the request for external storage permission
                if ((pendingGroupId != -1) && (pendingItemId != -1)) {
                    requestSaveWithPermission(pendingGroupId, pendingItemId);
                }

            }
            else {
                pendingGroupId = -1;
                pendingItemId = -1;
            }

        }

        super.onActivityResult(
                requestCode,
                responseCode,
                data
        );

    } // ends onActivityResult

    /**
     * Checks if the device has a phone radio.
     *
     * @return True if the device is a phone or the service is unavailable, false otherwise.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as a phone, so only a device that reports
        // PHONE_TYPE_NONE is treated as having no radio.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephony == null) ||
                (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    } // ends hasTelephony

    /**
     * Asks the SetRingtoneService to set the selected track
     * as the specified sound type.
     *
     * @param selectedItem The index of the selected item
     * @param ringtoneType The sound type (RingtoneManager.TYPE_* value)
     */
    private void setAsRingtone(int selectedItem, int ringtoneType) {

        // mounted is the value of Environment.MEDIA_MOUNTED. Any other storage state stops here
        // with a toast naming the sound type.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (currentPlaylist == null) {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // An invalid index gives null, which leads to the could-not-get toast.
        AudioItem selectedAudioItem = currentPlaylist.isValidIndex(selectedItem) ?
                currentPlaylist.getItem(selectedItem) :
                null;

        if (selectedAudioItem == null) {
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // Can't set a live stream as a ringtone
        if (selectedAudioItem.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // Devices without a phone radio cannot set a ringtone
        if (!hasTelephony() &&
                (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // The item, its playlist folder and the type go to SetRingtoneService, whose broadcasts
        // reach SetRingtoneReceiver.
        Intent ringtoneIntent = new Intent(
                this,
                SetRingtoneService.class
        );

        ringtoneIntent.putExtra(
                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM",
                selectedAudioItem
        );

        ringtoneIntent.putExtra(
                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER",
                currentPlaylist.folder
        );

        ringtoneIntent.putExtra(
                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType
        );

        startService(ringtoneIntent);

    } // ends setAsRingtone

    /**
     * Returns the descriptive name for the sound type.
     *
     * @param ringtoneType The RingtoneManager.TYPE_* value
     * @return The human-readable descriptor for the type
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        ringtoneType);
        }

    } // ends getRingtoneTypeName

    /**
     * Builds the text for sharing a track: its title with any
     * artist, album and year, followed by its URL if it has one.
     *
     * @param audioItem The audio item to describe
     * @return The share text
     */
    private String buildShareText(AudioItem audioItem) {
        // Details go in parentheses, separated by commas, in artist, album, year order. Example:
        // title T, artist A and year Y give T (A, Y); title T with only album B gives T (B).
        String shareText = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;

            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Add any details in parentheses
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";

                    if (hasArtist) {
                        trackTitle += artist;

                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }

                    }
                    else if (hasAlbum) {
                        trackTitle += album;

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }

                    }
                    else if (hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                shareText = trackTitle;

                // Append the URL if the track has one to share
                if (audioItem.isRemote()) {

                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += audioItem.uri;
                }

            }
            else {

                // No title, so fall back on the URL
                String fileUrl = audioItem.uri;

                // With no title, the uri alone is used when it is non-empty.
                if ((fileUrl != null) && (fileUrl.length() > 0)) {
                    shareText = audioItem.uri;
                }

            }

        }

        // Every result, including the one for a null item, is passed through the listening_to
        // format.
        return getString(
                R.string.listening_to,
                shareText
        );
    } // ends buildShareText

    @Override
    public void onClick(View view) {

        // Handles the control bar buttons by view id.
        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {

            // Play needs a connected service. The service gets this list, and the list's current
            // index, or 0 without a list, picks the track.
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;

                Intent audioIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        Audio26559.this,
                        audioService.getClass()
                );

                audioIntent.putExtra(
                        "com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0
                );

                audioIntent.putExtra(
                        "com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE",
                        0
                );

                startService(audioIntent);

                getEventName();
                getString(R.string.Audio26559_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio26559");
            }

        }
        else if (id == R.id.pause) {

            if (audioService != null) {
                startService(new Intent(
                        audioService.getPauseAction(),
                        null,
                        Audio26559.this,
                        audioService.getClass()
                ));
            }

        }
        else if (id == R.id.stop) {

            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        Audio26559.this,
                        audioService.getClass()
                ));
            }

        }
        else if (id == R.id.prev) {

            // Prev and next go to the service only while it plays this list. Otherwise only this
            // list's current index moves and the rows are redrawn, and with no list a toast
            // appears.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(
                        audioService.getPreviousAction(),
                        null,
                        Audio26559.this,
                        audioService.getClass()
                ));
            }
            else if (currentPlaylist != null) {
                currentPlaylist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }

        }
        else if (id == R.id.next) {

            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(
                        audioService.getNextAction(),
                        null,
                        Audio26559.this,
                        audioService.getClass()
                ));
            }
            else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }

        }
        else if (id == R.id.indicator_shuffle) {

            // Switch the play list to the opposite mode
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            }
            else {
                setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            }

        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode currentMode = getRepeatMode();

            switch (currentMode) {

                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;

                default:
                    break;

            } // ends switch

        }

    } // ends onClick

    /**
     * Starts the animated refresh button
     */
    private void startRefreshAnimation() {

        // Until the menu item exists, the request is kept in startProgressWhenReady for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {

            // The menu item isn't available yet, so start the
            // animation when it is created (see onCreateOptionsMenu)
            startProgressWhenReady = true;
        }

    } // ends startRefreshAnimation

    /**
     * Stops the animated refresh button
     */
    private void stopRefreshAnimation() {

        // Clearing startProgressWhenReady keeps a menu created later from starting an animation
        // that has already ended.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Prevent the animation from starting later
        startProgressWhenReady = false;

    } // ends stopRefreshAnimation

    /**
     * Updates the seek bar, times, title and buttons for the player state
     */
    private void updatePlayerUi() {

        // The seek bar is looked up on each call, since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            // With the service playing this list, the bar is enabled and filled from the service.
            // In every other case the bar is reset and no_track is shown.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached yet, or the title
                    // shows nothing or no_track, so an error message stays.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the position and current track time
                    int progress = audioService.getCurrentPosition();

                    // A value of -1 from getCurrentPosition or getDuration shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int length = audioService.getDuration();

                    if (length != -1) {
                        setTotalTime(TimeFormatter.format(length));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Keep the time updated while playing
                    if (audioService.isPlaying()) {
                        // progressUpdater then refreshes every 1000 ms while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                }
                else {
                    seekBar.setProgress(0);
                }

                // Let the seek bar change the playback position
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public final void onProgressChanged(SeekBar sb, int progress, boolean fromTouch) {

                                if (fromTouch && (audioService != null)) {

                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormatter.format(progress));
                                }

                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar sb) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar sb) {
                            }

                        }
                );

                // The pause button appears only while the service plays.
                setPlayPauseVisible(audioService.isPlaying());
                return;
            }

            // The bar is disabled and zeroed, and the rows are redrawn because no row belongs to
            // the service's current track now.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);

            // Nothing is playing
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        }

    } // ends updatePlayerUi

    private void loadPlaylistWithMaxAge(long maxAge) {
        // Asks the manager to load the json file, with maxAge in milliseconds as the age limit.
        // The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadPlaylistIntent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.Audio26559.PlaylistManager.action.LOAD",
                null, this,
                Audio26559_PlaylistManager.class
        );

        loadPlaylistIntent.putExtra(
                "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio26559_playlist.json"
        );

        loadPlaylistIntent.putExtra(
                "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge
        );

        startService(loadPlaylistIntent);
    }

    private void savePlaylist() {
        Intent saveListIntent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.Audio26559.PlaylistManager.action.SAVE",
                null,
                this,
                Audio26559_PlaylistManager.class
        );

        saveListIntent.putExtra(
                "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio26559_playlist.json"
        );

        // The list to save is handed over through the manager's static current playlist, not
        // through the intent.
        Audio26559_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(saveListIntent);
    }

    /**
     * Shows the pause button while this activity's playlist is playing,
     * the play button otherwise.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        // The pause button needs both a playing flag and the service playing this list; every
        // other case shows the play button.
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            if (showPauseButton) {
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

            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }

    } // ends setPlayPauseVisible

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {

            // SHUFFLE only retints the drawable already set, while SEQUENTIAL and other values set
            // the shuffle icon with the inactive tint.
            switch (shuffleMode) {

                case SEQUENTIAL:
                    shuffleView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;

                case SHUFFLE:
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    shuffleView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;

            } // ends switch

        }

    } // ends updateShuffleIndicator

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {

            // OFF and unknown values use the inactive tint, ONE_TRACK switches to the repeat-one
            // icon, and ALL_TRACKS keeps the plain icon tinted with the accent.
            switch (repeatMode) {

                case OFF:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ONE_TRACK:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;

            } // ends switch

        }

    } // ends updateRepeatIndicator

    /**
     * Updates the shuffle and repeat mode indicators
     */
    private void updateModeIndicators() {
        // Both modes come from the preferences first; see getShuffleMode and getRepeatMode.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showToast(String message) {

        if ((message != null) && (message.length() > 0)) {

            // Instantiate the toast if needed
            if (toast == null) {
                // One Toast is created lazily and reused, so a new message replaces the text of
                // the one showing.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }

        }

    } // ends showToast

    /**
     * Updates the total time text.
     *
     * @param time The formatted time
     */
    private void setTotalTime(String time) {

        // The view is looked up once and then kept.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }

    } // ends setTotalTime

    /**
     * Updates the current time text.
     *
     * @param time The formatted time
     */
    private void setCurrentTime(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }

    } // ends setCurrentTime

    /**
     * Remembers the status text and shows it as the track title.
     *
     * @param trackTitle The text to show
     */
    private void setTrackTitle(String trackTitle) {

        // statusText is stored even when no view exists, so it is still saved in
        // onSaveInstanceState and compared by the receivers.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }

    } // ends setTrackTitle

    /**
     * Makes the current time text blink
     */
    private void startTitleBlink() {

        if (titleBlinker != null) {
            titleBlinker.start();
        }

    } // ends startTitleBlink

    /**
     * Stops the blinking and leaves the current time text visible
     */
    private void stopTitleBlink() {

        // The timer is stopped and the text made visible only when a time view exists.
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    } // ends stopTitleBlink

    /**
     * Resets the seek bar and the current time.
     */
    private void resetSeekBar() {

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");

    } // ends resetSeekBar

    /**
     * Returns true if the cached file exists.
     *
     * @param filename The cache file name
     */
    private boolean isCachedFileAvailable(String filename) {
        // The path must be non-empty and exist on disk, and the cache service must be bound.
        return (audioCacheService != null) &&
                (filename != null) &&
                (filename.length() > 0) &&
                new File(filename).exists();
    }

    /**
     * Gives the audio service the newly loaded playlist, carrying over
     * the playing track when the service played the same list.
     *
     * @param playlist The newly loaded playlist
     */
    private void syncServicePlaylist(Playlist playlist) {

        // Works only with a connected service and a list. In either branch, the list is handed to
        // the service with startPosition 0.
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service's list matches currentPlaylist, the new list's index is left
                // alone. Otherwise, if it isSameAs the new list, the playing track is looked up in
                // the new list.
                if (!servicePlaylist.matches(currentPlaylist)) {

                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // Find the playing track in the new list
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only when its item is the same as the
                    // service's current item. Otherwise the current item is searched with indexOf,
                    // then with indexOfUri. Example: the service is on item U at index 2, and the
                    // new list holds U at 5, so the index becomes 5.
                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();

                        if (playingItem != null) {
                            index = playlist.indexOf(playingItem);

                            if (index == -1) {
                                index = playlist.indexOfUri(playingItem.uri);
                            }

                        }
                        else {
                            index = -1;
                        }

                    }

                    // An index of -1 or out of range leaves the new list's current index alone.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }

                }

                // The new list records the service's playback state.
                playlist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }

    } // ends syncServicePlaylist

    /**
     * Updates the seek bar and current time while playing.
     */
    private Runnable progressUpdater = new Runnable() {

        // Refreshes the bar and time once, and reposts itself every 1000 ms while the service
        // plays; it stops once the service no longer plays or the seek bar is gone.
        @Override
        public final void run() {

            if (audioService != null) {

                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }

                }

            }

        } // ends run

    };

    @Override
    protected void onUserLeaveHint() {
    }

} // ends Audio26559
