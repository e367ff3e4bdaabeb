/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, with the intent action choosing the step. A load reads a stored playlist through a
 * PlaylistLoader and rejects it as stale when it is older than the requested maximum age. An
 * expand builds a full playlist from four string-array resources plus the held playlist's
 * settings, and can then save it; a save writes the held playlist to a file. Results replace the
 * static current playlist, and each load, expand or save outcome goes out as a local broadcast.
 * Each status change is also written to shared preferences for polling through readStatus, while
 * cancel requests bypass the queue in onStartCommand.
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

public class Audio34207_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives this service instance; loads and expansions replace it and saves read
     * it.
     */
    private static Playlist currentPlaylist;

    /**
     * Last status set by setStatus; sent with error and not-loaded broadcasts and checked by
     * onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader of the latest load or save; volatile because onStartCommand and onDestroy read it on
     * the main thread while onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader store;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set on the main thread by a cancel request and checked by load and expand on the worker
     * thread; it is never cleared while this instance lives.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio34207_PlaylistManager() {
        super(Audio34207_PlaylistManager.class.getSimpleName());
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result and error below is sent through this manager, so broadcasts stay within the
        // app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the save can run on; otherwise a running or
        // pending load is flagged as cancelled.
        if(status != PlaylistStatus.SAVING){
            if(store != null) {
                if (store.isRunning() || store.isPending()) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, whereas onHandleIntent sees
        // intents only in queue order after the current one finishes, so handling cancel here lets
        // it reach work already in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(store != null){
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null){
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
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 60*60*24*1000 = 86,400,000 ms, one day, when the extra is absent;
                // createLoadIntent sends 0, which turns the age check off.
                final long maxAgePlaylistCache = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60*60*24*1000);
                if(filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgePlaylistCache);
                    // Cancellation wins over a result: even if a playlist came back, a cancel flag
                    // on the service, loader or expander is reported as CANCELLED_LOADING through
                    // the error broadcast.
                    if(cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }else if (loadedPlaylist != null) {
                        if(loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist replaces the shared current playlist before
                            // listeners are told about it.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }else {
                        // Null without cancel: status already holds the reason set in
                        // loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING if the loader failed without an exception, and is sent along.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }else{
                    // A null or empty filename is reported as a load error without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared current playlist, so a playlist must already be
                // held in this process.
                Playlist encoded = Audio34207_PlaylistManager.getCurrentPlaylist();
                Playlist decoded = null;
                String ofPlaylistId = null;
                if(encoded != null){
                    ofPlaylistId = encoded.id;
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveIfSuccessfulFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the flag and a non-empty name; a null name still passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean shouldSaveAfterExpanding = !"".equals(saveIfSuccessfulFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, encoded.id);
                        return;
                    }else if(encoded != null){
                        final Resources resources = getResources();
                        if(resources != null){
                            // Kept in the field so a cancel arriving on the main thread can reach
                            // it during expand.
                            expander = new Playlist.PlaylistExpander(encoded.id, encoded.title);
                            if(expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResID);
                                // Directory, version and path settings come from the held
                                // playlist, not from the intent.
                                expander.filesDir = encoded.filesDir;
                                expander.dataDir = encoded.dataDir;
                                expander.cacheDir = encoded.cacheDir;
                                expander.version = encoded.version;
                                expander.path = encoded.path;
                                // The four arrays are passed in this order, and build yields the
                                // expanded playlist.
                                decoded = expander.expand(files, titles, descriptions, trackTypesArray).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so a result built after a cancel is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, ofPlaylistId);
                    }else if(decoded != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told with the playlist held before expansion; the shared
                        // playlist is then replaced by the expanded one.
                        AudioService.onPlaylistExpanded(encoded);
                        if(decoded != null){
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = decoded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, decoded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the expanded broadcast, so listeners get that before any
                        // saved or error broadcast from the save.
                        if(shouldSaveAfterExpanding){
                            savePlaylist(decoded, saveIfSuccessfulFileName);
                        }
                    }else{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, ofPlaylistId);
                    }
                }else{
                    // No playlist was held, so the error carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist turns a null playlist or a null
                // or empty filename into ERROR_SAVING.
                final Playlist playlist = Audio34207_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when the read succeeded and passed the age check; every other path
     * returns null, leaving the reason in status where one is set.
     */
    private Playlist loadPlaylist(String filename, long maxAge){
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if(store != null) {
            try {
                // Taken before the read, so the read's own duration adds nothing to the age.
                long loadedAt = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    final long age = loadedAt - store.timestamp;
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before loadedAt
                    // give age 90,000,000 > maxAge, so STALE and null. A negative age, a timestamp
                    // after the load began, is also stale; maxAge of 0 or less skips the check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, distinct from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Puts a loader wrapping the playlist into the store field, so onDestroy sees the save under
     * way; success broadcasts the filename, bad input or an IOException broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if(playlist != null && filename != null && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if(store != null){
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }else{
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        // commit writes synchronously, so a readStatus call from another component right after
        // this returns the new value.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status stored by setStatus, or UNKNOWN when none was ever stored; valueOf throws
     * if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)){
            String name = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            returnValue = PlaylistStatus.valueOf(name);
        }
        return returnValue;
    }

    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 disables the staleness check, so a stored playlist of any age loads.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio34207_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Carries the current status so receivers can tell which step failed; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String forPlaylistId){
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(forPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, forPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets callers build or match action strings without access to the private prefix.
     */
    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX             = "com.dalvitix.dev3.englishaudiobible.Audio34207.PlaylistManager.";

    public static final String ACTION_LOAD                = ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_SAVE                = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_EXPAND              = ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_CANCEL              = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String ACTION_ERROR               = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS    = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID          = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS               = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This is the prefix without its trailing dot:
     * "com.dalvitix.dev3.englishaudiobible.Audio34207.PlaylistManager".
     */
    private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.'));

    /**
     * Key under which setStatus stores the status name.
     */
    private static final String PREF_STATUS = "STATUS";
}
