/*
 * Runs playlist loading, expansion and saving as queued background jobs and reports each outcome
 * through local broadcasts. A load reads a playlist file and checks its age; an expand copies the
 * loaded playlist's metadata into an expander filled from four string-array resources; a save
 * writes the in-memory playlist to a file. The loaded or expanded playlist is kept in one static
 * field, so it outlives the service instance and is shared with callers through the static
 * accessors. Each step writes its status to shared preferences, where other components can poll it
 * through the static status queries. A cancel intent is caught when it arrives rather than queued,
 * and stops the running loader or expander.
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
 * Work requests run one at a time on the IntentService worker thread, while cancel requests are
 * handled on the main thread; the volatile fields are what let the two threads see each other's
 * changes.
 */
public class Audio34194_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio34194.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.dalvitix.dev3.englishaudiobible.PlaylistManager";
    /**
     * Every broadcast action shares this prefix, so receivers can match on getActionPrefix() plus
     * "broadcast.".
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast.";

    /**
     * The preferences file is named after the action prefix and holds only the status key.
     */
    private static final String PREFFILE_NAME = ACTION_PREFIX;
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + ".extra.PLAYLIST_ID";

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
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    /**
     * Static, so a playlist loaded by one service instance is still there for a later expand or
     * save request, even after the service has stopped and been recreated.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the value last persisted by setStatus; broadcasts read this field, so it must be set
     * before any broadcast that reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent and never reset, so every handler that checks it later in this
     * instance's life sees the cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Holds whichever loader last ran, for a load or for a save, so a cancel or onDestroy can
     * reach it from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio34194_PlaylistManager() {
        super("Audio34194_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed, so a file being
        // written is not cut short; loads and expansions are stopped.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handled here rather than in onHandleIntent because the worker thread is busy with
            // the job to cancel, and a queued cancel would only run after that job had finished.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // The intent is still passed to super below, so it is also queued, and
                // onHandleIntent ignores it when it comes up.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch records the in-progress status first, so status queries report LOADING,
        // EXPANDING or SAVING for the whole time the handler runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                handleActionLoad(intent);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                handleActionExpand(intent);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                handleActionSave(intent);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private void handleActionLoad(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, when the caller gives no age
        // limit.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                24 * 60 * 60 * 1000);
        // An empty or missing name is rejected before a loader is created, with ERROR_LOADING and
        // no filename in the error broadcast when the name is null.
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        if (!cancelled) {
            // The cancelled flag may not yet be set when the loader or expander has already been
            // stopped, so their own state is checked as well.
            if ((playlistFile != null && playlistFile.isCancelled())
                    || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                // cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null result covers a missing file (NOT_FOUND), a stale one (STALE), a read error
            // (ERROR_LOADING) and a failed load; the status extra tells receivers which case it
            // was.
            if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // The shared playlist is replaced before the broadcast is sent, so a receiver that
                // calls getCurrentPlaylist() on receipt gets the new one.
                currentPlaylist = playlist;

                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else {
            // cancelled
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        }
    }

    /**
     * Needs a playlist already loaded into the shared field; without one it broadcasts
     * ERROR_EXPANDING with neither filename nor id.
     */
    private void handleActionExpand(Intent intent) {
        Playlist playlist = null;

        final Playlist rawPlaylist = currentPlaylist;
        if (rawPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String) null, (String) null);
            return;
        }
        final String rawPlaylistId = rawPlaylist.id;

        // A missing extra yields 0, which is not a valid resource id, so all four array ids must
        // be supplied or getStringArray will throw.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving happens only when the boolean extra is true and the filename is not the empty
        // string; a null filename passes this test and is then refused by savePlaylist with
        // ERROR_SAVING.
        final boolean save = !"".equals(saveFilename)
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String) null, rawPlaylist.id);
            return;
        } else if (rawPlaylist != null) {
            final Resources res = getResources();
            if (res != null) {
                playlistBuilder = new Playlist.PlaylistExpander(rawPlaylist.id,
                        rawPlaylist.title);
                if (playlistBuilder != null) {
                    final String[] paths = res.getStringArray(filesResId);
                    final String[] titles = res.getStringArray(titlesResId);
                    final String[] descriptions = res.getStringArray(descriptionsResId);
                    final String[] types = res.getStringArray(trackTypesResId);

                    // The expander starts from only the id and title, so the remaining metadata is
                    // copied over before expand() adds tracks from the resource arrays.
                    playlistBuilder.description = rawPlaylist.description;
                    playlistBuilder.artwork = rawPlaylist.artwork;
                    playlistBuilder.author = rawPlaylist.author;
                    playlistBuilder.category = rawPlaylist.category;
                    playlistBuilder.path = rawPlaylist.path;

                    playlist = playlistBuilder
                            .expand(paths, titles, descriptions, types)
                            .build();
                }
            }
        }

        // A cancel arriving during expand() stops the expander without setting a null result, so
        // this check must come before the result is used.
        if (playlistBuilder != null && playlistBuilder.isCancelled()) {
            // cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String) null, rawPlaylistId);
            return;
        }
        if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // The audio service is notified with the raw playlist, before the shared field is
            // switched to the expanded one below.
            AudioService.onPlaylistExpanded(rawPlaylist);

            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = playlist;

                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
            // The save runs after the EXPANDED broadcast, so receivers hear about the expansion
            // before any SAVED or error broadcast from the save.
            if (save) {
                savePlaylist(playlist, saveFilename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String) null, rawPlaylistId);
        }
    }

    /**
     * Saves whatever playlist is shared at the time the request is handled; savePlaylist reports
     * ERROR_SAVING if there is none.
     */
    private void handleActionSave(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final Playlist playlist = currentPlaylist;
        savePlaylist(playlist, filename);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                final long currentTimeMillisecs = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Age is now minus the file's timestamp; for example, with the default one-day
                    // limit a file written 2 hours ago loads as FRESH, one written 30 hours ago is
                    // STALE, and a timestamp in the future gives a negative age that is also
                    // STALE.
                    final long lastModifiedMillisecs =
                            currentTimeMillisecs - playlistFile.timestamp;
                    // A limit of 0 or less turns the age check off, which is how createLoadIntent
                    // forces a load of any age.
                    if (maxAgeMillisecs > 0) {
                        if (lastModifiedMillisecs < 0
                                || lastModifiedMillisecs > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return result;
                        }
                    }

                    result = playlistFile.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return result;
            }
        }

        return result;
    }

    /**
     * A successful save returns early, so every other path, whether a null playlist, an empty name
     * or a write error, falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // A loader built around the playlist does the writing and is stored in the shared
            // field, which is what lets onDestroy tell a running save apart from a load.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together so in-process broadcasts and status queries
     * from other components agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFFILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so the stored status is in place before the
                // caller goes on to broadcast or return.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status rather than a service field, so it works whether or not the
     * service is running; UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFFILE_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN
                        .name());
                // valueOf throws IllegalArgumentException if the stored text is not the name of a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio34194_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING
                ? true : false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = Audio34194_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
                ? true : false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = Audio34194_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
                ? true : false;
    }

    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 disables the staleness check in loadPlaylist, which is what makes the
        // age ignored.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio34194_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must check for their
     * presence; the status extra is always included.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The trailing dot lets callers append a suffix such as "broadcast.PLAYLIST_LOADED" to build
     * action names that match this service's broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }
}
