/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * by local broadcast. onHandleIntent dispatches on the action. LOAD reads a file through
 * Playlist.PlaylistLoader and checks its age. EXPAND builds a fuller playlist from the static
 * currentPlaylist plus string-array resources. SAVE writes currentPlaylist out. Progress goes
 * through setStatus into both a volatile field and SharedPreferences, so the static helpers can
 * read it from any context, while CANCEL is acted on in onStartCommand on the main thread by
 * setting flags that the worker checks after loading or expanding.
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

public class Audio113958_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by other code through the static accessors. EXPAND and SAVE
     * read it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader for whichever load or save ran last. It is volatile because onStartCommand
     * and onDestroy read it on the main thread while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never cleared in this class, so any later LOAD or EXPAND handled by this
     * same instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Starts as UNKNOWN until the first setStatus. Error and not-loaded broadcasts send its name
     * as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio113958_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio113958_PlaylistManager");
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper needs it before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by setting its state field directly, and only while it is
            // pending or running.
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while the worker is still busy with an earlier intent. The intent is still
            // passed to super, and onHandleIntent then ignores it.
            if ("com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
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
            if ("com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age is 1000*60*60*24 = 86,400,000 ms, which is
                // one day. createLoadIntent passes 0, and 0 turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns. Any of three
                    // sources counts: the flag, the loader, or an expander.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Loaded the playlist
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist already see the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Not loaded; the current status tells why
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS carries whatever loadPlaylist last set, such as STALE or
                        // NOT_FOUND, so receivers can tell why nothing loaded.
                        notLoadedIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND takes the shared playlist once, so later changes to currentPlaylist do
                // not affect this run.
                final Playlist compressedPlaylist = currentPlaylist;

                if (compressedPlaylist != null) {
                    final String playlistId = compressedPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing. The caller must
                    // supply all four ids for getStringArray to resolve them.
                    final int filesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check. savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    final boolean wantsSave = !"".equals(filename) && intent.getBooleanExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compressedPlaylist.id);
                        return;
                    } else if (compressedPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(compressedPlaylist.id, compressedPlaylist.title);
                            if (expander != null) {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypeStrings[] = resources.getStringArray(trackTypesResId);
                                // The current index, track count, position, repeat mode and path
                                // are carried over from the compressed playlist to the expander.
                                expander.currentIndex = compressedPlaylist.getCurrentIndex();
                                expander.trackCount = compressedPlaylist.size();
                                expander.currentPosition = compressedPlaylist.currentPosition;
                                expander.repeatMode = compressedPlaylist.repeatMode;
                                expander.path = compressedPlaylist.path;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }

                    // Checked after expand returns, because a CANCEL on the main thread calls
                    // expander.cancel while expand is still running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the compressed playlist before currentPlaylist is
                        // replaced with the expanded one.
                        AudioService.onPlaylistExpanded(compressedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (wantsSave) {
                            // The save starts only after the EXPANDED broadcast, so the status
                            // then moves on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when there is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, filename);
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeds and the file is young enough. Otherwise it
     * returns null, and the status names the reason. playlistFile is assigned first so that a
     * CANCEL can reach the loader during load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // The time is taken before the read, so the time spent reading does not count toward
            // the file's age.
            final long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                // Cancelled or failed while reading
            } else {
                final long readAge = now - playlistFile.timestamp;
                // With a maximum age of 86,400,000, a file saved 2 hours ago gives readAge
                // 7,200,000 and is FRESH. A file saved 25 hours ago gives 90,000,000 and is STALE.
                // A timestamp in the future gives a negative age and is also STALE. A maximum of 0
                // or less accepts any age.
                if (maxAgeMillisecs <= 0 || ! (readAge < 0 || readAge > maxAgeMillisecs)) {
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // This clause must come before the IOException clause, because FileNotFoundException
            // is a subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
     * filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces playlistFile, and while the status is SAVING, onDestroy leaves this
            // loader running.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent savedIntent = new Intent();
                savedIntent.setAction("com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.broadcast.PLAYLIST_SAVED");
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

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, so a broadcast that follows reports the new status.
        this.status = newStatus;
        // Persist it
        final SharedPreferences sharedPreferences = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // reads the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. Because the value is read from preferences, it
     * reflects the last setStatus even after the service has stopped. For example, a process
     * killed mid-load still reads LOADING.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Load it
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Each of these helpers rereads the stored status rather than the instance field, so it
        // works without a running service.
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

    static Intent createLoadIntent(Context context, String filename) {
        // The maximum age is 0, so loadPlaylist skips the age check and loads any readable file.
        final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.action.LOAD", null, context, Audio113958_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * The current status is always sent. The filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This prefix matches the action and broadcast names but not the extra keys, which use the
     * shorter PlaylistManager prefix.
     */
    public static String getPrefix() {
        return "com.dalvitix.dev3.englishaudiobible.Audio113958.PlaylistManager.";
    }
}
