/*
 * Loads, expands and saves playlists on one background worker thread, then reports each result
 * through in-process local broadcasts. Intents are queued and handled one at a time in
 * onHandleIntent. A cancel intent is also seen first on the main thread in onStartCommand, which
 * raises a flag and cancels the active loader or expander. The static currentPlaylist links the
 * actions: a load sets it, an expand reads it and replaces it with the expanded result, and a save
 * writes it out. Each status change is also committed to SharedPreferences, so other components
 * can check progress through the static getStatus helpers.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvitix.dev3.englishaudiobible.Playlist.PlaylistExpander;
import com.dalvitix.dev3.englishaudiobible.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists in a background thread.
 */
public class Audio114166_PlaylistManager extends IntentService {
    /**
     * getActionPrefix returns this prefix. Extra keys use a different prefix, so intents must be
     * built with these constants rather than with matching literals.
     */
    private static final String ACTION_PREFIX =
            "com.dalvitix.dev3.englishaudiobible.Audio114166.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Holds status.name(), so a receiver can turn it back into a PlaylistStatus with valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String BROADCAST_PREFIX =
            "com.dalvitix.dev3.englishaudiobible.Audio114166.PlaylistManager.broadcast.";
    /**
     * These are sent only through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Used for both failures and cancellations; receivers tell them apart by the status extra.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Name of the preferences file where setStatus stores the "STATUS" key and getStatus reads it.
     */
    private static final String PREFERENCES_LABEL =
            "com.dalvitix.dev3.englishaudiobible.Audio114166.PlaylistManager";

    /**
     * Null until onCreate runs, and every broadcast goes through it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    // The most recently loaded or expanded playlist
    private static Playlist currentPlaylist;


    /**
     * The name becomes the name of the worker thread.
     */
    public Audio114166_PlaylistManager() {
        super("Audio114166_PlaylistManager");
    }


    /**
     * Set the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Get the current playlist, i.e. the one most recently loaded or expanded by this service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless the status is SAVING, so a save in
        // progress is left to finish. The expander is cancelled whenever it is running or pending.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent is queued, so a cancel reaches a load or expand
        // already in progress instead of waiting behind it. The cancel intent is still passed to
        // super and later reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf(); // this doesn't have any effect until I come back from this method
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Handles actions passed in the Intent. This method is called on a background thread,
     * processing the intents that this service was started with one at a time.
     *
     * @param intent the intent with the action to perform
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist came back. The check also looks at an
                // expander left over from an earlier expand.
                if (cancelled /* we were cancelled */ ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist == null) { // not found, stale, or some other error
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else if (loadedPlaylist != null) {
                    // set the current playlist before broadcasting
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before sending, so a receiver that calls
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied once, so the rest of this expand works on the same
                // playlist even if the field changes later.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String playlistToExpandId = playlistToExpand.id;
                // Missing extras default to 0, so callers must supply real array resource ids for
                // all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this test and reaches
                // savePlaylist, which rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) { /* we were cancelled */
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    String[] files = null, titles = null, descriptions = null, trackTypes = null;
                    if (resources != null) {
                        // The expander gets the id, title and location fields of the source
                        // playlist. It then expands the four parallel resource arrays into tracks,
                        // and build produces a new Playlist.
                        playlistExpander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (playlistExpander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.baseUrl = playlistToExpand.baseUrl;
                            playlistExpander.cacheDir = playlistToExpand.cacheDir;
                            playlistExpander.sourceUrl = playlistToExpand.sourceUrl;
                            playlistExpander.version = playlistToExpand.version;
                            playlistExpander.path = playlistToExpand.path;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // A cancel that arrived during expand wins over any result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist from before expansion, because
                    // currentPlaylist has not been replaced yet.
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs in the same worker call, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The save uses whatever currentPlaylist holds at this point. If it is null,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }


    /**
     * Called from onHandleIntent()
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Returns a playlist only when the loader finished without being cancelled or failing and
        // the file is fresh enough. Otherwise it returns null and the status records why.
        Playlist newPlaylist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load, so the time spent loading does not count toward
                // the file's age.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) { // still not cancelled
                    long fileAge = currentTime - playlistLoader.timestamp;
                    // Example: with maxAgeMilliSecs 86400000 and a timestamp two days old, fileAge
                    // is 172800000, which is larger, so the status becomes STALE and null is
                    // returned. A timestamp in the future gives a negative age, which is also
                    // stale. A max age of 0 or less skips the check.
                    if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        newPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            try {
                setStatus(PlaylistStatus.SAVING);
                // Storing the saver in playlistLoader lets onDestroy see it, and the SAVING status
                // keeps onDestroy from cancelling it.
                playlistLoader = new PlaylistLoader(playlistToSave);
                if (playlistLoader == null)
                    return;
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is updated and the value is committed to preferences on the calling thread. This
     * way getStatus, called from other components, sees the change as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_LABEL, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored value always comes from setStatus
     * as a constant name, so valueOf can read it back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_LABEL, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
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
     * The max age of 0 turns off the staleness check, so a saved file loads whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context,
                Audio114166_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * The status is read from the field, so callers set it first. The filename and id extras are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
