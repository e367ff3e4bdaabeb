/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread and
 * reports each outcome through in-process local broadcasts. A load reads the playlist XML, checks
 * its age and publishes the result as the shared static current playlist. An expand builds a
 * fuller playlist from that current playlist plus four string-array resources, replaces it and can
 * then save it. A save writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so other components can poll progress through
 * the static getters. Cancel requests bypass the queue in onStartCommand and flag the live loader
 * and expander, and the worker checks these flags after each job.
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

public class Audio113404_PlaylistManager extends IntentService
{
    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker thread; the status starts as UNKNOWN until the
     * first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so once it is set, every later load or
     * expand handled by this service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save; savePlaylist replaces it, so at any moment it
     * may belong to a save rather than a load.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static so the playlist outlives this service instance and callers can reach it through the
     * static accessors; a load or expand replaces it only on success.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate; local broadcasts are delivered only within this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /*---------------------------------------------------------------------------------------------
     * ANDROID LIFECYCLE
     *-------------------------------------------------------------------------------------------*/
    public Audio113404_PlaylistManager()
    {
        // Names the worker thread on which IntentService runs onHandleIntent.
        super("Audio113404_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, since every result path sends through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // savePlaylist stores its loader in the same field, and the SAVING check keeps destroying
        // the service during a save from marking that save's loader cancelled.
        if(status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the job it is meant to stop.
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                // The flags are set before stopSelf so that the worker, when the running load or
                // expand returns, sees the cancel and broadcasts CANCELLED_LOADING or
                // CANCELLED_EXPANDING.
                cancelled = true;
                if(playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent is still passed on, so it is also queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                // LOADING is stored first so isLoadingOrExpanding reports true while the file is
                // being read.
                setStatus(PlaylistStatus.LOADING);
                final String playlistXmlFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day; createLoadIntent passes 0, which accepts a
                // file of any age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                // An empty or missing filename ends at once with ERROR_LOADING; the error
                // broadcast then carries no filename extra when the name is null.
                if (playlistXmlFilename == null || "".equals(playlistXmlFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistXmlFilename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(playlistXmlFilename, maxAgeMillis);
                    // Cancellation wins over a result: even a successfully loaded playlist is
                    // dropped if any cancel flag is set by now.
                    if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistXmlFilename, null);
                    }
                    else if(playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            bcastIntent.putExtra(EXTRA_FILENAME, playlistXmlFilename);
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                    }
                    else
                    {
                        // Reached when loadPlaylist returns null without a cancel; the status
                        // extra tells receivers why, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(EXTRA_STATUS, status.name());
                        bcastIntent.putExtra(EXTRA_FILENAME, playlistXmlFilename);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load or expand published; if there is none,
                // it ends at ERROR_EXPANDING with no ids in the broadcast.
                Playlist incompletePlaylist = getCurrentPlaylist();
                String currentPlaylistId = null;
                if(incompletePlaylist != null)
                {
                    currentPlaylistId = incompletePlaylist.id;
                    // All four resource IDs default to 0 when absent, and 0 is never a valid
                    // resource ID, so getStringArray throws for a missing one; the caller must
                    // supply all four.
                    final int directorySuffixArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionArrayResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeArrayResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistOutputXmlFilename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is true and the filename is not empty; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING
                    // for it.
                    final boolean savePlaylistAfterExpanding = !"".equals(playlistOutputXmlFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrives before expansion starts skips the resource reads
                    // entirely.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompletePlaylist.id);
                        return;
                    }
                    else if(incompletePlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expanding, so a cancel on the main thread
                            // can reach it while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    incompletePlaylist.id, incompletePlaylist.title);
                            if (playlistExpander != null)
                            {
                                final String[] files =
                                        resources.getStringArray(directorySuffixArrayResId);
                                final String[] titles =
                                        resources.getStringArray(titleArrayResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionArrayResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypeArrayResId);
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                // Copies the file, directory, template, descriptor and path
                                // settings of the incomplete playlist onto the expander before
                                // expand and build run.
                                expander.playlistFilename = incompletePlaylist.playlistFilename;
                                expander.directoryOnDisk = incompletePlaylist.directoryOnDisk;
                                expander.trackTemplate = incompletePlaylist.trackTemplate;
                                expander.assetFileDescriptorFilename =
                                        incompletePlaylist.assetFileDescriptorFilename;
                                expander.path = incompletePlaylist.path;

                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel during expansion discards the
                    // result.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompletePlaylist.id);
                    }
                    else if(expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the incomplete playlist, and this happens before
                        // the shared playlist is replaced a few lines below.
                        AudioService.onPlaylistExpanded(incompletePlaylist);
                        if (expandedPlaylist != null)
                        {
                            final Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                        // The save runs within this same worker call, so the stored status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if(savePlaylistAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, playlistOutputXmlFilename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, incompletePlaylist != null ?
                                incompletePlaylist.id :
                                currentPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or a missing filename ends
                // in ERROR_SAVING through savePlaylist.
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // nothing special to do.  handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the file is
     * fresh enough; every other outcome returns null. A loader cancel or failure sets no new
     * status, so the status stays at LOADING as set by onHandleIntent.
     */
    private Playlist loadPlaylist(String xmlFilename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Stored in the field rather than a local, so onStartCommand and onDestroy can cancel this
        // load.
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null)
        {
            try
            {
                // The time is taken before load, so time spent loading does not count toward the
                // file's age.
                long nowTimestamp = System.currentTimeMillis();
                playlistLoader.load(this, xmlFilename);
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    final long ageSinceUpdated = nowTimestamp - playlistLoader.timestamp;
                    // maxAgeMillis <= 0 accepts any age. A negative age, with timestamp in the
                    // future, counts as stale. Example: limit 86,400,000 and last update
                    // 90,000,000 ms ago gives STALE.
                    if (maxAgeMillis <= 0 || (ageSinceUpdated >= 0 && ageSinceUpdated <= maxAgeMillis))
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent publishes the
                        // playlist as current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // gets NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves through a loader that wraps the playlist. On success it sends
     * BROADCAST_PLAYLIST_SAVED; on a null playlist, a null or empty filename, or an IOException,
     * it sends BROADCAST_ERROR with ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean error = true;
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    // error is cleared only after save returns normally, so an IOException leaves
                    // it true and falls through to the error report below.
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    final Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        if(error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the shared preference together; commit writes synchronously, so once
     * this returns, getStatus in another component already reads the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        // This preferences file name must match the one in getStatus, or readers will only ever
        // see UNKNOWN.
        final SharedPreferences sharedPrefs = this.getSharedPreferences(
                "com.dalvitix.dev3.englishaudiobible.Audio113404.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString(SHARED_PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status last stored by the service, or UNKNOWN if none was ever stored. valueOf
     * throws IllegalArgumentException for a name that is not a PlaylistStatus constant; setStatus
     * writes only constant names.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                "com.dalvitix.dev3.englishaudiobible.Audio113404.PlaylistManager", MODE_PRIVATE);
        if(sharedPrefs != null)
        {
            if(sharedPrefs.contains(SHARED_PREF_STATUS))
            {
                status = PlaylistStatus.valueOf(sharedPrefs.getString(
                        SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper caller)
    {
        final PlaylistStatus status = getStatus(caller);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper caller)
    {
        boolean found = false;
        final PlaylistStatus status = getStatus(caller);
        if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
        {
            found = true;
        }
        return found;
    }

    static boolean isSavingOrExpanding(final ContextWrapper caller)
    {
        boolean found = false;
        final PlaylistStatus status = getStatus(caller);
        if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
        {
            found = true;
        }
        return found;
    }

    /**
     * Builds a load intent with a maximum age of 0, so the loaded file is accepted however old it
     * is.
     */
    static Intent createLoadIntent(final Context caller, final String playlistFilename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, caller, Audio113404_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sends BROADCAST_ERROR with the current status name; the filename and playlist id extras are
     * added only when non-null, so receivers must allow for their absence.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcastIntent);
    }


    /*---------------------------------------------------------------------------------------------
     * GETTERS/SETTERS
     *-------------------------------------------------------------------------------------------*/
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Equals 86,400,000 ms and serves as the default age limit for a load.
     */
    public static final long MILLISECS_PER_DAY = 24L * 60L * 60L * 1000L;


    /*---------------------------------------------------------------------------------------------
     * PRIVATE DATA MEMBERS
     *-------------------------------------------------------------------------------------------*/
    private static final String ACTION_PREFIX =
            "com.dalvitix.dev3.englishaudiobible.Audio113404.PlaylistManager.";
    /**
     * Key under which the status name is stored in the preferences file.
     */
    private static final String SHARED_PREF_STATUS = "STATUS";


    /*---------------------------------------------------------------------------------------------
     * PUBLIC CONSTANTS
     *-------------------------------------------------------------------------------------------*/
    public static final String
            EXTRA_PLAYLIST_ID                       = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_FILES_RES_ID                      = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID                     = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID               = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID                = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_FILENAME                          = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
            EXTRA_SAVE_AFTER_EXPANDING              = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_STATUS                            = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Broadcast actions that receivers register for; each is the action prefix plus a suffix.
     */
    public static final String
            BROADCAST_PLAYLIST_LOADED               = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED           = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED             = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED                = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR                         = ACTION_PREFIX + "broadcast.ERROR";


    /*---------------------------------------------------------------------------------------------
     * INTENT ACTIONS
     *-------------------------------------------------------------------------------------------*/
    private static final String
            ACTION_LOAD                             = ACTION_PREFIX + "action.LOAD",
            ACTION_EXPAND                           = ACTION_PREFIX + "action.EXPAND",
            ACTION_SAVE                             = ACTION_PREFIX + "action.SAVE",
            ACTION_CANCEL                           = ACTION_PREFIX + "action.CANCEL";

}
