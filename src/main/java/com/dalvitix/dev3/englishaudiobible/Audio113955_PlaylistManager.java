/*
 * An IntentService that loads, expands and saves the shared playlist on its worker thread and
 * reports each outcome as a local broadcast. A load reads a file through Playlist.PlaylistLoader
 * and rejects it when its timestamp is too old. An expand builds a new playlist from the static
 * current one plus four string-array resources, and can save it afterwards. A save writes the
 * current playlist through a loader. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can poll it through getStatus. A cancel intent is handled
 * on the main thread in onStartCommand, which sets flags that the worker checks after loading or
 * expanding returns.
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

public class Audio113955_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance. It is replaced only after a successful load
     * or expand, and it is read by expand and save.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save, because loadPlaylist and savePlaylist each
     * replace it; onStartCommand and onDestroy reach it from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set by a cancel intent; it is checked once after loading and once before expanding.
     */
    private volatile boolean cancelled = false;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio113955_PlaylistManager() {
        super("Audio113955_PlaylistManager");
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
        // Must be set before any intent is handled, since every result path ends in a broadcast.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a save that is under way is left to
        // finish.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending()))
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent because IntentService queues intents behind
        // the running one, so a cancel there would arrive only after the work it should stop.
        if (intent != null && action_cancel.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action_load.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(extra_filename);
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // turns off the age check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(extra_maxageMillisecs, DAY);
                Playlist playlist = null;
                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a result: even a non-null playlist is dropped and
                    // currentPlaylist is left unchanged.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(action_playlistLoaded);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status stays FRESH, as set by loadPlaylist.
                            currentPlaylist = playlist;
                            i.putExtra(extra_filename, filename);
                            i.putExtra(extra_playlistId, playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(action_playlistLoadFailed);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason left by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING. It is still LOADING when the loader reported failure
                        // without throwing.
                        i.putExtra(extra_status, status.name());
                        i.putExtra(extra_filename, filename);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (action_expand.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so that a setCurrentPlaylist call from elsewhere cannot swap
                // the playlist halfway through the expansion.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String id = current.id;
                    // Missing extras give 0, and 0 is not a valid resource id, so getStringArray
                    // would throw Resources.NotFoundException; callers must pass all four.
                    int filesResId = intent.getIntExtra(extra_files_resId, 0);
                    int titlesResId = intent.getIntExtra(extra_titles_resId, 0);
                    int descriptionsResId = intent.getIntExtra(extra_descriptions_resId, 0);
                    int trackTypesResId = intent.getIntExtra(extra_trackTypes_resId, 0);
                    String filename = intent.getStringExtra(Audio113955_PlaylistManager.extra_filename);
                    // A null filename still passes this check when the flag is true; savePlaylist
                    // then rejects it and reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(Audio113955_PlaylistManager.extra_saveAfterExpanding, false);
                    Playlist playlist = null;
                    // A cancel that arrives before expansion starts returns without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        Audio113955_PlaylistManager.this.broadcastError(null, current.id);
                        playlist = null;
                        return;
                    } else if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // Copies the path, file extension, title prefix and track-type
                                // label from the current playlist, so the built playlist keeps
                                // them.
                                expander.path = current.path;
                                expander.fileExtension = current.fileExtension;
                                expander.titlePrefix = current.titlePrefix;
                                expander.trackTypeLabel = current.trackTypeLabel;
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Checked after expand returns, so a cancel during expansion discards the
                    // built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the playlist as it was before expansion; the
                        // expanded one becomes current only below.
                        AudioService.onPlaylistExpanded(current);
                        Intent i = new Intent();
                        i.setAction(action_playlistExpanded);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast goes out, so receivers that call
                        // getCurrentPlaylist see the expanded playlist.
                        currentPlaylist = playlist;
                        i.putExtra(extra_playlistId, playlist.id);
                        broadcaster.sendBroadcast(i);
                        // The save runs after the EXPANDED broadcast and then sets its own SAVED
                        // or ERROR_SAVING status and broadcast.
                        if (save)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (action_save.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(extra_filename);
                // currentPlaylist may be null here, in which case savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (action_cancel.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file is fresh enough, after setting FRESH. Otherwise it
     * returns null and leaves STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING when the loader
     * was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                } else {
                    long age = now - playlistFile.timestamp;
                    // With maxAge of one day (86,400,000 ms), a file stamped two days earlier has
                    // age 172,800,000 and is STALE. A timestamp in the future gives a negative age
                    // and is also STALE. A maxAge of 0 or below accepts any age.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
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
     * On success it returns early after the SAVED broadcast. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile means onDestroy now sees this saver; the SAVING status keeps
            // onDestroy from cancelling it.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(Audio113955_PlaylistManager.action_playlistSaved);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(Audio113955_PlaylistManager.extra_filename, filename);
                    broadcaster.sendBroadcast(i);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Mirrors the status into preferences so that getStatus can read it from other components.
     * commit writes synchronously, so a read right after this call sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The preferences name is the action prefix without its trailing dot, for example
        // "...Audio113955.PlaylistManager." becomes "...Audio113955.PlaylistManager".
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audio113955_PlaylistManager.getActionPrefix().substring(0, Audio113955_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf would throw IllegalArgumentException on a string that is not a constant
            // name; the only writer is setStatus, which stores name().
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    /**
     * A max age of 0 means the loaded file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent(action_load, null, context, Audio113955_PlaylistManager.class);
        intent.putExtra(Audio113955_PlaylistManager.extra_filename, file);
        intent.putExtra(Audio113955_PlaylistManager.extra_maxageMillisecs, (long) 0);
        return intent;
    }

    /**
     * Includes the current status field as the reason, so callers set the status before calling.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(action_error);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(extra_status, status.name());
        if (filename != null) i.putExtra(extra_filename, filename);
        if (playlistId != null) i.putExtra(extra_playlistId, playlistId);
        broadcaster.sendBroadcast(i);
    }

    public static String getActionPrefix() {
        return "com.dalvitix.dev3.englishaudiobible.Audio113955.PlaylistManager.";
    }

    private static final String action_load = getActionPrefix() + "action.LOAD";
    private static final String action_expand = getActionPrefix() + "action.EXPAND";
    private static final String action_save = getActionPrefix() + "action.SAVE";
    private static final String action_cancel = getActionPrefix() + "action.CANCEL";
    /**
     * Extras use their own prefix, which lacks the Audio113955 segment, rather than
     * getActionPrefix().
     */
    public static final String extra_prefix = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.";
    static final String extra_filename = extra_prefix + "FILENAME";
    static final String extra_playlistId = extra_prefix + "PLAYLIST_ID";
    static final String extra_maxageMillisecs = extra_prefix + "MAX_AGE_MILLISECS";
    static final String extra_files_resId = extra_prefix + "FILES_RES_ID";
    static final String extra_titles_resId = extra_prefix + "TITLES_RES_ID";
    static final String extra_descriptions_resId = extra_prefix + "DESCRIPTIONS_RES_ID";
    static final String extra_trackTypes_resId = extra_prefix + "TRACK_TYPES_RES_ID";
    static final String extra_saveAfterExpanding = extra_prefix + "SAVE_AFTER_EXPANDING";
    static final String extra_status = extra_prefix + "STATUS";
    private static final String broadcast_prefix = getActionPrefix() + "broadcast.";
    private static final String action_playlistLoaded = broadcast_prefix + "PLAYLIST_LOADED";
    private static final String action_playlistLoadFailed = broadcast_prefix + "PLAYLIST_NOT_LOADED";
    private static final String action_playlistSaved = broadcast_prefix + "PLAYLIST_SAVED";
    private static final String action_playlistExpanded = broadcast_prefix + "PLAYLIST_EXPANDED";
    private static final String action_error = broadcast_prefix + "ERROR";

    /**
     * 86,400,000 ms. The int product fits below 2^31, so the cast only widens it.
     */
    private static final long DAY = (long) (24 * 60 * 60 * 1000);
}
