/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome through local broadcasts. Progress is recorded as a PlaylistStatus, both in memory
 * and in SharedPreferences. The static currentPlaylist links the steps: a load sets it, an expand
 * reads it and replaces it with the expanded result, and a save writes it out. ACTION_CANCEL is
 * acted on in onStartCommand on the main thread, so it can flag the running loader or expander
 * before queued work reaches it. Static helpers let other components read the persisted status
 * without binding to the service.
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

public class Audio34203_PlaylistManager extends IntentService {
    // Define actions
    static public String getActionPrefix() { return "com.dalvitix.dev3.englishaudiobible.Audio34203.PlaylistManager."; }

    /**
     * Actions handled in onHandleIntent; ACTION_CANCEL is handled in onStartCommand instead, so it
     * can reach work that is already running.
     */
    static public final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static public final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static public final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static public final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Define broadcasts
    static public final String BCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this process get them, and
     * each one carries CATEGORY_DEFAULT.
     */
    static public final String BCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static public final String BCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static public final String BCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static public final String BCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Define extras
    static public final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    static public final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    static public final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    static public final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * If a load intent omits this extra, one day (86,400,000 ms) is used. A value of zero or less
     * turns off the age check, which is what createLoadIntent sends.
     */
    static public final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the expand intent's filename extra is not the empty string.
     */
    static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus name that was current when an error or not-loaded broadcast was
     * sent.
     */
    static public final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";

    // The action prefix without its trailing dot
    static private final String PREFS_NAMESPACE = getActionPrefix().substring(0, getActionPrefix().length() - 1);
    /**
     * setStatus writes the enum name under this key, and getStatus reads it back.
     */
    static private final String PREFS_FIELD_STATUS = "STATUS";

