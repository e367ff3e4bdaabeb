/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with per-track data from string-array resources, and saving a playlist to a
 * file. Each step records a status that is written to SharedPreferences, so other components can
 * poll it through the static helpers, and reports its outcome as a local broadcast. The loaded or
 * expanded playlist is kept in a static field shared across the process, so EXPAND and SAVE act on
 * whatever the last successful LOAD or EXPAND left there. Cancel requests arrive through
 * onStartCommand on the main thread and set volatile flags that the worker thread checks after
 * loading or expanding.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio114201_PlaylistManager extends IntentService {
    /** Possible actions of this service. */
    private static final String ACTION_LOAD = String.format("%s%s", getActionPrefix(), "action.LOAD");
    private static final String ACTION_EXPAND = String.format("%s%s", getActionPrefix(), "action.EXPAND");
    private static final String ACTION_SAVE = String.format("%s%s", getActionPrefix(), "action.SAVE");
    private static final String ACTION_CANCEL = String.format("%s%s", getActionPrefix(), "action.CANCEL");

    /** Possible BroadcastReceivers.  */
    static final String BCAST_LOADED = String.format("%s%s", getActionPrefix(), "broadcast.PLAYLIST_LOADED");
    /**
     * Sent when loading finished without cancellation but produced no playlist, for example a
     * stale or missing file; receivers read EXTRA_STATUS to tell the cases apart.
     */
    static final String BCAST_NOT_LOADED = String.format("%s%s", getActionPrefix(), "broadcast.PLAYLIST_NOT_LOADED");
    static final String BCAST_EXPANDED = String.format("%s%s", getActionPrefix(), "broadcast.PLAYLIST_EXPANDED");
    static final String BCAST_SAVED = String.format("%s%s", getActionPrefix(), "broadcast.PLAYLIST_SAVED");
    static final String BCAST_ERROR = String.format("%s%s", getActionPrefix(), "broadcast.ERROR");

    /** Extras for the LOAD action. */
    private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    /**
     * A long value; onHandleIntent uses 86400000 ms (24 * 60 * 60 * 1000, one day) when it is
     * absent, and a value of zero or less turns off the staleness check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Extras for EXPAND action. */
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is not the empty string; a null filename still reads it,
     * and savePlaylist then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Extras for all BroadcastReceivers. */
    static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
    /**
     * Carries the playlist's id in LOADED and EXPANDED broadcasts, and in ERROR broadcasts from
     * EXPAND once a playlist was available.
     */
    static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";

    /** A reference to the currently loaded playlist. */
    private static Playlist currentPlaylist;

    /**
     * Written from the worker thread by the broadcast helpers just before they send, so receivers
     * that call getCurrentPlaylist see the new playlist.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Returns null until a LOAD or EXPAND has succeeded in this process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Used to load and save playlist files. */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /** Will be used to retrieve expanded info about each playlist item. */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** Sends local broadcasts about the progress of this service. */
    private LocalBroadcastManager broadcaster;

    /** Flag that indicates whether this service has been cancelled using ACTION_CANCEL. */
    private volatile boolean cancelled;

    /** Current status of this service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name passed to the superclass names the worker thread that runs onHandleIntent.
     */
    public Audio114201_PlaylistManager() {
        super("Audio114201_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent reaches onHandleIntent, and every
        // broadcast helper depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled by setting its state directly, except while status is SAVING, so
        // a save already under way can finish; an active expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Always allow SAVING to complete.
            if (playlistLoader != null &&
                    (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // This runs on the main thread, so a cancel takes effect while the worker is still
            // busy with an earlier intent, which it could not do if it waited in the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();

                // Stopping with no start id ends the service at once, and onDestroy then repeats
                // the cancellation of any running loader or expander.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent ignores it when it
        // comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    /** This method is not called on the main thread. */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent sends 0 here, which skips the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename ends with ERROR_LOADING and an error broadcast that
                // has no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation from any of the three sources wins over a result, so a playlist
                    // loaded just before a cancel is dropped and the current playlist is left as
                    // it was.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                        broadcastPlaylistLoaded(filename, playlist);
                    else
                        broadcastNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared field, so a later replacement by another call does not
                // change the playlist being expanded.
                Playlist toExpand = currentPlaylist;
                if (toExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = toExpand.id;

                // Each id defaults to 0 when absent, so callers must supply all four string-array
                // resource ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;

                // saveAfterExpanding stays false when the filename is the empty string, so an
                // expanded playlist is saved only when a filename was given.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toExpand.id);
                    return;
                }
                else if (toExpand != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expanding, so onStartCommand or onDestroy can
                        // cancel it while expand runs; it copies the source's base URL, data
                        // directory, path and extra.
                        playlistExpander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                        if (playlistExpander != null) {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypesOrdinals = res.getStringArray(trackTypesResId);

                            playlistExpander.baseUrl = toExpand.baseUrl;
                            playlistExpander.dataDir = toExpand.dataDir;
                            playlistExpander.path = toExpand.path;
                            playlistExpander.extra = toExpand.extra;

                            expanded = playlistExpander.expand(
                                    filenames,
                                    titles,
                                    descriptions,
                                    trackTypesOrdinals
                            ).build();
                        }
                    }
                }
                // Checked before the result, so a cancellation during expand is reported even if
                // build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first; broadcastPlaylistExpanded then makes the
                    // expanded playlist current, and the optional save runs last, so receivers get
                    // EXPANDED before any SAVED or ERROR.
                    AudioService.onPlaylistExpanded(toExpand);
                    broadcastPlaylistExpanded(expanded);
                    if (saveAfterExpanding)
                        savePlaylist(expanded, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports SAVED or ERROR_SAVING itself.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /** Attempts to load a playlist from a file and returns it. */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null on cancellation, failure, stale data or exceptions; the status it leaves
        // tells which, and broadcastNotLoaded forwards it.
        Playlist playlist = null;
        // Kept in the field so a cancel from onStartCommand or onDestroy can reach the load in
        // progress.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    // now is taken before loading, so load time does not count toward the age.
                    // With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age is
                    // 90000000, so the result is STALE and null. A timestamp in the future gives a
                    // negative age, which is also treated as stale.
                    long age = now - this.playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = this.playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The playlist becomes the shared current playlist only later, in
                        // broadcastPlaylistLoaded, once onHandleIntent has seen that no cancel
                        // came in.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass of it and would otherwise never be reached.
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
     * Succeeds only if the playlist and filename are both present and save returns without an
     * IOException; any other path sets ERROR_SAVING and broadcasts an error carrying the filename.
     */
    private void savePlaylist(Playlist toSave, String filename) {
        boolean saved = false;
        if (toSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader, so a cancel during the save reaches this one; onDestroy
            // leaves it running because status is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(toSave);
            if (this.playlistLoader == null)
                return;
            try {
                this.playlistLoader.save(this, filename);
                saved = true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            if (saved) {
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** Set the status of this service and save it to SharedPreferences. */
    private void setStatus(PlaylistStatus status) {
        // commit writes the status to disk synchronously, so it is in place before the broadcast
        // that follows, and components polling getStatus see it.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio114201.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /** Get the status of this service from SharedPreferences. */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must use the same preferences name as setStatus. Reads UNKNOWN when nothing has been
        // stored yet; the stored text always comes from name(), so valueOf can map it back to a
        // constant.
        SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio114201.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /** Return true if a playlist is being expanded. */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Return true if a playlist is being loaded or expanded. */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Reads the stored status, so it reflects the last step recorded in this process or an
        // earlier one, not only a service that is running now.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** Return true if a playlist is being saved or expanded. */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an Intent that starts this service to load the specified
     * playlist file, whatever the age of the file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The action, component and filename are set here; a max age of 0 makes loadPlaylist
        // accept the file however old it is.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio114201_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BCAST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that handles BCAST_LOADED can fetch the playlist
            // through getCurrentPlaylist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and other states
        // apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included; the filename and playlist id are added only when they are
        // non-null, so receivers must allow for either to be missing.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BCAST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the shared current playlist with the expanded one before receivers are
            // told.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Called while the static action and broadcast names are initialised; every action and
     * broadcast name starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev3.englishaudiobible.Audio114201.PlaylistManager.";
    }
}
