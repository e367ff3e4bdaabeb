/*
 * Runs playlist load, expand and save jobs on a background worker, one intent at a time, and
 * reports each outcome through local broadcasts. The loaded or expanded playlist is kept in a
 * static field that other classes in the package share. The current phase goes both to a volatile
 * field and to private shared preferences, so other components can poll it through the static
 * status helpers. A CANCEL intent is caught in onStartCommand on the main thread, flags the
 * running loader or expander and stops the service; the worker checks those flags after each job.
 * Senders build intents with the action and extra keys used below, for example through
 * createLoadIntent.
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

public class Audio34184_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers in the package; replaced only after a successful
     * load or expansion.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent uses them on the worker thread. The loader field holds whichever load or save
     * job ran last.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Once set it stays true for the life of this service instance.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status; the broadcast helpers read this field, so setStatus must
     * run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio34184_PlaylistManager() {
        super("Audio34184_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running, so stopping the service mid-save does not mark
        // the save cancelled; the expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null)
                if (loader.isRunning() || loader.isPending())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null)
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a CANCEL reaches a job
            // already running on the worker; the worker sees the flags after its current step.
            if ("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // Passing to super still queues every intent, CANCEL included, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
                // Default maximum age is one day (24 × 60 × 60 × 1000 ms); zero or less turns the
                // age check in loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename ends with ERROR_LOADING before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading because a cancel can arrive while the load runs; any of
                // the three flags turns the result into CANCELLED_LOADING, even if a playlist was
                // read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result covers the stale, missing and error cases; broadcastNotLoaded
                // sends the status loadPlaylist set, so receivers can tell them apart.
                if (playlist == null)
                    broadcastNotLoaded(filename);
                else
                    broadcastLoaded(filename, playlist);
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Each id names a string array resource; the four arrays are passed to the
                // expander side by side.
                final int filesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String saveToFilename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
                // Expansion works on the playlist already in memory, so a load must have succeeded
                // first.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expansion so error broadcasts name the playlist that was being
                // expanded.
                final String playlistId = currentPlaylist.id;
                // Saving needs the boolean extra and a filename other than empty; a null filename
                // passes this test and is rejected later inside savePlaylist.
                final boolean shouldSaveToFile = (!"".equals(saveToFilename)) && intent.getBooleanExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander gets the identifying fields of the current playlist so the
                        // built playlist keeps them.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.baseUrl = currentPlaylist.baseUrl;
                            playlistExpander.title = currentPlaylist.title;
                            playlistExpander.prefix = currentPlaylist.prefix;
                            playlistExpander.version = currentPlaylist.version;
                            playlistExpander.path = currentPlaylist.path;
                            // expand returns before build runs, so a cancel sent meanwhile shows
                            // up in isCancelled just below.
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation wins over a built result: the expanded playlist is dropped and not
                // shared.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast so receivers
                        // calling getCurrentPlaylist get the expanded one.
                        setCurrentPlaylist(expandedPlaylist);
                        broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving follows the expanded broadcast, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (shouldSaveToFile) {
                        savePlaylist(expandedPlaylist, saveToFilename);
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is shared at this moment; a null playlist or filename
                // ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME"));
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file was read, the loader neither cancelled nor failed, and
     * the data is fresh enough; otherwise it returns null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try {
                // Taken before the load so the age is measured from when the request began.
                final long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: start at 10,000 ms and file timestamp 4,000 gives age 6,000; with a
                    // maximum of 5,000 it is STALE and nothing is returned, with a maximum of 0
                    // the check is skipped and it is FRESH. A negative age, a timestamp after the
                    // start, also counts as stale when the check is on.
                    final long age = startTime - loader.timestamp;
                    if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; a missing file is reported
                // as NOT_FOUND rather than as an error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Success returns early; a null playlist, a null or empty filename, or an IOException all fall
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees the saving loader and, with status
            // SAVING, leaves it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes before returning, so a getStatus call from another component right after reads
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value, so it works from any component without a service instance;
     * UNKNOWN when nothing was ever stored. valueOf throws IllegalArgumentException if the stored
     * text names no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.action.LOAD", null, context, Audio34184_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns the staleness check off, so any readable file loads.
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Sets the shared playlist before sending so receivers can read it at once.
     */
    private void broadcastLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastNotLoaded(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
        broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Filename and id are added only when non-null; the status extra is always sent, taken from
     * the field.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Common prefix of the action and broadcast names; the extra keys use a shorter prefix without
     * the Audio34184 segment.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.";
    }

}
