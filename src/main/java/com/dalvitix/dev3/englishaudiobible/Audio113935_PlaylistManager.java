/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread and reports each outcome through local broadcasts. Progress is kept in the status field
 * and also written to shared preferences, so static helpers can read it from other components even
 * after the service is gone. A static current playlist is shared across requests: the load and
 * expand broadcasts replace it, while expand and save read it. Cancel requests are handled on the
 * main thread in onStartCommand by flagging the loader and expander, which onHandleIntent checks
 * after the work returns.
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

public class Audio113935_PlaylistManager extends IntentService {

    /**
     * Ends with a dot; the same prefix without its final dot names the preferences file that
     * stores the status.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio113935.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    /**
     * Static, so it outlives any one service instance; it is written on the worker thread by the
     * loaded and expanded broadcasts and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent; the load and expand branches test it after or before their
     * work.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio113935_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio113935_PlaylistManager() {
        super("Audio113935_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, savePlaylist has put its own loader in this field, so it is left alone and
        // the write can finish; otherwise a running or pending load is marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            // If we know the loader is working, try to cancel asap.
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service, after which onDestroy repeats the
                // cancellation on whatever loader and expander are still set.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day worth of milliseconds is the default duration.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist = null;
                // A null or empty filename ends the request with ERROR_LOADING; for null the error
                // broadcast carries no filename extra.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after the load returns because a cancel can arrive during it; a
                // cancelled request sends an error even if a playlist was loaded, though
                // loadPlaylist may already have notified AudioService.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // On null the not-loaded broadcast carries whatever status loadPlaylist left:
                // STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
                // failure.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so a later setCurrentPlaylist cannot change the playlist
                // halfway through the expansion.
                final Playlist relatPlaylist = currentPlaylist;
                final String playlistId = relatPlaylist != null ? relatPlaylist.id : null;
                Playlist expanded = null;

                if (relatPlaylist != null) {
                    // Each id defaults to 0 and must name a string-array resource for
                    // getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving; a null filename passes this test, so if
                    // the extra asks to save, savePlaylist then rejects it and sends ERROR_SAVING.
                    final boolean mustSave = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Lets a cancel that arrived before this intent was handled stop it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, relatPlaylist.id);
                        return;
                    }

                    if (relatPlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // Built from the current playlist's id and title; its remaining
                            // metadata is copied over below so the expanded playlist keeps it.
                            this.expander =
                                    new Playlist.PlaylistExpander(
                                            relatPlaylist.id,
                                            relatPlaylist.title);
                            if (this.expander != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descr = r.getStringArray(descrResId);
                                final String[] trackTypes =
                                        r.getStringArray(trackTypesResId);

                                expander.description = relatPlaylist.description;
                                expander.language = relatPlaylist.language;
                                expander.category = relatPlaylist.category;
                                expander.version = relatPlaylist.version;
                                expander.path = relatPlaylist.path;

                                // The four resource arrays are passed as parallel lists of files,
                                // titles, descriptions and track types.
                                expanded = expander
                                        .expand(files, titles, descr, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel from onStartCommand or onDestroy during expansion is checked here,
                    // before anything is published.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, relatPlaylist.id);
                        return;
                    }

                    // AudioService is told with the playlist as it was before expansion; the
                    // broadcast then makes the expanded one current, and any save runs last, so a
                    // saved expansion ends with status SAVED rather than EXPANDED.
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(relatPlaylist);

                        broadcastPlaylistExpanded(expanded);

                        if (mustSave) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if there is none, savePlaylist sends
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Stores a new loader in the field before loading so a cancel can reach it, and returns a
     * playlist only when it is fresh, leaving the reason in the status otherwise.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlistResult = null;
        this.loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the load, so age is measured from the start of the request.
                // Example: with a maximum of 86,400,000 and a timestamp 90,000,000 earlier, age
                // exceeds it and the result is STALE and null.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) return null;
                final long loadedAt = loader.timestamp;
                long age = currentTimeMillis - loadedAt;
                // A maximum of zero or less turns the check off; a negative age, meaning a
                // timestamp later than now, is also treated as stale.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    // Playlist too old to use.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlistResult = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlistResult);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlistResult;
    }

    /**
     * Replaces the loader field with one wrapping the playlist; success sends PLAYLIST_SAVED with
     * the filename, while a null playlist, a null or empty filename, or an IOException ends in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step; commit writes synchronously, so a status read
     * through getStatus right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences =
                getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; because the value persists, it reflects the
     * last setStatus even if the service has since stopped.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
                context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status =
                    PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A maximum age of 0 turns off the staleness check, so the saved playlist is used whatever its
     * timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio113935_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Makes the playlist current before sending, since the broadcast carries only the filename and
     * id and receivers must fetch the playlist through getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here explains why nothing was loaded, for example NOT_FOUND or STALE.
        intent.putExtra(EXTRA_STATUS, status.name()); // not loaded, reason
        intent.putExtra(EXTRA_FILENAME, filename); // filename

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The current status is always included; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name()); // Status
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename); // filename
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); // playlist id
        }
        broadcastManager.sendBroadcast(intent);
    }
}
