/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the intent action: loading goes through
 * loadPlaylist, expanding builds a Playlist.PlaylistExpander from four string-array resources
 * named in the extras, and saving goes through savePlaylist, optionally right after an expand. The
 * static currentPlaylist carries a result from one step to the next and to callers. setStatus
 * mirrors each status change into shared preferences, where other components poll it through
 * getStatus and its helpers. Cancel intents are acted on in onStartCommand on the main thread, so
 * they can reach a loader or expander while an earlier intent is still being handled.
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

public class Audio113945_PlaylistManager extends IntentService {

    /**
     * Shared by the action and broadcast names, and exposed through getActionPrefix.
     */
    static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio113945.PlaylistManager.";
    /**
     * Preferences file and key where setStatus stores the status name; getStatus turns it back
     * into a PlaylistStatus with valueOf.
     */
    static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio113945.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    // Broadcast fields
    private LocalBroadcastManager broadcastManager;
    /**
     * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers
     * inside this app must match both the action and that category.
     */
    static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Carries EXTRA_STATUS, and EXTRA_FILENAME or EXTRA_PLAYLIST_ID only when the failing step
     * knew them.
     */
    static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    /**
     * Sent when loading finished uncancelled but returned no playlist; its status extra is
     * NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when the loader reported failure without
     * throwing.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    // Action fields
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Acted on in onStartCommand; by the time it reaches onHandleIntent there is nothing left to
     * do.
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extra keys use a different prefix from the action names, so they must always be read through
     * these constants.
     */
    static final String EXTRA_PREFIX = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Absent means one day; zero or a negative value turns the staleness check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // The playlist that expanding and saving act on.
    // It is replaced whenever a playlist has been loaded or expanded.
    private static Playlist currentPlaylist = null;

    // Info about the last playlist operation
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Information about the last loading/expanding/saving attempt
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Used both to load and to save; each operation replaces it, and onDestroy and the cancel path
     * act on whichever one is stored.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set only by a cancel intent and never cleared, so later load or expand intents handled by
     * the same service instance also end as cancelled.
     */
    private volatile boolean cancelRequested = false;

    public Audio113945_PlaylistManager() {
        // The string names the IntentService worker thread.
        super("Audio113945_PlaylistManager");
    }

