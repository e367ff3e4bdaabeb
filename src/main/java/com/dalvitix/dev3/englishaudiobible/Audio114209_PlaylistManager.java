/*
 * Runs playlist loading, expansion and saving on the worker thread of an IntentService, and
 * reports each outcome through local broadcasts. Callers queue intents; onStartCommand handles
 * cancel at once, and onHandleIntent takes the other actions one at a time. Loading sets the
 * static current playlist. Expanding reads that playlist, builds a larger one from four
 * string-array resources, replaces it and can then save it. Every step goes through setStatus,
 * which keeps the status in memory and in shared preferences, so the static helpers can read it
 * from any context.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio114209_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance of the service and by outside callers of
     * setCurrentPlaylist; expand and save both read it, so a playlist must be loaded or set before
     * either runs.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError copies whatever value it holds into its broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    private volatile boolean cancelled;
    /**
     * Holds the loader from the latest load or save, so cancel and onDestroy can reach an
     * operation that is under way; savePlaylist swaps in a new loader.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Holds the latest expander so a cancel from the main thread can stop an expansion running on
     * the worker thread.
     */
    private volatile Playlist.PlaylistExpander builder;

    public Audio114209_PlaylistManager() {
        super("Audio114209_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Action to load a playlist from a file. This works in conjunction with
     * {@link Audio114209_PlaylistManager#createLoadIntent(android.content.Context, String)}.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * These constants are private, so createLoadIntent is the only intent builder shown here that
     * can use them.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Strips the trailing dot from the action prefix, so the preferences file is named after the
     * prefix with its final dot removed.
     */
    private static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * A static method with a literal result, so the static field initializers above can call it no
     * matter where they appear in the class.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev3.englishaudiobible.Audio114209.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before any intent is handled, because every result path sends
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader in store is doing the write, so it is not marked cancelled; any
        // running or pending expansion is still cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isRunning() || store.isPending())) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();

        super.onDestroy();
    }

    /**
     * Override onStartCommand to add interrupt of the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued; cancel is handled here because a
        // queued cancel would wait until the current task ends.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null)
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                // The cancel intent is still passed to super and queued afterwards, which is why
                // onHandleIntent has an empty branch for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Implement the intent in the background thread
     *
     * @param intent the intent, which should only have our task actions requested
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1000*60*60*24 is 86,400,000 ms, one day; createLoadIntent always
                // sends 0, which turns off the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                Playlist playlist = null;

                // An empty or missing filename fails before any loader is made, so the error
                // broadcast carries ERROR_LOADING and no filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else
                    playlist = loadPlaylist(filename, maxAge);

                // Checked after loading so a cancel that arrived during the load wins over any
                // result, even a playlist that did load.
                if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status extra tells receivers why nothing loaded, for example STALE or
                // NOT_FOUND; when the loader was cancelled or failed without an exception, it
                // still reads LOADING.
                if (playlist == null) {
                    // Notify that we couldn't load the playlist
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(EXTRA_STATUS, status.name())
                            .putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
                else {
                    // The playlist is stored before the broadcast, so receivers that call
                    // getCurrentPlaylist already see it.
                    currentPlaylist = playlist;
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(EXTRA_FILENAME, filename)
                            .putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The source is read once into a local, so a later change to the static field does
                // not affect this expansion.
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                    return;
                }
                String playlistId = source.id;

                // Each id defaults to 0 when the extra is absent, so callers are expected to
                // supply all four array resource ids.
                int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String savePlaylistToFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because "".equals(null) is false; savePlaylist
                // then rejects it and broadcasts ERROR_SAVING.
                boolean savePlaylistAfterExpanding = (! "".equals(savePlaylistToFilename))
                        &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null,  source.id);
                    playlist = null;
                    return;
                }
                else if (source != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander is stored in the field before it runs, so
                        // onStartCommand and onDestroy can cancel it part way through.
                        builder = new Playlist.PlaylistExpander(source.id, source.title);
                        if (builder != null) {
                            String[] files = resources.getStringArray(resIdFiles);
                            String[] titles = resources.getStringArray(resIdTitles);
                            String[] descriptions = resources.getStringArray(resIdDescriptions);
                            String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                            // Copies the source metadata so the expanded playlist keeps the same
                            // path, description, category, creator and artwork.
                            builder.path = source.path;
                            builder.description = source.description;
                            builder.category = source.category;
                            builder.creator = source.creator;
                            builder.artwork = source.artwork;
                            playlist = builder.expand(files, titles, descriptions, trackTypes).build();
                        }
                        else // builder was null
                            playlist = null;
                    }
                    else // resources were null
                        playlist = null;
                }
                else // playlist was null
                    playlist = null;

                // A cancel that arrives during expand() is detected here, after build(), and any
                // result is dropped.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null,  playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Let AudioService know which playlist has been expanded
                    AudioService.onPlaylistExpanded(source);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED)
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast goes
                        // out and before the optional save, which writes this new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }

                    // Save the playlist after expanding
                    if (savePlaylistAfterExpanding)
                        savePlaylist(playlist, savePlaylistToFilename);

                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null,  playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none is set, or the filename is missing,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and passes the age rule; a cancel, failure,
     * stale file or exception all give null, with the status set on the way.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        store = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (store != null) {
            try {
                // The time is taken before the load, so age is measured from when loading began,
                // not from when it ended.
                final long now = System.currentTimeMillis();
                store.load(this, filename);

                // While trying to get the file, are we being interrupted?
                if (store.isCancelled() || store.hasFailed()) {
                }
                else {
                    // Create a playlist
                    final long age = now - store.timestamp;
                    // Example: maxAge 86,400,000 and a timestamp two hours old give an age of
                    // 7,200,000, which is fresh. A timestamp in the future makes age negative,
                    // which counts as stale unless maxAge is 0 or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified only for fresh playlists, before the caller
                        // stores the playlist or sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else { // Too much time has elapsed
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND and not as an error; the caller then
                // sends the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every path that does not reach a successful save, whether from bad input or an IOException,
     * ends in the single error branch below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist, which makes onDestroy skip
            // cancelling it while the status is SAVING.
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                // Should not happen
                return;
            }
            try {
                store.save(this, filename);
                saved = true;
                // Status is set before the broadcast so receivers that call getStatus see SAVED.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                // saved will be false, so next clause will take care of this
            }
        }
        if (! saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the persisted value is current by the time the next
     * broadcast is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value, so it gives the last status written even when no service instance
     * is running; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            // The stored string always comes from name(), so valueOf gets a valid constant name;
            // any other value would make valueOf throw.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * If work stops part way, the last stored status (for example EXPANDING) stays until the next
     * setStatus call.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio114209_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Takes the status from the field, so callers must call setStatus first, as every caller here
     * does; null arguments leave their extras out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_STATUS, status.name())
        ;
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }
}
