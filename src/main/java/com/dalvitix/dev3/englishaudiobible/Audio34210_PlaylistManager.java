/*
 * Loads, expands and saves a playlist on a background worker thread, one intent at a time. It
 * reports progress through a status name kept in shared preferences and reports results through
 * local broadcasts. onHandleIntent switches on the action. A load runs loadPlaylist, which checks
 * the file's age. An expand builds a larger playlist from the statically held one plus four
 * string-array resources. A save writes the held playlist to a file. The held playlist lives in a
 * static field that is set after a successful load or expand, so it outlives each service
 * instance. Cancel intents are acted on in onStartCommand on the main thread, so they can reach a
 * loader or expander that is already running.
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

public class Audio34210_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix returns it to
     * other code.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio34210.PlaylistManager.";
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";

    public static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio34210.PlaylistManager";
    public static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * This is the default maximum age for a load: 1000*60*60*24 = 86,400,000 ms, which still fits
     * in an int before it is widened to long.
     */
    private static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread. The loader is replaced on every load and every save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set, this flag stays true for the life of the instance, so any later load or expand
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to saveStatus, and starts at UNKNOWN until the first call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the held playlist survives the service stopping between intents. It is read by
     * expand and save and written by a successful load, a successful expand, and
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    private LocalBroadcastManager broadcastManager;

    public Audio34210_PlaylistManager() {
        super("Audio34210_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a load that is pending or running is marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so the flags reach work that is already running. The
        // cancel intent is still passed on to super, but onHandleIntent has no branch for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                saveStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When no max age is given it defaults to one day. createLoadIntent passes 0,
                // which turns the age check in loadPlaylist off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, ONE_DAY_MILLISECS);
                // A null or empty filename skips loading entirely and is reported as
                // ERROR_LOADING.
                if (filename != null && ! "".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as an error even if a playlist came back. The expander left over from an
                    // earlier expand intent is checked too.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before the broadcast goes out, so
                                // receivers can fetch the playlist with getLoadedPlaylist.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            // The status extra gives the reason for the miss, such as STALE or
                            // NOT_FOUND. It stays LOADING when the loader reports failure without
                            // throwing.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
                else {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                // Taken into a local once so that the rest of this branch works on one playlist.
                final Playlist doc = loadedPlaylist;
                if (doc != null) {
                    final String id = doc.id;
                    Playlist expanded = null;
                    // A missing extra gives 0, which is not a valid resource id. All four arrays
                    // must therefore be supplied, or getStringArray throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still reads the save flag, because "".equals(null) is false.
                    // savePlaylist later rejects the null filename and broadcasts ERROR_SAVING.
                    if (! "".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, doc.id);
                        return;
                    }
                    else if (doc != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(doc.id, doc.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descsResId);
                                String[] categories = res.getStringArray(typesResId);
                                expander.author = doc.author;
                                expander.copyright = doc.copyright;
                                expander.description = doc.description;
                                expander.language = doc.language;
                                expander.path = doc.path;
                                expanded = expander.expand(files, titles, descriptions, categories).build();
                            }
                        }
                    }
                    // Cancellation takes precedence over any playlist that expand built.
                    if (expander != null && expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (expanded != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(doc);
                        if (expanded != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the held playlist means a later save intent writes the
                            // expanded version.
                            loadedPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs inside this same call, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Intents are handled in order, so a save queued after an expand writes whatever
                // playlist is held once that expand has finished.
                saveStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Returns null on cancellation, failure, staleness, a missing file or an I/O error. The status
     * is set for the last three, and the caller handles cancellation. The clock is read before
     * loading, so time spent loading does not count toward the file's age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                }
                else {
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a file saved 90,000,000 ms before now,
                    // age exceeds maxAge and the result is STALE. A timestamp later than now gives
                    // a negative age and is also STALE. A maxAge of 0 or less skips this check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        saveStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        saveStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException notFound) {
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to the
     * ERROR_SAVING path. While the status is SAVING, onDestroy leaves the new loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            saveStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                saveStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            catch (IOException e) { e.printStackTrace(); }
        }
        // have not returned yet because of an error
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first so that broadcastError reports the new value. commit writes
     * synchronously, so getStatus in another component sees the change as soon as this returns.
     */
    private void saveStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            String statusName = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers check for in-progress work by status alone, without binding to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 means the saved file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio34210_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return loadIntent;
    }

    /**
     * EXTRA_STATUS comes from the field, so callers run saveStatus first. The filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String fromFileName, String intoPlaylistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fromFileName != null) broadcast.putExtra(EXTRA_FILENAME, fromFileName);
        if (intoPlaylistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, intoPlaylistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
