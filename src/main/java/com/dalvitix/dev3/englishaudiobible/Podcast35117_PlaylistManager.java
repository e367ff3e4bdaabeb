/*
 * Loads, expands and saves one playlist on the worker thread that IntentService uses for queued
 * start intents, and reports each outcome through local broadcasts. A load reads a playlist file,
 * rejects it if it is older than the requested age, and publishes it as the static current
 * playlist. An expand builds a fuller playlist from four string-array resources plus the current
 * playlist's metadata, and may then save it; a save writes the current playlist to a file. Each
 * step records a status in a volatile field and in private shared preferences, so the static
 * helpers can query progress without an instance. A cancel intent is handled on the main thread
 * before queueing and flags any loader or expander in flight.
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

public class Podcast35117_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names use this prefix, while extra keys use the shorter extraPrefix
     * below, so receivers must use these constants rather than rebuilding the strings.
     */
    private static final String actionPrefix = "com.dalvitix.dev3.englishaudiobible.Podcast35117.PlaylistManager.";
    private static final String extraPrefix = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.";

    public static final String LOAD_ACTION = actionPrefix + "action.LOAD";
    public static final String EXPAND_ACTION = actionPrefix + "action.EXPAND";
    public static final String SAVE_ACTION = actionPrefix + "action.SAVE";
    public static final String CANCEL_ACTION = actionPrefix + "action.CANCEL";

    public static final String PLAYLIST_LOADED_BROADCAST = actionPrefix + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = actionPrefix + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ERROR_BROADCAST = actionPrefix + "broadcast.ERROR";

    public static final String FILENAME_EXTRA = extraPrefix + "extra.FILENAME";
    public static final String MAX_AGE_EXTRA = extraPrefix + "extra.MAX_AGE_MILLISECS";
    public static final String FILES_RES_ID_EXTRA = extraPrefix + "extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = extraPrefix + "extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = extraPrefix + "extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
    public static final String STATUS_EXTRA = extraPrefix + "extra.STATUS";
    public static final String PLAYLIST_ID_EXTRA = extraPrefix + "extra.PLAYLIST_ID";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the int product fits in an int before it is
     * widened to long.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Podcast35117.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance and by static callers; it is written after a
     * successful load or expand, and expand reads it as its source.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader   playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean                   cancelled;
    private volatile PlaylistStatus            status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager              broadcastManager;

    public Podcast35117_PlaylistManager() {
        super("Podcast35117_PlaylistManager");
    }

    /**
     * Returns the Action prefix used by the PlaylistManager service.
     */
    public static String getActionPrefix() { return actionPrefix; }

    /**
     * Sets the currently selected playlist.
     *
     * @param playlist playlist to set as current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the currently selected playlist.
     */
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
        // Attempt to cancel any in-progress operations before exiting.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            // A loader used by an in-progress save is left alone; only load work is marked
            // cancelled here.
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is intercepted here because onHandleIntent runs queued intents one at a time, so
        // a cancel waiting behind a long load or expand would arrive only after that work ended.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            // Nothing in this class sets the flag back to false, so later loads and expands
            // handled by this instance report cancellation.
            cancelled = true;

            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {
                // Attempt to load the playlist from a local file.

                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // With no extra the age limit is one day; createLoadIntent passes 0, which turns
                // the age check off.
                final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, DEFAULT_MAX_AGE_MILLISECS);     // ms

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // The result counts as cancelled if the flag or either worker is cancelled,
                    // even when a playlist came back.
                    if (!cancelled
                            && (playlistFile == null || !playlistFile.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {

                        if (playlist != null) {
                            // Post the fact that a playlist has been loaded.

                            if (playlist != null) {
                                final Intent pl = new Intent();
                                pl.setAction(PLAYLIST_LOADED_BROADCAST);
                                pl.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                pl.putExtra(FILENAME_EXTRA, filename);
                                pl.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                                broadcastManager.sendBroadcast(pl);
                            }
                        } else {
                            // The status sent here is whatever loadPlaylist left: NOT_FOUND, STALE
                            // or ERROR_LOADING, or still LOADING when the loader failed without
                            // throwing.
                            final Intent pl = new Intent();
                            pl.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            pl.addCategory(Intent.CATEGORY_DEFAULT);
                            pl.putExtra(STATUS_EXTRA, status.name());
                            pl.putExtra(FILENAME_EXTRA, filename);
                            broadcastManager.sendBroadcast(pl);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename ends here; with null, broadcastError adds no
                    // filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static is read once into a local, so a concurrent setCurrentPlaylist cannot
                // swap the source in the middle of expansion.
                final Playlist srcPlaylist = currentPlaylist;
                Playlist playlist = null;

                if (srcPlaylist != null) {
                    final String playlistId = srcPlaylist.id;
                    // A missing resource id extra gives 0, which getStringArray rejects with
                    // Resources.NotFoundException; nothing here catches it.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this test: with the flag set, save is true,
                    // savePlaylist then refuses the null name and broadcasts ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    if (cancelled) {
                        // The cancel arrived before the expander was created, so no resources are
                        // read.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    } else {
                        if (srcPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Kept in a field so that onStartCommand and onDestroy can cancel
                                // it while expand runs.
                                playlistExpander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
                                if (playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Metadata is copied from the source so the expanded playlist
                                    // keeps it.
                                    playlistExpander.description = srcPlaylist.description;
                                    playlistExpander.author = srcPlaylist.author;
                                    playlistExpander.copyright = srcPlaylist.copyright;
                                    playlistExpander.imageUrl = srcPlaylist.imageUrl;
                                    playlistExpander.path = srcPlaylist.path;
                                    playlistExpander.activityClassName = srcPlaylist.activityClassName;
                                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if expand returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the source playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(srcPlaylist);

                        if (playlist != null) {
                            // Post the fact that the playlist has been expanded.

                            final Intent pl = new Intent();
                            pl.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            pl.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            pl.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(pl);
                        }

                        // The save runs after the expanded broadcast, so listeners get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error, and the
                        // status moves past EXPANDED.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist the error broadcast carries neither a filename nor
                    // a playlist id.
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // If no playlist is current or the filename is null or empty, savePlaylist
                // broadcasts ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            } else if (CANCEL_ACTION.equals(action)) {
                // Ignore - nothing to do.
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without cancellation or failure and is fresh
     * enough; each other outcome leaves a status that explains it and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;
        // Stored in the field so a cancel on the main thread can reach the loader while load runs.
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the file's age.
                final long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // Don't return a playlist if loading was cancelled or failed
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long age = now - playlistFile.timestamp;

                    // With maxAge 86,400,000 and a file stamped 90,000,000 ms before now, age
                    // exceeds maxAge and the result is STALE with null; maxAge 0 or less accepts
                    // any age, and a future timestamp (age below 0) is rejected otherwise.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before the caller broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // File is older than maxAge.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass; the file's absence is reported as NOT_FOUND, not as an error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Only a full save returns early after broadcasting PLAYLIST_SAVED; a rejected input or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // This replaces the load field, and because the status is SAVING, onDestroy will not
            // mark this loader cancelled.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }

            try {
                // Save the playlist to a local file.
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Post the fact that the playlist has been saved.
                final Intent pl = new Intent();
                pl.setAction(PLAYLIST_SAVED_BROADCAST);
                pl.addCategory(Intent.CATEGORY_DEFAULT);
                pl.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(pl);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The status is set before broadcastError because the broadcast reads the status field.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the field and preferences together, so the instance and the static getters agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Store the current status, so that it can be accessed later, even
        // if the PlaylistManager's instance no longer exists.

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so once setStatus returns, getStatus in another
                // component sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing was stored; valueOf throws IllegalArgumentException if the
     * stored text is not an enum constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it answers even when no instance of the service is alive.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The explicit component targets this service, and a max age of 0 disables the freshness
     * check, so an existing file of any age loads.
     */
    static Intent createLoadIntent(Context context_in, String filename_in) {
        final Intent loadPlaylistIntent = new Intent(Podcast35117_PlaylistManager.LOAD_ACTION, null, context_in, Podcast35117_PlaylistManager.class);
        loadPlaylistIntent.putExtra(Podcast35117_PlaylistManager.FILENAME_EXTRA, filename_in);
        loadPlaylistIntent.putExtra(Podcast35117_PlaylistManager.MAX_AGE_EXTRA, 0L);

        return loadPlaylistIntent;
    }

    /**
     * Filename and playlist id are added only when not null, so receivers must allow for their
     * absence.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent pl = new Intent();
        pl.setAction(ERROR_BROADCAST);
        pl.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is read from the field, so callers must set the status before calling.
        pl.putExtra(STATUS_EXTRA, status.name());

        if (filename != null) {
            pl.putExtra(FILENAME_EXTRA, filename);
        }

        if (playlistId != null) {
            pl.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        broadcastManager.sendBroadcast(pl);
    }
}
