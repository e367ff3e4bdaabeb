/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome to the app through local broadcasts. onHandleIntent dispatches on the
 * action: loading goes through loadPlaylist, which can reject a file older than a maximum age;
 * expanding builds a new playlist from string-array resources on top of the shared static current
 * playlist; saving writes that current playlist to a named file. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can query
 * progress through the static helpers. A cancel request is handled in onStartCommand, ahead of the
 * queue, and flags the running loader or expander.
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
public class Audio26563_PlaylistManager extends IntentService {

    /**
     * Matches the start of the action and broadcast strings below but not the extra keys, which
     * lack the Audio26563 segment.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev3.englishaudiobible.Audio26563.PlaylistManager.";
    }

    /**
     * Request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead, so
     * it can reach work already running on the worker thread.
     */
    public static final String ACTION_LOAD = "com.dalvitix.dev3.englishaudiobible.Audio26563.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.dalvitix.dev3.englishaudiobible.Audio26563.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.dalvitix.dev3.englishaudiobible.Audio26563.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.dalvitix.dev3.englishaudiobible.Audio26563.PlaylistManager.action.CANCEL";

    /**
     * Extra keys shared by requests and broadcasts: FILENAME and PLAYLIST_ID appear in both,
     * STATUS carries a PlaylistStatus name in results, and the four *_RES_ID keys hold
     * string-array resource ids for ACTION_EXPAND.
     */
    public static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Result broadcasts go through LocalBroadcastManager, so only receivers in this app process
     * see them, and each carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio26563.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio26563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.dalvitix.dev3.englishaudiobible.Audio26563.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.dalvitix.dev3.englishaudiobible.Audio26563.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.dalvitix.dev3.englishaudiobible.Audio26563.PlaylistManager.broadcast.ERROR";

    /**
     * setStatus persists the status name under this file and key, so the static getStatus can read
     * it from any context even when no service instance exists.
     */
    private static final String PREFERENCES_NAME = "com.dalvitix.dev3.englishaudiobible.Audio26563.PlaylistManager";
    private static final String PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives the service instance; expand and save read it, and
     * successful loads and expansions replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a cancel request and not cleared on this instance, so load and expand requests queued
     * after it on the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcasts read it for EXTRA_STATUS, while the persisted
     * copy serves the static queries.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio26563_PlaylistManager() {
        super("Audio26563_PlaylistManager");
    }

