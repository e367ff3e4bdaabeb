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
 * Loads, expands, and saves Playlist objects, which are playlists with associated
 * metadata. Playlist operations can be expensive; note that the currently loaded/active playlist is
 * a singleton for access across activities.
 * 
 * Specific actions are denoted by appending the action name to the action prefix.
 * Results are reported through local broadcasts: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED, or ERROR.
 */
public class Audio26571_PlaylistManager extends IntentService {
    // === Request a playlist action ===
    // Prefix of all action and broadcast names of this service
    public static String getActionPrefix() {
        // The trailing dot is stripped to form the SharedPreferences file name in setStatus and
        // getStatus, so both must keep stripping exactly one character.
        return "com.dalvitix.dev3.englishaudiobible.Audio26571.PlaylistManager.";
    }

    // Load a playlist from a stored playlist file.
    // String extra FILENAME must contain the playlist file name.
    // Optional long extra MAX_AGE_MILLISECS (default one day) is the maximum accepted age of the file.
    // If the file is older, nothing will be loaded and PLAYLIST_NOT_LOADED will be broadcast.
    // With 0 or less the age of the playlist file is ignored.
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    // Cancel the current playlist action if able
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    // Save the current playlist under the file name in the FILENAME extra
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    // Create an expanded playlist based on the current playlist. Required integer extras
    // FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, and TRACK_TYPES_RES_ID are the resource ids
    // of the string arrays of track file names, titles, descriptions, and track types respectively.
    // Optional boolean extra SAVE_AFTER_EXPANDING calls a save after the action is completed.
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    
    // Optional boolean extra that says to save after ACTION_EXPAND completes
    // successfully, with the filename specified in the FILENAME extra
    static final String SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Integer extra: resource id of the string array of track file names
    static final String FILES_RES_ID =  "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    // Integer extra: resource id of the string array of track titles
    static final String TITLES_RES_ID =  "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    // Integer extra: resource id of the string array of track descriptions
    static final String DESCRIPTIONS_RES_ID =  "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // Integer extra: resource id of the string array of track types
    static final String TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // === Broadcasts with the result of a request ===
    static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    // An error of some sort occurred. Includes STATUS and possibly FILENAME and PLAYLIST_ID extras.
    static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    // Indicates the current status. See PlaylistStatus values.
    static final String STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
    // Extra naming the playlist file to be loaded, loaded or saved
    static final String FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    // Extra with the id of the playlist concerned
    static final String PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Written on the worker thread by onHandleIntent and read on the main thread by onDestroy, so
     * it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and polled by the worker thread. Nothing shown
     * resets it, so after ACTION_CANCEL every later load or expand in this instance reports
     * cancellation.
     */
    private volatile boolean cancelled;
    
    // The current, active playlist
    private static Playlist currentPlaylist;
    
    // Broadcast channel for internal activity broadcasts
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * The worker thread replaces these, and the main thread cancels them, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStore; 
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    public Audio26571_PlaylistManager() {
        super("Audio26571_PlaylistManager");
    }
    
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a store that is loading or saving under
        // another status is marked cancelled.
        if (status != PlaylistStatus.SAVING) // we don't interrupt a save
            if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here on the main thread, because the queued intent would only
            // reach onHandleIntent after the running action had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is also queued here. onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // MAX_AGE_MILLISECS defaults to 1000*60*60*24 = 86,400,000 ms, one day. This is
                // computed in int without overflow and then widened to long.
                final String fileName = intent.getStringExtra(FILENAME);
                
