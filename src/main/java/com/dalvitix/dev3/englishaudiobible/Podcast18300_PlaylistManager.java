/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a saved playlist through a
 * PlaylistLoader and keeps it only if its timestamp is within a maximum age. An expand rebuilds
 * the playlist already held in the static loadedPlaylist from four resource string arrays through
 * a PlaylistExpander, and can then save the result. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static readStatus helpers can report
 * progress without a service instance. A CANCEL request is handled on the main thread and flags
 * the current loader or expander, which the worker checks once the operation returns.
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

public class Podcast18300_PlaylistManager extends IntentService {
    /**
     * Request actions; onHandleIntent ignores an intent whose action matches none of them.
     */
    private static final String LOAD = "com.dalvitix.dev3.englishaudiobible.Podcast18300.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.dalvitix.dev3.englishaudiobible.Podcast18300.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.dalvitix.dev3.englishaudiobible.Podcast18300.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.dalvitix.dev3.englishaudiobible.Podcast18300.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
     * all five share the prefix returned by getActionPrefix.
     */
    private static final String PLAYLIST_LOADED_BROADCAST = "com.dalvitix.dev3.englishaudiobible.Podcast18300.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.dalvitix.dev3.englishaudiobible.Podcast18300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.dalvitix.dev3.englishaudiobible.Podcast18300.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.dalvitix.dev3.englishaudiobible.Podcast18300.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = "com.dalvitix.dev3.englishaudiobible.Podcast18300.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use the prefix without the Podcast18300 segment, so getActionPrefix does not
     * match them.
     */
    private static final String FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
    private static final String FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file whose single "STATUS" key holds the last status name written by
     * setStatus.
     */
    private static final String PREFERENCES_NAME = "com.dalvitix.dev3.englishaudiobible.Podcast18300.PlaylistManager";

    public static String getActionPrefix() { return "com.dalvitix.dev3.englishaudiobible.Podcast18300.PlaylistManager.";}

