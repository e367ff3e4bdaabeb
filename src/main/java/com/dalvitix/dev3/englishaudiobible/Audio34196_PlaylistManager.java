/*
 * Runs playlist loading, expansion and saving as queued work on one background worker thread, and
 * reports each outcome to listeners in the same process through local broadcasts. A load reads a
 * playlist file and keeps the result only if the file is fresh enough. An expand builds a larger
 * playlist from the current one plus string-array resources, and can save it afterwards; a save
 * writes the current playlist. The last loaded or expanded playlist is held in a static field, and
 * every status change is kept in a field and also committed to shared preferences so other
 * components can poll it. A cancel request is acted on at once, before it reaches the work queue.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio34196_PlaylistManager extends IntentService {

    /**
     * Action strings choose the branch onHandleIntent takes; ACTION_CANCEL is also handled in
     * onStartCommand before the intent is queued.
     */
    static final String ACTION_LOAD = "com.dalvitix.dev3.englishaudiobible.Audio34196.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.dalvitix.dev3.englishaudiobible.Audio34196.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.dalvitix.dev3.englishaudiobible.Audio34196.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.dalvitix.dev3.englishaudiobible.Audio34196.PlaylistManager.action.CANCEL";

    /**
     * Extra keys shared by request intents and result broadcasts; the *_RES_ID extras carry
     * string-array resource ids read during expansion.
     */
    static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key under which setStatus stores the status enum name, read back by
     * getStatus.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio34196.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance: it holds the latest successfully loaded or
     * expanded playlist and is the input to ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread; each new operation overwrites them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Once a cancel request sets this it stays set for the life of this service instance, so later
     * loads and expansions in the same instance also report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Last status passed to setStatus; broadcasts read it, so their STATUS extra reflects the most
     * recent step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio34196_PlaylistManager() {
        super("Audio34196_PlaylistManager");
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
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is only flagged cancelled when the status is not SAVING, because during a
        // save this field holds the saving loader that savePlaylist put there.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel take effect while
     * onHandleIntent is still busy with earlier work; the cancel intent is still passed to super,
     * so it also reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any pending or running
                // loader and expander again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread one intent at a time, so load, expand and save never
     * overlap within the service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day count as stale; createLoadIntent
                // passes 0, which turns the age check in loadPlaylist off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation wins over any result: a playlist loaded before the cancel
                    // arrived is dropped, not made current, and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (null != playlist) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(Actions.PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static current playlist is replaced only on a successful,
                            // uncancelled load.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // A null playlist without cancellation means STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING when the loader failed, and the status name
                        // tells listeners which.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(Actions.PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes the static playlist once, so the whole expansion works from one source
                // even if the field is replaced meanwhile.
                final Playlist srcPlaylist = currentPlaylist;

                String playlistId = null;
                if (srcPlaylist != null) {
                    playlistId = srcPlaylist.id;

                    // All four ids are needed: a missing extra gives 0, and
                    // Resources.getStringArray throws Resources.NotFoundException for an unknown
                    // id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename still passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist destPlaylist = expandPlaylist(srcPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    // When the service was already cancelled, expandPlaylist has set
                    // CANCELLED_EXPANDING and sent the error broadcast itself, so returning here
                    // avoids a second broadcast.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        return;
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (destPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the source playlist, before the current playlist
                        // is switched to the expanded one.
                        AudioService.onPlaylistExpanded(srcPlaylist);

                        if (null != destPlaylist) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(Actions.PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = destPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, destPlaylist.id);

                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // The save runs on this same worker thread after the EXPANDED broadcast,
                        // so listeners see EXPANDED first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(destPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, playlistId);
                    }
                } else {
                    // With no current playlist, playlistId is still null, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Uses whichever playlist is current when the intent reaches the worker, not when
                // it was sent; a null playlist or filename ends in ERROR_SAVING.
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * fresh; every other path returns null with the status telling why, and a cancelled or failed
     * loader leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading does not count toward
                // the file's age.
                long timePriorToLoading = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A negative age means the timestamp lies in the future and is treated as
                    // stale too; e.g. maxAge 86,400,000 with a file stamped 90,000,000 ms earlier
                    // gives STALE, while maxAge 0 accepts any age.
                    long agePlaylistFile = timePriorToLoading - loader.timestamp;
                    if (maxAge > 0
                            && (agePlaylistFile < 0 || agePlaylistFile > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes the playlist through a loader built around it and broadcasts PLAYLIST_SAVED; a null
     * playlist, a null or empty filename, or an IOException leaves failed true and ends in
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean failed = true;

        if (playlist == null) {

        } else if (filename == null || "".equals(filename)) {

        } else {
            // Set here as well as in onHandleIntent because the expand path arrives with status
            // EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy and a cancel now see this saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    failed = false;
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(Actions.PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Builds a new playlist from four string-array resources, copying the source's id, title,
     * path, text and image directories and extension into the expander; returns null when a cancel
     * came first.
     */
    private Playlist expandPlaylist(Playlist srcPlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist result = null;

        // An earlier cancel skips the expansion; this branch sends its own error broadcast, which
        // onHandleIntent relies on when it returns early on CANCELLED_EXPANDING.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, srcPlaylist.id);
        } else if (srcPlaylist != null) {

            Resources resources = getResources();
            if (resources != null) {
                expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
                if (expander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    expander.path = srcPlaylist.path;
                    expander.textDir = srcPlaylist.textDir;
                    expander.imageDir = srcPlaylist.imageDir;
                    expander.extension = srcPlaylist.extension;
                    result = expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }

        return result;
    }

    /**
     * Stores the status in the field and commits it to preferences synchronously, so getStatus in
     * another component sees the change as soon as this returns; commit blocks the worker thread
     * on disk I/O.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(KEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the stored status, so it reflects the last step even after the service has stopped, or
     * UNKNOWN when none was ever stored; valueOf throws IllegalArgumentException if the stored
     * name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * These checks read the stored status, so they also report a busy state left by a service
     * stopped mid-operation, since onDestroy does not reset it.
     */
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
     * Builds an explicit load request whose max age of 0 turns the staleness check off, so any
     * readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio34196_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return intent;
    }

    /**
     * Sends Actions.ERROR with the current status name, adding the filename and playlist id only
     * when they are non-null, so receivers can tell which were known.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(Actions.ERROR);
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
     * Shared prefix for the broadcast action names in Actions.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev3.englishaudiobible.Audio34196.PlaylistManager.";
    }

    /**
     * Action names for broadcasts sent through LocalBroadcastManager, so only receivers registered
     * in this process get them.
     */
    private static class Actions {
        static final String
                PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
                PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
                PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
                PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
                ERROR = getActionPrefix() + "broadcast.ERROR";
    }
}