    /**
     * Lets other classes install the playlist that later expand or save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent reaches onHandleIntent, because every broadcast helper relies
        // on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, so it is left alone; a pending
        // or running loader from a load request is marked CANCELLED.
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
            (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because IntentService runs queued intents one at a time, so a
            // cancel reaching onHandleIntent would only run after the work it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the cancellation for
                // anything pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; if it reaches onHandleIntent it is
        // ignored there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any check so isLoadingOrExpanding reports true while
                // the request is in progress.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra this defaults to one day (24*60*60*1000 = 86,400,000 ms);
                // createLoadIntent passes 0 instead, which turns off the age check in
                // loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename == null ||
                    "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading finishes, so a cancelled request reports CANCELLED_LOADING
                // even if a playlist was read and AudioService was already told about it.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }
                if (playlist != null) {
                    handleActionLoadPlaylist(playlist, filename);
                } else {
                    // The status reported here was set by loadPlaylist
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // When the loader reports failure without throwing, loadPlaylist sets no
                    // status, so this broadcast carries LOADING.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A missing id defaults to 0, which is not a valid resource, so getStringArray
                // would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Taken once, so a later setCurrentPlaylist does not change which playlist this
                // request expands.
                final Playlist playlistToExpand = currentPlaylist;
                // A null filename passes this test when the flag is set; savePlaylist then rejects
                // it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the old playlist's id and title and receives
                        // the remaining metadata below before expand builds from the four arrays.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (expander != null) {
                            // The arrays are passed to expand as files, titles, descriptions,
                            // trackTypes, an order that differs from the order their ids are read
                            // from the intent.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.author = playlistToExpand.author;
                            expander.imageUri = playlistToExpand.imageUri;
                            expander.description = playlistToExpand.description;
                            expander.genre = playlistToExpand.genre;
                            expander.path = playlistToExpand.path;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after building because the main thread may call cancel() on the expander
                // while expand runs.
                if (expander != null &&
                    expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);

                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist as it was before expansion, while
                    // currentPlaylist and the broadcast get the expanded one.
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    handleActionExpandPlaylist(playlist);

                    if (saveAfterExpanding) {
                        // Runs after the expanded broadcast, so receivers hear of the expansion
                        // first; the status then moves to SAVING and on to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever the shared playlist is when this request runs, including any
                // expansion finished by an earlier queued request.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file loads without cancellation or failure and is within
     * maxAgeMillis; otherwise it returns null, with STALE, NOT_FOUND or ERROR_LOADING as the
     * status, except that a cancelled or failed loader leaves the status as it was. The new loader
     * goes into the field so cancel requests can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read before loading, so the age is measured from when the request started rather
                // than from when reading finished.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() &&
                    !loader.hasFailed()) {
                    // Example: a timestamp 1,000 ms before now with maxAgeMillis 86,400,000 gives
                    // age 1,000, within range, so the playlist is used; a timestamp in the future
                    // gives a negative age, which counts as stale whenever a limit is set.
                    final long loadedAgeMillis = currentTimeMillis - loader.timestamp;

                    // A maxAgeMillis of 0 or less skips the age test, so any successfully loaded
                    // file is accepted.
                    if (maxAgeMillis > 0 &&
                        (loadedAgeMillis < 0 ||
                         loadedAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before the caller checks for cancellation and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before its superclass IOException so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Requires a playlist and a non-empty filename; on success it broadcasts PLAYLIST_SAVED with
     * the filename, otherwise it sets ERROR_SAVING and sends an error broadcast. The saving loader
     * replaces the loader field, and onDestroy leaves it running because the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
            filename != null &&
            !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedPlaylistIntent = new Intent();
                savedPlaylistIntent.setAction(ACTION_PLAYLIST_SAVED);
                savedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedPlaylistIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The playlist becomes the shared current playlist before the broadcast, so receivers calling
     * getCurrentPlaylist see it.
     */
    private void handleActionLoadPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent loadedPlaylistIntent = new Intent();
            loadedPlaylistIntent.setAction(ACTION_PLAYLIST_LOADED);
            loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            loadedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
            loadedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedPlaylistIntent);
        }
    }

    /**
     * Same pattern as for loading, but the broadcast carries only the playlist id, with no
     * filename.
     */
    private void handleActionExpandPlaylist(Playlist playlist) {
        if (playlist != null) {
            Intent expandedPlaylistIntent = new Intent();
            expandedPlaylistIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expandedPlaylistIntent);
        }
    }

    /**
     * Keeps the field and the persisted value in step; commit writes synchronously on the worker
     * thread, so a static getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        saveStatus(newStatus);
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE));
    }

    /**
     * Returns UNKNOWN when no status was stored; valueOf throws IllegalArgumentException if the
     * stored name is not a PlaylistStatus constant.
     */
    private static PlaylistStatus getStatus(SharedPreferences preferences) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        if (preferences != null &&
            preferences.contains(PREFERENCES_KEY_STATUS)) {

            status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void saveStatus(PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * These static queries read the persisted status, so callers such as activities can use them
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return isExpanding(getStatus(contextWrapper));
    }

    private static boolean isExpanding(PlaylistStatus status) {
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        return isLoadingOrExpanding(getStatus(contextWrapper));
    }

    private static boolean isLoadingOrExpanding(PlaylistStatus status) {
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        return isSavingOrExpanding(getStatus(contextWrapper));
    }

    private static boolean isSavingOrExpanding(PlaylistStatus status) {
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * The long literal 0L matters: the service reads the extra with getLongExtra, which would fall
     * back to the one-day default for an int value, whereas 0 accepts the file whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio26563_PlaylistManager.class);
        intent.putExtra(Audio26563_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio26563_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Attaches the current status name; filename and playlist id are added only when non-null, so
     * receivers may find either missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
