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
 * This service handles loading, expanding and saving playlists on a separate thread
 */
public class Audio34205_PlaylistManager extends IntentService {

    
    // The current playlist
    private static Playlist currentPlaylist = null;
    
    // The current status of the Playlist Manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // True if an action on the current Playlist has been cancelled
    private volatile boolean cancelRequested = false;

    // The current PlaylistLoader, in case it needs to be cancelled
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    
    // The current PlaylistExpander, in case it needs to be cancelled
    private volatile Playlist.PlaylistExpander expander = null;
    
    // Local Broadcast manager
    private LocalBroadcastManager broadcastManager;

    
    /**
     * Default constructor
     */
    public Audio34205_PlaylistManager() {
        // IntentService uses this name for its worker thread, and every intent below is handled
        // one at a time on that thread.
        super("Audio34205_PlaylistManager");
    }

    /**
     * Set the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Get the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        // The broadcast manager needs a Context, so it is created here and not in the constructor;
        // every broadcast below depends on it.
        super.onCreate();
        // Create broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while the worker may still be loading or expanding. A loader is not
     * marked cancelled while the status is SAVING, so a save in progress is not interrupted.
     */
    @Override
    public void onDestroy() {
        // Cancel the loader if possible
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel the expander if possible
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called when invoked with startService()
     * @param intent The Intent that was used to start the service
     * @param flags Flags
     * @param startId An ID for the request
     * @return The suggested way to return when the system kills the service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while a LOAD or EXPAND is still running. If it were handled in onHandleIntent, it
        // would wait behind them.
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel if custom cancel action received
            String actionCancel = getActionPrefix() + "action.CANCEL";
            // Once set, cancelRequested stays true for the rest of this service instance, so any
            // later LOAD or EXPAND it handles ends as cancelled.
            if (actionCancel.equals(action)) {
                // Cancel execution
                cancelRequested = true;
                // Cancel the running tasks if possible
                if (playlistLoader != null) {
                    // Setting the state is how the loader is cancelled here; loadPlaylist and the
                    // LOAD branch check isCancelled afterwards.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service altogether.
                // To start again, simply start the service with a new Intent again
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here and reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle the actions submitted in the Intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Without a MAX_AGE extra the default is 86,400,000 ms (24 h); createLoadIntent passes
            // 0, which accepts any age. Each branch sets a status before broadcasting, because
            // broadcastError reads the status field.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Set the status
                setStatus(PlaylistStatus.LOADING);
                // Get the filename
                final String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
                // Get the max age
                final long maxAge = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // Validate the filename
                if (filename == null || "".equals(filename)) {
                    // An empty filename still reaches broadcastError; only null is left out of the
                    // extras.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Load the file
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Stop if canceled
                if (cancelRequested
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // Cancellation is checked after the load, so a playlist loaded despite a
                    // cancel is dropped and currentPlaylist keeps its old value.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Handle status on completion
                if (playlist != null) {
                    // Inform listener that the playlist has been successfully loaded
                    if (playlist != null) {
                        // currentPlaylist is replaced before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Update static variable
                        currentPlaylist = playlist;
                        // Add info to the extras
                        broadcastIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        // Broadcast the intent
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else { // Error = playlist is null
                    // STATUS carries what loadPlaylist set, e.g. STALE or NOT_FOUND, so receivers
                    // can tell an outdated file from a missing one.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Add info to the extras
                    broadcastIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
                    // Broadcast the intent
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            
            if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // currentPlaylist is read once into a local, so the source stays fixed even if the
                // static is replaced during expansion.
                Playlist fileInfoPlaylist;
                // Set the status
                setStatus(PlaylistStatus.EXPANDING);
                // Get a reference to the playlist
                fileInfoPlaylist = currentPlaylist;
                // EXPAND needs a loaded playlist; without one it fails before reading any extras.
                if (fileInfoPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept because currentPlaylist is replaced on success; error broadcasts report the
                // id of the source playlist.
                String originalPlaylistId = fileInfoPlaylist.id;
                // Get the Resource IDs of arrays
                final int filesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                // All four array ids must be passed. The default 0 is never a valid resource id,
                // and getStringArray throws Resources.NotFoundException for it.
                final int titlesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                // Get the filename to save the expanded playlist to, if saving is requested
                final String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty check; savePlaylist then rejects it and
                // broadcasts ERROR_SAVING.
                final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist = null;
                
                // Stop if canceled
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, fileInfoPlaylist.id);
                    expandedPlaylist = null;
                    return;
                }
                else {
                    // Continue if playlist isn't null
                    if (fileInfoPlaylist != null) {
                        // Get a reference to the resources
                        Resources resources = getResources();
                        if (resources != null) {
                            // Create a new PlaylistExpander
                            expander = new Playlist.PlaylistExpander(fileInfoPlaylist.id, fileInfoPlaylist.title);
                            if (expander != null) {
                                // Get arrays
                                String[] allFiles = resources.getStringArray(filesResId);
                                String[] allTitles = resources.getStringArray(titlesResId);
                                String[] allDescriptions = resources.getStringArray(descriptionsResId);
                                String[] allTrackTypes = resources.getStringArray(trackTypesResId);
                                // Copy other common fields
                                expander.description = fileInfoPlaylist.description;
                                expander.language = fileInfoPlaylist.language;
                                expander.category = fileInfoPlaylist.category;
                                expander.version = fileInfoPlaylist.version;
                                expander.path = fileInfoPlaylist.path;
                                // Expand the playlist
                                expandedPlaylist = expander.expand(allFiles, allTitles, allDescriptions, allTrackTypes).build();
                            }
                        }
                    }
                }
                // Stop if canceled
                if (expander != null && expander.isCancelled()) {
                    // A cancel that arrives during expand() discards its result, even a non-null
                    // one.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                // Set the status on completion
                if (expandedPlaylist != null) {
                    // EXPANDED is set before the broadcast and before any save, so a failing save
                    // later overwrites it with ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(fileInfoPlaylist);
                    // Inform listeners of the expanded playlist
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Update static variable
                        currentPlaylist = expandedPlaylist;
                        // Add info to the extras
                        broadcastIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        // Broadcast the intent
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    // Don't save the file
                    return;
                }
                // Save the playlist if requested
                if (shouldSave) {
                    // Runs after the EXPANDED broadcast, so listeners see the expansion even when
                    // saving fails.
                    savePlaylist(expandedPlaylist, filename);
                }
                return;
            }
            
            if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Set the status
                setStatus(PlaylistStatus.SAVING);
                // Save the file
                String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
                // currentPlaylist may be null here, in which case savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            }
            
            // The queued CANCEL arrives here after onStartCommand has already acted on it.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Load a Playlist from a local file and set the current status of the manager appropriately
     * @param filename The filename of the playlist to load
     * @param maxAge The maximum age of the playlist just loaded (in milliseconds). Zero or less accepts any age.
     * @return The playlist just loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        
        // Create a PlaylistLoader to load the playlist
        playlistLoader = new Playlist.PlaylistLoader();
        // The loader is kept in a field so that onDestroy and a CANCEL handled on the main thread
        // can reach it.
        Playlist returnValue = null;
        // If a playlist loader was successfully created, use it to load the playlist
        if (playlistLoader != null) {
            try {
                // Load the Playlist to be expanded
                long now = System.currentTimeMillis();
                // now is taken before loading, so the age is measured up to the start of the load.
                playlistLoader.load(this, filename);
                // If cancelled or failed, return null
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    returnValue = null;
                }
                // Otherwise create the playlist
                else {
                    // Check playlist date
                    long lag = now - playlistLoader.timestamp;
                    // A timestamp in the future (lag < 0) also counts as stale. Example: with
                    // maxAge 86,400,000, a file stamped 25 h ago gives a lag of 90,000,000, so the
                    // status is STALE.
                    if (maxAge > 0L && (lag < 0L || lag > maxAge)) {
                        // Main activity can optionally determine what to do with this status
                        setStatus(PlaylistStatus.STALE);
                        returnValue = null;
                    }
                    // If the playlist is not stale, create the playlist in memory
                    else {
                        returnValue = playlistLoader.getPlaylist(this);
                        // If playlist created, set the playlist status to fresh
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service learns of the playlist here, before the LOAD branch
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(returnValue);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so callers
                // can handle it separately.
                returnValue = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                returnValue = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }		
        }
        // Else if a playlist loader could not be created, set the current playlist to null
        else {
            returnValue = null;
        }

        return returnValue;
    }
    
    /**
     * Save the specified playlist to the specified filename and set the playlist manager's state and broadcast descriptive intents
     * @param playlist The playlist to save
     * @param filename The filename to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Use the playlist loader to save the playlist
            setStatus(PlaylistStatus.SAVING);
            // This replaces any loader left from a LOAD; while the status is SAVING, onDestroy
            // leaves it alone.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                // Save the playlist and set the status to SAVED
                try {
                    // On IOException, control falls through to the ERROR_SAVING broadcast below.
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Inform listener that the playlist has been saved
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Add info to the extras
                    broadcastIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
                    // Broadcast the intent
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                return;
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Set the status of playlist manager and write it to a private preference file
     * @param newStatus The new status of the playlist manager
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is volatile because onDestroy reads it on the main thread while the worker
        // writes it.
        status = newStatus;
        // Mode 0 is Context.MODE_PRIVATE. The status is also stored here so getStatus can read it
        // from any component, and the stored value outlives this service.
        SharedPreferences shPref = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio34205.PlaylistManager", Context.MODE_PRIVATE);
        if (shPref != null) {
            SharedPreferences.Editor shPrefEdit = shPref.edit();
            if (shPrefEdit != null) {
                shPrefEdit.putString("STATUS", newStatus.name());
                // commit() blocks until the value is written, so a reader right after sees it;
                // setStatus is only called from the worker thread.
                shPrefEdit.commit();
            }
        }
    }
    
    /**
     * Get the status of playlist manager
     * @return The status of playlist manager
     */
    static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
        // With no stored value, e.g. before the first intent, the status is UNKNOWN.
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences shPref = ctxWrapper.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio34205.PlaylistManager", Context.MODE_PRIVATE);
        if (shPref != null && shPref.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that matches no constant, so
            // renaming a PlaylistStatus constant breaks reading a value stored under the old name.
            returnValue = PlaylistStatus.valueOf(shPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return returnValue;
    }
    
    /**
     * Check if expanding playlist
     * @return True if the status of playlist manager is expanding playlist
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if loading or expanding playlist
     * @return True if the status of playlist manager is loading or expanding playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if saving or expanding playlist
     * @return True if the status of playlist manager is saving or expanding playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Create an intent to load a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist skip the staleness check.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio34205_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // Zero max age accepts any age to be loaded
        return intent;
    }
    
    /**
     * Send a broadcast intent to indicate an error
     * @param filename Filename of playlist
     * @param playlistId Unique ID of playlist
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add info to the extras
        broadcastIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
        // FILENAME and PLAYLIST_ID are left out when null; an empty filename is still sent.
        if (filename != null) {
            broadcastIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // Broadcast the intent
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        // Every action and broadcast name is built from this prefix, so senders and receivers must
        // use the same string.
        return "com.dalvitix.dev3.englishaudiobible.Audio34205.PlaylistManager.";
    }
}
