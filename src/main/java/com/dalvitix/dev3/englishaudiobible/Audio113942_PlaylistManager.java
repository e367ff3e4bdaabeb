/*
 * Runs playlist work one request at a time on the IntentService worker thread: LOAD reads a
 * playlist file, EXPAND builds a full playlist from string-array resources, and SAVE writes one to
 * disk. Each outcome is reported as a local broadcast. Every status change is also written to
 * private SharedPreferences, so other components can ask the static helpers what the service is
 * doing. The static currentPlaylist ties the actions together: a successful LOAD sets it, EXPAND
 * reads it as its source and replaces it with the result, and SAVE writes whatever it holds.
 * EXPAND or SAVE therefore needs a prior LOAD or a call to setCurrentPlaylist. CANCEL is handled
 * at once on the main thread in onStartCommand, and the worker checks for it around each long
 * step.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio113942_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and is shared by the worker thread and any
	 * outside caller of setCurrentPlaylist or getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The latest loader is kept here so the main thread can cancel it. Each load or save replaces
     * it, and it is never cleared, so it may refer to a finished operation.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the latest expander so CANCEL or onDestroy can reach an expansion in progress. The
     * LOAD path also checks it, so a cancelled expander from an earlier EXPAND makes a later LOAD
     * report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never set back to false, so every later LOAD or EXPAND handled by
     * this instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    public Audio113942_PlaylistManager() {
        super("Audio113942_PlaylistManager");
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
        // Every success and error path sends through this, so it must exist before any intent
        // reaches onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader wraps the playlist being written, so it is not marked
        // cancelled. A loader still reading a file is cancelled, as is any expander that is
        // running or pending.
        if (status != PlaylistStatus.SAVING
            && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android may hand onStartCommand a null intent, so the action is read only when one is
        // present.
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here because onStartCommand runs immediately, while
            // onHandleIntent would see it only after the queued work. super still queues the
            // intent, and onHandleIntent ignores it.
            if ("com.dalvitix.dev3.englishaudiobible.Audio113942.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even with other requests queued,
                // and onDestroy then runs its own cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio113942.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, files older than one day count as stale. createLoadIntent passes
                // 0, which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename ends the request before any loader is made, with
                // status ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylistFile(filename, maxAge);
                // Loading runs on this thread, so a CANCEL that arrived meanwhile is only noticed
                // here. Either the flag or a cancelled loader or expander discards the result.
                if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The static playlist is set before the broadcast so receivers calling
                // getCurrentPlaylist see the new one. Status stays FRESH as set by
                // loadPlaylistFile.
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                // A null result is reported with the status explaining why: STALE, NOT_FOUND or
                // ERROR_LOADING. If the loader failed without an exception, the status is still
                // LOADING.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113942.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the source fixed even if another thread calls
                // setCurrentPlaylist during expansion.
                final Playlist condensedPlaylist = currentPlaylist;
                if (condensedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = condensedPlaylist.id;
                Playlist expandedPlaylist = null;
                // Each id defaults to 0 when its extra is absent. Resources.getStringArray throws
                // NotFoundException for an id it cannot find, so callers should supply all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Both a true flag and a non-empty filename are needed. A null filename passes
                // this test, but savePlaylist then rejects it and broadcasts ERROR_SAVING.
                final boolean writeToDisk = !"".equals(filename)
                                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, condensedPlaylist.id);
                    return;
                } else if (condensedPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander is stored in the field before expand runs so a main-thread
                        // CANCEL can stop it partway.
                        expander = new Playlist.PlaylistExpander(
                                                condensedPlaylist.id, condensedPlaylist.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expanded playlist uses the same storage directories as the
                            // condensed one.
                            expander.path = condensedPlaylist.path;
                            expander.textDir = condensedPlaylist.textDir;
                            expander.imageDir = condensedPlaylist.imageDir;
                            expander.stateDir = condensedPlaylist.stateDir;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after expand returns, because a cancel may have arrived while it ran.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, condensedPlaylist.id);
                    return;
                }
                // Order on success: status EXPANDED, AudioService is told about the condensed
                // playlist, the current playlist is replaced, the broadcast is sent, and then an
                // optional save moves the status to SAVING and then SAVED or ERROR_SAVING.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(condensedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (writeToDisk) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113942.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current, which may be the expanded one. A null
                // playlist produces ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113942.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do, this is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the loaded playlist only when it is fresh, and otherwise returns null with the
     * reason in status. The age is measured from just before the load starts. For example, with
     * maxAge 86400000 and a timestamp two days old, age is 172800000, which exceeds maxAge, so the
     * result is STALE. A timestamp in the future gives a negative age and is also stale, while a
     * maxAge of 0 or less accepts any age.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
        Playlist playlist = null;

        // Put in the field before load so CANCEL can mark it cancelled while it reads.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    if (maxAge > 0
                            && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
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
     * Writes the playlist through a loader that wraps it. A null playlist, a null or empty
     * filename, or an IOException all lead to ERROR_SAVING and an error broadcast. Status is
     * SAVING while the save runs, which makes onDestroy leave this loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				// Returning here skips the error status and error broadcast below.
				return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so getStatus called from another component right after this
     * returns already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The preferences file is named after the action prefix without its trailing dot,
        // "com.dalvitix.dev3.englishaudiobible.Audio113942.PlaylistManager"; getStatus must use
        // the same name.
        final SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until the service has stored a status. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * The status reflects only the most recent request handled, so a finished load followed by a
     * save reports SAVING and then SAVED, never LOADING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent
                = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113942.PlaylistManager.action.LOAD",
                        null, context, Audio113942_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so any file that loads is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Receivers tell failures apart by the status extra. The filename and playlist id are added
     * only when known, so a receiver must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Ends with a dot so ACTION_ names can append to it. The preferences name drops that dot.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev3.englishaudiobible.Audio113942.PlaylistManager.";
    }

	/**
	 * Extra keys use their own namespace, which differs from the action prefix, so receivers must
	 * use these constants rather than build keys from getActionPrefix.
	 */
	public static final String EXTRA_FILENAME                 = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS        = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID             = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID            = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID       = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS                   = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID              = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Sent only through LocalBroadcastManager, so receivers must register there to get them.
	 */
	public static final String ACTION_ERROR                   = getActionPrefix() + "broadcast.ERROR";
	public static final String ACTION_PLAYLIST_NOT_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED          = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_LOADED         = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED         = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Key under which setStatus stores the status name in the service's preferences file.
	 */
	private static final String PREF_STATUS                   = "STATUS";

}
