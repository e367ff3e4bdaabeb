/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast carrying a filename, playlist id or status name. A
 * load reads a file and keeps the result in the static lastPlaylist. A later expand builds a
 * larger playlist from that one plus four string-array resources, and can then save it. A save
 * writes whatever lastPlaylist holds. Every status change is also written to shared preferences,
 * so the static helpers can report progress without a service instance, and a cancel intent caught
 * on the main thread sets volatile flags the worker checks.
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

public class Audio113406_PlaylistManager extends IntentService
{
    /**
     * The name is passed to IntentService for its worker thread; status starts as UNKNOWN until
     * the first request sets it.
     */
    public Audio113406_PlaylistManager()
    {
        super("Audio113406_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast in this class goes through this manager, so results stay inside the
        // app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // Cancel a load in progress, but let a save in progress finish.
        if (status != PlaylistStatus.SAVING && fileLoader != null &&
            (fileLoader.isPending() || fileLoader.isRunning()))
        {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whenever it is pending or running, whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * takes effect while an earlier request is still running in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction()))
        {
            // Read by the worker thread after loadPlaylist returns and before an expansion starts.
            cancelled = true;

            if (fileLoader != null)
            {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }

            stopSelf();
        }
        // The cancel intent is still queued as usual; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Called on the single worker thread, one intent at a time in arrival order, so a load, expand
     * and save sent in that order run in sequence and each sees the lastPlaylist left by the one
     * before.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                // With the default of one day (86,400,000 ms), a file whose timestamp is 25 hours
                // old is reported STALE; createLoadIntent passes 0 instead, which turns the age
                // check off.
                final long maxAgeMillisecs = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000);  // 1 day

                // A missing or empty filename fails at once with ERROR_LOADING; when it was null
                // the error broadcast has no filename extra.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a playlist that did load is
                    // still dropped and reported as CANCELLED_LOADING if a cancel arrived
                    // meanwhile.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // No playlist and no cancel: loadPlaylist has already set the reason, such
                        // as STALE or NOT_FOUND, and its name travels in STATUS_EXTRA.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(STATUS_EXTRA, status.name());
                        resultIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(PLAYLIST_LOADED_ACTION);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Kept in the static field so a later EXPAND or SAVE intent, or
                            // another class through getLastPlaylist, can use it.
                            lastPlaylist = playlist;
                            resultIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                            resultIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever the last load, expand or setLastPlaylist left; with
                // nothing there it fails with ERROR_EXPANDING.
                final Playlist originalPlaylist = lastPlaylist;
                String originalPlaylistId = null;
                Resources resources = null;
                Playlist expandedPlaylist = null;

                if (originalPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    originalPlaylistId = originalPlaylist.id;

                    // Each of these extras is the resource id of a string array; an absent id
                    // reads as 0.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                    // Saving needs the extra flag set; an empty filename turns it off here, while
                    // a null filename passes and is refused later by savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                                                       intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }
                    else if (originalPlaylist != null &&
                             (resources = getResources()) != null)
                    {
                        // The expander takes the original's id and title, and the lines below copy
                        // its other display fields, so the expanded playlist keeps the original's
                        // metadata while gaining tracks built from the four arrays.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

                        if (expander != null)
                        {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.title = originalPlaylist.title;
                            expander.description = originalPlaylist.description;
                            expander.subtitle = originalPlaylist.subtitle;
                            expander.iconUrl = originalPlaylist.iconUrl;
                            expander.path = originalPlaylist.path;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // The expander's own cancel flag, set from onStartCommand or onDestroy during
                    // expand(), takes priority over a built result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if (expandedPlaylist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the original playlist, not the expanded one,
                        // before lastPlaylist is replaced.
                        AudioService.onPlaylistExpanded(originalPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expandedPlaylist;
                            // The broadcast carries only the id; the playlist itself is reachable
                            // through the static lastPlaylist.
                            resultIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }

                        // Saving runs on the same worker thread after the expanded broadcast, so
                        // the status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves the shared lastPlaylist, not a playlist named by the intent; with none
                // set, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = lastPlaylist;
                final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // This is handled by onStartCommand.
            }
        }
    }