                // Is our playlist new enough?
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        1000 * 60 * 60 * 24);
                
                // A null file name sends ERROR without FILENAME. An empty one sends it with
                // FILENAME set to "".
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked after the load and wins over a loaded playlist.
                    // currentPlaylist is then left unchanged.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || 
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        Intent i = new Intent();
                        i.setAction(Audio26571_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(STATUS, status.name());
                        i.putExtra(FILENAME, fileName);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(Audio26571_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, so receivers already see the new
                            // playlist.
                            currentPlaylist = playlist;
                            i.putExtra(FILENAME, fileName);
                            i.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This copies the static once, so a concurrent setCurrentPlaylist cannot switch
                // the base partway through expanding.
                Playlist playlistBase = currentPlaylist;
                
                if (playlistBase == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlistBase.id;
                    
                    // All four ids are required. A missing extra gives 0, which is not a valid
                    // resource id, so getStringArray throws Resources.NotFoundException.
                    final int arrayResIdFiles = intent.getIntExtra(FILES_RES_ID, 0);
                    final int arrayResIdTitles = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int arrayResIdDescriptions = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int arrayResIdTrackTypes = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(FILENAME);
                    // An empty file name disables the save. A null one still reaches savePlaylist,
                    // which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                     
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistBase.id);
                        return;
                    } else if (playlistBase != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlistBase.id, playlistBase.title);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(arrayResIdFiles);
                                final String[] titles = res.getStringArray(arrayResIdTitles);
                                final String[] descriptions = res.getStringArray(arrayResIdDescriptions);
                                final String[] trackTypes = res.getStringArray(arrayResIdTrackTypes);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.artist = playlistBase.artist;
                                expander.album = playlistBase.album;
                                expander.year = playlistBase.year;
                                expander.description = playlistBase.description;
                                expander.path = playlistBase.path;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A cancel during build takes precedence over a built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlistBase);
                            // broadcast before saving
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(Audio26571_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before broadcasting, so receivers of EXPANDED read the
                                // expanded playlist.
                                currentPlaylist = playlist;
                                i.putExtra(PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                            // A failed save here broadcasts ERROR but leaves the expanded playlist
                            // current.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, fileName);
                            }
                        
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(FILENAME);
                // A null current playlist or a missing file name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    /**
     * Loads the specified playlist file provided it is not older than the specified ageTolerance.
     * This call blocks pending completion or error, which is fine as it's running in the
     * IntentService thread.
     * @param fileName Playlist file to load
     * @param ageTolerance Maximum age in milliseconds that the loaded file may have; 0 or less
     * disables the check
     * @return The loaded playlist, or null if it wasn't loaded or is too old
     */
    private Playlist loadPlaylist(final String fileName, final long ageTolerance) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                final long now = System.currentTimeMillis();
                // now is taken before loading, so age is measured from the start of the load.
                playlistStore.load(this, fileName);
                
                // A cancelled or failed load returns null and leaves the status at LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long age = now - playlistStore.timestamp;
                    // age >= 0 rejects timestamps in the future. For example, with tolerance
                    // 86,400,000, a file written 25 hours ago has age 90,000,000 and is STALE.
                    if (ageTolerance <= 0 || (age >= 0 && age <= ageTolerance)) {
                        playlist = playlistStore.getPlaylist(this); 
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Saves the specified playlist
     * @param playlist The playlist to save
     * @param fileName The file name to save the playlist under
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Any rejected argument falls through to the error report below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader. onDestroy relies on status SAVING to avoid cancelling it.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // broadcast fact we saved the file
                Intent i = new Intent();
                i.setAction(Audio26571_PlaylistManager.ACTION_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(FILENAME, fileName);
                broadcastManager.sendBroadcast(i);
                // Returning here skips the error report that follows.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // if we weren't able to save, report error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Called to update the current status of PlaylistManager (EXPANDED, SAVED, etc)
     * @param status The current status
     */
    private void setStatus(PlaylistStatus status) {
        // The status is also persisted so activities can read it through getStatus without
        // binding. commit writes synchronously, which blocks only the worker thread.
        this.status = status;
        SharedPreferences sharedPref = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1),
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Gets the current status of the service as stored in the shared preferences.
     * @param contextWrapper Call from an activity's context or from the Application
     * @return The current status of the service. See PlaylistStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1),
                Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            // valueOf throws for a stored name that is not a PlaylistStatus constant. Values are
            // written only from status.name().
            ret = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);    
    }

    /**
     * Creates an ACTION_LOAD intent targeting this service with the FILENAME extra set to
     * the specified file name. The MAX_AGE_MILLISECS extra is set to 0 so that the age of the
     * playlist file isn't checked.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio26571_PlaylistManager.class);
        intent.putExtra(Audio26571_PlaylistManager.FILENAME, playlistFileName);
        // The value must be a long literal. getLongExtra returns its default for an int extra,
        // which would bring back the one-day check.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }
    
    /**
     * A utility method that broadcasts ACTION_ERROR
     * @param filename A playlist filename related to the error, e.g., from ACTION_LOAD or
     * ACTION_SAVE
     * @param playlistId The id of the playlist related to the error, e.g., from ACTION_EXPAND
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries the status set just before the call, so callers must update the status
        // first.
        i.putExtra(STATUS, status.name());       
        if (filename != null) {
            i.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
}
