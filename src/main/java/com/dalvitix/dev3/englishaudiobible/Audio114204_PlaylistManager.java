/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * the static getStatus helpers without binding to the service. A loaded or expanded playlist is
 * kept in a static field, which a later expand or save reads, so a load normally has to come
 * first. A cancel intent is handled on the main thread in onStartCommand: it flags the live loader
 * and expander, and the worker checks those flags once the current step returns.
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

/**
 * An {@link IntentService} subclass for handling asynchronous playlist load/expand/save tasks
 * in a background thread.
 */

public class Audio114204_PlaylistManager extends IntentService {
    /**
     * Loader for the current load or save. It is replaced on each call, so cancelling from
     * onStartCommand or onDestroy affects only the newest one.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Shared across service instances and with callers of setCurrentPlaylist. It is replaced only
     * after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by a cancel intent and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public Audio114204_PlaylistManager() {
        super("Audio114204_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio114204_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every action path can end in a broadcast, so this must be set before onHandleIntent
        // runs.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not flagged as cancelled, so a save that is in
        // progress is left to finish; the expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind queued work. The intent still goes to super and
        // reaches onHandleIntent, which ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the default of 86400000 ms is 24 hours. createLoadIntent passes
                // 0, which turns the age check in loadPlaylist off.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename is reported as ERROR_LOADING without touching the
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loadPlaylist returns, so a load that was
                    // cancelled reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                                  || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loadedPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Here the status holds the reason loadPlaylist recorded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, and is sent with the broadcast.
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Snapshot of the shared playlist, so a change to the static field during
                // expansion does not affect this run.
                final Playlist origPlaylist = currentPlaylist;
                if(origPlaylist != null) {
                    final String origPlaylistId = origPlaylist.id;
                    // Each resource id defaults to 0 when the extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a non-empty filename and the flag. A null filename still
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean save = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this intent was handled stops the expansion
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else if (origPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(origPlaylist.id,
                                    origPlaylist.title);
                            if (expander != null) {
                                String[] fileArray = resources.getStringArray(filesResId);
                                String[] titleArray = resources.getStringArray(titlesResId);
                                String[] descriptionArray =
                                        resources.getStringArray(descriptionsResId);
                                String[] typeArray = resources.getStringArray(typesResId);
                                // The expanded playlist takes its title, path, author, description
                                // and image from the original one.
                                expander.title = origPlaylist.title;
                                expander.path = origPlaylist.path;
                                expander.author = origPlaylist.author;
                                expander.description = origPlaylist.description;
                                expander.imageUrl = origPlaylist.imageUrl;
                                expandedPlaylist = expander.expand(
                                        fileArray, titleArray, descriptionArray, typeArray).build();
                            }
                        }
                    }
                    // Covers a cancel that reached the expander while expand() was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the original playlist, before the expanded one
                        // replaces currentPlaylist.
                        AudioService.onPlaylistExpanded(origPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save comes after the expanded broadcast, so the status then moves on
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded or expanded, this is null and savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough, and records a status on
     * each outcome. If the loader ends up cancelled or failed without throwing, it returns null
     * and leaves the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long delta = now - playlistFile.timestamp;
                    // Example: now is 1,000,000 and the timestamp is 900,000, so delta is 100,000;
                    // with a max age of 86,400,000 the playlist is FRESH. A timestamp in the
                    // future gives a negative delta, which counts as STALE. A max age of 0 or less
                    // skips the check.
                    if (maxAgeMillisecs > 0L && (delta < 0L || delta > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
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
     * Only a successful save returns early. Invalid input or an IOException falls through to the
     * ERROR_SAVING broadcast below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so a cancel intent flags this loader, while
            // onDestroy leaves it alone because the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * commit writes synchronously on the worker thread, so a later getStatus call from another
     * component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor prefs = sp.edit();
            if (prefs != null) {
                prefs.putString(STATUS_KEY, status.name());
                prefs.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it works from any context in the app; when nothing has been
     * stored yet it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
          status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, status.name()));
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

    /**
     * Passes a max age of 0, so playlists loaded through this intent are never treated as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadPlaylistIntent =
                new Intent(ACTION_LOAD, null, context, Audio114204_PlaylistManager.class);
        loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
        loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadPlaylistIntent;
    }

    /**
     * The action and broadcast names share this prefix, while the extras use the separate
     * EXTRA_PREFIX below.
     */
    private static final String ACTION_PREFIX =
            "com.dalvitix.dev3.englishaudiobible.Audio114204.PlaylistManager.";
    private static final String PREFS_NAME =
            "com.dalvitix.dev3.englishaudiobible.Audio114204.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String PLAYLIST_LOADED_BROADCAST =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_PREFIX = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Lets receivers match broadcast actions, which all begin with this prefix.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Reports the current status name, and adds the filename and playlist id only when they are
     * non-null, so receivers must allow for either extra being absent.
     */
    private void broadcastError(String filename, String origPlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (origPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, origPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
