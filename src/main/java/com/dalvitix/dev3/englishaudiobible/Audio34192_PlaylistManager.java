/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome to in-process receivers through LocalBroadcastManager. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll it through the static getStatus helpers. A successful load or expand replaces the
 * static currentPlaylist, which is also what ACTION_EXPAND and ACTION_SAVE work on, so a load has
 * to succeed before either of them has a playlist to use. ACTION_CANCEL is handled at once on the
 * main thread by setting a flag and cancelling the active loader or expander, which the worker
 * checks after its step.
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

public class Audio34192_PlaylistManager extends IntentService {

    /**
     * Built from getActionPrefix() during static initialisation, so each action and broadcast name
     * shares the same package-qualified prefix.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Carries status.name() so receivers can tell why a load did not complete or which step
     * failed.
     */
    public static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";

    private static final String STATUS_KEY = "STATUS";
    /**
     * SharedPreferences file name and key that setStatus writes and getStatus reads, so the status
     * outlives this instance and is readable from any Context.
     */
    private static final String STATUS_PREFS = "com.dalvitix.dev3.englishaudiobible.Audio34192.PlaylistManager";

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL. Once true, it stays true for this instance, so any LOAD or EXPAND
     * handled afterwards reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance and outlives each one for as long as the process
     * lives.
     */
    private static Playlist currentPlaylist;
    /**
     * 24 * 60 * 60 * 1000; the maximum playlist age a LOAD accepts when the intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    static final long ONE_DAY_MILLISECS = 86400000;

    public static String getActionPrefix() {
        return "com.dalvitix.dev3.englishaudiobible.Audio34192.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio34192_PlaylistManager() {
        // The string passed to super names the worker thread.
        super("Audio34192_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here, before any onHandleIntent call, because every result path sends
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saver that savePlaylist created, so it is left
        // alone and a save in progress is not cancelled. An expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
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
        // Cancel is checked here, on the main thread, because onHandleIntent would only see it
        // after the running job ends. The intent still goes on to super and reaches
        // onHandleIntent, which ignores it.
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
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the default is one day. createLoadIntent passes 0, and
                // loadPlaylist treats 0 as no age limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked even when a playlist came back, so a cancel during loading discards
                    // the result and reports CANCELLED_LOADING.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result leaves the status that loadPlaylist set: STALE, NOT_FOUND
                        // or ERROR_LOADING. It stays LOADING if the loader was cancelled or failed
                        // without throwing.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before the broadcast, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notloadedIntent = new Intent();
                            notloadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notloadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notloadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notloadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so the steps below keep working on one playlist even if another
                // thread replaces the static field.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistID = playlist.id;
                    // All four array IDs must be supplied. The 0 default is not a valid resource
                    // ID, and Resources.getStringArray throws NotFoundException for an unknown ID.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still passes, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field rather than a local so that onStartCommand and
                            // onDestroy can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copies the source playlist's metadata onto the expander so the
                                // built playlist keeps it.
                                expander.path = playlist.path;
                                expander.language = playlist.language;
                                expander.url = playlist.url;
                                expander.description = playlist.description;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancel during expand wins over any result, so a built playlist is
                    // discarded and not published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the pre-expansion playlist, before currentPlaylist
                        // is replaced on the next lines.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs on the same worker thread, after the EXPANDED broadcast,
                        // under the filename from this intent.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist has been loaded, currentPlaylist is null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Returns a playlist only when the load finished without cancel or failure and the file is
     * fresh enough; status is updated along the way. The time is read before loading, so the
     * load's own duration does not count toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = currentTime - loader.timestamp;
                    // maxAge of 0 or less turns the check off. A negative age, meaning a timestamp
                    // in the future, counts as stale. Example: with maxAge 86400000 and a file
                    // saved two days ago, age is 172800000, which is greater, so the result is
                    // STALE and null.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this saver. It skips cancelling it
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here skips the error report below, which runs for null or empty input
                // and for a failed write.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, which is acceptable on the worker thread. A caller
        // polling getStatus right after then sees the new value.
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name
            // of PlaylistStatus.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, not an instance field, so it works without a running
        // service.
        return Audio34192_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio34192_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio34192_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio34192_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means the loaded file is accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so every caller sets the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