    // Volatile fields
    volatile private Playlist.PlaylistLoader playlistStore;
    /**
     * volatile because the worker thread creates these objects while onStartCommand and onDestroy
     * cancel them from the main thread.
     */
    volatile private Playlist.PlaylistExpander playlistBuilder;
    /**
     * Only ever set to true, so every later load or expand handled by this service instance
     * reports cancellation.
     */
    volatile private boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; error broadcasts report its name.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives each service instance and other components can reach it
     * through the accessors below.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio34203_PlaylistManager() {
        super("Audio34203_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate, which runs before any intent is delivered to onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader object is doing the writing, so it is left alone; otherwise a
        // pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isRunning() || playlistStore.isPending())
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
            final String action = intent.getAction();
            // Runs on the main thread while onHandleIntent may be busy. It sets the flags that the
            // worker checks after each load or before each expand.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                // The intent is still passed to super below, so it is queued and later reaches the
                // empty ACTION_CANCEL branch in onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // When an intent is received by this Service, this method
        // is called on a worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) { // Load the playlist from the specified filename and max age.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // One day.
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation overrides the result: even a playlist that loaded is discarded
                    // and reported as CANCELLED_LOADING. By then loadPlaylist may already have set
                    // FRESH and notified AudioService.
                    if (cancelled || (((playlistStore != null) && playlistStore.isCancelled())
                            || ((playlistBuilder != null) && playlistBuilder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) { // Just to be sure
                            Intent bcast = new Intent();
                            bcast.setAction(BCAST_PLAYLIST_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending, so receivers that call getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;

                            bcast.putExtra(EXTRA_FILENAME, filename);
                            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(bcast);
                        }
                    } else {
                        Intent bcast = new Intent();
                        bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Holds whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                        // still LOADING when the loader failed or was cancelled without throwing.
                        bcast.putExtra(EXTRA_STATUS, status.name());
                        bcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(bcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) { // Expand the specified currentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                // The local snapshot shadows the static field, so the whole expansion works on one
                // playlist even if the field changes meanwhile.
                final Playlist currentPlaylist = Audio34203_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // The four extras must name string-array resources. They are read as parallel
                    // arrays and passed to expand in the order files, titles, descriptions, track
                    // types.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename forces false. A null filename still reads the flag,
                    // and savePlaylist would then report ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion started returns at once, without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The constructor takes only id and title, so the remaining metadata
                            // is copied onto the builder next to carry it into the expanded
                            // playlist.
                            this.playlistBuilder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (this.playlistBuilder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                playlistBuilder.description = currentPlaylist.description;
                                playlistBuilder.author = currentPlaylist.author;
                                playlistBuilder.category = currentPlaylist.category;
                                playlistBuilder.language = currentPlaylist.language;
                                playlistBuilder.path = currentPlaylist.path;

                                // build() on the expander returned by expand produces the new
                                // playlist.
                                Playlist.PlaylistExpander pb = this.playlistBuilder.expand(files, titles, descriptions, trackTypes);
                                expandedPlaylist = pb.build();
                            } else
                                expandedPlaylist = null;
                        } else
                            expandedPlaylist = null;
                    } else
                        expandedPlaylist = null;

                    // Cancellation during expand takes precedence over any playlist that was
                    // built.
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the snapshot taken before expansion, because the
                        // static field is replaced only below.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expandedPlaylist != null) { // Just to be sure
                            Intent bcast = new Intent();
                            bcast.setAction(BCAST_PLAYLIST_EXPANDED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio34203_PlaylistManager.currentPlaylist = expandedPlaylist;
                            bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bcast);
                        }

                        // Runs after the expanded broadcast. savePlaylist then moves the persisted
                        // status to SAVING and on to SAVED or ERROR_SAVING, so EXPANDED does not
                        // stay as the final status.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist to expand, the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) { // Save the currentPlaylist to the specified filename.
                // Saves whatever currentPlaylist holds when this intent is handled; savePlaylist
                // sets SAVING again on its own success path.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Loads the playlist from the specified filename and max age.
     *
     * @param filename The name of the playlist file to load
     * @param maxAgeMillisecs The maximum age for the last-modified date on the file to load (in milliseconds).
     * @return the loaded playlist, or null if the file could not be loaded or is stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null unless the file loads uncancelled, without failure, and within the age
        // limit; the status records which case happened.
        Playlist playlist = null;
        // Stored in the field so onStartCommand and onDestroy can cancel this load.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so a slow read does not count toward the
                // file's age.
                final long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // If the loader was cancelled or failed without throwing, null is returned and the
                // status stays LOADING.
                if ((!playlistStore.isCancelled()) && (!playlistStore.hasFailed())) {
                    long ageMillisecs = currentTime - playlistStore.timestamp;
                    // Example: with a limit of 86,400,000 and a file written two hours ago, age
                    // 7,200,000 passes and the result is FRESH. A timestamp in the future gives a
                    // negative age, which is STALE unless the limit is zero or less.
                    if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // Caught before IOException because it is a subclass, so a missing file reports
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success returns early after the SAVED broadcast; every other path falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null) {
            if ((filename != null) && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // The loader object also does the writing. onDestroy leaves it alone while the
                // status is SAVING.
                playlistStore = new Playlist.PlaylistLoader(playlist);
                if (playlistStore != null) {
                    try {
                        playlistStore.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);

                        Intent bcast = new Intent();
                        bcast.setAction(BCAST_PLAYLIST_SAVED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcast);
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Persists the specified status to storage and sets the in-memory variable.
     * @param newStatus The new status of the Playlist.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // commit() writes synchronously on the calling worker thread, so getStatus in another
        // component sees the new value as soon as this returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAMESPACE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_FIELD_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Retrieves and returns the last status that was persisted to storage.
     * @param context The context to use to get the SharedPreferences.
     * @return The persisted status, or PlaylistStatus.UNKNOWN otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reading from preferences rather than the field lets callers see the status without a
        // service instance. valueOf would throw for a stored name that is not a PlaylistStatus
        // constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAMESPACE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_FIELD_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_FIELD_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Retrieves information about whether a playlist is currently being expanded.
     * @param context The context to use to get the shared preferences to retrieve the status.
     * @return Whether the persisted status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Retrieves information about whether a playlist is currently being loaded or expanded.
     * @param context The context to use to get the shared preferences to retrieve the status.
     * @return Whether the persisted status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * True while the persisted status is SAVING or EXPANDING, the two states in which the stored
     * playlist file may be about to change.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * A maximum age of 0 turns off the staleness check, so any existing readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio34203_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status name is read from the in-memory field, so callers set the failing status first.
     * The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction(BCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);

        bcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            bcast.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(bcast);
    }
}
