/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: it loads a
 * playlist file, expands the shared current playlist with entries from resource string arrays, or
 * saves the current playlist to a file. Results go out as local broadcasts (loaded, not loaded,
 * expanded, saved or error) carrying the filename, the playlist id or the status name. Every
 * status change is also committed to private shared preferences, where the static getStatus
 * helpers read it. A cancel intent is caught in onStartCommand on the main thread before it is
 * queued; it flags the loader or expander, and the worker checks those flags after its load or
 * expand call returns.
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

/*
* <ul>
* <li>There is a single, static, playlist that can be set and saved by the other activities and services
* <li>This single, static playlist can be saved to a file or loaded from one.
* <li>A playlist can be in a loading state, a loaded state, a saving state, or a saved state.
* <li>A playlist can be "expanded" so it can be played.
* <li>Expanding here means populating files, titles, descriptions and track types from resource arrays.
* </ul>
*/
public class
        Audio113936_PlaylistManager
                extends IntentService
{

    /**
     * Every action and broadcast name is built from this prefix, and getActionPrefix exposes it so
     * receivers can match the same strings.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio113936.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts; FILENAME and PLAYLIST_ID are
     * used in both directions.
     */
    public static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key under which setStatus stores the enum name; getStatus parses it back with valueOf.
     */
    public static final String PREF_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives each service instance; it is replaced only by a successful
     * load or expand, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status, read by broadcastError and onDestroy; the static helpers
     * read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent and never reset here, so every later load or expand handled by this
     * instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Lets other classes install a playlist directly; a later expand or save works on whatever is
     * stored here.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public
    Audio113936_PlaylistManager ()
    {
        // The name labels the single worker thread that runs onHandleIntent for each queued intent
        // in order.
        super("Audio113936_PlaylistManager");
    }

    @Override
    public void
    onCreate ()
    {
        super.onCreate();
        // Created here because broadcasts are sent from onHandleIntent, which only runs after
        // onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void
    onDestroy ()
    {
        // Do not cancel saves.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Only a running or pending task is cancelled; the worker sees this after its load or
        // expand call returns and reports a cancelled status.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int
    onStartCommand (Intent intent, int flags, int startId)
    {
        // Cancel is handled here rather than in onHandleIntent because the worker thread may be
        // busy with the very work being cancelled. The intent still goes to super and is queued,
        // where the empty cancel branch ignores it.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void
    onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day (24*60*60*1000 = 86,400,000 ms); a value of 0 or
                // less turns off the age check in loadPlaylist, which is what createLoadIntent
                // sends.
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    final Playlist  playlist = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation is checked after loading, whatever the result, and outranks a
                    // loaded playlist, which is then dropped. An expander cancelled during an
                    // earlier expand on this instance also counts.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // Nothing was loaded; report the status reached while loading.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING as set by
                        // loadPlaylist, or still LOADING when the loader reported failure without
                        // throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent  broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a loaded, fresh, uncancelled playlist replaces the shared
                            // current playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the shared current playlist, so a load or
                // setCurrentPlaylist must come first; without one, ERROR_EXPANDING is broadcast
                // with no filename or id.
                final Playlist  base_playlist = currentPlaylist;

                if (base_playlist != null)
                {
                    final String    playlist_id = base_playlist.id;
                    // Each of the four ids must name a string array resource; 0 is the value read
                    // when the extra is absent.
                    final int       files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int       titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int       descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int       track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final Resources res = getResources();
                    final String    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test when the flag is set, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean   save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    final Playlist  playlist;
                    // A cancel received earlier skips expansion entirely and reports
                    // CANCELLED_EXPANDING with the base playlist's id.
                    if (cancelled)
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base_playlist.id);
                        return;
                    }
                    else if (base_playlist != null && res != null)
                    {
                        // A new expander for each request is given the base playlist's id, title,
                        // path, category, mode and extra before expand builds the result from the
                        // four arrays.
                        playlistExpander = new Playlist.PlaylistExpander(base_playlist.id, base_playlist.title);
                        if (playlistExpander != null)
                        {
                            final String[]  files = res.getStringArray(files_res_id);
                            final String[]  titles = res.getStringArray(titles_res_id);
                            final String[]  descriptions = res.getStringArray(descriptions_res_id);
                            final String[]  track_types = res.getStringArray(track_types_res_id);
                            playlistExpander.path = base_playlist.path;
                            playlistExpander.category = base_playlist.category;
                            playlistExpander.mode = base_playlist.mode;
                            playlistExpander.extra = base_playlist.extra;
                            playlist = playlistExpander.expand(files, titles, descriptions, track_types).build();
                        }
                        else
                            playlist = null;
                    }
                    else
                        playlist = null;
                    // Cancellation is checked before success, so a playlist built after a cancel
                    // arrived is discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the base playlist, not the expanded one, and
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(base_playlist);
                        if (playlist != null)
                        {
                            Intent  broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving runs in the same worker call, after the expanded broadcast, and
                        // moves the status through SAVING to SAVED or ERROR_SAVING.
                        if (save)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String    filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever is current; a null playlist or an empty or null filename leads to
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without cancel or failure and is fresh enough.
     * Every other path returns null, and all of them except cancel or a failure without an
     * exception record why in the status.
     */
    private Playlist
    loadPlaylist (String filename, long max_age_millisecs)
    {
        Playlist  playlist;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before the load, so a slow load does not add to the file's
                // measured age.
                final long  now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                    playlist = null;
                else
                {
                    final long  age_of_file = now - playlistLoader.timestamp;
                    // Example: with a one-day limit, a file stamped 25 hours ago has an age of
                    // 90,000,000 ms, which exceeds 86,400,000, so it is STALE. A timestamp in the
                    // future gives a negative age and is also STALE.
                    if (max_age_millisecs > 0 && (age_of_file < 0 || age_of_file > max_age_millisecs))
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent's cancel check, so it
                        // hears of the playlist even when the load is then reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        else
        {
            playlist = null;
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader and writes it. Success broadcasts SAVED with the filename
     * and returns early, while bad input or an IOException falls through to ERROR_SAVING. Because
     * the loader field is replaced and the status is SAVING, onDestroy leaves this loader alone.
     */
    private void
    savePlaylist (Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent  broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
                return;
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void
    setStatus (PlaylistStatus status)
    {
        // Updates the in-memory status, then commits it synchronously so a getStatus call from
        // another component sees the new value at once.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio113936.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor  editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status from the same preferences file and returns UNKNOWN when nothing
     * has been stored yet; any ContextWrapper works, so callers need no reference to the service.
     */
    static PlaylistStatus
    getStatus (final ContextWrapper c)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = c.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio113936.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            // valueOf needs an exact enum constant name, and setStatus writes one with name().
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean
    isExpanding (final ContextWrapper c)
    {
        // These helpers read the persisted value, so they reflect the last status written even
        // after the service instance is gone.
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean
    isLoadingOrExpanding (final ContextWrapper c)
    {
        final PlaylistStatus    status = getStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean
    isSavingOrExpanding (final ContextWrapper c)
    {
        final PlaylistStatus    status = getStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit load intent with a max age of 0, which turns off the staleness check so a
     * saved file of any age is accepted.
     */
    static Intent
    createLoadIntent (Context context, String file_name)
    {
        final Intent    intent = new Intent(Audio113936_PlaylistManager.ACTION_LOAD, null, context, Audio113936_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file_name);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sends BROADCAST_ERROR with the current status name as the reason. The filename and playlist
     * id are added only when non-null, so receivers must allow for either to be absent.
     */
    private void broadcastError(final String filename, final String playlist_id)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcaster.sendBroadcast(broadcast);
    }

    public static String   getActionPrefix () { return ACTION_PREFIX; }
}
