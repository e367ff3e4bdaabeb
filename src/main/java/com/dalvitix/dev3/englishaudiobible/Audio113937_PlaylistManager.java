/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread, and
 * reports each outcome to in-process receivers through local broadcasts. A load reads a saved
 * playlist through a loader, accepts it only if its timestamp is within the requested age, and
 * makes it the shared current playlist. An expand builds a new playlist from string-array
 * resources on top of the current one and can save it afterwards; a save writes the current
 * playlist to a named file. Each step records its progress in a status field that setStatus also
 * persists to shared preferences, so other components can query it through the static read
 * helpers. A cancel request is handled in onStartCommand: it flags the running loader or expander
 * and stops the service.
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

public class Audio113937_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio113937.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio113937.PlaylistManager.broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";

    private static final String PREFERENCES_NAME = "com.dalvitix.dev3.englishaudiobible.Audio113937.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";

    /**
     * Holds the playlist last loaded or expanded; static, so it outlives each service instance and
     * can be read by other components through the accessors below.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set on the main thread by a cancel request and read on the worker thread, hence volatile;
     * nothing resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander in use are kept in fields so that onStartCommand and onDestroy, on
     * the main thread, can cancel them while the worker thread runs them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager localBroadcast;

    /**
     * Last value given to setStatus; failure and not-loaded broadcasts copy its name into their
     * status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio113937_PlaylistManager() {
        super("Audio113937_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist p) {
        Audio113937_PlaylistManager.currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return Audio113937_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a save in progress is left to finish
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request instead of waiting behind
        // it.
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
                stopSelf();
            }
        }
        // The cancel intent is still queued, but onHandleIntent has no branch for that action, so
        // it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                // buildLoadIntent passes 0, which turns the age check off in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A missing or empty filename fails before any loader is created; the error
                // broadcast then carries ERROR_LOADING and, for a null name, no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself; if the loader
                // reports that it was cancelled or has failed, null comes back and the status is
                // left at LOADING.
                Playlist p = loadPlaylist(filename, maxAge);

                // Checked after the load, so a cancel that arrives mid-load suppresses the loaded
                // broadcast even when a playlist was read. The expander field may still hold one
                // from an earlier expand in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (p != null) {
                    if (p != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist changes only on success, and before the broadcast is
                        // sent, so receivers that call getCurrentPlaylist see the new one.
                        currentPlaylist = p;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        localBroadcast.sendBroadcast(broadcast);
                    }
                } else {
                    // The status extra tells receivers why nothing was loaded, for example STALE
                    // for a file older than the age limit or NOT_FOUND for a missing file.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcast.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion extends the shared current playlist; without one there is nothing to
                // extend, so the request fails at once.
                Playlist p = currentPlaylist;
                String oldPlaylistId = null;
                if (p != null) {
                    oldPlaylistId = p.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                // All four IDs must be supplied. A missing extra defaults to 0, which is not a
                // valid resource ID, so getStringArray would throw.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving here. A null filename passes this test, but
                // savePlaylist rejects it and reports ERROR_SAVING.
                boolean saveAfter = (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist result = null;
                // A cancel that arrives before expansion starts aborts with CANCELLED_EXPANDING
                // and reports the id of the current playlist.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, p.id);
                    return;
                } else if (p != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The expander is stored in the field before expanding so that a cancel on
                        // the main thread can reach it. Title, author, description, image and path
                        // are copied from the current playlist so the result keeps them.
                        expander = new Playlist.PlaylistExpander(p.id, p.title);
                        if (expander != null) {
                            final String[] files = r.getStringArray(filesResId);
                            final String[] titles = r.getStringArray(titlesResId);
                            final String[] descriptions = r.getStringArray(descriptionsResId);
                            final String[] trackTypes = r.getStringArray(trackTypesResId);
                            expander.title = p.title;
                            expander.author = p.author;
                            expander.description = p.description;
                            expander.image = p.image;
                            expander.path = p.path;
                            result = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after expand returns because a cancel can arrive during expansion; a
                // cancelled result is dropped and the current playlist is left unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, oldPlaylistId);
                    return;
                }

                if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given p, the playlist that was current before expansion;
                    // result becomes current just below.
                    AudioService.onPlaylistExpanded(p);
                    if (result != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        localBroadcast.sendBroadcast(broadcast);
                    }
                    // With saving, the status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING,
                    // and the saved broadcast follows the expanded one.
                    if (saveAfter) {
                        savePlaylist(result, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, oldPlaylistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; a null playlist or a missing filename ends
                // in ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the time the read takes does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // only load the playlist if it's not too old
                long age = now - loader.timestamp;
                // Example: with an age limit of 86,400,000 ms and a file stamped 90,000,000 ms
                // before now, age 90,000,000 exceeds the limit, so the status is STALE and null is
                // returned. A negative age, from a timestamp in the future, is also stale, and a
                // limit of 0 or less skips the check.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified only for a fresh playlist.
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
     * Wraps the playlist in a loader that does the writing. Because the loader field is replaced
     * and the status is SAVING, onDestroy leaves the save to finish.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // A successful save returns early so the error path below runs only on rejected
                // input or an IOException.
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                localBroadcast.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists its name. commit writes synchronously, so a
     * readStatus call from another component sees the new value as soon as this returns; the cost
     * falls on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences shared = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (shared != null) {
            final SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences shared = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (shared != null && shared.contains(PREFERENCES_STATUS)) {
            final String storedStatus = shared.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(storedStatus);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio113937_PlaylistManager.ACTION_LOAD, null, context, Audio113937_PlaylistManager.class);
        intent.putExtra(Audio113937_PlaylistManager.EXTRA_FILENAME, filename);
        // An age limit of 0 turns the age check off, so the playlist loads however old it is.
        intent.putExtra(Audio113937_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status extra comes from the field, so callers set the status first. A null filename or
     * id is left out of the broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcast.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
