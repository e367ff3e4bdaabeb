/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Loading reads a saved playlist file, accepts it
 * only if its timestamp is within a maximum age, and stores it in the static playlist that other
 * classes read through getPlaylist. Expanding merges that stored playlist with four string-array
 * resources and can then save the result to a file. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so other components can poll it through the static
 * helpers. Cancellation arrives through onStartCommand on the main thread and reaches the worker
 * through volatile flags on the service, the loader and the expander.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio114206_PlaylistManager extends IntentService {

    /**
     * prefix applied to action strings
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio114206.PlaylistManager.";

    // Actions in request intents
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast Actions
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extra fields in request intents
    private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible." +
            "PlaylistManager.extra.FILENAME";
    /**
     * Long extra; zero or a negative value turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible." +
            "PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource IDs of the four string arrays handed to the expander; each reads as 0 when the
     * extra is absent.
     */
    private static final String EXTRA_FILES_RESOURCE_ID = "com.dalvitix.dev3.englishaudiobible." +
            "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = "com.dalvitix.dev3.englishaudiobible." +
            "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.dalvitix.dev3." +
            "englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_ID = "com.dalvitix.dev3.englishaudiobible." +
            "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only together with EXTRA_FILENAME: an empty filename turns saving off, while a missing
     * one lets savePlaylist report ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible." +
            "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extra fields in broadcast intents
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible." +
            "PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name(), so receivers can turn it back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible." +
            "PlaylistManager.extra.STATUS";

    // Shared preferences filename
    private static final String PREFS_FILE = "com.dalvitix.dev3.englishaudiobible.Audio114206.PlaylistManager";
    // Default MaxAge (in milliseconds)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours


    // current playlist
    private static Playlist playlist;

    // status of playlist handling
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader for the current load or save, replaced on each call to loadPlaylist or savePlaylist;
     * volatile because onStartCommand and onDestroy set its state on the main thread while the
     * worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Replaced for each expand request; volatile for the same cross-thread cancel as the loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request and checked by the load and expand branches of onHandleIntent.
     */
    private volatile boolean cancelled;

    // Broadcaster to send broadcasts from the service
    private LocalBroadcastManager broadcaster;

    /**
     * Sets the current playlist.
     *
     * @param playlist the playlist to use
     */
    static void setPlaylist(Playlist playlist) {
        // Static, so the stored playlist survives the service being destroyed between requests and
        // is shared with every caller of getPlaylist.
        Audio114206_PlaylistManager.playlist = playlist;
    }

    /**
     * Get the playlist.
     *
     * @return the playlist
     */
    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Returns the action prefix used for PlaylistMgr intents and broadcasts.
     *
     * @return the action prefix used for PlaylistMgr intents and broadcasts
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * IntentService takes the name of its worker thread from this constructor.
     */
    public Audio114206_PlaylistManager() {
        super("Audio114206_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because it needs a Context; every broadcast in this class depends on it
        // being set before onHandleIntent runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If playlist save is in progress, allow it to complete
        if (status != PlaylistStatus.SAVING) {
            // Cancel loading, if in progress.
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                // Reached only when no save is running, so an in-progress save is left to finish
                // while a pending or running load is stopped.
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel expanding, if in progress.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Expansion is cancelled whatever the current status is.
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
     * instead of waiting behind the request the worker is handling.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel loading or expanding, if in progress.
                if (playlistFile != null) {
                    // The loader is marked cancelled even if it is idle; the worker checks
                    // isCancelled after load returns.
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation checks.
                stopSelf();
            }
        }
        // IntentService still queues the CANCEL intent; its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is stored before the filename is checked, so pollers see LOADING even for
                // a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename ends the request with ERROR_LOADING and an error
                // broadcast without touching any file.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist returns null for a stale, missing, failed or cancelled file and
                    // leaves the reason in status.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // If cancelled, give up now.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Checked after loading, so a cancel that arrived during the load discards
                        // its result and reports CANCELLED_LOADING instead.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        // A null result is not sent as an error: this broadcast carries the status
                        // loadPlaylist left, such as STALE or NOT_FOUND, together with the
                        // filename.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else { //playlist != null
                        if (loadedPlaylist != null) {
                            // Notify caller that on-device file with playlist
                            // is available.  Caller will need to expand the
                            // loaded playlist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before broadcasting, so a receiver
                            // calling getPlaylist sees the loaded one.
                            setPlaylist(loadedPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    loadedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                int filesResId, titlesResId, descrResId, typesId;
                // Expansion works on whatever playlist an earlier load, expand or setPlaylist call
                // left in the static field.
                Playlist merged = null, pl = getPlaylist();
                if (pl != null) {
                    playlistId = pl.id;
                    // A missing ID stays 0; Resources.getStringArray throws
                    // Resources.NotFoundException for an unknown ID, so callers must supply all
                    // four arrays.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename still passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // If cancelled, give up now.
                    if (cancelled) {
                        // Only the service-wide flag can be checked here, because the expander for
                        // this request has not been created yet.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, pl.id);
                        return;
                    } else {
                        // expand and combine existing playlist
                        if (pl != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Assigned to the field before expanding, so a cancel from
                                // onStartCommand or onDestroy reaches the expander doing this
                                // request's work.
                                expander = new Playlist.PlaylistExpander(pl.id,
                                        pl.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descrs = res.getStringArray(descrResId);
                                    String[] types = res.getStringArray(typesId);
                                    // Before expanding, copy existing values from pl to expander
                                    expander.mediaBase = pl.mediaBase;
                                    expander.imageBase = pl.imageBase;
                                    expander.path = pl.path;
                                    expander.imageFolder = pl.imageFolder;
                                    // The files, titles, descriptions and types arrays are passed
                                    // in that order, and build turns the expander, now carrying
                                    // the stored playlist's base and folder fields, into the
                                    // merged playlist.
                                    merged = expander
                                            .expand(files, titles, descrs, types)
                                            .build();
                                }
                            }
                        }

                    }

                    // If cancelled, broadcast error and give up.
                    if (expander != null && expander.isCancelled()) {
                        // A cancel is tested before the null check, so a cancelled expansion
                        // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    } else if (merged == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    } else { // playlist != null
                        // The audio service is notified before setPlaylist replaces the stored
                        // playlist with merged.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify audio service that the playlist was expanded.
                        AudioService.onPlaylistExpanded(pl);

                        if (merged != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting so receivers of PLAYLIST_EXPANDED read
                            // the merged playlist.
                            setPlaylist(merged);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, merged.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // If requested, save modified version of playlist to local file.
                        if (saveAfterExpand) {
                            // Runs on this same worker thread after the expanded broadcast; its
                            // outcome goes out as a separate SAVED or error broadcast.
                            savePlaylist(merged, filename);
                        }
                    }
                } else {
                    // no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No filename or playlist ID is known when no playlist is stored.
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // While SAVING holds, onDestroy leaves the loader alone so the write can finish;
                // savePlaylist sets it again for the expand path.
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = getPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist; a null playlist or filename is reported as
                // ERROR_SAVING.
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //已在onStartCommand
            }
        }
    }

    /**
     * Attempt to load the playlist. Only load if the file exists and has a
     * lastModified time within the {@code maxAgeMillis} time period.
     *
     * @param filename      the name of the playlist file
     * @param maxAgeMillis  the maximum allowable age, in milliseconds
     *
     * @return the playlist, or {@code null} if unable to load a recent playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl = null;
        // Stored in the field before loading so onStartCommand and onDestroy can cancel this
        // loader.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The clock is read before load, so time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed load leaves status at LOADING and returns null.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // do nothing
                } else {
                    long fileAge = now - playlistFile.timestamp;
                    // && binds tighter than ||, so a max age of 0 or less accepts any file;
                    // otherwise the age must lie between 0 and maxAgeMillis. With the 24-hour
                    // default of 86,400,000 ms, a file written an hour ago (age 3,600,000) is
                    // FRESH, one written 25 hours ago is STALE, and one with a future timestamp
                    // (negative age) is STALE as well.
                    if (maxAgeMillis <= 0 || fileAge >= 0 && fileAge <= maxAgeMillis) {
                        // Parse from file
                        pl = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Notify audio service of the loaded playlist.
                        AudioService.onPlaylistLoaded(pl);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is an IOException, so it must be caught first; a missing
                // file gets NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Writes the playlist through a loader built from it, then sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename; invalid input or an IOException sets ERROR_SAVING and
     * sends an error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader in the field; onDestroy skips cancelling it while status
            // is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            } else {
                try {
                    // Save playlist to on-device file
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Gets the stored status of playlist handling.
     *
     * @return the stored status of playlist handling
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the value persisted by setStatus, so it reflects the last status any instance of
        // the service wrote, even after the service stopped; with nothing stored it returns
        // UNKNOWN.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            String statusString =
                    settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }

    /**
     * Sets and stores the status of playlist handling.
     *
     * @param status  the status of playlist handling
     */
    private void setStatus(PlaylistStatus status) {
        // The volatile field supplies the status extra of this service's broadcasts, while the
        // preference copy serves the static readers.
        this.status = status;
        SharedPreferences settings =
                getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String statusString = status.name();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", statusString);
                // commit blocks until the value is written; setStatus is only called from
                // onHandleIntent and its helpers, which run on the worker thread.
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Only LOADING or EXPANDING count; a finished state such as FRESH or EXPANDED gives false.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio114206_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check, so a load started from this intent accepts a
        // saved file of any age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * EXTRA_STATUS takes the current status, so callers set it first; the filename and playlist ID
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast to any activities that might be listening.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // LocalBroadcastManager delivers only to receivers registered within this app's process.
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
