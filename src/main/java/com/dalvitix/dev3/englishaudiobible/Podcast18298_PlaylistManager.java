/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action: loading goes
 * through loadPlaylist, and expanding builds a PlaylistExpander from string-array resources and
 * can chain into savePlaylist. Each step records a PlaylistStatus both in the volatile field and
 * in private shared preferences, so the static query helpers can read progress from other
 * components. A CANCEL intent is caught in onStartCommand before it is queued, and the handlers
 * check the resulting flags once their work returns.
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

public class Podcast18298_PlaylistManager extends IntentService {

    /**
     * Action strings are built from getActionPrefix, so incoming actions and outgoing broadcasts
     * share one namespace.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * These go out only through LocalBroadcastManager, so receivers must register locally for
     * these actions with the default category.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";

    /**
     * Name of the private preferences file that holds the last status under PREF_STATUS, read back
     * by getStatus.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.dalvitix.dev3.englishaudiobible.Podcast18298.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";


    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true here, so load and expand jobs handled later by this same instance also
     * report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives the service instance; the loaded and expanded broadcasts set it, and
     * EXPAND and SAVE take it as their input.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Podcast18298_PlaylistManager() {
        // The string names the IntentService worker thread.
        super("Podcast18298_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
        // Needs a live Context, so it is created here rather than at field initialization.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A pending or running load is marked cancelled on teardown, except while status is
        // SAVING, when loader holds the playlist being written.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
     * instead of waiting behind the job in onHandleIntent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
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
        // Every intent, CANCEL included, is still queued; onHandleIntent does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order, so LOAD, EXPAND and
     * SAVE never overlap within this service.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a cached playlist older than one day counts as stale;
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked only after loadPlaylist returns, so a result from a cancelled load is
                // dropped rather than broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // A null playlist covers STALE, NOT_FOUND and ERROR_LOADING, and the status
                    // extra tells receivers which; after a cancelled or failed loader it still
                    // reads LOADING.
                    final Intent broadcIntent = new Intent();
                    broadcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist last published by a load or expand broadcast, or set
                // through setCurrentPlaylist.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistID = playlist.id;
                // Missing resource-id extras default to 0; each id must name a string-array
                // resource for the getStringArray calls below.
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the empty string is excluded, so a null filename with the flag set still
                // reaches savePlaylist, which rejects it and reports ERROR_SAVING.
                final boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A cancel that arrived before this point skips the resource loading entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander takes id, title and the metadata copied below from the
                        // current playlist, so the expanded playlist keeps them while its tracks
                        // come from the four arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResID);
                            final String[] titles = res.getStringArray(titlesResID);
                            final String[] descriptions = res.getStringArray(descriptionsResID);
                            final String[] trackTypes = res.getStringArray(trackTypesResID);
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expander.path = playlist.path;
                            expander.activityClassName = playlist.activityClassName;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expand returns, so a cancel from onStartCommand or onDestroy
                // during expansion drops the result even if one was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    // Saving starts only after the expanded broadcast, so receivers see EXPANDED
                    // before SAVING and then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever currentPlaylist holds at this moment; a null playlist or
                // filename ends as ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the load completes and is fresh enough; otherwise it returns
     * null and the status tells why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the measured age does not include time spent loading.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or interrupted, return null.
                    return null;
                }
                final long age = currentTime - loader.timestamp;
                // A max age of 0 or less accepts any age; otherwise the age must lie in 0..max.
                // With max 86,400,000 and a timestamp 1,000 ms old, the age is 1000 and the
                // playlist is FRESH; a timestamp in the future gives a negative age and STALE.
                if (maxAgeMillisecs <= 0 || (!(age < 0) && !(age > maxAgeMillisecs))) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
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

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here too because the EXPAND path reaches this method without passing through
            // ACTION_SAVE.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so onDestroy sees the saving loader and leaves it
            // alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException; a successful
        // save has already returned.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit blocks until the value is written, which is acceptable because every
                // caller runs on the worker thread.
                editor.commit();
            }
        }
    }
    /**
     * Reads the persisted value, so it works from any component even when the service is not
     * running; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    /**
     * Both helpers below go through getStatus, so they reflect the last persisted status even
     * after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent, so it starts this service directly; a max age of 0 makes any cached
        // copy count as fresh.
        final Intent intent = new Intent(Podcast18298_PlaylistManager.ACTION_LOAD, null, context, Podcast18298_PlaylistManager.class);
        intent.putExtra(Podcast18298_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Podcast18298_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Published before broadcasting, so receivers calling getCurrentPlaylist on receipt
            // see this playlist.
            Podcast18298_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the loaded playlist, so a later SAVE writes the expanded version.
            Podcast18298_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    private void broadcastError(String filename, String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at the time of sending; the filename and id extras are added only
        // when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Public so other code can build action strings that match.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev3.englishaudiobible.Podcast18298.PlaylistManager.";
    }
}