    /**
     * Set the current playlist to the given value
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Expand and save act on whatever playlist this holds when their intent is handled, so
        // setting it between the two changes what gets saved.
        currentPlaylist = playlist;
    }

    /**
     * Get the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every outcome path broadcasts through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, so a load
        // stops while a save is left to finish; an unfinished expander is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending()
                || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending()
                || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs for each start before the intent is queued, so a cancel reaches the loader
            // and expander while onHandleIntent is still busy with earlier work.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                this.stopSelf();
            }
        }
        // Queues the intent, the cancel one included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set the status since the activity will be checking the
                // status of the playlist manager.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L); // 1 day by default

                // No file given or the file name is empty?
                Playlist playlist = null;
                // A missing or empty name ends the load at once; broadcastError leaves out a null
                // filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Start loading the playlist
                playlist = loadPlaylist(filename, maxAgeMS);

                // Quit if loading or expanding was cancelled.
                if (cancelRequested
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Loader, expander or cancel flag can each mark cancellation; an expander left
                    // cancelled by an earlier expand on this instance also makes this load end as
                    // cancelled.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Either pass the loaded playlist or report that none was loaded
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so a receiver calling getCurrentPlaylist
                        // sees the new playlist; the status stays FRESH as loadPlaylist left it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Lets receivers tell a missing file from a stale or unreadable one.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A snapshot, so a later change to the static field does not switch playlists
                // halfway through an expand.
                final Playlist playlistToExpand = currentPlaylist;

                // Nothing to expand?
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;
                String playlistId = null;
                String playlistFilename = null;

                // Get the playlistId before it has been expanded
                playlistId = playlistToExpand.id;

                // Get the resource IDs and filename
                int playlistFilesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // Each id defaults to 0; Resources.getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must
                // supply all four.
                int playlistTitlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int playlistDescriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int playlistTrackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns saving off; a null name keeps the flag, and savePlaylist
                // then reports ERROR_SAVING.
                if ("".equals(playlistFilename))
                    saveAfterExpanding = false;

                // Cancelled already?
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    // Retrieve the resources that have
                    // the list of files and essential info to expand the playlist.
                    Resources res = null;
                    res = getResources();
                    if (res != null) {
                        // Stored in the field before expanding so onStartCommand or onDestroy can
                        // cancel it mid-expand.
                        playlistExpander
                                = new Playlist.PlaylistExpander(
                                playlistToExpand.id,
                                playlistToExpand.title);
                        if (playlistExpander != null) {
                            String[] playlistFiles = res.getStringArray(playlistFilesResID);
                            String[] playlistTitles = res.getStringArray(playlistTitlesResID);
                            String[] playlistDescriptions = res.getStringArray(playlistDescriptionsResID);
                            String[] playlistTrackTypes = res.getStringArray(playlistTrackTypesResID);

                            // Copy the required objects
                            playlistExpander.settings = playlistToExpand.settings;
                            playlistExpander.properties = playlistToExpand.properties;
                            playlistExpander.extras = playlistToExpand.extras;
                            playlistExpander.options = playlistToExpand.options;
                            playlistExpander.path = playlistToExpand.path;

                            // The four arrays are passed in the same order and presumably line up
                            // item by item; build turns the expander state into a new Playlist.
                            playlist = playlistExpander
                                    .expand(playlistFiles,
                                            playlistTitles,
                                            playlistDescriptions,
                                            playlistTrackTypes)
                                    .build();
                        }
                    }
                }

                // Cancelling?
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // The id saved before expansion is reported, since the expanded playlist may
                    // not exist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told about the playlist as it was before expansion, not
                    // about the new one.
                    AudioService.onPlaylistExpanded(playlistToExpand);

                    // Create an intent with broadcast result
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later ACTION_SAVE
                        // writes the expanded version.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Save the playlist?
                    if (saveAfterExpanding) {
                        // Status moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING,
                        // and a save broadcast follows the expanded one.
                        savePlaylist(playlist, playlistFilename);
                    }
                }
                // Something went wrong?
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current now; with nothing loaded or expanded this ends as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist from the given file.
     * Returns null if the file is missing, unreadable or older than maxAgeMS.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;
        // Kept in the field so cancel and onDestroy can mark it while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {

            try {
                // Time for checking if the file is too old to be fresh.
                long now = System.currentTimeMillis();

                // Load the playlist.
                playlistLoader.load(this, filename);

                // Cancelled or failed?
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Leave the status as it is
                } else {
                    // Playlist is too old?
                    // This check must be run after loading the playlist data.
                    final long last_modified = playlistLoader.timestamp;
                    // now was taken before loading, so load time does not count toward age.
                    // Example: maxAgeMS 86400000 and a timestamp 25 hours earlier gives age
                    // 90000000, which is STALE and returns null; a timestamp in the future gives a
                    // negative age, also STALE; maxAgeMS 0 accepts any age.
                    long age = now - last_modified;
                    if (maxAgeMS > 0
                            && (age < 0
                            || age > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                    } else // Keep using the loaded playlist
                    {
                        // The only path that returns a playlist, and the only one that sets FRESH.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; a missing file is reported
                // apart from read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Validates its inputs, saves through a new PlaylistLoader, then broadcasts PLAYLIST_SAVED on
     * success or an error otherwise; every exit leaves the status SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null
                || playlistFilename == null
                || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Create the PlaylistLoader to save the playlist
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        // Save the playlist
        try {
            // Any IOException skips the success broadcast and falls through to the error path
            // below.
            playlistLoader.save(this, playlistFilename);

            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
            broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Something went wrong if it gets to here
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Only the filename is reported; the playlist id is not included in save errors.
        broadcastError(playlistFilename, null);
    }

    /**
     * The field serves this instance; the preferences copy lets activities see progress without
     * binding to the service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a reader polling right after this call already
                // sees the new status.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = contextWrapper.getSharedPreferences(Audio113945_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads preferences on each call, so the answer reflects the last status written by any
        // instance.
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = Audio113945_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = Audio113945_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(Audio113945_PlaylistManager.ACTION_LOAD, null,
                context, Audio113945_PlaylistManager.class);
        intent.putExtra(Audio113945_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        // Max age 0 turns off the staleness check, so any existing file is loaded however old it
        // is.
        intent.putExtra(Audio113945_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status extra is read from the field at send time, so each caller sets the error status
     * before calling.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
