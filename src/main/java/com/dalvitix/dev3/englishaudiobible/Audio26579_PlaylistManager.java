/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the loaded or expanded playlist in a static field that other classes can read and set.
 * Each step records a PlaylistStatus in a volatile field and in private SharedPreferences, so
 * static helpers such as getStatus can report it from any ContextWrapper. Results go out as local
 * broadcasts: loaded, not loaded, expanded, saved, or an error that carries the status name and,
 * when known, the filename or playlist id. A CANCEL intent is handled in onStartCommand on the
 * main thread. It marks the current loader or expander cancelled, and the worker sees this when
 * its step returns.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio26579_PlaylistManager extends IntentService {

    /**
     * The last status passed to setStatus. It is volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander in use are kept in fields so that onStartCommand and onDestroy, on
     * the main thread, can cancel them while the worker thread is running them. savePlaylist also
     * reuses the loader field for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared. Once it is set, every later LOAD result in this
     * service instance is reported as cancelled, and every later EXPAND stops before expanding.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Shared by all instances. A successful LOAD or EXPAND replaces it, SAVE writes it out, and
     * setCurrentPlaylist lets other classes supply the playlist that a later EXPAND or SAVE works
     * on.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio26579_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every result path in onHandleIntent sends its broadcast through
        // this manager.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled when the service is destroyed. A running or pending expander is cancelled in
        // every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Called on the main thread as each intent arrives, before the intent is queued for
     * onHandleIntent. This is why CANCEL can reach work the worker thread is already busy with.
     * The intent is still passed to super, so onHandleIntent later receives CANCEL and ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The name passed to super becomes the name of the IntentService worker thread.
     */
    public Audio26579_PlaylistManager() {
        super("Audio26579_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the age limit is one day. createLoadIntent passes 0, which
                // loadPlaylist treats as no age limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING. The error broadcast
                // omits the filename extra when the name is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a playlist that loaded completely
                // is still discarded if a CANCEL arrived in the meantime.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so receivers
                        // can already read the new playlist through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // A null playlist leaves the status that loadPlaylist set: STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING if the loader failed without throwing. The status
                    // name goes in EXTRA_STATUS so receivers can tell these cases apart.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is read once into a local, so a later setCurrentPlaylist cannot
                // change it during expansion. EXPAND needs a playlist that was already loaded or
                // set.
                final Playlist existing = currentPlaylist;
                if (existing == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept so the error broadcasts sent after the expander runs can name the
                // playlist being expanded.
                final String lastPlaylistId = existing.id;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The four extras are array resource ids. Each is read with getStringArray and
                // passed to expand, and the expander also copies the existing playlist's base URL,
                // language, author, category and path.
                final int savedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int savedTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int savedDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int savedTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // The flag alone is not enough; the filename must also differ from the empty
                // string. A null filename still passes this test, and savePlaylist then ends with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existing.id);
                    return;
                } else if (existing != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before expand runs, so a CANCEL that
                        // arrives during expansion can reach it.
                        expander = new Playlist.PlaylistExpander(existing.id, existing.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(savedFilesResId);
                            String[] titles = resources.getStringArray(savedTitlesResId);
                            String[] descriptions = resources.getStringArray(savedDescriptionsResId);
                            String[] trackTypes = resources.getStringArray(savedTrackTypesResId);
                            expander.baseUrl = existing.baseUrl;
                            expander.language = existing.language;
                            expander.author = existing.author;
                            expander.category = existing.category;
                            expander.path = existing.path;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expand overrides any playlist that was built, and the error
                // broadcast carries the id of the playlist that was being expanded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lastPlaylistId);
                    return;
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the old playlist before currentPlaylist is switched to
                    // the new one.
                    AudioService.onPlaylistExpanded(existing);
                    if (newPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                    // Saving happens after the EXPANDED broadcast. The status then moves on to
                    // SAVED or ERROR_SAVING, and a saved or error broadcast follows.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, lastPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds at this moment. A null playlist or an
                // empty filename ends in ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the file through a new loader kept in the field, and accepts the result only if the
     * loader was not cancelled, did not fail, and the data is young enough. For example, with a
     * limit of one day (86,400,000 ms), data 90,000,000 ms old gives STALE and null, while a limit
     * of 0 or less accepts data of any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is read before the load, so the measured age does not include the time spent
                // reading the file.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A negative elapsed time, from a timestamp later than now, counts as stale
                    // unless the age limit is turned off.
                    long elapsedMillisecs = now - loader.timestamp;
                    if (maxAgeMillisecs <= 0
                            || (elapsedMillisecs >= 0 && elapsedMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist reaches AudioService and gets the FRESH status.
                        // The caller then makes it the current playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves through a new loader built from the playlist and broadcasts SAVED on success. A null
     * playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the saving loader in the field while the status is SAVING is what lets
            // onDestroy skip cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(savedIntent);
                // This return skips the error path below, which every other route through the
                // method reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the status both to the field and to SharedPreferences. commit writes synchronously,
     * so the stored value is on disk before this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(PREF_STATUS, status.name());
                spe.commit();
            }
        }
    }

    /**
     * Reads the stored name back through valueOf and returns UNKNOWN when nothing is stored. The
     * stored value outlives the service, so it reflects the last status set, which is not
     * necessarily work still in progress.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent for this service. The age limit of 0 makes loadPlaylist
     * accept the saved file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio26579_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sends ACTION_ERROR with the current status name. The filename and playlist id are added only
     * when they are not null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Prefix shared by the action and broadcast names. The static fields below call it during
     * class initialization.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev3.englishaudiobible.Audio26579.PlaylistManager.";
    }
    /**
     * Preferences file and key that hold the status name written by setStatus.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio26579.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible"
            + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible"
            + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible"
            + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible"
            + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible"
            + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible"
            + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible"
            + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible"
            + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible"
            + ".PlaylistManager.extra.STATUS";
    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers inside this app's
     * process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
}
