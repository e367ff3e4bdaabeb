/*
 * Runs playlist work on a background worker: for each queued intent it loads a playlist file,
 * builds an expanded playlist from string-array resources, or saves the current playlist, then
 * reports the outcome through app-local broadcasts. The loaded or expanded playlist is kept in a
 * static field shared with the rest of the package, so an EXPAND or SAVE intent works on whatever
 * an earlier LOAD, EXPAND or setCurrentPlaylist left there. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, which the static getters read back
 * for other components. Intents run one at a time on the worker thread, while a CANCEL intent is
 * seen first in onStartCommand on the main thread, where it flags cancellation, cancels the active
 * loader or expander and stops the service. Error broadcasts carry the status name set just before
 * them.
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
 * Loads, expands and saves playlists in a background thread.
 */

public class Audio34199_PlaylistManager extends IntentService {

    /**
     * Every action string is built from this prefix, and getActionPrefix exposes it so callers can
     * recognise or build them.
     */
    private static final String ACTION_PREFIX =
            "com.dalvitix.dev3.englishaudiobible.Audio34199.PlaylistManager.";

    // Intent actions:
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * CANCEL is acted on in onStartCommand before the intent is queued, so it takes effect while
     * another intent is still being handled on the worker thread.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Prefix of all intent extra names
    private static final String EXTRA_PREFIX =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.";

    // Extras for ACTION_LOAD and ACTION_SAVE intent parameters:
    // - String: name of the playlist file
    // - long: maximum age in millisecs of a fresh playlist; if <= 0, any age is accepted
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * When this extra is absent, onHandleIntent uses a one-day limit; createLoadIntent always sets
     * it to 0, which accepts data of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // Extras for ACTION_EXPAND intent parameters:
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * All four ids name string-array resources; a missing extra reads as 0 and is passed to
     * getStringArray unchanged.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after expansion also needs a filename extra that is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Broadcast action prefix
    private static final String BROADCAST_PREFIX =
            "com.dalvitix.dev3.englishaudiobible.Audio34199.PlaylistManager.broadcast.";

    // Broadcasts:
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Carries the status name and filename, so a receiver can tell STALE from NOT_FOUND or
     * ERROR_LOADING.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Sent for a missing filename, a cancellation, a failed expansion and a failed save; the
     * status extra tells which case occurred.
     */
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    // Intent extra names for broadcasts:
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Other files we create
    private static final String PREFS_NAME =
            "com.dalvitix.dev3.englishaudiobible.Audio34199.PlaylistManager";
    /**
     * Preference key under which setStatus stores the enum name and getStatus reads it back.
     */
    private static final String PREFS_STATUS = "STATUS";


    // Persisted state
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance within the process; a later EXPAND or SAVE
     * handled by a new instance still finds the playlist left here.
     */
    private static Playlist currentPlaylist;