    /**
     * Returns the playlist only when the file loads without cancel or failure and is fresh enough;
     * any other path returns null, and the status records the reason when one was set.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist result = null;

        // Held in the field so onStartCommand and onDestroy on the main thread can mark it
        // cancelled while load() runs.
        fileLoader = new Playlist.PlaylistLoader();
        try
        {
            if (fileLoader != null)
            {
                // Taken before load(), so the age is measured from the start of the request rather
                // than from when reading ends.
                final long now = System.currentTimeMillis();
                fileLoader.load(this, filename);

                if (!fileLoader.isCancelled() && !fileLoader.hasFailed())
                {
                    final long ageMillisecs = now - fileLoader.timestamp;
                    // A max age of 0 or less skips the check. A negative age, from a timestamp
                    // later than now, also counts as stale; e.g. a max of 1000 ms and a timestamp
                    // 5000 ms before now give an age of 5000, which is over 1000, so STALE.
                    if (maxAgeMillisecs > 0 &&
                        (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = fileLoader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
        }
        catch (FileNotFoundException ex)
        {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // gets NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }


    /**
     * Saves through a new PlaylistLoader wrapping the playlist; a null playlist or a null or empty
     * filename fails at once with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        final boolean success = (playlist != null && filename != null && !"".equals(filename));

        if (success)
        {
            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader from any earlier load, and the SAVING status set just above
            // is what keeps onDestroy from cancelling it.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null)
            {
                // Leave the status unchanged.
            }
            else
            {
                try
                {
                    fileLoader.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls getStatus
                    // sees the final state.
                    setStatus(PlaylistStatus.SAVED);
                    {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(PLAYLIST_SAVED_ACTION);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Sends ERROR_ACTION with the current status name, so callers set the status first; the
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String originalPlaylistId)
    {
        {
            Intent resultIntent = new Intent();
            resultIntent.setAction(ERROR_ACTION);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(STATUS_EXTRA, status.name());
            if (filename != null)
            {
                resultIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
            }
            if (originalPlaylistId != null)
            {
                resultIntent.putExtra(PLAYLIST_ID_EXTRA, originalPlaylistId);
            }
            broadcastManager.sendBroadcast(resultIntent);
        }
    }


    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }


    /**
     * Lets other classes seed or replace the playlist that EXPAND and SAVE work on.
     */
    static void setLastPlaylist(final Playlist lastPlaylist)
    {
        Audio113406_PlaylistManager.lastPlaylist = lastPlaylist;
    }


    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }


    /**
     * Writes through to shared preferences with commit(), which writes synchronously on this
     * worker thread, so getStatus in another component sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null)
            {
                preferencesEditor.putString(STATUS_PREFERENCE_NAME, status.name());
                preferencesEditor.commit();
            }
        }
    }


    /**
     * Reads the stored status rather than a service field, so it works when no service instance
     * exists; with nothing stored yet it returns UNKNOWN. The value is the last one any instance
     * set, including one destroyed mid-step.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREFERENCE_NAME))
        {
            result = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE_NAME, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }


    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so any file that loads is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, final String filename)
    {
        // Create an intent for loading the playlist.
        Intent result = new Intent(ACTION_LOAD, null, context, Audio113406_PlaylistManager.class);
        result.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        result.putExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA, 0L);

        return result;
    }


    private static final String PACKAGE_NAME = "com.dalvitix.dev3.englishaudiobible";

    private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio113406.PlaylistManager.";
    public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String PLAYLIST_LOADED_ACTION     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_ACTION      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_ACTION   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_ACTION               = ACTION_PREFIX + "broadcast.ERROR";

    public static final String PLAYLIST_FILENAME_EXTRA        = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_ID_EXTRA              = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String PLAYLIST_MAX_AGE_MILLISECS_EXTRA=PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String SAVE_AFTER_EXPANDING_EXTRA     = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String FILES_RES_ID_EXTRA             = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA            = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA      = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA       = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String STATUS_EXTRA                   = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    /**
     * The action prefix doubles as the name of the shared-preferences file that setStatus writes
     * and getStatus reads.
     */
    private static final String PREFERENCES_NAME = ACTION_PREFIX;
    private static final String STATUS_PREFERENCE_NAME = "STATUS";

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * set them on the main thread.
     */
    private volatile       PlaylistStatus status;
    private volatile       boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives any one service instance while the process lives and is
     * shared with getLastPlaylist and setLastPlaylist.
     */
    private static Playlist lastPlaylist;
}
