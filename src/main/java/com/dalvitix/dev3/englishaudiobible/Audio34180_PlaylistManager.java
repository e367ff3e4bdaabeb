/*
 * An IntentService that loads, expands and saves a Playlist on its single worker thread and
 * reports each outcome through LocalBroadcastManager. The current status is kept both in a
 * volatile field and in SharedPreferences, so the static helpers can read it from any context. A
 * successful LOAD or EXPAND stores its result in the static sharedPlaylist before broadcasting.
 * EXPAND and SAVE work on whatever sharedPlaylist holds at that moment. CANCEL is acted on in
 * onStartCommand on the main thread and sets flags that the worker checks after each step.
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

public class Audio34180_PlaylistManager extends IntentService {

    /**
     * The preferences file that both setStatus and getStatus use, so that the status written by
     * the worker can be read by other components through a plain context.
     */
    private static String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio34180.PlaylistManager";
    private static String PREFS_KEY_STATUS = "STATUS";

    private static String ACTION_PREFIX =
            "com.dalvitix.dev3.englishaudiobible.Audio34180.PlaylistManager.";

    private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    private static String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    private static String BROADCAST_PREFIX =
            "com.dalvitix.dev3.englishaudiobible.Audio34180.PlaylistManager.";
    /**
     * Extras use this second prefix and actions use the first, so receivers must build extra keys
     * from this one to find the values.
     */
    private static String BROADCAST_PREFIX2 =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.";

    private static String PLAYLIST_LOADED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static String PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static String PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static String PLAYLIST_SAVED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static String ERROR =
            BROADCAST_PREFIX + "broadcast.ERROR";

    private static String EXTRA_FILENAME = BROADCAST_PREFIX2 + "extra.FILENAME";
    private static String EXTRA_MAX_AGE_MILLISECS =
            BROADCAST_PREFIX2 + "extra.MAX_AGE_MILLISECS";

    private static String EXTRA_PLAYLIST_ID = BROADCAST_PREFIX2 + "extra.PLAYLIST_ID";

    private static String EXTRA_FILES_RES_ID = BROADCAST_PREFIX2 + "extra.FILES_RES_ID";
    private static String EXTRA_TITLES_RES_ID = BROADCAST_PREFIX2 + "extra.TITLES_RES_ID";
    private static String EXTRA_DESCRIPTIONS_RES_ID =
            BROADCAST_PREFIX2 + "extra.DESCRIPTIONS_RES_ID";
    private static String EXTRA_TRACK_TYPES_RES_ID =
            BROADCAST_PREFIX2 + "extra.TRACK_TYPES_RES_ID";
    private static String EXTRA_SAVE_AFTER_EXPANDING =
            BROADCAST_PREFIX2 + "extra.SAVE_AFTER_EXPANDING";

    private static String EXTRA_STATUS = BROADCAST_PREFIX2 + "extra.STATUS";

    /**
     * The playlist handed between steps. It is written by broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded on the worker thread, and read by EXPAND, by SAVE and through
     * getSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    /**
     * Returns the prefix that all four action strings share.
     */
    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setSharedPlaylist(Playlist newPlaylist) {
        sharedPlaylist = newPlaylist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    // The following are volatile because they are written by onStartCommand on the
    // main thread and read by onHandleIntent on the worker thread
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent. Nothing in this class sets it back to false, so a later LOAD or
     * EXPAND handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelRequested;

    /**
     * Created in onCreate. Every broadcast helper depends on it, so it must exist before the first
     * intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A constructor is required, and must call the super <code>IntentService(String)</code>
     * constructor with a name for the worker thread.
     */
    public Audio34180_PlaylistManager() {
        super("Audio34180_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING so that an in-progress save is not marked
        // cancelled. The loader is cancelled by setting its state field, while the expander has
        // its own cancel method and is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING
                && playlistStore != null
                && (playlistStore.isPending() || playlistStore.isRunning()))
        {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as an intent arrives, while onHandleIntent handles queued
     * intents one at a time. A CANCEL would otherwise wait behind the work it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (Audio34180_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf is called here, but the CANCEL intent is still passed to super below
                // and queued. It later reaches onHandleIntent, where it does nothing.
                stopSelf();
            }
        }
        // IntentService's implementation queues the intent for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio34180_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist newPlaylist = null;
                String playlistFileName = intent.getStringExtra(Audio34180_PlaylistManager.EXTRA_FILENAME);
                // Without the extra, the default maximum age is 86400000 ms, which is 24 hours.
                // createLoadIntent sends 0, which turns the age check in loadPlaylist off.
                long maxAgeMillisecs = intent.getLongExtra(Audio34180_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // With a null name, the error broadcast carries no FILENAME extra, because
                // broadcastError adds only non-null values.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    newPlaylist = loadPlaylist(playlistFileName, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, so it wins over a successful
                    // result. An expander cancelled during an earlier EXPAND in this instance also
                    // marks the load as cancelled.
                    if (cancelRequested
                            || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (newPlaylist != null) {
                        broadcastPlaylistLoaded(newPlaylist, playlistFileName);
                    } else {
                        // The STATUS extra carries what loadPlaylist recorded: STALE, NOT_FOUND or
                        // ERROR_LOADING. If the loader reports hasFailed, the status is left at
                        // LOADING, so the broadcast says LOADING.
                        broadcastPlaylistNotLoaded(playlistFileName);
                    }
                }
            } else if (Audio34180_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // The static field is copied once, so the whole expansion works on the same object
                // even if sharedPlaylist is replaced meanwhile.
                Playlist playlist = sharedPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // The four resource ids default to 0, and Resources.getStringArray throws
                    // NotFoundException for id 0. Callers must supply all four.
                    int filesResId = intent.getIntExtra(Audio34180_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio34180_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(Audio34180_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(Audio34180_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFileName =
                            intent.getStringExtra(Audio34180_PlaylistManager.EXTRA_FILENAME);
                    // A null file name passes this test, since "".equals(null) is false.
                    // savePlaylist then rejects it and sets ERROR_SAVING after EXPANDED has
                    // already been broadcast.
                    boolean saveAfterExpanding =
                            !"".equals(playlistFileName) && intent.getBooleanExtra(Audio34180_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;
                    // A cancel that arrived before expansion began ends the intent here, without
                    // building anything.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else {
                        expandedPlaylist = (playlist != null
                            ? expandPlaylist(
                                playlist,
                                filesResId, titlesResId, descriptionsResId, trackTypesResId)
                            : null);
                    }
                    // Only the expander's own flag is checked after expansion. A cancel that set
                    // cancelRequested while expand was running is reported as EXPANDED here.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion. The
                        // broadcast and sharedPlaylist get the expanded result.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            // The save runs after the expanded broadcast, so the status goes
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no shared playlist, the error broadcast carries neither a file name nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio34180_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String playlistFileName = intent.getStringExtra(Audio34180_PlaylistManager.EXTRA_FILENAME);
                // Saves whatever sharedPlaylist holds now. If it is null, savePlaylist records
                // ERROR_SAVING.
                savePlaylist(sharedPlaylist, playlistFileName);
            } else if (Audio34180_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when it was read, was not cancelled and passed the age check. Every
     * other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new loader replaces the field on each call, so a CANCEL from onStartCommand reaches
        // the loader that is currently running.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The clock is read before loading, so the time spent reading does not count
                // toward the playlist's age.
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, playlistFileName);
                if (playlistStore.isCancelled()) {
                    // playlist was cancelled while loading
                } else if (playlistStore.hasFailed()) {
                    // playlist could not be read
                } else {
                    // Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before
                    // currentTime, the age is 90000000, which is over the limit, so the playlist
                    // is STALE. A timestamp later than currentTime gives a negative age and is
                    // also treated as STALE.
                    long ageMillisecs = currentTime - playlistStore.timestamp;
                    if (maxAgeMillisecs > 0
                            && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
                    {
                        // playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // we have a usable playlist
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // playlist does not exist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // playlist cannot be loaded
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds a new playlist with the source's id and title, copies path, album, author and
     * imagePath into the expander, and passes the four resource arrays in a fixed order. It
     * returns null when resources are unavailable.
     */
    private Playlist expandPlaylist(
            Playlist playlist,
            int filesResId,
            int titlesResId,
            int descriptionsResId,
            int trackTypesResId) {
        Playlist expandedPlaylist = null;
        Resources resources = getResources();
        if (resources == null) {
            // cannot get resources
        } else {
            // Stored in the field so that onStartCommand and onDestroy can cancel the expansion
            // while it runs.
            playlistExpander =
                    new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (playlistExpander == null) {
                // cannot create the expander
            } else {
                String[] filenames = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypeRefIds = resources.getStringArray(trackTypesResId);

                playlistExpander.path = playlist.path;
                playlistExpander.album = playlist.album;
                playlistExpander.author = playlist.author;
                playlistExpander.imagePath = playlist.imagePath;

                expandedPlaylist = playlistExpander
                        .expand(filenames, titles, descriptions, trackTypeRefIds)
                        .build();
            }
        }
        return expandedPlaylist;
    }

    /**
     * Wraps the playlist in a fresh loader, replacing playlistStore. Because of this, onDestroy
     * checks for SAVING before it cancels the loader.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFileName, null);
                }
            }
        }
    }

    /**
     * The field supplies the STATUS extra for broadcasts, and the preference serves getStatus.
     * commit writes synchronously, so a reader on another thread sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                Audio34180_PlaylistManager.PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been written yet. The stored text is the enum name, and
     * valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True during an EXPAND that will go on to save, as well as during a plain SAVE.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 skips the staleness check, so any readable playlist is accepted whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(
                Audio34180_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audio34180_PlaylistManager.class);
        intent.putExtra(Audio34180_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        intent.putExtra(Audio34180_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistLoaded(Playlist newPlaylist, String playlistFileName) {
        if (newPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(Audio34180_PlaylistManager.PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // sharedPlaylist is set before sending, so a receiver that calls getSharedPlaylist on
            // this broadcast gets the new playlist.
            sharedPlaylist = newPlaylist;
            intent.putExtra(Audio34180_PlaylistManager.EXTRA_FILENAME, playlistFileName);
            intent.putExtra(Audio34180_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(Audio34180_PlaylistManager.PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Tells receivers why nothing was loaded, using the status that loadPlaylist left.
        intent.putExtra(Audio34180_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(Audio34180_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(Audio34180_PlaylistManager.PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with a load, the expanded playlist becomes the shared one before receivers are
            // told.
            sharedPlaylist = expandedPlaylist;
            intent.putExtra(Audio34180_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(Audio34180_PlaylistManager.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio34180_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status, and carries FILENAME and PLAYLIST_ID only when they are
     * non-null, so receivers must allow for either extra to be absent.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio34180_PlaylistManager.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio34180_PlaylistManager.EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            intent.putExtra(Audio34180_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            intent.putExtra(Audio34180_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