    /**
     * Static, so it outlives each service instance; the load and expand broadcasts set it, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist loadedPlaylist;

    static void setLoadedPlaylist(Playlist loadedPlaylistIn) { loadedPlaylist = loadedPlaylistIn; }
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never cleared, so once it is set every later expand on this instance is
     * reported as cancelled.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Podcast18300_PlaylistManager() { super("Podcast18300_PlaylistManager"); }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent reaches onHandleIntent, so every broadcast method can
        // rely on this being set.
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so that a write in progress is not marked
        // cancelled; otherwise a pending or running load is cancelled by setting its state
        // directly.
        if (status != PlaylistStatus.SAVING && this.loader != null
            && (this.loader.isPending() || this.loader.isRunning())
        ) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here rather than in onHandleIntent because the worker takes intents one at a
            // time, so a queued cancel would run only after the current job had finished.
            if (CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    this.expander.cancel();
                }

                stopSelf(); // Cancel all requests
            }
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent has an empty branch for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME);
                // A missing extra defaults to 86,400,000 ms (24 hours); createLoadIntent always
                // sends 0, which accepts any age.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // broadcastError adds no FILENAME extra when the filename is null, so receivers
                // see only the ERROR_LOADING status.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Returns null when the playlist is stale, missing, unreadable or cancelled, with
                // the status already set to the reason.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // The expander is checked as well, and the fields persist across intents, so an
                // expander cancelled during an earlier EXPAND also turns this load into
                // CANCELLED_LOADING.
                if (cancelled || (this.loader != null && this.loader.isCancelled())
                    || (this.expander != null && this.expander.isCancelled())
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist here produces PLAYLIST_NOT_LOADED, carrying the status (for
                // example STALE or NOT_FOUND).
                broadcastPlaylistLoaded(filename, playlist);
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist held from an earlier load or expand; the intent
                // supplies only resource ids and save options.
                Playlist playlistIn = loadedPlaylist;
                if (playlistIn == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistIdIn = playlistIn.id;
                // Each id must name a string-array resource; the four arrays are passed to the
                // expander as parallel lists.
                final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(FILENAME);
                // Saving needs SAVE_AFTER_EXPANDING to be true and a filename other than empty; a
                // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                final Playlist playlist = expandPlaylist(
                        playlistIn, filesResId, titlesResId, descriptionsResId, trackTypesResId
                );
                // expandPlaylist has already set this status and sent the error when the cancelled
                // flag was set, so returning here avoids a second broadcast.
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    return;
                }

                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIdIn);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the input playlist, before the expanded one is
                    // broadcast.
                    AudioService.onPlaylistExpanded(playlistIn);
                    broadcastPlaylistExpanded(playlist);

                    if (shouldSave) {
                        // Runs on the same worker thread after the EXPANDED broadcast, and sends
                        // its own SAVED or ERROR broadcast.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistIdIn);
                }
            } else if (SAVE.equals(action)) {
                // Saves whatever loadedPlaylist currently holds; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (CANCEL.equals(action)) {

            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // A new loader for each call replaces the field, so CANCEL and onDestroy act on the
        // current load.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the time spent reading does not count
                // toward the playlist's age.
                final long then = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return null;
                }

                // A non-positive maximum age accepts a saved playlist of any age
                final long playlistAge = then - this.loader.timestamp;
                // Example: with a maximum of 86,400,000 and a saved timestamp 90,000,000 ms before
                // then, the age exceeds the maximum and the result is STALE; a timestamp after
                // then gives a negative age, which is also STALE.
                if (maxAgeMillis <= 0L || (playlistAge >= 0L && playlistAge <= maxAgeMillis)) {
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Only a fresh playlist is built and passed to AudioService; a stale one is
                    // never built.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch(FileNotFoundException fnex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private Playlist expandPlaylist(Playlist playlistIn, int filesResId, int titlesResId,
                                    int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;
        // The service-wide cancel flag stops expansion before any resources are read; the caller
        // detects this case through the status set here.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistIn.id);
        } else if (playlistIn != null) {
            Resources res = getResources();
            if (res != null) {
                // The expander gets the id and title; the remaining metadata is copied below so
                // the expanded playlist keeps it, and only the tracks come from resources.
                this.expander = new Playlist.PlaylistExpander(playlistIn.id, playlistIn.title);
                if (this.expander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);

                    this.expander.author = playlistIn.author;
                    this.expander.artworkUrl = playlistIn.artworkUrl;
                    this.expander.description = playlistIn.description;
                    this.expander.category = playlistIn.category;
                    this.expander.path = playlistIn.path;
                    this.expander.activityClassName = playlistIn.activityClassName;
                    // build() produces the new playlist from the expander's state once expand has
                    // taken the four parallel arrays.
                    expandedPlaylist = this.expander.expand(
                        files,
                        titles,
                        descriptions,
                        trackTypes
                    ).build();
                }
            }
        }
        return expandedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to the ERROR_SAVING report
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing and is kept in the field, where onDestroy
            // leaves it running while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error report that follows.
                return;
            } catch(IOException ioex) {
                ioex.printStackTrace();
            }
        }

        // Reached on invalid input or when the write throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus statusIn) {
        this.status = statusIn;
        SharedPreferences globalPreferences = getSharedPreferences(
            PREFERENCES_NAME, Context.MODE_PRIVATE
        );
        if (globalPreferences != null) {
            SharedPreferences.Editor editor = globalPreferences.edit();
            if (editor != null) {
                // Stored by enum name and parsed back with valueOf, so renaming a PlaylistStatus
                // constant makes an older stored value throw IllegalArgumentException in
                // readStatus.
                editor.putString("STATUS", statusIn.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusOut = PlaylistStatus.UNKNOWN;
        SharedPreferences globalPreferences = context.getSharedPreferences(
            PREFERENCES_NAME, Context.MODE_PRIVATE
        );

        // A missing key leaves the result as UNKNOWN.
        if (globalPreferences != null && globalPreferences.contains("STATUS")) {
            statusOut = PlaylistStatus.valueOf(
                globalPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }

        return statusOut;
    }

    /**
     * These read the persisted status, not the instance field, so they show the last value written
     * even after the service has stopped; for example, a service destroyed mid-expand still reads
     * as EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Explicit intent for this service; a maximum age of 0 accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(LOAD, null, context, Podcast18300_PlaylistManager.class);
        loadIntent.putExtra(FILENAME, filename);
        loadIntent.putExtra(MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * The static playlist is replaced before the broadcast, so receivers calling getLoadedPlaylist
     * already see the new one.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent notificationIntent = new Intent();
            notificationIntent.setAction(PLAYLIST_LOADED_BROADCAST);
            notificationIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            loadedPlaylist = playlist;
            notificationIntent.putExtra(FILENAME, filename);
            notificationIntent.putExtra(Podcast18300_PlaylistManager.PLAYLIST_ID, playlist.id);

            this.broadcaster.sendBroadcast(notificationIntent);
        } else {
            Intent notificationIntent = new Intent();
            notificationIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
            notificationIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            notificationIntent.putExtra(STATUS, status.name());
            notificationIntent.putExtra(FILENAME, filename);

            this.broadcaster.sendBroadcast(notificationIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent notificationIntent = new Intent();
            notificationIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            notificationIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            // The expanded playlist replaces the stored input before the broadcast, so a later
            // SAVE or EXPAND uses the expanded version.
            loadedPlaylist = playlist;
            notificationIntent.putExtra(Podcast18300_PlaylistManager.PLAYLIST_ID, playlist.id);

            this.broadcaster.sendBroadcast(notificationIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        // Nothing is sent for a null filename; savePlaylist calls this only after checking the
        // filename is not empty.
        if (filename != null) {
            Intent notificationIntent = new Intent();
            notificationIntent.setAction(PLAYLIST_SAVED_BROADCAST);
            notificationIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            notificationIntent.putExtra(FILENAME, filename);

            this.broadcaster.sendBroadcast(notificationIntent);
        }
    }

    /**
     * Always carries the current status name; the filename and playlist id are added only when not
     * null, so receivers must allow for either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction(ERROR_BROADCAST);
        notificationIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        notificationIntent.putExtra(STATUS, status.name());
        if (filename != null) { notificationIntent.putExtra(FILENAME, filename); }
        if (playlistId != null) { notificationIntent.putExtra(Podcast18300_PlaylistManager.PLAYLIST_ID, playlistId); }

        this.broadcaster.sendBroadcast(notificationIntent);
    }
}
