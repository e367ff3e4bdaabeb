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
 * Service that loads Playlist objects from files, expands them from
 * string array resources and saves them, reporting the results through
 * local broadcasts.
 */
public class Audio113938_PlaylistManager extends IntentService
{
    /**
     * Actions use this prefix, but the extras below use a different one, so callers must use the
     * constants rather than build the strings.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio113938.PlaylistManager.";

    /** name of the shared preferences holding the status. */
    private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio113938.PlaylistManager";
    /** preferences key of the stored status. */
    private static final String PREFS_KEY_STATUS = "STATUS";

    /** load a Playlist from a file. */
    public static final String ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";
    /** cancel loading. */
    public static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";
    /** expand the currently loaded Playlist. */
    public static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
    /** save a Playlist to file. */
    public static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";

    public static String getActionPrefix () { return ACTION_PREFIX; }

    private static final String EXTRA_PREFIX  = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.";

    /** name of the playlist file. */
    public static final String EXTRA_FILENAME                     = EXTRA_PREFIX + "FILENAME";

    /** resource ID of the string array of mp3 file names to be expanded in a Playlist. */
    public static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "FILES_RES_ID";

    /** resource ID of the string array of titles for each track in a Playlist. */
    public static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "TITLES_RES_ID";

    /** resource ID of the string array of descriptions for each track in a Playlist. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /** resource ID of the string array of track types for each track in a Playlist. */
    public static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /** after expanding a playlist, save it to the given file. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /** maximum number of milliseconds since the loaded file was last modified. */
    public static final String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /** current status of loading, expanding, saving, and any error states. */
    public static final String EXTRA_STATUS                = EXTRA_PREFIX + "STATUS";

    /** ID of the playlist concerned. */
    public static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "PLAYLIST_ID";

    /** prefix for broadcast actions. */
    private static final String BROADCAST_ACTION_PREFIX       = ACTION_PREFIX + "broadcast.";

    /** playlist was loaded successfully. */
    public static final String BROADCAST_PLAYLIST_LOADED      = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    /** playlist with raw strings was expanded successfully. */
    public static final String BROADCAST_PLAYLIST_EXPANDED    = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    /** playlist was saved successfully. */
    public static final String BROADCAST_PLAYLIST_SAVED       = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    /** playlist was NOT loaded successfully. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    /** there was an error loading, expanding, or saving the playlist. */
    public static final String BROADCAST_ERROR    = BROADCAST_ACTION_PREFIX + "ERROR";

    private LocalBroadcastManager broadcastManager;
    static Playlist getCurrentPlaylist () { return currentPlaylist; }
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader  playlistLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance between queued intents and is shared with every
     * caller of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    static void setCurrentPlaylist (Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Return the last status stored by the service in the shared preferences.
     */
    static PlaylistStatus readStatus (ContextWrapper context)
    {
        // Defaults to UNKNOWN when the key is absent. A stored value that is not a PlaylistStatus
        // name makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_KEY_STATUS))
            result = PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return (result);
    }

    /**
     * Reads the persisted status, not the field, so it answers without a running service. The
     * value stays whatever setStatus last wrote.
     */
    static boolean isExpanding (ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding (ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio113938_PlaylistManager ()
    {
        super("Audio113938_PlaylistManager");
    }

    @Override
    public void onCreate ()
    {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is never cancelled here; a load, expansion or build is.
     */
    @Override
    public void onDestroy ()
    {
        // make sure to cancel any in-progress requests.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null &&
                (this.playlistLoader.isRunning() || this.playlistLoader.isPending()))
        {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // stop an in-progress expansion.
        if (this.playlistBuilder != null && (this.playlistBuilder.isRunning() || this.playlistBuilder.isPending()))
            this.playlistBuilder.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as the intent arrives, before it is queued, so a cancel
     * takes effect without waiting behind queued work.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // special case: cancel everything and empty out the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // The flag is never cleared on this instance, so any later load or expansion it
            // handles reports as cancelled.
            this.cancelled = true;
            if (this.playlistLoader != null)
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.playlistBuilder != null)
                this.playlistBuilder.cancel();

            // also call stopSelf to empty out the queue.
            stopSelf();
        }

        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return(super.onStartCommand(intent, flags, startId));
    }

    /**
     * Handle the load, expand and save actions in the Intent.
     */
    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename   = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age is 1000*60*60*24 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING and an error broadcast
                // carrying no filename.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loading, so a cancel overrides a playlist that
                    // was read successfully.
                    if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
                            (this.playlistBuilder != null && this.playlistBuilder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // alert the UI that the playlist has been loaded.
                        if (playlist != null)
                        {
                            final Intent data = new Intent();
                            data.setAction(BROADCAST_PLAYLIST_LOADED);
                            data.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before broadcasting, so receivers
                            // calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            data.putExtra(EXTRA_FILENAME, filename);
                            data.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(data);
                        }
                    }
                    else
                    {
                        // alert the UI that the playlist was NOT loaded.
                        final Intent data = new Intent();
                        // EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING. It is
                        // still LOADING when the loader was cancelled or failed without an
                        // exception.
                        data.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        data.addCategory(Intent.CATEGORY_DEFAULT);
                        data.putExtra(EXTRA_STATUS, this.status.name());
                        data.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(data);
                    }
                } // if filename not empty
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion works on the current playlist, so a load must have succeeded first.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist tempPlaylist = getCurrentPlaylist();
                Playlist playlist = null;

                // remembered so the cancel and error broadcasts
                // can report the playlist concerned.
                String currentPlaylistId = null;

                if (tempPlaylist != null)
                {
                    currentPlaylistId = tempPlaylist.id;
                    // All four resource IDs must be given. The default 0 is not a valid resource
                    // ID, and getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename still enables it, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));


                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempPlaylist.id);
                        return;
                    }
                    else
                    {
                        if (tempPlaylist != null)
                        {
                            final Resources res = getResources();
                            if (res != null)
                            {
                                // The expander takes the loaded playlist's ID and folder, so the
                                // expanded playlist keeps that ID.
                                this.playlistBuilder = new Playlist.PlaylistExpander(
                                        tempPlaylist.id,
                                        tempPlaylist.folder
                                );

                                if (this.playlistBuilder != null)
                                {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // copy the folders from the loaded playlist, then expand the arrays.
                                    this.playlistBuilder.path = tempPlaylist.path;
                                    this.playlistBuilder.cacheFolder = tempPlaylist.cacheFolder;
                                    this.playlistBuilder.dataFolder = tempPlaylist.dataFolder;
                                    this.playlistBuilder.mirrorFolder = tempPlaylist.mirrorFolder;
                                    // The builder is kept in a field so onDestroy and a cancel
                                    // intent can stop it mid-expansion.
                                    playlist = this.playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // if expanding was cancelled, report it.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(tempPlaylist);
                        // alert the UI that the Playlist has been expanded.
                        if (playlist != null)
                        {
                            final Intent data = new Intent();
                            data.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            data.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            data.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            // Saving runs after the EXPANDED broadcast, so listeners hear of the
                            // expansion first. The save then moves the status to SAVED or
                            // ERROR_SAVING.
                            this.broadcastManager.sendBroadcast(data);
                        }

                        // if the caller requested that we save the Playlist to file, do so.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else // error expanding
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else
                {
                    // no current Playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Nothing was loaded, so the error carries neither a filename nor a playlist
                    // ID.
                    broadcastError(null, null);
                }
            } // ACTION_EXPAND
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves the current playlist. With no playlist, or no filename, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } // ACTION_SAVE
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        } // if intent not null
    }

