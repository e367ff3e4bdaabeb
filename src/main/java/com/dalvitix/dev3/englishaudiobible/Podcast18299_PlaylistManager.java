/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action:
 * LOAD goes through loadPlaylist, EXPAND is handled inline, and SAVE goes through savePlaylist. A
 * finished load or expand replaces the static currentPlaylist, so a LOAD or a setPlaylist call has
 * to come before EXPAND and SAVE. Every state change goes through setStatus, which also persists
 * the state so the static getters can poll it. A CANCEL request arrives on the main thread in
 * onStartCommand and sets flags that the worker checks after each step.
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

public class Podcast18299_PlaylistManager extends IntentService
{
    // Manages a Playlist (loads it from a file, expands it and saves it)
    // - Runs on the worker thread of the IntentService, so the UI thread is not blocked.
    // - Receives requests from the calling context (e.g. activity), but sends its results
    // - via LocalBroadcastManager to avoid keeping references to them
    // - There is only one static 'currentPlaylist' available throughout the application

    private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Podcast18299.PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Podcast18299.PlaylistManager.broadcast.";
    private static final String SHARED_PREFS_FILENAME = "com.dalvitix.dev3.englishaudiobible.Podcast18299.PlaylistManager";

    /**
     * The EXTRA_ keys below do not start with this prefix; only the request actions are built on
     * it.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    // Requests sent to this IntentService.
    // Actions: LOAD, EXPAND, SAVE, CANCEL
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    /**
     * If this extra is absent, LOAD uses 86,400,000 ms, which is 24 × 60 × 60 × 1000, one day;
     * zero or a negative value turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only read by EXPAND, together with EXTRA_FILENAME, to save the expanded playlist straight
     * after broadcasting it.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast Actions for this IntentService (Asynchronous "Message Replies").
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    // Extras for Replies of this IntentService
    public static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError and the NOT_LOADED reply send its name.
     */
    private volatile PlaylistStatus status;

    /**
     * Shared by every caller in the process; LOAD and EXPAND replace it, and SAVE and EXPAND read
     * it.
     */
    private static Playlist currentPlaylist = null;

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaced on each load and each save, so onDestroy and a cancel see whichever of the two ran
     * last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, in onStartCommand, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelRequested;

    private LocalBroadcastManager localBroadcastManager;