    // Temporary state
    private volatile boolean cancelled;
    /**
     * These fields are written by onHandleIntent on the worker thread and read by onStartCommand
     * and onDestroy on the main thread, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * The name given to the superclass names the worker thread.
     */
    public Audio34199_PlaylistManager() {
        super("Audio34199_PlaylistManager");
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    // package
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets package code install a playlist to expand or save without a LOAD intent.
        Audio34199_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so receivers must register with the local
        // broadcast manager, not the system one.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // During a save, the loader field holds the loader that is writing the file, so it is left
        // alone; otherwise a running or pending load is stopped by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // The cancelled flag is never reset in this instance, so a LOAD still queued here ends
            // as CANCELLED_LOADING, and an EXPAND returns before building anything.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Extract action and data from intent
        final String action = intent != null ? intent.getAction() : null;

        // Handle new action
        if (intent != null) {
            if (ACTION_LOAD.equals(action)) {

                // Load playlist action

                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(Audio34199_PlaylistManager.EXTRA_FILENAME);
                // Default used when the caller omits the extra: one day in milliseconds.
                final long maxAgeMillis = intent.getLongExtra(Audio34199_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        86400000L); // one day
                // A null or empty filename ends the action with ERROR_LOADING and an error
                // broadcast, before any loader is created.
                if (filename != null && !"".equals(filename)) {
                    // Actually load the data file
                    playlist = loadPlaylist(filename, maxAgeMillis);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Don't take further action if canceled
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Process completion action
                if (playlist != null)
                {
                    if (playlist != null) {
                        // Register the loaded playlist
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers can
                        // read it at once through getCurrentPlaylist.
                        Audio34199_PlaylistManager.currentPlaylist = playlist;

                        // Broadcast playlist loaded
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    // Broadcast playlist not loaded
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                    // the loader reported failure without throwing.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }

            }

            else if (ACTION_EXPAND.equals(action)) {

                // Expand playlist action

                setStatus(PlaylistStatus.EXPANDING);

                // Extract the parameters
                final Playlist sourcePlaylist = Audio34199_PlaylistManager.currentPlaylist;
                // Expansion needs a current playlist; without one it fails with no filename or id
                // in the error broadcast.
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                String expandedPlaylistId = sourcePlaylist != null ? sourcePlaylist.id : null;
                final int filesId = intent.getIntExtra(Audio34199_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(Audio34199_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(Audio34199_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(Audio34199_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Audio34199_PlaylistManager.EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then reports ERROR_SAVING after
                // the expansion succeeds.
                final boolean saveAfter = !"".equals(filename) &&
                        intent.getBooleanExtra(Audio34199_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                // Create the expanded playlist
                Playlist playlist = null;
                // Only the flag is checked before the expander exists; a cancel that arrives later
                // is seen through expander.isCancelled() after expand returns.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, sourcePlaylist.id);
                    return;
                }
                else if (sourcePlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {

                        String[] files, titles, descriptions, trackTypes;

                        // Create the expander and apply string array resources
                        expander = new Playlist.PlaylistExpander(
                                sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null)
                        {
                            // An id that names no string array makes getStringArray throw
                            // Resources.NotFoundException, which this method does not catch.
                            files = resources.getStringArray(filesId);
                            titles = resources.getStringArray(titlesId);
                            descriptions = resources.getStringArray(descriptionsId);
                            trackTypes = resources.getStringArray(trackTypesId);

                            // Apply track prefix, suffix and descriptions
                            Playlist.PlaylistExpander expanderLocal = expander;
                            // The source's path, name prefix, name suffix and extension are copied
                            // into the expander before expand runs.
                            expanderLocal.path = sourcePlaylist.path;
                            expanderLocal.namePrefix = sourcePlaylist.namePrefix;
                            expanderLocal.nameSuffix = sourcePlaylist.nameSuffix;
                            expanderLocal.extension = sourcePlaylist.extension;
                            // expand takes the four arrays and returns an object whose build()
                            // yields the new playlist.
                            playlist = expanderLocal
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Don't take further action if canceled
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, expandedPlaylistId);
                    return;
                }

                // Process completion action
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the source playlist, before currentPlaylist is
                    // switched to the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (playlist != null)
                    {
                        // Register the expanded playlist
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces its source as the current playlist.
                        Audio34199_PlaylistManager.currentPlaylist = playlist;

                        // Broadcast playlist expanded
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }

                    // Optionally save the expanded playlist
                    if (saveAfter)
                        savePlaylist(playlist, filename);
                } else {
                    // Broadcast playlist not expanded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, expandedPlaylistId);
                }
            }

            else if (ACTION_SAVE.equals(action)) {

                // Save playlist action

                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none was loaded, expanded or set,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = Audio34199_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(Audio34199_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled during onStartCommand() above
            }
        }
    }

    /**
     * Loads a playlist from a file.
     * @param filenameOrUrl name of the playlist file.
     * @param maxAgeMillis if > 0, maximum number of millisecs since the data was last saved
     * that should be considered "fresh"; older (or future-dated) data is reported as stale.
     * If <= 0, the data is accepted regardless of its age.
     * @return the loaded Playlist, or null if it was stale, not found, cancelled or could
     * not be read.
     */
    private Playlist loadPlaylist(String filenameOrUrl, long maxAgeMillis) {

        // Load audio playlist data
        Playlist.PlaylistLoader playlistLoader = loader = new Playlist.PlaylistLoader();
        // A new expression never yields null, so this flag is true and the body below always runs.
        final boolean lifecycleMonitor = playlistLoader != null;
        if (lifecycleMonitor) {
            Playlist playlist = null;
            try {
                // The time is taken before loading, so a slow load does not make the data look
                // older.
                final long now = System.currentTimeMillis();
                loader.load(this, filenameOrUrl);
                // A cancelled or failed load leaves the playlist null and the status unchanged,
                // still LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Determine last updated timestamp; use it on success
                    final long age = now - loader.timestamp;
                    // Example: timestamp 1,000 and now 5,000 give an age of 4,000, which is fresh
                    // with the one-day limit. A timestamp later than now gives a negative age and
                    // counts as stale. With maxAgeMillis <= 0 any age is fresh.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        // The playlist is built only after the freshness check passes; stale data
                        // is never turned into a Playlist.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified on the worker thread, before onHandleIntent
                        // sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            }
            catch (FileNotFoundException fnfe)
            {
                playlist = null;
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                playlist = null;
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        return null;
    }

    /**
     * Saves a Playlist to file.
     * @param playlist the Playlist to save
     * @param filename the file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Validate parameters
        if (playlist == null ||
                filename == null || "".equals(filename)) {
            // A null playlist, or a null or empty filename, fails without touching the loader
            // field.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Save audio playlist data
        Playlist.PlaylistLoader playlistLoader = loader = new Playlist.PlaylistLoader(playlist);
        final boolean lifecycleMonitor = playlistLoader != null;
        if (!lifecycleMonitor) {
            return;
        }
        try {
            // The save runs through the loader field, and onDestroy leaves it alone while the
            // status is SAVING, so a save in progress is not marked cancelled.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast playlist saved
            final Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            // Returning here skips the error path below, which is reached only after an
            // IOException.
            broadcastManager.sendBroadcast(savedIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Saves a PlaylistStatus as a SharedPreference
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it right after setStatus returns.
        this.status = status;
        final SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                // commit writes synchronously, so by the time setStatus returns, getStatus in
                // another component already reads the new value.
                editor.commit();
            }
        }
    }

    // Gets the PlaylistStatus from a SharedPreference
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored text is not the name of a
        // PlaylistStatus constant.
        if (prefs != null && prefs.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    // Whether the persisted status is EXPANDING
    static boolean isExpanding(ContextWrapper ctx) {
        // Reads the persisted status, not the field, so it works without a service instance.
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    // Whether the persisted status is LOADING or EXPANDING
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        // True while a LOAD or EXPAND is between its start and its final status.
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Whether the persisted status is SAVING or EXPANDING
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        // True while a SAVE or EXPAND is between its start and its final status.
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Utility method to create a load intent
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; pass it to startService to queue the load.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio34199_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 overrides the one-day default, so a load started from here accepts data of any age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L); // millisecs
        return loadIntent;
    }

    /**
     * Callers set the status before calling, because the broadcast carries the current status
     * name; the filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errIntent = new Intent();
        errIntent.setAction(BROADCAST_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errIntent);
    }
}
