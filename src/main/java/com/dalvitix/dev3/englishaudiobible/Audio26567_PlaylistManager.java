/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: onHandleIntent takes
 * one queued intent at a time on a worker thread and hands the work to Playlist.PlaylistLoader or
 * Playlist.PlaylistExpander, while onStartCommand sees cancel requests on the main thread and
 * flags the running helper through volatile fields. Each stage writes a PlaylistStatus both to a
 * field and to SharedPreferences, so the static readStatus helpers can report progress to other
 * components. Results go out as local broadcasts carrying the filename, playlist id or status, and
 * a loaded or expanded playlist is kept in a static field shared across the package.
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

public class Audio26567_PlaylistManager extends IntentService
{
    /**
     * Common prefix for both broadcast actions and request actions; the EXTRA_ keys below spell
     * out their own prefix and do not use it.
     */
    public static String getPrefix() {
        return "com.dalvitix.dev3.englishaudiobible.Audio26567.PlaylistManager.";
    }

    // notification broadcasts
    private static final String BROADCAST_BASE = getPrefix() + "broadcast.";
    /**
     * Every broadcast sent by this service uses one of these actions and has
     * Intent.CATEGORY_DEFAULT added.
     */
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

    private static final String ACTION_BASE = getPrefix();
    /**
     * Request actions are private, so outside code builds requests through factories such as
     * createLoadIntent; ACTION_CANCEL is acted on in onStartCommand rather than in onHandleIntent.
     */
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    // params
    private static final String EXTRA_MAX_AGE = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Public because the broadcasts sent here carry the filename and playlist id back under these
     * same keys.
     */
    public static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";

    // params for playlist expansion
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only for ACTION_EXPAND; defaults to false, and an empty filename turns it off.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // persistence
    static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio26567.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name and readStatus reads it back.
     */
    private static final String STATUS = "STATUS";

    /**
     * Volatile because it is written on the worker thread and checked by onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so every service instance and callers of getCurrentPlaylist and setCurrentPlaylist
     * see the same playlist; this class replaces it only after a load or expansion succeeds.
     */
    private static Playlist currentPlaylist; // shared by all

    // keep a reference so we can cancel
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Both helpers are assigned on the worker thread and cancelled from the main thread, hence
     * volatile; loader is reused for loading and for saving.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL and never cleared, so it stays true for the rest of this instance's
     * life and later LOAD or EXPAND requests handled by it end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Every result goes out through this, so broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService needs a no-argument constructor; the name labels its worker thread.
     */
    public Audio26567_PlaylistManager() {
        super("Audio26567_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio26567_PlaylistManager.currentPlaylist = currentPlaylist;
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
        // Skipped while saving, because loader then holds the save; otherwise a running or pending
        // load is marked CANCELLED by setting its state directly.
        if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isRunning()||loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander!=null && (expander.isPending()||expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            // Runs on the main thread as soon as the intent arrives, not behind the request still
            // in onHandleIntent, which is what lets a cancel reach the current job.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader!=null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander!=null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and later reaches onHandleIntent as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before any work, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // turns the age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                if (filename!=null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel seen here wins even when a playlist came back, so that playlist is
                    // dropped and never made current.
                    if (cancelled || loader!=null&&loader.isCancelled()||expander!=null&&expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename);
                        return;
                    }

                    if (playlist!=null) {
                        if (playlist!=null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // playlist not loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left, for example STALE or
                        // NOT_FOUND, telling the receiver why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename fails at once without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works from the current playlist, so a successful LOAD or a
                // setCurrentPlaylist call must come first; otherwise ERROR_EXPANDING is broadcast
                // with neither filename nor id.
                Playlist source = currentPlaylist;
                if (source!=null) {
                    final String sourcePlaylistId = source.id;
                    // All four IDs default to 0 when absent, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply every one.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes the empty-string test here, but savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // A cancel that arrived before expansion starts skips the resource reads
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so a cancel on the main
                            // thread can reach it mid-run.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander!=null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata is copied from the source so the expanded playlist
                                // keeps its description, author, publisher, image and path, while
                                // the track lists come from the four arrays.
                                expander.description = source.description;
                                expander.author = source.author;
                                expander.publisher = source.publisher;
                                expander.imageUrl = source.imageUrl;

                                expander.path = source.path;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander's result is dropped, and the error names the source
                    // playlist id.
                    if (expander!=null&&expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    }

                    if (playlist!=null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told with the source playlist, before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(source);

                        if (playlist!=null) {
                            // broadcast
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }


                        // Saving follows the EXPANDED broadcast, so status moves EXPANDING,
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when loading finished without cancel or failure and the file is
     * fresh; every other path returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING,
     * or left unchanged when the loader reports cancel or failure.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // read playlist stored on device
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader!=null) {
            try {
                // Taken before load, so the time spent loading does not add to the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long fileAge = now - loader.timestamp;

                    // A maxAge of 0 or less disables the check. Example: with maxAge 86400000 (one
                    // day), a file stamped two days ago gives fileAge 172800000, over the limit,
                    // so it is STALE; a timestamp in the future gives a negative age and is STALE
                    // too.
                    if (maxAge > 0L && (fileAge < 0L || fileAge > maxAge)) {
                        // playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // file exists and not stale
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent
                        // broadcasts it and makes it current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // file not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Reached only for I/O failures other than a missing file, which the earlier catch
                // takes because FileNotFoundException extends IOException.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built around it and broadcasts PLAYLIST_SAVED
     * on success; a null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel request marks this save's loader, while
            // onDestroy leaves it alone because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader==null) {
                return;
            }
            try {
                loader.save(Audio26567_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);

                // broadcast
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Keeps the success path clear of the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename);
    }

    /**
     * commit writes synchronously on the calling worker thread, so a readStatus call made after
     * this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings!=null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor!=null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings!=null) {
            if (settings.contains(STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * These read the persisted status rather than a running instance's field, so they work from
     * any component with a context, and a status left by an earlier run still counts.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD request for this service, so any stored file loads whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, context, Audio26567_PlaylistManager.class);
        loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
        loadPlaylistIntent.putExtra(EXTRA_MAX_AGE, 0l); // ignore max age param

        return loadPlaylistIntent;
    }

    /**
     * Carries PlaylistStatus.name() in error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";

    private void broadcastError(String filename) {
        broadcastError(filename, null);
    }

    /**
     * The status name is always included so receivers can tell which stage failed; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String sourcePlaylistId) {
        // broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (sourcePlaylistId!=null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
