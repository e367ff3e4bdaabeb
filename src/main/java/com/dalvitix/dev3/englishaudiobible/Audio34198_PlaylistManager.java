/*
 * Loads, expands and saves playlists on the IntentService's single worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. A static current playlist links
 * the steps: a successful load or expansion stores its result there, and expand and save read from
 * it, so a load must succeed before expand or save has anything to work on. Every status change
 * goes both to a volatile field and to private shared preferences, so other components can read
 * progress through the static helpers without binding. A cancel intent is handled on the main
 * thread and flags the running loader or expander so the worker can report cancellation.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio34198_PlaylistManager extends IntentService {

    /**
     * Created in onCreate and used for every outcome broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus mirrors every change into preferences.
     */
    private volatile PlaylistStatus status;

    /**
     * Hold the most recent loader and expander, replaced by each load or save and by each
     * expansion; volatile so the main-thread cancel path reaches the object the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel intent and not cleared anywhere in this class, so it stays set for the rest
     * of this service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Preference file storing the last status name under the key "STATUS".
     */
    private static final String PREFS_NAME
        = "com.dalvitix.dev3.englishaudiobible.Audio34198.PlaylistManager";

    /**
     * Request actions dispatched in onHandleIntent.
     */
    private static final String ACTION_LOAD
        = "com.dalvitix.dev3.englishaudiobible.Audio34198."
                + "PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE
        = "com.dalvitix.dev3.englishaudiobible.Audio34198."
                + "PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND
        = "com.dalvitix.dev3.englishaudiobible.Audio34198."
                + "PlaylistManager.action.EXPAND";

    /**
     * Extras read from request intents; FILENAME, STATUS and PLAYLIST_ID are also put on outgoing
     * broadcasts.
     */
    private static final String EXTRA_FILENAME
        = "com.dalvitix.dev3.englishaudiobible."
                + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
        = "com.dalvitix.dev3.englishaudiobible."
                + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID
        = "com.dalvitix.dev3.englishaudiobible."
                + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
        = "com.dalvitix.dev3.englishaudiobible."
                + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
        = "com.dalvitix.dev3.englishaudiobible."
                + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
        = "com.dalvitix.dev3.englishaudiobible."
                + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
        = "com.dalvitix.dev3.englishaudiobible."
                + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Handled in onStartCommand on the main thread rather than by the queued worker.
     */
    private static final String ACTION_CANCEL
        = "com.dalvitix.dev3.englishaudiobible.Audio34198."
                + "PlaylistManager.action.CANCEL";

    private static final String EXTRA_STATUS
        = "com.dalvitix.dev3.englishaudiobible."
                + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID
        = "com.dalvitix.dev3.englishaudiobible."
                + "PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcast actions sent through LocalBroadcastManager, package-visible so receivers in the
     * app can filter on them.
     */
    static final String ACTION_PLAYLIST_LOADED
        = "com.dalvitix.dev3.englishaudiobible.Audio34198."
                + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED
        = "com.dalvitix.dev3.englishaudiobible.Audio34198."
                + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED
        = "com.dalvitix.dev3.englishaudiobible.Audio34198."
                + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED
        = "com.dalvitix.dev3.englishaudiobible.Audio34198."
                + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR
        = "com.dalvitix.dev3.englishaudiobible.Audio34198."
                + "PlaylistManager.broadcast.ERROR";

    /**
     * Written by the worker thread after a successful load or expansion and by setCurrentPlaylist;
     * read once at the start of expand and save.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * IntentService uses the name for its worker thread; the UNKNOWN status exists only in memory
     * until setStatus first writes preferences.
     */
    public Audio34198_PlaylistManager() {
        super("Audio34198_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Loaders are left alone while SAVING so a save in progress is not marked cancelled; an active
     * expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs before the intent is queued, so a cancel reaches the running job at once. The cancel
     * intent is still handed to super and queued, but onHandleIntent has no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before any work so the preferences show LOADING while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename
                    = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null filename gives an error broadcast with no filename extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist result = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked after loading finishes, so a result that arrives with or
                // after a cancel is discarded and currentPlaylist keeps its old value.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (result != null) {
                    if (result != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The shared playlist changes only on this success path.
                        currentPlaylist = result;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Here status holds whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader reported failure; its name
                    // tells receivers why.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist result = null;
                String resultId = null;
                boolean saveAfterExpanding = false;
                // The static is copied once so a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    resultId = playlist.id;

                    // Each id defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set the later
                    // savePlaylist call rejects it and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the current playlist's id, title, path and
                            // directory fields, so the built result keeps the same storage
                            // locations.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.filesDir = playlist.filesDir;
                                expander.descriptionsDir = playlist.descriptionsDir;
                                expander.titlesDir = playlist.titlesDir;
                                expander.typeDir = playlist.typeDir;
                                expander.path = playlist.path;
                                result = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                }

                // Outcomes are checked in order: no playlist, expander cancelled, a built result,
                // otherwise an error carrying the playlist id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                } else if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, resultId);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the snapshot that was expanded, before currentPlaylist is
                    // replaced by the result.
                    AudioService.onPlaylistExpanded(playlist);

                    if (result != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = result;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save follows the expanded broadcast, so receivers see EXPANDED first and
                    // then SAVING and SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(result, intent.getStringExtra(EXTRA_FILENAME));
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, resultId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, so this only makes it visible earlier.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns null when the loader is cancelled or fails, when the file is stale, missing or
     * unreadable. The clock is read before load, so age is measured from the request: read at
     * 100,000,000 with a timestamp of 10,000,000 gives 90,000,000, above the 86,400,000 default,
     * so STALE. A timestamp later than the clock gives a negative age, also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long loadedFrom = System.currentTimeMillis();
                loader.load(Audio34198_PlaylistManager.this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                } else {
                    long ageMillisecs = loadedFrom - loader.timestamp;
                    // A non-positive maximum age disables the staleness check
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0
                                || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }

                    // Only a fresh load sets FRESH and notifies AudioService.
                    result = loader.getPlaylist(Audio34198_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Replaces the loader field with one built around the playlist, which is why onDestroy leaves
     * loaders alone while SAVING. A null playlist, a null or empty filename, or an IOException all
     * fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call from another component right after this
     * sees the new value; calls come from the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * These helpers read persisted preferences, so they reflect the last status written even after
     * the service has stopped; if the process dies mid-load, LOADING remains until the next
     * setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.EXPANDING;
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
     * Passes a maximum age of 0, so loads started from this intent never report STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, (Uri) null,
                context, Audio34198_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(Audio34198_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Sends the current status name, so callers set the status before calling; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every request and broadcast action string begins with this prefix; the extra keys do not,
     * since they omit the Audio34198 segment.
     */
    public static String getPrefix() {
        return "com.dalvitix.dev3.englishaudiobible.Audio34198.PlaylistManager.";
    }
}
