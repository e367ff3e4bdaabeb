/*
 * An IntentService that loads, expands and saves one shared current playlist on its worker thread,
 * reports each outcome through local broadcasts, and records its progress as a status name in
 * shared preferences. onHandleIntent uses each Intent's action to choose a branch. LOAD reads a
 * saved file through a PlaylistLoader and checks its age. EXPAND builds a larger playlist from
 * four resource string arrays through a PlaylistExpander. SAVE writes the current playlist back to
 * a file. CANCEL is acted on in onStartCommand on the main thread, where it flags the loader and
 * expander while queued work keeps running. Other components read the status through the static
 * helpers, and onCreate must run before any broadcast because it sets broadcastManager.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.dalvitix.dev3.englishaudiobible.Playlist.PlaylistExpander;
import com.dalvitix.dev3.englishaudiobible.Playlist.PlaylistLoader;
import com.dalvitix.dev3.englishaudiobible.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio26565_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance of the service and outlives each one. LOAD and
     * EXPAND replace it only on success, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the last value passed to setStatus. Both broadcast paths copy its name into the STATUS
     * extra, so each branch sets it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * thread replaces it. Each loadPlaylist and savePlaylist call replaces it, so it always refers
     * to the most recent operation.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by CANCEL and checked by the LOAD and EXPAND branches. A new instance of the service
     * starts with it false.
     */
    private volatile boolean cancelled;
    /**
     * LocalBroadcastManager delivers these broadcasts only to receivers inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /** A prefix used for actions and broadcasts. */
    public static final String PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio26565.PlaylistManager.";

    /** Name of the shared preferences file that holds the status. */
    private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio26565.PlaylistManager";

    /**
     * Parameters used when sending Intents to the PlaylistManagerService.
     */
    public static class Param {
        /** File name of the playlist. */
        public static final String FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
        /**
         * Resource id of a string array of file entries for EXPAND. The EXPAND branch reads it and
         * the other _RES_ID extras with a default of 0, then passes them straight to
         * getStringArray, so each must name a string-array resource.
         */
        public static final String FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
        public static final String MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
        /**
         * Honoured only when FILENAME is not the empty string; otherwise the playlist is expanded
         * without being saved.
         */
        public static final String SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        public static final String TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        /**
         * Id of the playlist, carried by the LOADED and EXPANDED broadcasts and, when known, by
         * ERROR.
         */
        public static final String PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
        /** String representation of a PlaylistStatus enum value. */
        public static final String STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
    }

    /**
     * A set of actions that this service is capable of processing. Each action
     * represents a different task that it should perform.
     */
    public static class Action {
        /** Load a previously saved playlist. */
        public static final String LOAD = PREFIX + "action.LOAD";
        /**
         * Expand the current playlist with file, title, description and track
         * type arrays from the resources.
         */
        public static final String EXPAND = PREFIX + "action.EXPAND";
        /** Save the current playlist. */
        public static final String SAVE = PREFIX + "action.SAVE";
        /** Cancel any playlist work that is in progress. */
        public static final String CANCEL = PREFIX + "action.CANCEL";
    }

    /**
     * Event-specific actions. All are broadcast to subscribers, indicating that
     * an event has occurred.
     */
    public static class Broadcast {
        /**
         * Broadcast by the PlaylistManager after loading a playlist (i.e. when
         * the {@link Audio26565_PlaylistManager.Action#LOAD} action is
         * processed).
         */
        public static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
        /**
         * Broadcast by the PlaylistManager after loading a playlist when the
         * playlist could not be loaded.
         */
        public static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        /**
         * Sent after currentPlaylist has been replaced by the expanded playlist, with that
         * playlist's PLAYLIST_ID.
         */
        public static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
        /**
         * Sent after a successful save, with the FILENAME that was written.
         */
        public static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
        /** Broadcast by the PlaylistManager when an error of any kind occurs. */
        public static final String ERROR = PREFIX + "broadcast.ERROR";
    }

    /**
     * Replaces the shared playlist directly, with no status change or broadcast.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio26565_PlaylistManager() {
        super("Audio26565_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running or pending is marked cancelled, unless the status is SAVING, so
        // a save that is in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is simply passed on to the superclass.
        if (intent != null) {
            // CANCEL is handled here because onHandleIntent runs queued intents one at a time, so
            // a CANCEL would otherwise wait behind the work it is meant to stop.
            if (Action.CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which checks the loader and expander
                // again.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued, and the CANCEL branch of onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called once per started service Intent. Loads, expands or saves a
     * playlist and broadcasts the outcome (see the Broadcast class).
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Action.LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist p = null;
                String filename = intent.getStringExtra(Param.FILENAME);
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(Param.MAX_AGE_MILLISECS,
                        86400000L);

                // A null or empty filename fails at once with ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    p = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading returns. The expander may be left over from an earlier
                // EXPAND in this instance, so its cancelled state also ends the load.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result covers stale, missing, unreadable, cancelled and failed loads. The
                // STATUS extra carries what loadPlaylist set, for example STALE when a file saved
                // two days ago meets the default one-day limit. A failure reported through
                // hasFailed leaves the status at LOADING.
                if (p == null) {
                    Intent i = new Intent();
                    i.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(Param.STATUS, status.name());
                    i.putExtra(Param.FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    return;
                }

                if (p != null) {
                    Intent i = new Intent();
                    i.setAction(Broadcast.PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist changes only when loading succeeds.
                    currentPlaylist = p;
                    i.putExtra(Param.FILENAME, filename);
                    i.putExtra(Param.PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(i);
                }
            } else if (Action.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Copied into a local so the whole branch works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist original = currentPlaylist;
                String playlistId = null;

                if (original != null) {
                    playlistId = original.id;

                    int filesResId = intent.getIntExtra(
                            Param.FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            Param.TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            Param.DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            Param.TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(Param.FILENAME);
                    boolean saveAfterExpanding = false;

                    // A null filename passes this check, so saving may be requested; savePlaylist
                    // then rejects the null and broadcasts ERROR with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                Param.SAVE_AFTER_EXPANDING,
                                false);
                    }

                    // Cancelled before expansion starts, so the resources are never read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else {
                        if (original != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // A new expander replaces the old one, so a CANCEL that arrives
                                // from now on reaches this expansion.
                                expander = new PlaylistExpander(
                                        original.id, original.folder);

                                if (expander != null) {
                                    String[] files = resources.getStringArray(
                                            filesResId);
                                    String[] titles = resources.getStringArray(
                                            titlesResId);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);
                                    // The original playlist's path, language, base URL and version
                                    // are copied so the expanded playlist keeps them.
                                    expander.path = original.path;
                                    expander.language = original.language;
                                    expander.baseUrl = original.baseUrl;
                                    expander.version = original.version;
                                    expandedPlaylist = expander.expand(files, titles,
                                            descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // A cancel during expand() discards its result even when expandedPlaylist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Stays null when getResources returned null, and that case ends in
                    // ERROR_EXPANDING.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist moves to expandedPlaylist, and it receives
                        // the playlist as it was before expansion.
                        AudioService.onPlaylistExpanded(original);

                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(Broadcast.PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(Param.PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        if (saveAfterExpanding) {
                            // The save reports through its own PLAYLIST_SAVED or ERROR broadcast,
                            // after PLAYLIST_EXPANDED has been sent.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (Action.SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist p = currentPlaylist;
                String filename = intent.getStringExtra(Param.FILENAME);
                // A null playlist or an empty filename is reported by savePlaylist as
                // ERROR_SAVING.
                savePlaylist(p, filename);
            } else if (Action.CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Loads a playlist that already exists from the passed in exact file name.
     *
     * @param filename File name of a playlist that has been saved.
     * @return A Playlist object (if successful), or null (on failure).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from the moment the
                // request started rather than from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // Returns null and leaves the status at LOADING, so onHandleIntent decides between
                // a cancelled load and PLAYLIST_NOT_LOADED.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return p;
                }

                // Example: a timestamp 90000000 ms before now with a limit of 86400000 gives an
                // age above the limit, so the status becomes STALE and null is returned. A
                // timestamp in the future gives a negative age, which is also treated as STALE.
                long ageMillis = now - loader.timestamp;
                // Zero or negative max age means the data never goes stale.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    p = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(p);
                }
            } catch (FileNotFoundException fnfe) {
                // No need to print stack trace for FNFE.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // FileNotFoundException is a subclass of IOException, so the earlier catch takes
                // missing files and this one takes all other read errors.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader with one that wraps p lets onDestroy see that the SAVING status
            // belongs to this loader.
            loader = new PlaylistLoader(p);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(Broadcast.PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(Param.FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                // Success returns here, and every other path falls through to the error broadcast
                // below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the state of the PlaylistManager and store it in the shared
     * preferences.
     *
     * @param s A PlaylistStatus enum value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // setStatus returns already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. The stored string goes to valueOf, so it must
     * be the name of a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sp != null && sp.contains("STATUS")) {
            s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return s;
    }

    /**
     * These helpers read the stored status instead of the field, so they work without a reference
     * to the running service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus ps = getStatus(ctx);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus ps = getStatus(ctx);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent i = new Intent(Action.LOAD, null, ctx, Audio26565_PlaylistManager.class);
        i.putExtra(Param.FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a saved file of any age is accepted.
        i.putExtra(Param.MAX_AGE_MILLISECS, 0L);
        return i;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(Audio26565_PlaylistManager.Broadcast.ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller calls setStatus before broadcastError;
        // the filename and id are added only when they are non-null.
        i.putExtra(Audio26565_PlaylistManager.Param.STATUS, status.name());

        if (filename != null) {
            i.putExtra(Audio26565_PlaylistManager.Param.FILENAME, filename);
        }

        if (playlistId != null) {
            i.putExtra(Audio26565_PlaylistManager.Param.PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }
}
