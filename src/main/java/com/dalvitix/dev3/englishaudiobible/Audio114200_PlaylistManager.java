/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus both in a volatile
 * field and in SharedPreferences, so the static helpers such as getStatus can report progress to
 * other components. A finished playlist is kept in the static loadedPlaylist field, and each
 * outcome is announced by a local broadcast carrying the filename, the playlist id or the status.
 * A CANCEL intent is acted on in onStartCommand, on the main thread, so it can flag the loader and
 * expander while the worker is still busy. EXPAND and SAVE work on loadedPlaylist, so a successful
 * LOAD or a call to setLoadedPlaylist must come first.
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
 * An {@link IntentService} subclass for handling asynchronous playlist tasks
 * on a separate handler thread.
 */
public class Audio114200_PlaylistManager extends IntentService {
    // Results are shared through this static field and announced via local broadcasts.
    private static Playlist loadedPlaylist;
    /**
     * Last status passed to setStatus; it is also copied into NOT_LOADED and ERROR broadcasts, so
     * it must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader for the current load or save, replaced on each one; volatile so that onStartCommand
     * and onDestroy on the main thread see the instance the worker is using.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Expander for the current EXPAND; it is not cleared afterwards, so the cancellation checks in
     * LOAD also look at the last expander used.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent. Nothing in this class clears it, so later requests handled by the
     * same service instance are still treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast depends on onCreate having run.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio114200_PlaylistManager() {
        // The name is passed to IntentService, which uses it to name its worker thread.
        super("Audio114200_PlaylistManager");
    }

    /**
     * Static, so the playlist is shared with other classes and survives this service instance
     * being destroyed.
     */
    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs a live Context, so it is created here and not in a field initializer.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            // The loader is stopped by setting its state field directly, while the expander below
            // is stopped through cancel(); the expander is cancelled even during a save.
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // during a running LOAD or EXPAND. The intent is still handed to super and later
            // reaches onHandleIntent, which ignores it.
            if ("com.dalvitix.dev3.englishaudiobible.Audio114200.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio114200.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filenameOnStartupLoad = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
                // createLoadIntent passes 0 here, which turns off the age check in loadPlaylist.
                long maxAge = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // default one day max age for timestamp
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filenameOnStartupLoad != null && !"".equals(filenameOnStartupLoad)) {
                    Playlist loadedPlaylist = loadPlaylist(filenameOnStartupLoad, maxAge);
                    // A cancellation from any source wins over the result, so a playlist that
                    // loaded just before a cancel is dropped.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filenameOnStartupLoad, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.dalvitix.dev3.englishaudiobible.Audio114200.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The local variable shadows the static field, hence the
                            // class-qualified name; the field is set before the broadcast so
                            // receivers can read it through getLoadedPlaylist.
                            Audio114200_PlaylistManager.loadedPlaylist = loadedPlaylist;
                            loadedIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filenameOnStartupLoad);
                            loadedIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The status here comes from loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING; if the loader reported failure without throwing, it is
                        // still LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.dalvitix.dev3.englishaudiobible.Audio114200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filenameOnStartupLoad);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameOnStartupLoad, null);
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114200.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the shared playlist once, so a change to the static field during the
                // expand does not affect this request.
                Playlist playlist = loadedPlaylist;
                String playlistId;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // The four resource ids default to 0, and nothing here falls back when one is
                    // missing, so callers must supply all of them.
                    int filesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
                    // With a null filename this test passes, and savePlaylist then rejects the
                    // name and reports ERROR_SAVING.
                    boolean thenSave = !"".equals(filename)
                            && intent.getBooleanExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts from the playlist's id and title and copies its
                            // path and playback state (index, position, repeat and shuffle), so
                            // the expanded playlist keeps the listener's place.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] trimmedFiles = resources.getStringArray(filesResId);
                                String[] trimmedTitles = resources.getStringArray(titlesResId);
                                String[] trimmedDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trimmedTrackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.path = playlist.path;
                                playlistExpander.currentIndex = playlist.getCurrentIndex();
                                playlistExpander.repeatMode = playlist.repeatMode;
                                playlistExpander.currentPosition = playlist.currentPosition;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                expandedPlaylist = playlistExpander.expand(
                                        trimmedFiles,
                                        trimmedTitles,
                                        trimmedDescriptions,
                                        trimmedTrackTypes
                                ).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand() is only noticed here, after build()
                    // has already returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the playlist as it was before expanding, because
                        // loadedPlaylist is only replaced below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.dalvitix.dev3.englishaudiobible.Audio114200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast and sets its own SAVING and
                        // SAVED or ERROR_SAVING status.
                        if (thenSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114200.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null or empty filename, or no loaded playlist, ends in ERROR_SAVING together
                // with an error broadcast.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME"));
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114200.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the load completed and the stored data is fresh; on cancel or
     * failure it returns null and leaves the status as LOADING. The time is taken before load(),
     * so age counts from the start of the request. Example: maxAge 86400000 and a timestamp
     * 90000000 ms old gives age greater than maxAge, so the status is STALE and null is returned.
     * A timestamp in the future gives a negative age and is also treated as stale. A maxAge of 0
     * accepts any timestamp.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                long currentMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = currentMillis - playlistStore.timestamp;
                    // Enforce max age for the stored timestamp on load
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a fresh loader that wraps it. Success broadcasts PLAYLIST_SAVED
     * and returns early; bad arguments or an IOException fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.dalvitix.dev3.englishaudiobible.Audio114200.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The preferences file is named after the action prefix without its trailing dot, so
     * "...Audio114200.PlaylistManager." becomes "...Audio114200.PlaylistManager". getStatus reads
     * the same file, so the two names must stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() so the status is stored before returning
        SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. Enum.valueOf throws IllegalArgumentException
     * for a stored name that no longer matches a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 makes this load accept a file with any timestamp, unlike the one-day
     * default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114200.PlaylistManager.action.LOAD", null, context, Audio114200_PlaylistManager.class);
        load.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        load.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return load;
    }

    /**
     * The status extra is always included, while filename and playlist id are added only when
     * non-null, so receivers must allow for them being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.dalvitix.dev3.englishaudiobible.Audio114200.PlaylistManager.broadcast.ERROR");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            notLoadedIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            notLoadedIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(notLoadedIntent);
    }

    /**
     * Every action and broadcast string in this class begins with this prefix, and setStatus and
     * getStatus derive the preferences file name from it.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev3.englishaudiobible.Audio114200.PlaylistManager.";
    }
}
