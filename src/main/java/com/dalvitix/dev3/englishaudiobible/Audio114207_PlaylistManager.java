/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action. LOAD reads a saved file through a PlaylistLoader and keeps it only if it is young
 * enough. EXPAND builds a full playlist from the static current playlist plus four string-array
 * resources, and SAVE writes the current playlist to a file. The static currentPlaylist carries
 * the result of a LOAD or EXPAND to later EXPAND and SAVE requests, so those need an earlier
 * successful LOAD, EXPAND or setCurrentPlaylist. Each step records a PlaylistStatus both in a
 * field and in shared preferences, which the static getStatus helpers read from other components,
 * while CANCEL is caught in onStartCommand so it can stop work already running.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio114207_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio114207.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 86,400,000 ms, used when a LOAD intent carries no max-age extra; a zero or negative max age
     * turns the age check off entirely.
     */
    public static final long MAX_AGE_DEFAULT_MILLISECS = 24 * 60 * 60 * 1000;   // 24 hours

    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; the playlist is then saved in the
     * same request after the expanded broadcast.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio114207.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; savePlaylist also reuses this field for the loader that writes the file.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset here, so every later request handled by this
     * service instance sees it as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives the service instance, which an IntentService stops once its queue is
     * empty; it is the input to EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio114207_PlaylistManager() {
        super("Audio114207_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels work only if the loader or expander reports it is running or pending, and leaves the
     * loader alone while SAVING so a file write in progress is not marked cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel any operations that are in progress

        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a load or expansion
     * already running on the worker. The intent is still handed to super and queued, where
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null && (action = intent.getAction()) != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent sends 0 here, which accepts a saved playlist of any age.
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT_MILLISECS);

            // make sure a filename was provided
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            // Checked after the load returns, so a cancel that arrived mid-load reports
            // CANCELLED_LOADING even if a playlist came back. The expander is checked too because
            // CANCEL stops both.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
            // still LOADING when the loader failed, so receivers read EXTRA_STATUS to tell these
            // apart.
            if (playlist == null) {
                // Broadcast "unable to load or refresh playlist", OR "playlist is probably just stale"
                Intent statusIntent = new Intent();
                statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra(EXTRA_STATUS, status.name());
                statusIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(statusIntent);
                return;
            }

            // Broadcast playlist loaded
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before broadcasting so a receiver that reacts can already read it through
                // getCurrentPlaylist.
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Read once into a local so the whole expansion works on one playlist even though the
            // static field is replaced at the end.
            final Playlist subset = currentPlaylist;
            if (subset == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String subsetId = subset.id;

            // All four ids must name string-array resources; with the default 0, getStringArray
            // throws Resources.NotFoundException, which nothing here catches.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check; savePlaylist then rejects it and broadcasts
            // ERROR_SAVING after the expansion succeeds.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, subset.id);
                playlist = null;
                return;
            } else if (subset != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Kept in the field, not a local, so onStartCommand and onDestroy can cancel
                    // it while expand runs.
                    expander = new Playlist.PlaylistExpander(subset.id, subset.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The expander starts with only id and title, so the subset's remaining
                        // metadata is copied across before building.
                        expander.path = subset.path;
                        expander.description = subset.description;
                        expander.subtitle = subset.subtitle;
                        expander.category = subset.category;
                        expander.title = subset.title;

                        playlist = expander.expand(files, titles, descriptions, trackTypes)
                                .build();
                    } else
                        playlist = null;
                } else
                    playlist = null;
            } else
                playlist = null;

            // A cancel during expand takes priority over any playlist it returned.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, subsetId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Passes the subset that was expanded, not the newly built playlist.
                AudioService.onPlaylistExpanded(subset);

                Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaces the subset so a following SAVE writes the expanded playlist.
                currentPlaylist = playlist;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(expandedIntent);

                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, subsetId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // With no current playlist or no filename, savePlaylist reports ERROR_SAVING instead
            // of writing.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Loads a saved playlist if it has not expired. If the saved playlist is not found or
     * it has expired based on the supplied max age, a null value is returned.
     * @param filename Name of the saved playlist file
     * @param maxAgeMilliseconds Maximum age to keep playlists
     * @return A valid, in-date Playlist, or null if the playlist could not be loaded
     *         or has expired.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the time spent reading the file is not counted toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(Audio114207_PlaylistManager.this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or shutdown, do nothing
                } else {
                    // Example: max age 86,400,000 and a file saved one hour ago gives age
                    // 3,600,000, which passes and sets FRESH; a timestamp later than now gives a
                    // negative age and is treated as STALE.
                    long age = now - loader.timestamp;
                    if (maxAgeMilliseconds <= 0L
                            || (age >= 0L && age <= maxAgeMilliseconds)) {
                        // non-expired playlist loaded
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // expired and/or bad time
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException nf) {
                // A missing file is reported as NOT_FOUND rather than as an error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Requires a playlist and a non-empty filename; anything else falls through to
        // ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reusing the loader field lets onDestroy see this loader, and its SAVING check keeps
            // the write from being cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(Audio114207_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // Reached on invalid arguments or an IOException; the successful path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The preferences name must match the one in getStatus. commit writes synchronously, so a
        // getStatus call made right after this returns already sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio114207.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Retrieves the last known status of the PlaylistManager.
     * Checks for shared preferences with the registered name of the PlaylistManager service.
     * If found, the last known status is returned. If not found, PlaylistStatus.UNKNOWN is returned.
     * @return The last known status of the PlaylistManager
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // default PlaylistStatus.UNKNOWN
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio114207.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored string is always a constant name written by setStatus, which is what
            // valueOf needs.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates a properly initialized intent for loading a saved playlist.
     * The playlist is loaded regardless of its age.
     * @param ctx Context object to use with the intent
     * @param filename Name of the file to load
     * @return An initialized Intent object.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // A max age of 0 makes loadPlaylist skip the age check, so the file loads however old it
        // is.
        Intent result = new Intent(ACTION_LOAD, null, ctx, Audio114207_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Copies the status field as it stands, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

}