    public Podcast18299_PlaylistManager() {
        super("Podcast18299_PlaylistManager");
        // This initial value is kept in memory only; until the first setStatus, getStatus returns
        // whatever an earlier instance stored.
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the "Local Broadcast Manager" so this service can communicate with it's 'client' (e.g. the Activity).
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist reuses the playlistLoader field for the save, so cancelling it here could
        // abort a save that is in progress.
        if (this.status != PlaylistStatus.SAVING) { // Don't cancel the loader while saving
            // Cancel and stop the current load task, if any
            if (this.playlistLoader != null
                    && (this.playlistLoader.isPending()
                        || this.playlistLoader.isRunning())) {
                // Setting the state is the only cancel signal the loader gets; onHandleIntent
                // reads it back through isCancelled().
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Interrupt the "expand episodes" task if running.
        if (this.playlistExpander != null
                && (this.playlistExpander.isPending()
                || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }

        // Call super destroy method
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle "cancel"
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel the current task
            this.cancelRequested = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Stop this IntentService
            stopSelf();

        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load a playlist
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // Both null and empty names are rejected before any loader is created, and the
                // reply carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Blocks the worker until the file is read; loadPlaylist returns null when the
                    // playlist is stale, missing, failed or cancelled.
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Check whether loading was cancelled
                    if (cancelRequested
                            || (playlistLoader != null
                                && playlistLoader.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast the loaded playlist
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist itself does not travel in the intent; receivers fetch
                            // it through getPlaylist() and can match it by the id extra.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whichever status loadPlaylist set last, for example STALE,
                        // NOT_FOUND or ERROR_LOADING, or still LOADING if the loader failed
                        // without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            // Expand the playlist with track info
            } else if (ACTION_EXPAND.equals(action)) {
                // Resources are needed to get the track descriptions
                this.setStatus(PlaylistStatus.EXPANDING);
                Intent broadcastIntent = null; // For broadcasting the expanded playlist
                Playlist nextPlaylist = null;
                String nextPlaylistId = null;
                // Taken as a local copy so that a setPlaylist call during expansion doesn't change
                // the playlist that is being expanded.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                nextPlaylistId = playlist.id;

                // Get extras
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test when the flag is set; savePlaylist then rejects
                // it and broadcasts ERROR_SAVING after the EXPANDED broadcast.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Don't expand if a cancel was requested
                if (cancelRequested) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, nextPlaylistId);
                    return;
                } else {
                    Context context = (Context) this;
                    Resources resources = context.getResources();
                    if (resources != null) {
                        // A new expander is made for each request and receives the settings copied
                        // below, so no state carries over from a previous expansion.
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.playlistExpander != null) {
                            String[] rawEpisodeFilenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copy the settings of the current playlist to the PlaylistExpander
                            this.playlistExpander.path = playlist.path;
                            this.playlistExpander.activityClassName = playlist.activityClassName;
                            this.playlistExpander.locale = playlist.locale;
                            this.playlistExpander.debug = playlist.debug;
                            this.playlistExpander.expansionEnabled = playlist.expansionEnabled;
                            this.playlistExpander.localFiles = playlist.localFiles;

                            // Expand the current playlist with the track info from the resources
                            nextPlaylist = this.playlistExpander.expand(rawEpisodeFilenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Check whether expanding was cancelled
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, nextPlaylistId);
                } else if (nextPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // Receives the playlist as it was before expansion; currentPlaylist is
                    // switched to the expanded one only a few lines later.
                    AudioService.onPlaylistExpanded(playlist);
                    // Broadcast the expanded playlist
                    if (nextPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = nextPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, nextPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers get the new
                    // playlist before the file is written.
                    if (saveAfterExpanding) {
                        this.savePlaylist(nextPlaylist, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, nextPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.setStatus(PlaylistStatus.SAVING);
                // When currentPlaylist is still null, savePlaylist skips the write and broadcasts
                // ERROR_SAVING.
                this.savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Blocks on the file read, then applies the age rule; it returns a playlist only when its
     * status ends as FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Taken before the read, so the time spent loading does not count toward the
                // playlist's age.
                long startTime = System.currentTimeMillis();
                // Read the playlist file
                playlistLoader.load(Podcast18299_PlaylistManager.this, filename);
                // Don't proceed with converting the loaded data if the loader was cancelled or errored
                if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                    // do nothing
                } else {
                    // Example: with startTime 10,000, a stored timestamp of 4,000 and a maximum of
                    // 5,000, the age is 6,000 and the result is STALE; a timestamp later than
                    // startTime gives a negative age, which is also treated as stale.
                    long ageMillis = startTime - this.playlistLoader.timestamp;

                    // Only use the loader's converted playlist if it's not too old (no limit if the max age is not positive)
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // Playlist was found but was too old
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistLoader.getPlaylist(Podcast18299_PlaylistManager.this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // Called only for a fresh playlist, so AudioService never hears about a
                        // stale or missing one.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be told apart from other read errors.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        // Null or empty input falls through to the ERROR_SAVING broadcast at the end instead of
        // throwing.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // This loader wraps the given playlist for writing and replaces any loader from an
            // earlier load.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) { return; }
            try {
                // Saving either overwrites or creates a new file
                this.playlistLoader.save(Podcast18299_PlaylistManager.this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                // Broadcast that the playlist was saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                // Returning here is what keeps a successful save from reaching the error broadcast
                // below.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached for rejected input and for a failed write alike; the reply does not tell the two
        // apart.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Broadcast the given error
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so every caller sets the failure status before calling
        // this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    // Stores the status in the shared preferences, so it can also be read synchronously
    // (in case an asynchronous broadcast was missed)
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisting means the last state outlives this service instance and can be read from any
        // Context through getStatus.
        SharedPreferences prefs  = this.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, which is acceptable on the worker thread and
                // makes the value visible before the broadcast that follows.
                editor.commit();
            }
        }
    }

    // Reads the last stored status
    static PlaylistStatus getStatus(android.content.ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        // Without a stored entry, for example before any request has run, UNKNOWN is returned.
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(android.content.ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }

    /**
     * These checks read the persisted value, so they reflect the last setStatus from any instance,
     * not a live check of a running task.
     */
    static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // Helper methods

    /**
     * Creates an intent that asks this service to load the given playlist file,
     * without a limit on the playlist's age.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        // The explicit component sends the intent to this service; the max age of 0 disables the
        // staleness check in loadPlaylist.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast18299_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
