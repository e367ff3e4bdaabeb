/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, with action strings built from getActionPrefix. onHandleIntent dispatches on the
 * action: load reads a file through Playlist.PlaylistLoader and rejects it if too old, expand
 * builds a new playlist from four string-array resources through Playlist.PlaylistExpander, and
 * save writes the current playlist to a file. Results go out as local broadcasts carrying a status
 * name, filename or playlist id. The current playlist lives in a static field shared by all
 * instances, and every setStatus call also commits the status to shared preferences so other
 * components can query it through readStatus and the is... helpers.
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

public class Audio34204_PlaylistManager extends IntentService {
    /**
     * Action strings are the shared prefix plus a suffix; calling the static getActionPrefix
     * inside these initializers works because it returns a constant and needs no other field.
     * ACTION_CANCEL is acted on in onStartCommand, not in onHandleIntent.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Reply actions, sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
    /**
     * Read only by the load branch, which falls back to 86400000 ms (one day) when the extra is
     * absent; a value of zero or below turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared-preferences file and key under which setStatus stores the status enum name and
     * readStatus reads it back.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio34204.PlaylistManager";
    private static final String STATE_STATUS = "STATUS";

    /**
     * Static so the playlist outlives a single service instance; it is set after a successful load
     * or expand, and the expand and save branches read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these on the worker thread, and each side must see the other's writes.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;  // used for cancelling while performing half-completed
    // action without waiting for it to finish

    static void setCurrentPlaylist(Playlist playlist) {
        // Whatever is stored here is the playlist that a later EXPAND or SAVE intent works on.
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio34204_PlaylistManager() {
        // IntentService needs a name for its worker thread; the simple class name is used.
        super(Audio34204_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per instance; every broadcast in this class goes through it, so onCreate
        // must run before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we've been killed during the process of an operation,
        // interrupt it
        if (status != PlaylistStatus.SAVING) {
            // While status is SAVING the loader holds a playlist being written, so it is left
            // alone; in every other status a pending or running load is marked cancelled, and a
            // busy expander is cancelled in all cases.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    // This method runs on the (non-background) UI thread
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs before the intent is queued, so a cancel reaches the loader and expander at
        // once even while the worker is busy with another intent. The cancel intent is still
        // passed to super and queued, and onHandleIntent then ignores it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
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
            String intentAction = intent.getAction();
            if (ACTION_LOAD.equals(intentAction)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename stops the load before any file access; broadcastError
                // leaves out the filename extra when it is null.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                // Checked after loadPlaylist returns because a cancel can land while the file is
                // being read. The expander field keeps its value from an earlier EXPAND, so a
                // cancelled expander also makes this load report CANCELLED_LOADING.
                if (cancelled
                        || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // A null result means stale, not found, failed or an I/O error; the status
                    // name set by loadPlaylist goes in EXTRA_STATUS so receivers can tell which.
                    if (loadedPlaylist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes current before the broadcast goes out,
                            // so a receiver that calls getCurrentPlaylist sees it; the status
                            // stays FRESH as set in loadPlaylist.
                            Audio34204_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(intentAction)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = Audio34204_PlaylistManager.getCurrentPlaylist();
                if (playlistToExpand != null) {
                    boolean save = false;
                    String playlistToExpandId = playlistToExpand.id;
                    Playlist expandedPlaylist = null;
                    // All four resource ids default to 0 when missing, and each is passed straight
                    // to getStringArray, so callers must supply real array ids.
                    int filenamesStringArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesStringArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsStringArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesStringArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAfterExpandingFilename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename is not equal to "" and so lets the save flag be read;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(saveAfterExpandingFilename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Early exit for a cancel that arrived before any resource work began.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null) {
                        Resources resources = Audio34204_PlaylistManager.this.getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title, takes
                            // its other metadata by copy, and expand consumes the four arrays
                            // together before build returns the new Playlist.
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(
                                        filenamesStringArrayId);
                                String[] titles = resources.getStringArray(
                                        titlesStringArrayId);
                                String[] descriptions = resources.getStringArray(
                                        descriptionsStringArrayId);
                                String[] trackTypes = resources.getStringArray(
                                        trackTypesStringArrayId);
                                expander.description = playlistToExpand.description;
                                expander.artworkUrl = playlistToExpand.artworkUrl;
                                expander.author = playlistToExpand.author;
                                expander.copyright = playlistToExpand.copyright;
                                expander.path = playlistToExpand.path;
                                expandedPlaylist = expander
                                        .expand(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // The id captured earlier is used here because the current playlist may change
                    // once expansion succeeds.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is passed the pre-expansion playlist object, not
                            // expandedPlaylist.
                            AudioService.onPlaylistExpanded(playlistToExpand);

                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        Audio34204_PlaylistManager
                                                .BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one, so a following
                                // SAVE writes the expanded version.
                                Audio34204_PlaylistManager.setCurrentPlaylist(
                                        expandedPlaylist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving happens after the expanded broadcast; savePlaylist then moves
                            // the status from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistToExpandId);
                        }
                    }
                }
                else {
                    // No current playlist to expand, so the error carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(intentAction)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself and handles a null playlist or filename by
                // broadcasting ERROR_SAVING.
                savePlaylist(Audio34204_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(intentAction)) {
                // do nothing
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeds and passes the age check; otherwise it
     * returns null and leaves the reason in status (it stays LOADING if the loader was cancelled
     * or failed without an exception).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load so the age is measured from when the request
                // started, not after a slow read.
                long now = System.currentTimeMillis();
                loader.load(Audio34204_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistModificationTime = loader.timestamp;
                    long playlistAgeMillis = now - playlistModificationTime;
                    // Example: maxAge 86400000 and a timestamp 1000 ms before now gives age 1000,
                    // so it is accepted; a timestamp in the future gives a negative age and is
                    // stale; maxAge 0, as createLoadIntent sends, accepts any timestamp.
                    boolean playlistOldEnough = (maxAgeMilliseconds <= 0)
                            || ((playlistAgeMillis >= 0)
                            && (playlistAgeMillis <= maxAgeMilliseconds));
                    if (!playlistOldEnough) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(Audio34204_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Success returns early after broadcasting; a null playlist, a null or empty filename, or
        // an IOException all fall through to ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the shared field lets onDestroy see it, and onDestroy
            // leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Audio34204_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes both the field and the preference; commit writes synchronously, which is acceptable
     * on the worker thread and means readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored text always comes from
     * status.name() in setStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATE_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATE_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;

        PlaylistStatus status = readStatus(context);
        // True only for EXPANDING as last committed, so it reflects the most recent setStatus call
        // even from another component.
        expanding = status == PlaylistStatus.EXPANDING;

        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean expanding = false;

        PlaylistStatus status = readStatus(context);
        // Same stored status, also true while a load is in progress.
        expanding = (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);

        return expanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean expanding = false;

        PlaylistStatus status = readStatus(context);
        // Same stored status, also true while a save is in progress.
        expanding = (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);

        return expanding;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio34204_PlaylistManager.ACTION_LOAD,
                null, context, Audio34204_PlaylistManager.class);
        intent.putExtra(Audio34204_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off, so a load started through this intent
        // accepts the file whatever its timestamp.
        intent.putExtra(Audio34204_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The broadcast carries the current status name, so each caller sets the failing status first,
     * and every caller in this class does so.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Public so receivers outside the class can build the same action strings this service sends
     * and accepts.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev3.englishaudiobible.Audio34204.PlaylistManager.";
    }
}
