/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast and records a PlaylistStatus in shared preferences. A
 * load reads a file through a PlaylistLoader, checks its age and stores the result in the static
 * loadedPlaylist. An expand needs that stored playlist: it fills a PlaylistExpander from four
 * string-array resources, replaces the stored playlist with the result and can then save it. A
 * save writes the stored playlist to a file. A cancel is caught in onStartCommand on the main
 * thread and sets volatile fields that the worker thread reads, while the static status helpers
 * read preferences so other components can query progress from any context.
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

public class Audio26570_PlaylistManager extends IntentService {
    /**
     * Actions route intents in onHandleIntent, and ACTION_CANCEL is also intercepted earlier in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.dalvitix.dev3.englishaudiobible.Audio26570.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalvitix.dev3.englishaudiobible.Audio26570.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalvitix.dev3.englishaudiobible.Audio26570.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalvitix.dev3.englishaudiobible.Audio26570.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio26570.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio26570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev3.englishaudiobible.Audio26570.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev3.englishaudiobible.Audio26570.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dalvitix.dev3.englishaudiobible.Audio26570.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a prefix without the Audio26570 segment, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Persisting the last status here lets the static helpers answer without a reference to the
     * running service.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio26570.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * assigns and uses these on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;

    /**
     * Mirrors the value setStatus writes to preferences, and broadcasts read this field for
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, in onStartCommand, and it starts false each time a service instance
     * is created.
     */
    private volatile boolean cancelled;

    // Statically shared loaded playlist
    private static Playlist loadedPlaylist;
    /**
     * Static, so the playlist outlives a single service instance; load and expand replace it, save
     * and expand read it.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) { Audio26570_PlaylistManager.loadedPlaylist = loadedPlaylist; }
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    public Audio26570_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audio26570_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is handled, so every broadcast below finds the
        // broadcaster set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When the service stops, a pending or running loader is marked cancelled unless a save is in
     * progress, so a save is not cut short, and an active expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel loader or builder if running
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();

        super.onDestroy();
    }

    /**
     * This runs on the main thread as each intent arrives, so a cancel takes effect while an
     * earlier intent is still being handled instead of waiting in the queue behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for cancel
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (builder != null)
                builder.cancel();
            // The cancel intent still goes to super below and is queued, where onHandleIntent does
            // nothing with it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age limit is one day, 24*60*60*1000 = 86,400,000 ms;
                // createLoadIntent passes 0, which turns the age check off in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;

                // Validate input
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load from file and check its age
                playlist = loadPlaylist(filename, maxAgeMillis);

                // Broadcast load results
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getLoadedPlaylist see
                        // the new playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left, for example STALE, NOT_FOUND or
                    // ERROR_LOADING; if the loader failed without throwing, it is still LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so the whole expand works on one playlist even if the static
                // reference is replaced meanwhile.
                Playlist loadedPlaylist = Audio26570_PlaylistManager.loadedPlaylist;

                // Check playlist loaded
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String loadedPlaylistId = loadedPlaylist.id;
                // Each id must name a string-array resource; the default 0 names none, and
                // getStringArray throws for an id it cannot find.
                final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename; a null filename passes this test
                // but savePlaylist rejects it with ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;

                // Check cancelled
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                } else {
                    // Check resources
                    Resources r = getResources();
                    if (r != null) {
                        // Expand the playlist with track data from resources
                        builder = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (builder != null) {
                            String[] files = r.getStringArray(fileResId);
                            String[] titles = r.getStringArray(titleResId);
                            String[] descriptions = r.getStringArray(descResId);
                            String[] trackTypes = r.getStringArray(trackTypeResId);

                            // Build expanded playlist
                            builder.baseUrl = loadedPlaylist.baseUrl;
                            builder.imageUrl = loadedPlaylist.imageUrl;
                            builder.defaultMediaType = loadedPlaylist.defaultMediaType;
                            builder.sortOrder = loadedPlaylist.sortOrder;
                            builder.path = loadedPlaylist.path;
                            playlist = builder
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }


                // Broadcast expand results
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the playlist as it was before expansion, the local
                    // copy, since the static reference is replaced only below.
                    AudioService.onPlaylistExpanded(loadedPlaylist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio26570_PlaylistManager.loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Save after expand
                    if (save)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is stored now; if none is stored, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the parsed playlist only when the loader is neither cancelled nor failed and the
     * file is young enough; otherwise it returns null and the status tells why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // Try to open file
            try {
                // Taken before the load, so time spent reading does not count toward the file's
                // age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the age exceeds the limit and the result is STALE with no playlist; a
                    // timestamp later than now (negative age) is also STALE, and a limit of 0 or
                    // less skips the check.
                    long ageMillis = nowMillis - loader.timestamp;

                    // Check age
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        // Parse
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about a fresh, parsed playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Does not exist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Load/parse error
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Each call ends with exactly one broadcast, either SAVED or an error carrying ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader with this save loader while the status is SAVING keeps
            // onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                // Save to file
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // Returning here skips the error status and broadcast at the end.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException while saving.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the worker thread, so getStatus sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(SHARED_PREF_STATUS, status.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = cw.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREF_STATUS))
            status = PlaylistStatus.valueOf(sharedPreferences.getString(
                    SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * True only while an expand is running or when the stored status was left at EXPANDING.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Combines the two long-running states a caller may want to wait on before starting another
     * request.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers avoid reading the stored playlist while it is being replaced or written.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the age limit to 0, so loads started through this intent are never judged STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio26570_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Includes the current status so receivers can tell the cause, and adds the filename and
     * playlist id only when they are non-null.
     */
    private void broadcastError(String filename, String loadedPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (loadedPlaylistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by the action and broadcast names above, but not by the extra keys.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev3.englishaudiobible.Audio26570.PlaylistManager.";
    }
}