    /**
     * Load a Playlist from a file.
     *
     * @param filename      name of the playlist file
     * @param maxAgeMillis  maximum age of the file; 0 or less skips the check
     * @return the Playlist, or null if it was missing, stale or could not be read
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (this.playlistLoader != null)
        {
            try
            {
                // The age is measured from the moment loading started.
                final long nowMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);

                // If the loader was cancelled or failed during open, null is returned and the
                // status stays LOADING.
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed())
                {
                    // a file dated in the future or older than the max age is stale.
                    final long fileAgeMillis = nowMillis - this.playlistLoader.timestamp;

                    // With a max age of 86,400,000 ms, a file modified 7,200,000 ms ago is fresh
                    // and one modified 90,000,000 ms ago is stale. A max age of 0 or less loads
                    // any file.
                    if ((maxAgeMillis <= 0) || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis))
                    {
                        playlist = this.playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else // Playlist on disk is stale
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file sends no error broadcast here; the caller sends
                // PLAYLIST_NOT_LOADED with status NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return(playlist);
    }

    /**
     * Save the given Playlist to a file.
     *
     * @param filename      name of the playlist file
     */
    private void savePlaylist (Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename falls through to the ERROR_SAVING broadcast
        // below.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, and with status SAVING, onDestroy leaves it
            // running.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (this.playlistLoader == null)
                return;

            try
            {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // alert the UI that the Playlist has been saved.
                final Intent data = new Intent();
                data.setAction(BROADCAST_PLAYLIST_SAVED);
                data.addCategory(Intent.CATEGORY_DEFAULT);
                data.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(data);

                // Returning here skips the error broadcast below, which is reached only on invalid
                // input or an IOException.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change is also persisted so readStatus sees it from other components.
     */
    private void setStatus (PlaylistStatus newStatus)
    {
        this.status = newStatus;

        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                // commit writes synchronously, so the stored status is current before the next
                // broadcast. setStatus is only reached from onHandleIntent, on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * A max age of 0 disables the staleness check, so any existing file loads.
     */
    static Intent createLoadIntent (Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio113938_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return (intent);
    }

    /**
     * Broadcast the current error status.
     * <p/>
     * The EXTRA_STATUS is always set; the filename and the playlist ID
     * only when they are not null.
     */
    private void broadcastError (String filename, String playlistId)
    {
        // The reported status is the field's current value, so callers must call setStatus before
        // this.
        final Intent data = new Intent();
        data.setAction(BROADCAST_ERROR);
        data.addCategory(Intent.CATEGORY_DEFAULT);
        data.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null)
            data.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            data.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        this.broadcastManager.sendBroadcast(data);
    }
}
