/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. A load intent reads
 * a named playlist file and keeps it only if it is recent enough. An expand intent builds a larger
 * playlist from four string-array resources and can save it afterwards, and a save intent writes
 * the current playlist to a file. The static currentPlaylist passes results between these steps,
 * so expand and save act on whatever the last successful load or expand stored there. Each step
 * records its status in a field and in shared preferences, which the static query methods read
 * from other components, then sends a local broadcast.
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
 * A service that loads, expands and saves playlists in the background. Communicates progress
 * using local broadcasts.
 *
 * Broadcasts:
 *
 *      - PLAYLIST_LOADED
 *      - PLAYLIST_NOT_LOADED
 *      - PLAYLIST_EXPANDED
 *      - PLAYLIST_SAVED
 *      - ERROR
 */
public class Audio113957_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance. onHandleIntent replaces it only after a
     * successful, uncancelled load or expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onDestroy and onStartCommand read these fields on the main thread while
     * onHandleIntent writes them on the worker thread. broadcastError copies this value into its
     * extras, so it must be set before that call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for a load or for a save. onDestroy checks status so it does not cancel a
     * loader that is saving.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Nothing here resets it once a cancel sets it. Later load or expand intents handled by the
     * same instance are therefore reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio113957_PlaylistManager() {
        super("Audio113957_PlaylistManager");
    }

    /**
     * The action and broadcast names below begin with this prefix; the extra keys use a different
     * one.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev3.englishaudiobible.Audio113957.PlaylistManager.";
    }

    // The playlist shared with the rest of the app; replaced after loading or expanding.
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    /*package*/ static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so none can be sent before onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Saving is not cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning()))
        {
            // The loader is stopped by setting its state directly. loadPlaylist notices this
            // through isCancelled after load returns.
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel intent if it comes through while we're already busy on another.
        if (intent != null && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf ends the service, and onDestroy then repeats these cancellation checks.
            stopSelf();
        }
        // The cancel intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Load the playlist.
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day: 24*60*60*1000 = 86,400,000 ms. createLoadIntent sends 0
                // instead, which loadPlaylist treats as no limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000L);

                Playlist playlist = null;
                // A null or empty name fails at once with ERROR_LOADING, without touching any
                // file.
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    playlist = loadPlaylist(playlistFileName, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                // Checked after loading because a cancel can arrive on the main thread while
                // loadPlaylist runs. A cancelled load is reported as an error even if a playlist
                // was read. An expander on this instance that was cancelled earlier also counts.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                if (playlist != null) {
                    // Only broadcast here if the load succeeded.
                    if (playlist != null) {
                        final Intent playlistLoadedIntent = new Intent(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so receivers that call
                        // getCurrentPlaylist already see it.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // Sent for STALE, NOT_FOUND and ERROR_LOADING. A loader that failed without
                    // throwing leaves the status at LOADING. Receivers tell the cases apart by the
                    // status name.
                    final Intent intentLoadFailed = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentLoadFailed.addCategory(Intent.CATEGORY_DEFAULT);
                    intentLoadFailed.putExtra(EXTRA_STATUS, status.name());
                    intentLoadFailed.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(intentLoadFailed);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand data with specified resources, broadcast completion, and optionally save.
                final Playlist playlist = currentPlaylist;
                // Expanding needs a playlist already loaded or expanded. Without one the step
                // fails with ERROR_EXPANDING and sends no file name or id.
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expanded = null;

                    // String array resource IDs describing the expanded tracks.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs the flag and a name other than empty. A missing
                    // name passes this test, but savePlaylist then rejects it and broadcasts
                    // ERROR_SAVING.
                    final boolean save = !"".equals(playlistFileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // The new expander keeps the playlist's id and title. The fields
                            // copied below carry over index, position, shuffle, repeat and path.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);
                            if (playlistExpander != null) {
                                // Each ID must name a string array. An ID of 0, which comes from a
                                // missing extra, matches no resource, and getStringArray throws.
                                final String[] filenames = r.getStringArray(filesId);
                                final String[] titles = r.getStringArray(titlesId);
                                final String[] descriptions = r.getStringArray(descriptionsId);
                                final String[] trackTypeStrings = r.getStringArray(trackTypesId);
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                expander.currentIndex = playlist.getCurrentIndex();
                                expander.currentPosition = playlist.currentPosition;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.path = playlist.path;
                                // While expand runs, a cancel from onStartCommand or onDestroy
                                // calls cancel on this same object through the field. The outcome
                                // is checked with isCancelled below.
                                expanded = expander.expand(filenames, titles, descriptions,
                                        trackTypeStrings).build();
                            }
                        }
                    }
                    // Cancellation wins over a built result. In that case expanded is discarded
                    // and currentPlaylist stays as it was.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced, and it is
                        // passed the playlist from before expansion.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            final Intent playlistExpandedIntent = new Intent(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        if (save) {
                            // The save runs on the same worker thread after the expanded
                            // broadcast, so receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED
                            // or ERROR.
                            savePlaylist(expanded, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds. If nothing has been loaded, savePlaylist
                // gets null and reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do: onStartCommand handles cancelling.
            }
        }
    }

    /**
     * Creates a new loader on each call and stores it in playlistFile, where onDestroy and cancel
     * intents can reach it. Returns null unless the file was read, was not cancelled or failed,
     * and is recent enough.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        // Read the playlist file; a max age of zero or less accepts a file of any age.
        Playlist result = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before reading, so the time spent in load does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, playlistFileName);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long playlistAge = now - playlistFile.timestamp;
                    // Example with the default one-day limit: a file written 2 hours ago has age
                    // 7,200,000 ms, which is under 86,400,000, so it is FRESH. A file written 25
                    // hours ago is STALE. A future timestamp gives a negative age and is STALE
                    // unless the limit is zero or less.
                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        result = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for a cancel and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Each call sends exactly one broadcast. Success sends PLAYLIST_SAVED. A null playlist, a null
     * or empty name, or an IOException sends ERROR with status ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // A loader built around the playlist replaces playlistFile. While status is SAVING,
            // onDestroy leaves it running.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) return;
            try {
                playlistFile.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent playlistSavedIntent = new Intent(BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                broadcastManager.sendBroadcast(playlistSavedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both from bad arguments and, by falling through the catch, from a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * Writes the status to the field and to shared preferences. commit is synchronous, so
     * getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus compositeStatus) {
        status = compositeStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, compositeStatus.name());
                editor.commit();
            }
        }
    }

    /*package*/ static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN until some instance has written a status. A stored name that matches no
        // enum constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /*package*/ static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /*package*/ static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // These checks read the persisted status, so they report the last setStatus call even
        // after the service instance is gone.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /*package*/ static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*package*/ static Intent createLoadIntent(Context context, String playlistFileName) {
        // An explicit intent for this service. The max age of 0 makes the load accept the file
        // whatever its age.
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio113957_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Sends the current status by name, so callers set it first. The file name and id are added
     * only when they are not null.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        final Intent broadcastError = new Intent(BROADCAST_ERROR);
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            broadcastError.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastError);
    }

    /**
     * Preference file that setStatus writes and getStatus reads.
     */
    private static final String PREFS_NAME =
            "com.dalvitix.dev3.englishaudiobible.Audio113957.PlaylistManager";

    /**
     * Action to load a playlist in the background.
     */
    protected static final String ACTION_LOAD =
            "com.dalvitix.dev3.englishaudiobible.Audio113957.PlaylistManager.action.LOAD";

    /**
     * Action to expand a playlist in the background.
     */
    protected static final String ACTION_EXPAND =
            "com.dalvitix.dev3.englishaudiobible.Audio113957.PlaylistManager.action.EXPAND";

    /**
     * Action to save a playlist in the background.
     */
    protected static final String ACTION_SAVE =
            "com.dalvitix.dev3.englishaudiobible.Audio113957.PlaylistManager.action.SAVE";

    /**
     * Action to cancel any playlist operations in the background.
     */
    protected static final String ACTION_CANCEL =
            "com.dalvitix.dev3.englishaudiobible.Audio113957.PlaylistManager.action.CANCEL";

    /**
     * Broadcast sent when a playlist is successfully loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.dalvitix.dev3.englishaudiobible.Audio113957.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast sent when a playlist is not loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.dalvitix.dev3.englishaudiobible.Audio113957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast sent when a playlist is successfully expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.dalvitix.dev3.englishaudiobible.Audio113957.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast sent when a playlist is successfully saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.dalvitix.dev3.englishaudiobible.Audio113957.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast sent when an error happens while loading or expanding or saving a playlist.
     */
    public static final String BROADCAST_ERROR =
            "com.dalvitix.dev3.englishaudiobible.Audio113957.PlaylistManager.broadcast.ERROR";

    /**
     * A playlist file name to load, expand, or save.
     */
    public static final String EXTRA_FILENAME =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";

    /**
     * Status identifier.
     */
    public static final String EXTRA_STATUS =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";

    /**
     * Files array resource ID (used to expand a playlist)
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Titles array resource ID (used to expand a playlist)
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Descriptions array resource ID (used to expand a playlist)
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Track types string array resource ID (used to expand a playlist)
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Whether to save a newly-expanded playlist after expanding.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The ID of a playlist.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The maximum age (in milliseconds) of a playlist file that may still be loaded.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Key under which setStatus stores the enum constant's name.
     */
    private static final String PREF_STATUS = "STATUS";
}
