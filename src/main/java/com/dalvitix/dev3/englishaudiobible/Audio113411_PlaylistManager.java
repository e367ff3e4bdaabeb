/*
 * Loads a playlist from a file, expands the current playlist from four string-array resources, and
 * saves it to a file, handling one queued request at a time on the IntentService worker thread.
 * The static currentPlaylist is the state shared between requests: a successful load or expand
 * replaces it, and expand and save both read it, so they need an earlier load or a call to
 * setCurrentPlaylist. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, which other components can poll through the static status helpers. Results
 * and failures go out as local broadcasts. A cancel request is acted on in onStartCommand on the
 * main thread, so it can flag the loader and expander the worker is using.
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
public class Audio113411_PlaylistManager extends IntentService {

    /**
     * Request actions, matched in onHandleIntent; CANCEL is also checked earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager.action.CANCEL";

    /**
     * Result actions, sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Returns the prefix shared by every ACTION_ string above; the EXTRA_ keys start differently,
     * without the Audio113411 part.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager.";
    }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent; nothing in this class clears it, so it stays set for the life
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Each load or save replaces store, and each expand replaces expander; keeping them here lets
     * the main thread reach whatever the worker is currently running.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;


    /**
     * Static, so it outlives a single service instance; the IntentService stops once its queue is
     * empty, but the playlist stays in the process.
     */
    private static Playlist currentPlaylist;

    /**
     * Lets other classes supply the playlist that EXPAND and SAVE will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }


    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio113411_PlaylistManager() {
        super("Audio113411_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, because every branch of onHandleIntent may
        // broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        Playlist.PlaylistLoader store = this.store;
        // A loader is left alone while SAVING, so a save in progress is not marked cancelled; a
        // pending or running load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        Playlist.PlaylistExpander expander = this.expander;
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        /// PROCESS CANCEL LOGIC/TERMINATE MULTITHREADED OPERATIONS AND EXIT SERVICE

        if (intent != null) {
            final String action = intent.getAction();
            // Checked here because onStartCommand runs at once on the main thread, while
            // onHandleIntent would see this intent only after the current request finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                Playlist.PlaylistLoader store = this.store;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                Playlist.PlaylistExpander expander = this.expander;
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancel checks there.
                this.stopSelf();
            }
        }

        // The CANCEL intent is still passed to the superclass and queued; its branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        /// PROCESS WORK ITEMS (ACTIONS/INTENTS) SEQUENTIALLY

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded first so isLoadingOrExpanding reports the load while it runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always puts 0, which loadPlaylist treats as no age limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename ends with ERROR_LOADING; with null, the error broadcast
                // carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // The status left by loadPlaylist tells receivers why the playlist is null, for
                // example STALE, NOT_FOUND or ERROR_LOADING.
                final PlaylistStatus status = this.status;
                // Any of the three cancel signals turns the outcome into CANCELLED_LOADING, even
                // when a playlist was read.
                if (!cancelled &&
                        (!(store != null && store.isCancelled())) && (!(expander != null && expander.isCancelled()))) {
                    if (playlist == null) {
                        // Not cancelled, so report the failure together with the current status.
                        Intent notFoundIntent = new Intent();
                        notFoundIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notFoundIntent.putExtra(EXTRA_STATUS, status.name());
                        notFoundIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notFoundIntent);
                        return;
                    }
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only by a successful, uncancelled load;
                        // receivers get its id and can fetch it with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of currentPlaylist; null means nothing has been loaded or
                // set yet.
                final Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                String id = current.id;
                // Callers must pass all four ids; a missing one becomes 0, which is not a valid
                // resource id, so getStringArray would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename; a null filename passes this
                // test, because "".equals(null) is false, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist;
                // Skips the resource reading and expansion entirely if a cancel already arrived.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, current.id);
                    playlist = null;
                    return;
                } else {
                    playlist = expandPlaylist(current, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                }
                // A cancel from the main thread during expansion outweighs any result the expander
                // produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, id);
                    return;
                }
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, id);
                    return;
                }
                // Committed before the broadcast, so a receiver polling getStatus already sees
                // EXPANDED.
                setStatus(PlaylistStatus.EXPANDED);
                final Playlist playlist_ = current;
                AudioService.onPlaylistExpanded(playlist_);
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist becomes current, and it is also the one saved below.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
                // Status then moves on from EXPANDED to SAVING and SAVED or ERROR_SAVING; the
                // EXPANDED broadcast has already gone out.
                if (save) {
                    savePlaylist(playlist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current; if nothing is, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }


    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int, so the product does not overflow
     * before widening to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;


    /**
     * Returns a playlist only when the file loads, the loader is neither cancelled nor failed, and
     * the data is fresh; otherwise it returns null and sets a status explaining why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        Playlist.PlaylistLoader store = new Playlist.PlaylistLoader();
        // Published before load starts, so a cancel on the main thread can reach this loader
        // mid-load.
        this.store = store;
        if (store != null) {
            try {
                long now = System.currentTimeMillis();
                store.load(this, filename);
                // Age is measured from the time taken before loading; a saved timestamp in the
                // future gives a negative value, which counts as stale unless the limit is off.
                long elapsedTime = now - store.timestamp;
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Example: limit 86,400,000 and data saved 90,000,000 ms ago gives STALE and
                    // null; a limit of 0 or less accepts any age.
                    if (maxAgeMillisecs <= 0 || (elapsedTime >= 0 && elapsedTime <= maxAgeMillisecs)) {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified on the worker thread, before the LOADED
                        // broadcast is sent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
                playlist = null;
            }
        }
        return playlist;
    }


    /**
     * Builds a new playlist that keeps the current one's id and title and copies its other
     * metadata, adding tracks from four resource arrays; returns null if there is no current
     * playlist or no Resources.
     */
    private Playlist expandPlaylist(Playlist current, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist playlist = null;
        if (current != null) {
            Resources res = getResources();
            if (res != null) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(current.id, current.title);
                // Published before expansion, so onStartCommand and onDestroy can cancel it while
                // expand runs.
                this.expander = expander;
                if (expander != null) {
                    // The four arrays are read separately; how expand pairs their entries is
                    // decided in PlaylistExpander.
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    expander.description = current.description;
                    expander.author = current.author;
                    expander.category = current.category;
                    expander.language = current.language;
                    expander.path = current.path;
                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return playlist;
    }


    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
     * before creating any loader.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        boolean success = false;
        // Stored in this.store so it is visible to onDestroy, which does not cancel it while
        // status is SAVING.
        Playlist.PlaylistLoader store = new Playlist.PlaylistLoader(playlist);
        this.store = store;
        if (store != null) {
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                success = true;
                Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(savedIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Failures are reported from this one place, using the flag, so ERROR_SAVING and the error
        // broadcast are not repeated in the catch.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }



    // Local object persistence/synchronization methods (implementation)

    private void setStatus(PlaylistStatus status) {
        // The field is set before the preferences, so in-process reads see the new value even if
        // the write below is skipped.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread, so once it returns, getStatus
                // called from any thread reads the new value.
                editor.commit();
            }
        }
    }


    /**
     * Reads the persisted status, so it reflects the last step any instance recorded; UNKNOWN if
     * nothing was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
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


    // Local object broadcast methods


    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; a max age of 0 means the file is accepted
        // whatever its age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio113411_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Sends the current status as EXTRA_STATUS, so receivers can tell which step failed; filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }
}
