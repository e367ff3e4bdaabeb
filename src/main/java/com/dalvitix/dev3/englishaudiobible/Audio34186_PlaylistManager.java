/*
 * Runs playlist work on the IntentService worker thread: it loads a saved playlist from a file,
 * expands the current playlist from string-array resources, and saves it back to a file.
 * onHandleIntent picks a path from the intent action, records each step through setStatus (a field
 * plus SharedPreferences), and reports the outcome with local broadcasts. The static
 * currentPlaylist carries state between requests: load and expand set it, while expand and save
 * read it, so an expand or save needs an earlier load or setCurrentPlaylist. Cancel requests are
 * handled on the main thread in onStartCommand, which sets a flag and cancels the loader or
 * expander that onHandleIntent checks once its work returns.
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

public class Audio34186_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds the last status under the key "STATUS", so other components can
     * read it through getStatus without talking to the service.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio34186.PlaylistManager";

    private static final String STATUS_ACTION_PREFIX =
            "com.dalvitix.dev3.englishaudiobible.Audio34186.PlaylistManager.";

    public static final String ACTION_EXPAND = STATUS_ACTION_PREFIX + "action.EXPAND",
        ACTION_LOAD = STATUS_ACTION_PREFIX + "action.LOAD",
        ACTION_SAVE = STATUS_ACTION_PREFIX + "action.SAVE",
        ACTION_CANCEL = STATUS_ACTION_PREFIX + "action.CANCEL",
        EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
        EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";

    /**
     * Outcome broadcasts are sent through LocalBroadcastManager, so only receivers in this app get
     * them; failures use ERROR_BROADCAST with EXTRA_STATUS naming the cause, except a null load
     * result, which sends PLAYLIST_NOT_LOADED.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = STATUS_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = STATUS_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_SAVED = STATUS_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_EXPANDED = STATUS_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
            ERROR_BROADCAST = STATUS_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by ACTION_CANCEL and never cleared, so later LOAD or EXPAND intents queued on this
     * same instance report cancellation.
     */
    private volatile boolean mStopped;
    /**
     * Mirrors the persisted status; every broadcast that carries EXTRA_STATUS copies its name from
     * here.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance, which stops itself once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
    static Playlist getCurrentPlaylist() {return currentPlaylist; }

    public Audio34186_PlaylistManager () {
        super("Audio34186_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Get a local broadcast manager instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader left over from a save is not marked cancelled while saving is in progress; the
        // expander is cancelled in every status.
        if (mStatus != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent is queued, so a cancel reaches work already in
        // progress instead of waiting behind it; the cancel intent is still queued, but
        // onHandleIntent matches no branch for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            mStopped = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent == null)
            return;
        final String action = intent.getAction();
        final boolean saveAfterExpanding;
        int filesResID, titlesResID, descsResID, trackTypesResID;
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 24 hours (86400000 ms); zero or a negative value turns the age check
            // in loadPlaylist off.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillisecs);
            // load runs synchronously, so cancellation can only be seen after it returns; a
            // cancelled expander left from an earlier EXPAND also makes this load report
            // CANCELLED_LOADING.
            if (mStopped || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                sendStatusMessage(playlist, filename);
            } else {
                // A null result here covers the STALE, NOT_FOUND and ERROR_LOADING statuses; the
                // status is also left at LOADING when the loader was cancelled or failed. The
                // status is sent along so receivers can tell these cases apart.
                Intent errorIntent = new Intent();
                errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                errorIntent.putExtra(EXTRA_STATUS, mStatus.name());
                errorIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(errorIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on a local snapshot, so reassigning currentPlaylist later does not change
            // which playlist is expanded.
            Playlist p = currentPlaylist;
            String id = null;
            if (p != null)
                id = p.id;
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, but savePlaylist then rejects it and reports
            // ERROR_SAVING.
            saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (mStopped) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
                return;
            } else {
                playlist = expandPlaylist(p, filesResID, titlesResID, descsResID, trackTypesResID);
            }
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was before expansion, before
                // currentPlaylist is replaced below.
                AudioService.onPlaylistExpanded(p);

                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
                // savePlaylist moves the status on to SAVING and then SAVED or ERROR_SAVING, so
                // after a save the stored status is no longer EXPANDED.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
                return;
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // If no playlist is current, savePlaylist reports ERROR_SAVING.
            playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
    }

    /**
     * Returns the playlist only when loading succeeds and the file is young enough; it sets FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING. If the loader is cancelled or fails, it returns null and
     * leaves the status at LOADING. The new loader is stored in the field so that a cancel can
     * reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) return playlist;
                long playlistAge = now - loader.timestamp;
                // Example: with a maximum of 86400000 and a timestamp 25 hours old, the age is
                // 90000000, which exceeds the maximum, so the result is STALE and null. A
                // timestamp in the future gives a negative age and is also stale. A maximum of 0
                // skips the check.
                if (maxAgeMillisecs > 0
                        && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else { // playlist is not too old; go ahead & load it
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds a new playlist from four parallel resource string arrays and copies the URL prefix
     * and suffix, author, category and path from p. It returns null only when getResources gives
     * null. The expander is stored in the field so that a cancel can reach it.
     */
    private Playlist expandPlaylist(Playlist p, int filesResID,
             int titlesResID, int descsResID, int trackTypesResID) {
        Playlist newPlaylist = null;

        Resources res = getResources();
        if (res == null) return newPlaylist;
        expander = new Playlist.PlaylistExpander(p.id, p.title);
        if (expander != null) {
            final String[] firstHalvesOfURLs =
                        res.getStringArray(filesResID),
                    titles = res.getStringArray(titlesResID),
                    descriptions = res.getStringArray(descsResID),
                    trackTypes = res.getStringArray(trackTypesResID);
            expander.urlPrefix = p.urlPrefix;
            expander.urlSuffix = p.urlSuffix;
            expander.author = p.author;
            expander.category = p.category;
            expander.path = p.path;
            newPlaylist = expander.expand(firstHalvesOfURLs,
                            titles, descriptions, trackTypes).build();
            return newPlaylist;
        }
        return newPlaylist;
    }

    /**
     * Success sets SAVED and broadcasts the filename, then returns early so the error lines below
     * are skipped. A null playlist, a null or empty filename, or an IOException falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call from another component right afterwards
     * sees the new value; the write happens on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the stored
     * text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * A maximum age of 0 makes loadPlaylist accept the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio34186_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    private void sendStatusMessage(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before broadcasting, so a receiver that calls getCurrentPlaylist sees the new
        // playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID,
                playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and playlist-id extras are left out when null, so receivers must check whether
     * they are present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Prefix shared by the action and broadcast names, so callers can match any of them.
     */
    public static String getActionPrefix() {
        return STATUS_ACTION_PREFIX;
    }

}
