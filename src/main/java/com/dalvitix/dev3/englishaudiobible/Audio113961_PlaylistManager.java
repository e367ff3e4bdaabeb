/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to in-app receivers as a local broadcast. A load reads a stored playlist
 * through Playlist.PlaylistLoader and rejects it as stale when it is older than a maximum age. An
 * expand builds a new playlist from four string-array resources through Playlist.PlaylistExpander,
 * and a save writes the static current playlist to a file. Each step records a PlaylistStatus in a
 * field and in private shared preferences, so other components can poll it through the static
 * helpers. Cancellation arrives on the main thread through onStartCommand and reaches the worker
 * through volatile fields.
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

public class Audio113961_PlaylistManager extends IntentService {
    /**
     * Prefix of the action and broadcast names below, returned by getActionPrefix; the extra names
     * use a different prefix.
     */
    private static final String ACTION_BASE = "com.dalvitix.dev3.englishaudiobible.Audio113961.PlaylistManager.";
    public static final String ACTION_CANCEL = "com.dalvitix.dev3.englishaudiobible.Audio113961.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.dalvitix.dev3.englishaudiobible.Audio113961.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.dalvitix.dev3.englishaudiobible.Audio113961.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.dalvitix.dev3.englishaudiobible.Audio113961.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio113961.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio113961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev3.englishaudiobible.Audio113961.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev3.englishaudiobible.Audio113961.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.dalvitix.dev3.englishaudiobible.Audio113961.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREF_FILE = "com.dalvitix.dev3.englishaudiobible.Audio113961.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError and broadcastPlaylistNotLoaded copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by ACTION_CANCEL in onStartCommand on the main thread and checked by the worker in the
     * load and expand branches.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced on every load and every save, so a cancel reaches only the most recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives the service instance and is shared through the two accessors; the
     * loaded and expanded broadcasts replace it before they are sent.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Audio113961_PlaylistManager() {
        super("Audio113961_PlaylistManager");
        // Only the field is set here; the preferences keep their old value until the first
        // setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Only receivers registered in this app's process get these broadcasts; the instance is
        // obtained here because the service's context is not attached yet in the constructor.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader's state is left untouched so a running save is not marked
        // cancelled; an expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) { expander.cancel(); }
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, maxAge defaults to 86,400,000 ms, which is 24 hours;
                // createLoadIntent passes 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename ends the request with ERROR_LOADING; the error
                // broadcast then carries no filename when it was null.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after the load returns because a cancel can arrive from onStartCommand
                // while it runs; a cancelled request is reported as an error even if a playlist
                // was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist covers stale, not found, I/O error and failed-loader cases;
                // receivers tell them apart by EXTRA_STATUS, which holds whatever loadPlaylist
                // left, such as STALE or NOT_FOUND.
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                // Kept before expansion so the later error broadcasts still name the playlist the
                // request started from.
                final String initialPlaylistId = playlist.id;
                // Each id defaults to 0 when its extra is missing; all four are passed to
                // getStringArray, so each must name a string-array resource.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null one leaves the flag as sent, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] filesArray = resources.getStringArray(filesResId);
                            final String[] titlesArray = resources.getStringArray(titlesResId);
                            final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                            // Metadata that the constructor does not take is copied from the
                            // source playlist before expand builds the new playlist from the four
                            // arrays.
                            final Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.description = playlist.description;
                            playlistExpander.category = playlist.category;
                            playlistExpander.author = playlist.author;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.path = playlist.path;
                            expandedPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }

                // Checked before the null test, so a cancelled expansion is reported as
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylistId);
                    return;
                }
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, initialPlaylistId);
                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                // This also makes the expanded playlist the current one, so a later ACTION_SAVE
                // writes it.
                broadcastPlaylistExpanded(expandedPlaylist);

                // The save runs after the broadcast, so receivers see PLAYLIST_EXPANDED first and
                // then PLAYLIST_SAVED or an error.
                if (saveAfterExpanding) { savePlaylist(expandedPlaylist, filename); }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Writes whichever playlist the last loaded or expanded broadcast installed; if
                // there is none, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            }
        }
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the stored
     * timestamp is within maxAge; otherwise it returns null with the status giving the reason,
     * except that a failed or cancelled loader leaves LOADING. A fresh load also notifies
     * AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) { return null; }
        try {
            // Taken before loading, so the time the load itself takes does not count toward the
            // age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) { return null; }
            // Example: now 10,000 and timestamp 4,000 give an age of 6,000; with maxAge 5,000 the
            // status is STALE and null is returned. A timestamp later than now gives a negative
            // age and is also STALE.
            final long age = now - loader.timestamp;
            // a max age of 0 or less loads the playlist regardless of its age
            if (maxAge > 0 && ((age < 0) || (age > maxAge))) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND, separate from other I/O errors; this catch
            // must stay before the IOException catch, its superclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader that replaces the loader field, so a later cancel or
     * onDestroy targets this save. Success sends PLAYLIST_SAVED; null or empty input or an
     * IOException gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set here as well because the expand path reaches this method without passing through the
        // ACTION_SAVE branch.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) { return; }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and stores the enum name under STATUS in private preferences; commit
     * writes synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPrefs =
                getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(PREF_STATUS, status.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Converts the stored name back with valueOf; when the key is absent the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs =
                contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            return PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, defaultStatus.name()));
        }
        return defaultStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit load intent; a max age of 0 turns off the stale check, so the stored
     * playlist loads whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio113961_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sets the current playlist before sending so a receiver can fetch it with getCurrentPlaylist;
     * the intent carries only the filename and id. A null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * As with loads, the current playlist is replaced before sending and only its id travels in
     * the intent.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always includes the current status name, which is how receivers tell failure kinds apart;
     * the filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns ACTION_BASE, the prefix shared by the action and broadcast names above.
     */
    public static String getActionPrefix() { return ACTION_BASE; }
}
