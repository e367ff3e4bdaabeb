/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the branch by intent action in onHandleIntent. Results go out as local broadcasts. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, and the
 * static helpers read it back from there. The loaded or expanded playlist is held in a static
 * field, and expand works on whatever that field holds, so a load or setCurrentPlaylist must come
 * first. Cancel requests are intercepted in onStartCommand on the main thread, which flags the
 * loader and expander that the worker checks.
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
public class Audio113953_PlaylistManager extends IntentService {
    //////////////////////////////////////////////////////////////////////////////////////////////
    // Static Constants and Variables
    //////////////////////////////////////////////////////////////////////////////////////////////

    private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio113953.PlaylistManager.";

    // IntentService actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Expand rebuilds the current playlist from four string-array resources, save writes the
     * current playlist to a file, and cancel is acted on in onStartCommand rather than in the
     * worker.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // IntentService Extras
    private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; a value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The resource id extras default to 0 when absent and are passed unchanged to getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast receiver intent Actions
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading finished without a playlist; it carries the status that explains why, such
     * as STALE or NOT_FOUND.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Error broadcasts always carry the status and add a filename or playlist id only when one is
     * known.
     */
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Broadcast receiver intent extras
    private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";

    // Persisted status
    private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio113953.PlaylistManager";
    /**
     * setStatus stores the enum name under this key, and getStatus parses it back with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it is shared with callers of the static accessors and is not cleared by
     * onDestroy.
     */
    static private Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Instance Variables
    //////////////////////////////////////////////////////////////////////////////////////////////

    private LocalBroadcastManager broadcaster;

    // Track Playlist loading and/or expanding status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by every load and save and held in fields so that onStartCommand and onDestroy,
     * running on the main thread, can flag the object the worker is using; volatile makes the new
     * reference visible across threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Never reset in this class, so after a cancel, every later load or expand handled by the same
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio113953_PlaylistManager() {
        super("Audio113953_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled, except while a save is in
        // progress, so that a save is not flagged.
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
        // Cancel requests are handled here, before they reach the worker queue
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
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
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Playlists older than this are treated as stale
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist = null;

                // A missing or empty filename ends the load with ERROR_LOADING before any loader
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillis);

                // Check if we should continue with our processing
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The playlist becomes the shared current playlist before the broadcast is sent,
                // so receivers can read it through getCurrentPlaylist.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(playlist);

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                else {
                    // Status here was set by loadPlaylist to STALE, NOT_FOUND or ERROR_LOADING, or
                    // is still LOADING when the loader reported failure.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {

                    final String playlistId = currentPlaylist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename is not caught here; if saving was requested, savePlaylist
                    // later reports ERROR_SAVING.
                    final boolean saveAfterExpand =
                            "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this request was handled stops expansion before
                    // any resources are read.
                    if (cancelled) {
                        expandedPlaylist = null;

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Assigned to the field before expand runs so that a cancel on the
                            // main thread can reach it mid-expansion.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                            if (expander != null) {

                                // Each id must name a string-array resource. getStringArray throws
                                // Resources.NotFoundException for an id it cannot find, such as
                                // the default 0, and nothing here catches it.
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypeValues = res.getStringArray(trackTypesResId);

                                expander.description = currentPlaylist.description;
                                expander.link = currentPlaylist.link;
                                expander.author = currentPlaylist.author;
                                expander.path = currentPlaylist.path;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypeValues).build();

                            }
                        }
                    }

                    // Check if we should continue processing
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the playlist as it was before expansion,
                            // because the shared field is replaced only below.
                            AudioService.onPlaylistExpanded(currentPlaylist);

                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                setCurrentPlaylist(expandedPlaylist);

                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcaster.sendBroadcast(broadcast);
                            }

                            // The save runs on the same worker thread, so PLAYLIST_EXPANDED is
                            // broadcast before PLAYLIST_SAVED, and the status moves from EXPANDED
                            // to SAVING to SAVED.
                            if (saveAfterExpand) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError((String) null, playlistId);
                            return;
                        }
                    }
                }
                else {
                    // No current playlist means no load has succeeded yet, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Must be handled by onStartCommand(Intent)
            }
        }
    }


    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new loader for each call, published in the field so a cancel can reach it.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                Playlist playlist = null;

                // Taken before load runs, so age is measured from the start of the request.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) return null;

                // For example, with maxAgeMillis 86400000 and a timestamp 3600000 ms before now,
                // staleness is 3600000 and the playlist is FRESH. A timestamp after now gives
                // negative staleness and counts as STALE.
                final long staleness = now - loader.timestamp;

                // setting maxAge to 0 will force new playlist load
                if (maxAgeMillis <= 0 || staleness >= 0 && staleness <= maxAgeMillis) {
                    // Only playlists that pass the age check are built and passed to AudioService;
                    // for a stale one, the method returns null.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }

                return playlist;
            }
            catch(FileNotFoundException fe) {
                // This catch must precede the IOException one because FileNotFoundException is a
                // subclass of it, and a missing file must be reported as NOT_FOUND rather than as
                // an error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it sets ERROR_SAVING and
     * broadcasts an error without touching any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field. Because status is SAVING, onDestroy will not mark this loader
        // cancelled.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
            return;
        } catch (IOException ie) {
            ie.printStackTrace();
        }

        // Reached only when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is written first for this instance; commit is synchronous, so the static helpers
     * see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other helpers, this reads the persisted status, so it works from any component
     * without a service instance and reflects the last status written by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an intent that loads the given playlist file without an age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The max age of 0 makes loadPlaylist accept the file whatever its timestamp.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio113953_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * Attaches the current status name, so callers must call setStatus before this to report the
     * right cause.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();

        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Lets receivers build the broadcast action strings, for example getActionPrefix() +
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
