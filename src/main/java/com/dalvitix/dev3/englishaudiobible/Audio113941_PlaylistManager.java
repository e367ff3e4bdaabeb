/*
 * An IntentService that loads, expands and saves playlists on its worker thread, then reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent action: load goes through
 * loadPlaylist and its age check, expand builds a new playlist from the static currentPlaylist
 * plus string-array resources, and save writes a playlist through a PlaylistLoader. Two pieces of
 * state are shared: the static currentPlaylist, which broadcastLoad and broadcastExpand replace,
 * and the status, which is mirrored into shared preferences so that the static getStatus helpers
 * can read it from other components. Cancel requests arrive through onStartCommand and set flags
 * that the queued work checks.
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

public class Audio113941_PlaylistManager extends IntentService
{
    /**
     * Also reused as the preferences file name, minus its trailing dot, and returned by
     * getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio113941.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.";

    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Every broadcast built below carries Intent.CATEGORY_DEFAULT along with one of these actions.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extra data (intent input and output parameters)
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A value of zero or below disables the age check in loadPlaylist, so a playlist of any age is
     * accepted.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Failure and error broadcasts set this to the name of the status at the moment of sending.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Preferences
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";

    // Statics
    private static Playlist currentPlaylist;
    static final void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static final Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    // Current status, also stored in the preferences so that other components can read it
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Local broadcast manager
    private LocalBroadcastManager broadcaster;

    // Background workers (used for cancelling in onDestroy and onStartCommand)
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a cancel intent, and never cleared for the life of this instance.
     * Load and expand work queued afterwards therefore also ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio113941_PlaylistManager()
    {
        // Names the worker thread that runs onHandleIntent.
        super("Audio113941_PlaylistManager");
    }


    // Service lifecycle
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone because status is SAVING. Only a pending or
        // running load is cancelled, by writing its state field directly.
        if ((status != PlaylistStatus.SAVING) && (fileLoader != null) && (fileLoader.isPending() || fileLoader.isRunning()))
        {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Cancelling load or expand?
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (fileLoader != null)
            {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // Requests that the service stop.
            stopSelf();
        }

        // Cancel intents are queued too. onHandleIntent then ignores them.
        return super.onStartCommand(intent, flags, startId);
    }


    // Service entry point
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename ends as ERROR_LOADING without touching the loader.
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loading returns, since a cancel may have arrived during the
                    // load. CANCELLED_LOADING replaces whatever status loadPlaylist set, and it is
                    // reported as an error rather than a failure.
                    if (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // broadcastLoad also makes this the current playlist.
                            broadcastLoad(filename, playlist);
                        }
                        else
                        {
                            // The status at this point explains the miss, for example STALE,
                            // NOT_FOUND or ERROR_LOADING. If the loader reported failure without
                            // throwing, the status is still LOADING.
                            broadcastFail(filename, null);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local snapshot so that a later replacement of the static field does not
                // change the source partway through.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    final String sourcePlaylistId = sourcePlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename. A null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancelled?
                    Playlist expandedPlaylist = null;
                    // Stops before building the expander. The early return skips the result
                    // handling below.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else
                    {
                        // Expand the current playlist with the packaged string array resources
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // Kept in a field so that a cancel or onDestroy can stop it
                            // mid-expansion. The source playlist's metadata is then copied onto
                            // it.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null)
                            {
                                final String[] filesMapArray = resources.getStringArray(filesResId);
                                final String[] titlesMapArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsMapArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesMapArray = resources.getStringArray(trackTypesResId);

                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.path = sourcePlaylist.path;

                                expandedPlaylist = expander.expand(filesMapArray, titlesMapArray, descriptionsMapArray, trackTypesMapArray).build();
                            }
                        }
                    }

                    // Cancelled?
                    if ((expander != null) && expander.isCancelled())
                    {
                        // A cancel during expansion outranks any partial result. If resources were
                        // null, expandedPlaylist stays null and the final branch reports
                        // ERROR_EXPANDING.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the source playlist, before broadcastExpand replaces
                        // currentPlaylist with the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        broadcastExpand(expandedPlaylist);
                        if (saveAfterExpanding)
                        {
                            // Status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING, so receivers see both an expanded broadcast and a save
                            // or error broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds. A null playlist or filename ends as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file
     * passes the age check. Otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        fileLoader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (fileLoader != null)
        {
            try
            {
                // Captured before loading, so the age is measured from when the request started. A
                // file stamped one hour earlier gives 3,600,000 ms, which is within a one-day
                // limit of 86,400,000 ms and counts as FRESH. A timestamp in the future gives a
                // negative age, which is rejected unless the limit is zero or below.
                final long now = System.currentTimeMillis();
                fileLoader.load(this, filename);

                if (fileLoader.isCancelled() || fileLoader.hasFailed())
                {
                    // Nothing to return
                }
                else
                {
                    final long age = now - fileLoader.timestamp;

                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
                    {
                        playlist = fileLoader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before the loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (final FileNotFoundException e)
            {
                // Must come before the IOException catch because FileNotFoundException is a
                // subclass of it. This lets a missing file be reported separately as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every path that does not end in the successful return falls through to ERROR_SAVING and an
     * error broadcast. That includes a null playlist, a null or empty filename, and an
     * IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in fileLoader while status is SAVING, which is what makes onDestroy leave it
            // running.
            fileLoader = new Playlist.PlaylistLoader(playlist);

            if (fileLoader == null)
            {
                return;
            }

            try
            {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSave(filename);
                return;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    // Status get/set
    private void setStatus(final PlaylistStatus status)
    {
        // The in-memory field is set first because the broadcasts read it. commit writes
        // synchronously, so getStatus sees the new value as soon as this returns.
        this.status = status;

        final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status through any context and returns UNKNOWN when nothing has been stored
     * yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status;
        // The assignment inside the condition calls getStatus once and reuses the result for the
        // second comparison.
        return ((status = getStatus(context)) == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status;
        return ((status = getStatus(context)) == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    // Intents
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // An explicit component intent. A maximum age of zero makes loadPlaylist accept the stored
        // playlist however old it is.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio113941_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return intent;
    }


    // Local broadcasts
    private void broadcastLoad(final String filename, final Playlist playlist)
    {
        // Set before the broadcast so that receivers calling getCurrentPlaylist get this playlist.
        currentPlaylist = playlist;

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastFail(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name as it stands at send time.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpand(final Playlist playlist)
    {
        currentPlaylist = playlist;

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This also becomes the current playlist, so a following save writes the expanded version.
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSave(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        // Uses a separate action from broadcastFail. Load misses go there, while invalid input,
        // cancellations and save or expand failures come here.
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}
