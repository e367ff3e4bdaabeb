package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio26574_PlaylistManager extends IntentService {

    /** Used for sending local broadcasts */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /** Reference to the currently active {@link Playlist.PlaylistLoader loader} */
    private volatile Playlist.PlaylistLoader loader;
    /** Reference to the currently active {@link Playlist.PlaylistExpander expander} */
    private volatile Playlist.PlaylistExpander expander;
    /** Whether the current operation should be cancelled */
    private volatile boolean cancelled;
    /** The current {@link PlaylistStatus status} of this service */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** The most recently loaded {@link Playlist} */
    private static Playlist currentPlaylist;

    /*
     * Accessor methods for static variables
     */

    /** Set the {@link #currentPlaylist} */
    static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }

    /** Get the {@link #currentPlaylist} */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /*
     * Setup and Teardown Methods
     */

    /**
     * Default constructor: sets name and calls parent constructor. 
     */
    public Audio26574_PlaylistManager() { super("Audio26574_PlaylistManager"); }

    /**
     * When called, does local initialization (i.e., setup the {@link #localBroadcastManager} and call superclass' onCreate())
     * <br /><br />
     * @see #localBroadcastManager
     * @see IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        // Every broadcast in this class goes through localBroadcastManager, so it has to be set
        // here, before any intent reaches onHandleIntent.
        super.onCreate();
        // Get instance of a local broadcast manager (i.e., android.support.v4.content.LocalBroadcastManager)
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels the currently running loader (unless saving) and the currently running expander.
     */
    @Override
    public void onDestroy() {
        // Cancel currently running loader, unless it is saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // A loader is left running while SAVING, so a write in progress is allowed to finish
            // when the service is destroyed.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel currently running expander
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        // The cancellation flags above are set before the superclass stops the worker thread.
        super.onDestroy();
    }

    /**
     * Takes appropriate action when the cancel action is received,
     * namely, performing a shutdown.
     * @param intent The Intent that started this service.
     * @param flags Additional data about this start request.
     * @param startId A unique ID representing this specific request to start.
     * @return an integer representing what semantics the system should use for the service's current started state.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread, while onHandleIntent runs one intent at a time on the
        // worker thread. CANCEL is acted on here so it does not wait behind the intent being
        // handled; that is why the shared fields are volatile.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio26574.PlaylistManager.action.CANCEL".equals(action)) {
                // Stop self
                cancelled = true;
                // loader and expander are null until the first load, save or expand has started.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * Intent Handlers
     */

    /**
     * Handles every {@link Intent} sent to this service via {@link Context#startService(Intent)}:
     * loads, expands, or saves a {@link Playlist}.
     * <p>
     * If loading, will broadcast that the playlist was loaded, was not loaded, or an error.
     * <br />
     * If expanding, will broadcast that the playlist was expanded, or an error.
     * <br />
     * If saving, will broadcast that the playlist was saved, or an error.
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio26574.PlaylistManager.action.LOAD".equals(action)) {
                //<<<-------------------------------------- ACTION_LOAD
                // Update playlist status
                setStatus(PlaylistStatus.LOADING);
                // Get extras
                final String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
                // Without the extra, files older than 86,400,000 ms (24 hours) are not loaded.
                // createLoadIntent passes 0 instead, which disables the age check.
                final long maxAge = intent.getLongExtra(
                        "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L
                );
                // Check for errors
                if (filename == null || "".equals(filename)) {
                    // A missing or empty filename is rejected without trying to load. The error
                    // broadcast then carries no filename when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else { // Attempt to load the playlist
                    Playlist playlist = loadPlaylistFile(filename, maxAge);
                    // Check for cancellation
                    boolean cancel = cancelled;
                    // A loader cancelled while loading counts the same as a cancel
                    // request.
                    cancel |= (loader != null && loader.isCancelled());
                    // expander keeps its last instance between intents, so a cancelled earlier
                    // expansion also marks this load as cancelled.
                    cancel |= (expander != null && expander.isCancelled());
                    if (cancel) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // Notify listeners that the playlist was loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio26574.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only by a successful load that was not
                            // cancelled.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else { // Notify listeners that the playlist was not loaded
                        // The STATUS extra gives the reason the load returned null, as set by
                        // loadPlaylistFile: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio26574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio26574.PlaylistManager.action.EXPAND".equals(action)) {
                //<<<-------------------------------------- ACTION_EXPAND
                // Update playlist status
                setStatus(PlaylistStatus.EXPANDING);
                // Get current playlist
                final Playlist collapsedPlaylist = currentPlaylist;
                // EXPAND works on currentPlaylist, so a successful LOAD or a setCurrentPlaylist
                // call must come first.
                if (collapsedPlaylist != null) {
                    final String collapsedPlaylistId = collapsedPlaylist.id;
                    // Get extras
                    final int filesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off here. A null filename with
                    // SAVE_AFTER_EXPANDING set reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean shouldSave =  ("".equals(filename)) ? false :
                            intent.getBooleanExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Check for cancellation before expanding
                    boolean cancel = cancelled;
                    Playlist playlist = null;
                    // This check runs before an expander is created, so a CANCEL that arrived
                    // earlier skips the expansion entirely.
                    if (cancel) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsedPlaylist.id);
                        return;
                    }
                    else if (collapsedPlaylist != null) {
                        // Get resource tokens
                        final Resources res = getResources();
                        if (res == null) {
                            playlist = null;
                        }
                        else {
                            // Expand the collapsed playlist
                            expander = new Playlist.PlaylistExpander(
                                    collapsedPlaylist.id, collapsedPlaylist.title
                            );
                            if (expander != null) {
                                // Get resources tokens
                                final String[] files        = res.getStringArray(filesResId);
                                final String[] titles       = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types        = res.getStringArray(typesResId);
                                // Set other env variables
                                expander.type   = collapsedPlaylist.type;
                                expander.summary = collapsedPlaylist.summary;
                                expander.author  = collapsedPlaylist.author;
                                expander.url     = collapsedPlaylist.url;
                                expander.path = collapsedPlaylist.path;
                                // Expand
                                playlist = expander
                                        .expand(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // Check for cancellation after expanding
                    cancel = (expander != null && expander.isCancelled());
                    if (cancel) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsedPlaylistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the collapsed playlist, before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(collapsedPlaylist);
                        if (playlist != null) {
                            // Notify listeners that the expanded playlist was loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio26574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // Save the playlist after expanding
                        if (shouldSave) {
                            // The expanded playlist is saved. The status then becomes SAVED or
                            // ERROR_SAVING, replacing EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else { // An error occurred expanding the playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, collapsedPlaylistId);
                    }
                }
                else { // The collapsed playlist was null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio26574.PlaylistManager.action.SAVE".equals(action)) {
                //<<<-------------------------------------- ACTION_SAVE
                // Update playlist status
                setStatus(PlaylistStatus.SAVING);
                // Get extras: playlist, filename
                Playlist playlist = currentPlaylist;
                // SAVE always writes currentPlaylist; the intent supplies only the filename.
                final String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
                // Save playlist if everything is not null and filename is not empty
                savePlaylist(playlist, filename);
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio26574.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand()
            }
        } /* intent != null */
    }

    /*
     * Private Helper Methods
     */

    /**
     * Attempts to load the specified filename as a simple text file. If the file works,
     * then it parses the simple text file into a {@link Playlist} object and returns the result;
     * otherwise, it returns null.
     *
     * @param filename The filename of the playlist file to open.
     * @param maxAge Maximum age in milliseconds of the file before it will not be loaded (0 or less: no limit)
     * @return The {@link Playlist} object represented by the specified file.
     */
    private Playlist loadPlaylistFile(final String filename, final long maxAge) {
        loader = new Playlist.PlaylistLoader();
        // Load and parse the playlist file
        Playlist playlist = null;
        // <<<-------------------------------------- loading playlist
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when this load
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled or failed without throwing returns null and leaves the
                // status at LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with timestamp 1,000 and now 90,000,000, the age is 89,999,000.
                    // That exceeds the default 86,400,000, so the file is STALE. A negative age
                    // (timestamp in the future) is also STALE unless maxAge is 0 or less.
                    long age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // Recreate the playlist from the simple text
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Attempts to save the specified playlist with the specified filename
     * @param playlist The playlist to be saved
     * @param filename The filename of the playlist file to write
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Only continue if all parameters are valid
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else { // Kick off playlist saving procedure
            // Set again here because the EXPAND path calls this without going through the SAVE
            // branch. onDestroy relies on SAVING to leave the writer running.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later cancel or onDestroy targets this writer, not
            // the earlier reader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            // Save the playlist to disk
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Notify listeners that the playlist was saved
                Intent broadcast = new Intent();
                broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio26574.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the current status of this {@link Audio26574_PlaylistManager}. Saves the status as a
     * shared preference to satisfy {@link #getStatus(ContextWrapper)} requests.
     * @param newStatus The new status to set
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is updated first, so broadcasts see the new status even if the preferences
        // cannot be written.
        status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio26574.PlaylistManager", Context.MODE_PRIVATE);
        if (settings == null) return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;
        editor.putString("STATUS", status.name());
        // commit() writes synchronously, so getStatus from another component sees the value as
        // soon as setStatus returns. Blocking is acceptable on this worker thread.
        editor.commit();
    }

    /*
     * Static Helper Methods
     */

    /**
     * Gets the current status of this {@link Audio26574_PlaylistManager}.
     * @param activity The context for which to get the shared preference of
     * @return the current status of this {@link Audio26574_PlaylistManager}
     */
    static PlaylistStatus getStatus(final ContextWrapper activity) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = activity.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio26574.PlaylistManager", Context.MODE_PRIVATE);
        if (settings == null) return result;
        // Before the first setStatus call, the result is UNKNOWN.
        if (settings.contains("STATUS")) {
            final String rawValue = settings.getString("STATUS", result.name());
            // valueOf throws for a name that is not a constant. Stored values come only from
            // status.name(), so renaming a constant breaks reading a value saved earlier.
            result = PlaylistStatus.valueOf(rawValue);
        }
        return result;
    }

    /**
     * Returns true if it is expanding the collapsed playlist.
     * @param activity The context from which this request is being sent
     * @return true if expanding, false otherwise
     */
    static boolean isExpanding(final ContextWrapper activity) {
        // The status is read from preferences, so this reflects the last state written, even one
        // left by an earlier run of the service.
        final PlaylistStatus status = getStatus(activity);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if loading/reloading OR if expanding the current playlist
     * @param activity The context from which this request is being sent
     * @return true if loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(final ContextWrapper activity) {
        final PlaylistStatus status = getStatus(activity);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if saving OR if expanding the current playlist
     * @param activity The context from which this request is being sent
     * @return true if saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper activity) {
        final PlaylistStatus status = getStatus(activity);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates and returns an intent with the load action that when started will result
     * in the {@link Audio26574_PlaylistManager} loading the specified filename into a playlist.
     * @param callingContext The calling context
     * @param filename The file to be loaded
     * @return the load {@link Intent} created
     */
    static Intent createLoadIntent(final Context callingContext, final String filename) {
        // Create the load intent
        Intent loadIntent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.Audio26574.PlaylistManager.action.LOAD", null, callingContext, Audio26574_PlaylistManager.class
        );
        // A null filename is stored as is; onHandleIntent then reports ERROR_LOADING.
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        // Allow it to load cached versions
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /*
     * Broadcast Senders
     */

    /**
     * Broadcasts an error {@link Intent} with the specified tags (if not null).
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio26574.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is always included; FILENAME and PLAYLIST_ID are added only when non-null, so
        // receivers must allow them to be missing.
        broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /*
     * Static Class Constants
     */

    public static String getActionPrefix() {
        // All action and broadcast names use this prefix. The extra keys use a different one
        // without Audio26574, so they cannot be built from it.
        return "com.dalvitix.dev3.englishaudiobible.Audio26574.PlaylistManager.";
    }

}
