/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, and keeps the
 * result in a static field so it outlives each service instance. A load reads a file through a
 * PlaylistLoader and checks the file's timestamp against a freshness limit. An expand builds a
 * larger playlist from four string-array resources through a PlaylistExpander, then can save it. A
 * save writes the current playlist back to a file. Each step records a PlaylistStatus in a
 * volatile field and in SharedPreferences, which the static is… helpers poll, and each outcome
 * goes out as a local broadcast. A cancel request is handled in onStartCommand on the main thread,
 * which flags the loader and expander that the worker thread checks.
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

/* This class can be used to load Playlist metadata from a file,
    build a full Playlist given arrays of file names, track titles, descriptions and track types,
    and save the Playlist metadata to a file.
 */
public class Audio113412_PlaylistManager extends IntentService {

    /**
     * Set only after a load or expand that was not cancelled, or through setCurrentPlaylist, and
     * read by the expand and save handlers.
     */
    private static Playlist currentPlaylist = null; // Allow the Playlist instance to persist across instances of the IntentService
    /**
     * Replaced on each load and each save; onStartCommand and onDestroy mark it cancelled from the
     * main thread while the worker thread may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Created for each expand request and cancelled from the main thread by a cancel intent or by
     * onDestroy.
     */
    private volatile Playlist.PlaylistExpander builder = null;
    /**
     * Mirrors the last setStatus call; it feeds the EXTRA_STATUS of broadcasts and lets onDestroy
     * leave a save in progress alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never set back to false in this class, so once set it blocks
     * later loads and expands in this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private static final String ACTION_PREFIX =
            "com.dalvitix.dev3.englishaudiobible.Audio113412.PlaylistManager.";

    /**
     * Actions understood by onHandleIntent; ACTION_CANCEL is also checked in onStartCommand before
     * the intent is queued.
     */
    private static final String ACTION_LOAD =  ACTION_PREFIX + "action.LOAD",
            ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
            ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
            ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Local broadcast actions that report outcomes; BROADCAST_ERROR and
     * BROADCAST_PLAYLIST_NOT_LOADED carry the status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.";

    private static final String EXTRA_LOAD_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Maximum age in milliseconds; if absent, onHandleIntent uses 86400000, and zero or a negative
     * value skips the staleness check.
     */
    private static final String EXTRA_LOAD_FRESHNESS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Resource ids of string arrays used by expand; when an extra is absent, Resources.ID_NULL is
     * used.
     */
    private static final String EXTRA_EXPAND_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_EXPAND_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_EXPAND_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_EXPAND_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not an empty string.
     */
    private static final String EXTRA_EXPAND_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Same key string as EXTRA_LOAD_FILENAME, so the load, expand and save handlers all read the
     * filename from one extra.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public Audio113412_PlaylistManager() {
        super("Audio113412_PlaylistManager");
    }

    /**
     * Package-level access to the playlist that outlives service instances.
     */
    static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * Lets other classes match or build names that share this prefix.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so broadcastManager is ready for every
        // handler.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding in progress
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent joins the queue, so it can cancel work
        // the worker thread is already doing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (builder != null)
                builder.cancel();
            // stopSelf asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }
        // Passing every intent to super queues it, so a cancel intent still reaches
        // onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_LOAD_FILENAME);
                // A missing extra defaults to one day; createLoadIntent passes 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_LOAD_FRESHNESS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Broadcast the results
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // loadPlaylist has already left the status at STALE, NOT_FOUND or
                            // ERROR_LOADING, or at LOADING when the loader failed, and that name
                            // is sent in EXTRA_STATUS.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // The expansion works from this reference even if currentPlaylist is replaced
                // meanwhile.
                final Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;

                if (playlist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;

                } else {

                    playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_EXPAND_FILES_RES_ID, Resources.ID_NULL);
                    final int titlesResId = intent.getIntExtra(EXTRA_EXPAND_TITLES_RES_ID, Resources.ID_NULL);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_EXPAND_DESCRIPTIONS_RES_ID, Resources.ID_NULL);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_EXPAND_TRACK_TYPES_RES_ID, Resources.ID_NULL);
                    final String filename = intent.getStringExtra(EXTRA_LOAD_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_EXPAND_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before the expansion starts ends the request without
                    // touching resources.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    } else if (playlist != null) {

                        // Start expanding the Playlist
                        Resources res = getResources();
                        if (res != null) {
                            // The expander gets the source playlist's id and title, and the copied
                            // base locations and path keep the tracks of the new playlist pointing
                            // at the same places.
                            builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (builder != null) {
                                final String[] newFiles = res.getStringArray(filesResId);
                                final String[] newTitles = res.getStringArray(titlesResId);
                                final String[] newDescriptions = res.getStringArray(descriptionsResId);
                                final String[] newTrackTypes = res.getStringArray(trackTypesResId);
                                builder.aacBase = playlist.aacBase;
                                builder.mp3Base = playlist.mp3Base;
                                builder.streamBase = playlist.streamBase;
                                builder.coverArtBase = playlist.coverArtBase;
                                builder.path = playlist.path;
                                // expand takes the four arrays, and build turns the result into
                                // the new playlist.
                                newPlaylist = builder.expand(newFiles, newTitles, newDescriptions, newTrackTypes).build();
                            }
                        }

                    } // if (playlist != null)

                    // A cancellation during expand takes priority over any playlist that was
                    // built.
                    if (builder != null && builder.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (newPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast the results
                        if (newPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // The save runs on this same worker thread after the broadcast, so the
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    }

                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // savePlaylist checks both the playlist and the filename, so a missing playlist or
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            }else if (ACTION_CANCEL.equals(action)) {

                // Ignored, already handled

            }
        }

    }

    // Load a Playlist on the worker thread, and return it (or null if it could not be loaded)

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();  // Must be a volatile field so we can access status from the main thread
        if (loader == null) return null;
        try {
            // The time is taken before the load, so the time spent loading does not count toward
            // the age.
            long before = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }
            // For example, with maxAge 86400000 and a file stamped 90000000 ms earlier, age
            // exceeds maxAge and the status is STALE with a null result; a timestamp in the future
            // gives a negative age and is also stale.
            long age = before - loader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent checks for cancellation.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    // Save a Playlist on the current thread

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The SAVING status set just above keeps onDestroy from cancelling this loader while
            // it writes.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A null playlist, a null or empty filename, or an IOException all end here with
        // ERROR_SAVING and a broadcast that names the file.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus s) {
        status = s;
        // The preferences file is named by ACTION_PREFIX without its trailing dot, as in
        // readStatus; commit writes at once, so a reader that calls right after sees the new
        // value.
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf expects a PlaylistStatus name of the
     * kind setStatus writes.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The status is shared through preferences, so these checks reflect the last status any
     * instance of the service wrote.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loadIntent = new Intent(Audio113412_PlaylistManager.ACTION_LOAD, null, context, com.dalvitix.dev3.englishaudiobible.Audio113412_PlaylistManager.class);
        loadIntent.putExtra(Audio113412_PlaylistManager.EXTRA_LOAD_FILENAME, filename);
        // A freshness of 0 turns off the age check, so any readable file is accepted.
        loadIntent.putExtra(Audio113412_PlaylistManager.EXTRA_LOAD_FRESHNESS, (long) 0);
        return loadIntent;
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which step failed or was cancelled.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

}
