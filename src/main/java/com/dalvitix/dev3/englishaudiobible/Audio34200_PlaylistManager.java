/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A LOAD reads a saved playlist and rejects it if it is
 * older than the requested age. On success it becomes the process-wide current playlist. An EXPAND
 * builds a fuller playlist from the current one plus four string-array resources, replaces the
 * current playlist, and can chain into a save; a SAVE writes the current playlist to a named file.
 * Each status change is also written to private shared preferences, so other components can check
 * progress through the static helpers.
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

public class Audio34200_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request and never reset in this instance, so any later LOAD or EXPAND
     * handled by the same instance also reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; it supplies the STATUS extra of
     * broadcasts and the saving check in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives each service instance; LOAD and EXPAND replace it only on success,
     * while EXPAND and SAVE read it.
     */
    static private Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio34200_PlaylistManager() {
        super(Audio34200_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled because every result, success or error, is sent
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop the loader unless a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            // The loader field is also reused by savePlaylist, so the status check keeps a destroy
            // from cancelling a loader that is writing a file.
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                // Tell the loader to stop.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Unlike the loader, an expander is cancelled whatever the status.
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is caught here on the main thread because onHandleIntent handles queued intents
        // one at a time and would see it only after the current job ends.
        if (null != intent && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;

            if (null != loader) {
                // Tell the loader to stop.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Cancel expanding
            if (null != expander) {
                expander.cancel();
            }

            // Stopping leads to onDestroy, which repeats the loader and expander cancel checks.
            stopSelf();
        }

        // The CANCEL intent is still queued by super, but onHandleIntent matches no action for it
        // and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // turns the age check off.
                final long maxAgeMs = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing or empty name fails at once; broadcastError omits the FILENAME extra
                // when it is null.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMs);
                // Checked after the load returns, so a cancel that arrives mid-load reports
                // CANCELLED_LOADING even if a playlist was read; an expander cancelled earlier in
                // this instance also counts.
                if (cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else {
                    // A null result means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, or
                    // left LOADING when the loader was cancelled or failed.
                    if (null != playlist) {
                        if (null != playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Send not loaded broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why nothing was loaded.
                        broadcastIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // The label lets the missing-playlist error jump past the rest of the expansion
                // with a break.
                playlist_expander: {
                    setStatus(PlaylistStatus.EXPANDING);

                    Playlist expandedPlaylist = null;
                    String playlistId = null;
                    String shortFilename = null;

                    if (null == currentPlaylist) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                        break playlist_expander;
                    }

                    if (null != currentPlaylist) {
                        playlistId = currentPlaylist.id;
                    }

                    // An absent ID stays 0, which names no resource, so getStringArray below would
                    // throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test: "".equals(null) is false, so saving is
                    // requested with a null name and savePlaylist then reports ERROR_SAVING.
                    if (!("".equals(filename)) && intent.getBooleanExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        shortFilename = filename;
                        saveAfterExpanding = true;
                    }

                    // A cancel before expansion starts returns here and sends only the error
                    // broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, currentPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else {
                        if (null != currentPlaylist) {
                            Resources resources = getResources();
                            if (null != resources) {
                                // A new expander per request, kept in the field so CANCEL and
                                // onDestroy reach the one now running.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (null != expander) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Metadata is copied from the current playlist so the expanded
                                    // one keeps the same artist, year, composer, number format and
                                    // path.
                                    expander.artist = currentPlaylist.artist; expander.year = currentPlaylist.year; expander.composer = currentPlaylist.composer; expander.trackNumberFormat = currentPlaylist.trackNumberFormat;
                                    expander.path = currentPlaylist.path;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation during expansion wins over any result the expander produced.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                    else {
                        if (null != expandedPlaylist) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Called before setCurrentPlaylist below, so AudioService receives the
                            // playlist as it was before expansion.
                            AudioService.onPlaylistExpanded(currentPlaylist);

                            if (null != expandedPlaylist) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                broadcastIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs on the same worker thread, taking status from EXPANDED
                            // to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, shortFilename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError((String) null, playlistId);
                        }
                    }
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    /**
     * Returns the playlist only when it loaded, was not cancelled or failed, and is fresh enough;
     * every other path returns null with the reason left in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
        Playlist playlist = null;
        // Stored in the field so a CANCEL or onDestroy on the main thread can mark it cancelled
        // while load runs.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Taken before loading, so the time spent reading the file is not counted in the
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Status is left at LOADING here, and the caller reports it as cancelled or not
                // loaded.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // With maxAgeMs 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
                // the limit, so the result is STALE and null; a timestamp after now gives a
                // negative age, which is stale too.
                final long age = now - loader.timestamp;
                // A non-positive maximum age accepts a playlist of any age.
                if ((maxAgeMs > 0) && ((age < 0) || (age > maxAgeMs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh playlists.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so its catch must come first; a missing
                // file is reported as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Becomes true only once save returns without throwing; every other path, including a null
        // playlist or empty name, ends in ERROR_SAVING and an error broadcast.
        boolean savedPlaylist = false;

        if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The wrapping loader replaces the field; onDestroy sees SAVING status and leaves it
            // running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    savedPlaylist = true;

                    if (savedPlaylist) {
                        setStatus(PlaylistStatus.SAVED);

                        if (null != playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    savedPlaylist = false;
                }
            }
        }

        if (!savedPlaylist) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus statusIn) {
        status = statusIn;

        // The file name must match getStatus, which reads the same key from another context.
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio34200.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status can be read through getStatus as
                // soon as this returns; it runs on the worker thread, off the main thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio34200.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                ret = PlaylistStatus.valueOf(statusName);
            }
        }
        return ret;
    }

    /**
     * Reads the stored status rather than an instance field, so it works while the service is not
     * running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    /**
     * True for LOADING or EXPANDING only; SAVING and every finished or error state give false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean ret = false;
        PlaylistStatus status = getStatus(context);
        if (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status) {
            ret = true;
        }

        return ret;
    }

    /**
     * True for SAVING or EXPANDING only; LOADING gives false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean ret = false;
        PlaylistStatus status = getStatus(context);
        if (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status) {
            ret = true;
        }

        return ret;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio34200_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 disables the staleness check, so this intent loads a playlist of any
        // age.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * STATUS always comes from the status field; FILENAME and PLAYLIST_ID are added only when
     * non-null, so receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            broadcastIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        }

        if (null != playlistId) {
            broadcastIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every action and broadcast name is built from this prefix, so senders and receivers must use
     * it to match.
     */
    static public String getActionPrefix() {
        return "com.dalvitix.dev3.englishaudiobible.Audio34200.PlaylistManager.";
    }
}
