/*
 * A background service that loads, expands and saves a shared static Playlist, handling one queued
 * request at a time on its worker thread. A load reads a playlist file with PlaylistLoader, checks
 * its age and publishes it to the static field. An expand builds a new Playlist from the current
 * one plus four string-array resources and may save it afterwards. Every step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, which the static helpers
 * read back, and outcomes go out as local broadcasts carrying a filename, playlist id or status
 * name. A cancel request is handled on the main thread in onStartCommand, alongside whatever the
 * worker is running.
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

public class Audio26568_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio26568.PlaylistManager.";
    private static final String ACTION_EXPAND = "com.dalvitix.dev3.englishaudiobible.Audio26568.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.dalvitix.dev3.englishaudiobible.Audio26568.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.dalvitix.dev3.englishaudiobible.Audio26568.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalvitix.dev3.englishaudiobible.Audio26568.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ERROR = "com.dalvitix.dev3.englishaudiobible.Audio26568.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev3.englishaudiobible.Audio26568.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio26568.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio26568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev3.englishaudiobible.Audio26568.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Extra keys use a different prefix from the action and broadcast names, so senders and
     * receivers must use these exact constants.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Preferences file that updateStatus writes and getStatus reads, so other components can see
     * the status without binding to the service.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio26568.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by every instance and by other classes through setPlaylist and getPlaylist; replaced
     * on the worker thread after a successful load or expand.
     */
    private static Playlist playlist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for either a load or a save, since savePlaylist replaces it too; onDestroy
     * tells the two apart through status.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Never reset on an instance, so after a cancel any later load or expand queued on the same
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio26568_PlaylistManager() {
        super("Audio26568_PlaylistManager");
    }

    static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while saving so an in-progress write can finish; otherwise it
        // is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread, so it can flag and cancel work that the worker thread is
            // doing right now.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The base class still queues the intent, including a cancel, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist expandedPl = null;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing or empty filename ends the load with ERROR_LOADING; a null filename is
                // left out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // When the extra is absent the limit is 86400000 ms (24 hours); createLoadIntent
                // passes 0, which turns the age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist pl = loadPlaylist(filename, maxAge);
                // Cancellation wins over any result: the flag, a cancelled loader, or a cancelled
                // expander from an earlier expand all give CANCELLED_LOADING.
                if (cancelled || !(loader == null || !loader.isCancelled()) || !(expander == null || !expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (pl != null) {
                    if (pl != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The static field is set before sending, so a receiver that calls
                        // getPlaylist sees the new playlist.
                        playlist = pl;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                    return;
                } else {
                    // Status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                    // or still LOADING if the loader failed without throwing.
                    Intent msg = new Intent();
                    msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    msg.addCategory("android.intent.category.DEFAULT");
                    msg.putExtra(EXTRA_STATUS, status.name());
                    msg.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(msg);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot so a concurrent setPlaylist cannot change the source
                // mid-expansion.
                Playlist source = playlist;
                if (source == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = source.id;
                // Each resource id defaults to 0 when the sender leaves it out.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int desctiptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename2 = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and a filename that is not empty; a null filename
                // still passes here and then ends in ERROR_SAVING inside savePlaylist.
                boolean shouldSave = !("".equals(filename2) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources res = getResources();
                    if (!(res == null || source == null)) {
                        // The expander takes the id and title, then copies the rest of the
                        // source's metadata before expanding the four arrays and building the new
                        // playlist.
                        expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResID);
                            String[] titles = res.getStringArray(titlesResID);
                            String[] descriptions = res.getStringArray(desctiptionsResID);
                            String[] trackTypes = res.getStringArray(trackTypesResID);
                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.description = source.description;
                            playlistExpander.artwork = source.artwork;
                            playlistExpander.author = source.author;
                            playlistExpander.category = source.category;
                            playlistExpander.path = source.path;
                            expandedPl = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expand returns, so a cancel during expansion discards the result
                // even when one was built.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (expandedPl != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist here, not the expanded one.
                    AudioService.onPlaylistExpanded(source);
                    if (expandedPl != null) {
                        Intent expanded = new Intent();
                        expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expanded.addCategory("android.intent.category.DEFAULT");
                        playlist = expandedPl;
                        expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                        broadcastManager.sendBroadcast(expanded);
                    }
                    // Runs after the expanded broadcast, so status goes EXPANDED, then SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (shouldSave) {
                        savePlaylist(expandedPl, filename2);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds; a null playlist or filename ends in
                // ERROR_SAVING and an error broadcast.
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the loaded playlist only when it is fresh, otherwise null, with the reason left in
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Time is taken before load so the read itself does not add to the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Example: maxAge 86400000 and a timestamp 2 hours back gives age 7200000, so
                    // FRESH; 25 hours back gives STALE and null. A timestamp in the future gives a
                    // negative age, which is STALE unless maxAge is 0 or less.
                    long age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e2) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e3) {
                e3.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes pl to filename and broadcasts success; any bad argument or write failure ends in
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (!(pl == null || filename == null || "".equals(filename))) {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader; while status is SAVING, onDestroy leaves it alone.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        // Reached both for a null or empty argument and after an IOException.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is in preferences as soon as this returns and
     * getStatus in another component sees it.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains(PREF_STATUS)) {
            return status;
        }
        return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Passes a max age of 0, so any stored playlist counts as fresh whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio26568_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Carries the current status name so receivers can tell which step failed or was cancelled;
     * null filename or id is left out.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getPrefix() {
        return PREFIX;
    }
}
