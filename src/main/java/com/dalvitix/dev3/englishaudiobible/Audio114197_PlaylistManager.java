/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by action strings built from a common prefix. Each path first records an
 * in-progress status through updateStatus, which writes both the volatile field and a shared
 * preferences entry, so the static getStatus helpers can read it from any context. Outcomes go out
 * as local broadcasts: a success broadcast per action, or an ERROR broadcast carrying the current
 * status name plus a filename or playlist id. A CANCEL request is acted on in onStartCommand on
 * the main thread, where it sets a flag and cancels the active loader or expander; the worker
 * checks these once its own step returns. The static current playlist is shared across instances:
 * load and expand replace it, while expand and save read it.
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

// The manager service loads, expands and saves playlists on the IntentService worker thread,
// reports results through local broadcasts and records its status in shared preferences.
//
// Note: The recorded status describes the operation in progress or its outcome; for example,
// LOADING means "in the process of loading" and EXPANDING means "in the process of expanding".
public class Audio114197_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to updateStatus. It is volatile because onDestroy and
     * onStartCommand read it on the main thread while the worker writes it; error broadcasts
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The same field holds the loader for loading and for saving, which is why onDestroy checks
     * the status before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent. LOAD checks it after loading, and EXPAND checks it before
     * expanding.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives each service instance. It is written by onPlaylistLoaded,
     * onPlaylistExpanded and setCurrentPlaylist.
     */
    static private Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Audio114197_PlaylistManager() {
        super("Audio114197_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager reach receivers registered in the same app process
        // only.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written and is left alone; a loader
        // that is still loading is marked cancelled. A running or pending expander is always
        // cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent newIntent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while the worker is still busy. The intent is still passed to super and reaches
        // onHandleIntent, which ignores it.
        if (newIntent != null) {
            final String action = newIntent.getAction();
            // Cancel/stop any work.
            if ((getActionPrefix()+Action.CANCEL).equals(action)) {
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
        return super.onStartCommand(newIntent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // Load a saved playlist.
            if ((getActionPrefix()+Action.LOAD).equals(action)) {

                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Extra.FILENAME);
                // The default is 24 hours, 60*60*24*1000 = 86,400,000 ms. createLoadIntent passes
                // 0, which turns off the age check in loadPlaylist.
                final long maxAgeMillis = intent.
                        getLongExtra(Extra.MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);

                // A null or empty filename skips loading. It records ERROR_LOADING, and the error
                // broadcast then carries no filename extra.
                if ( filename != null && ! "".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation outranks the load result, so a playlist that did load is
                    // dropped and CANCELLED_LOADING replaces the status loadPlaylist recorded. The
                    // expander checked here may be left over from an earlier EXPAND.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        onPlaylistLoaded(playlist, filename);
                    } else {
                        onPlaylistNotLoaded(filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            // Expand the current playlist with array resources.
            } else if ((getActionPrefix()+Action.EXPAND).equals(action)) {

                updateStatus(PlaylistStatus.EXPANDING);

                // Works on a snapshot, so a setCurrentPlaylist call during expansion does not
                // change the playlist being expanded.
                Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist != null) {
                    String playlistId = existingPlaylist.id; // Id of the playlist we can expand.

                    // A missing extra gives id 0, which getStringArray cannot resolve; it then
                    // throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Extra.FILENAME);     // For potential saving.
                    // Saving also requires the flag. A null filename passes this test, but
                    // savePlaylist rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = ( ! "".equals(filename) &&
                            intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false) );

                    Playlist playlist = null; // Only set if expansion succeeds

                    // When cancelled before any work starts, the request ends with
                    // CANCELLED_EXPANDING and an error naming the existing playlist id.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else if (existingPlaylist != null) {

                        Resources resources = getResources(); // Resources to expand from.
                        if (resources != null) {
                            // The expander takes the id, title, path, prefix, extension and suffix
                            // of the existing playlist, so the expanded playlist keeps them. The
                            // four arrays are passed in the order files, titles, descriptions,
                            // types.
                            expander = new Playlist.PlaylistExpander(
                                    existingPlaylist.id, existingPlaylist.title);
                            if ( expander != null) {
                                String[] minimumTrackFilePaths = resources.getStringArray(filesResId);
                                String[] minimumTrackTitles = resources.getStringArray(titlesResId);
                                String[] minimumTrackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] minimumTrackTypes = resources.getStringArray(trackTypesResId);

                                expander.path = existingPlaylist.path;
                                expander.prefix = existingPlaylist.prefix;
                                expander.extension = existingPlaylist.extension;
                                expander.suffix = existingPlaylist.suffix;
                                playlist = expander.expand(
                                        minimumTrackFilePaths,
                                        minimumTrackTitles, minimumTrackDescriptions, minimumTrackTypes)
                                        .build();
                            }
                        }

                    }
                    // A cancel from onStartCommand during expand() outranks a built playlist, so
                    // currentPlaylist is not replaced.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        onPlaylistExpanded(playlist, existingPlaylist, saveAfterExpanding, filename);
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            // Save the current playlist.
            } else if ((getActionPrefix()+Action.SAVE).equals(action)) {

                // Saves whatever currentPlaylist holds. savePlaylist records SAVING again and
                // reports ERROR_SAVING when the playlist is null.
                updateStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(Extra.FILENAME);

                savePlaylist(currentPlaylist, filename);

            // Cancel/stop any work.
            } else if ((getActionPrefix()+Action.CANCEL).equals(action)) {
                // Handled by onStartCommand.
            }
        }
    }


    // --
    // Loading

    // Load a playlist from disk, validating it, and updating the current status.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // The loader is stored in the field before load runs, so onStartCommand and onDestroy can
        // cancel it mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is this timestamp minus loader.timestamp. For example, with a max age of
                // 86,400,000 ms, a file saved 90,000,000 ms earlier is STALE. A negative age,
                // meaning a saved time in the future, is also STALE. A max age of 0 skips the
                // test.
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename); // Runs on background thread
                boolean cancelledBeforeBuild = loader.isCancelled();
                // On cancel or failure no playlist is built and null is returned. The status stays
                // LOADING here, and the caller decides what to report.
                if (cancelledBeforeBuild || loader.hasFailed()) {
                    // Nothing to build.
                } else if (maxAgeMillis > 0 &&
                        ((timestamp - loader.timestamp) < 0 ||
                                (timestamp - loader.timestamp) > maxAgeMillis)) {
                    updateStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onPlaylistLoaded broadcasts to the app.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to record NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
             } catch (IOException ioex) {
                ioex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist sees the
     * new playlist.
     */
    private void onPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {

            Intent messageIntent = new Intent();
            messageIntent.setAction(getActionPrefix()+Action.PLAYLIST_LOADED);
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            messageIntent.putExtra(Extra.FILENAME, filename);
            messageIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(messageIntent);
        }
    }

    /**
     * The status extra lets receivers tell why loading failed, for example STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private void onPlaylistNotLoaded(String filename) {

        Intent messageIntent = new Intent();
        messageIntent.setAction(getActionPrefix()+Action.PLAYLIST_NOT_LOADED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(Extra.STATUS, status.name());
        messageIntent.putExtra(Extra.FILENAME, filename);

        localBroadcastManager.sendBroadcast(messageIntent);
    }


    // ---
    // Expanding

    private void onPlaylistExpanded(Playlist playlist, Playlist replacedPlaylist, boolean save, String filename) {
        // EXPANDED is recorded first and AudioService is given the replaced playlist. The save,
        // when requested, then moves the status on to SAVING and SAVED or ERROR_SAVING after the
        // broadcast.
        updateStatus(PlaylistStatus.EXPANDED);

        AudioService.onPlaylistExpanded(replacedPlaylist);

        if (playlist != null) {
            Intent messageIntent = new Intent();
            messageIntent.setAction(getActionPrefix()+Action.PLAYLIST_EXPANDED);
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            messageIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(messageIntent);
        }
        if (save) {
            savePlaylist(playlist, filename);
        }
    }


    // ---
    // Saving

    private void savePlaylist(Playlist playlist, String filename) {

        // Only success returns early. A null playlist, an empty filename or an IOException all
        // fall through to ERROR_SAVING and an error broadcast.
        if (playlist != null) {
            if (filename != null && ! "".equals(filename)) {

                updateStatus(PlaylistStatus.SAVING);

                // Stored in the shared loader field while the status is SAVING, so onDestroy will
                // not cancel this save.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename); // Runs on background thread
                        updateStatus(PlaylistStatus.SAVED);

                        Intent messageIntent = new Intent();
                        messageIntent.setAction(getActionPrefix()+Action.PLAYLIST_SAVED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        messageIntent.putExtra(Extra.FILENAME, filename);

                        localBroadcastManager.sendBroadcast(messageIntent);

                        return;
                    } catch (IOException ioex) {
                        ioex.printStackTrace();
                    }
                }

            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    // ---
    // Status

    private void updateStatus(PlaylistStatus newStatus) {

        // The field is set before preferences are touched, so later broadcasts report this status
        // even if preferences are unavailable. commit writes synchronously, so a getStatus call
        // right after this returns sees the new value.
        status = newStatus; // Set the object's value first.

        SharedPreferences prefs = getSharedPreferences(
                getPlaylistManagerSharedPreferencesFileName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Status.STATUS, newStatus.name());
                editor.commit(); // Do this synchronously
            }
        }
    }


    // Get the status of the playlist manager (among all instances) from shared preference. Will be:
    // * UNKNOWN if no status has been recorded
    // * the last status recorded otherwise.
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                getPlaylistManagerSharedPreferencesFileName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Status.STATUS)) {
                // The default is unreachable because contains was checked first. valueOf throws
                // IllegalArgumentException for a stored name that is not a PlaylistStatus.
                String value = prefs.getString(Status.STATUS, PlaylistStatus.UNKNOWN.name());
                newStatus = PlaylistStatus.valueOf(value);
            }
        }
        return newStatus;
    }


    // --
    // Convenience methods for getting the status of the playlist manager.

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True only while a load or expand is recorded as in progress. A finished or failed one has
     * already replaced the status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    // --
    // Convenience methods for specific actions

    static Intent createLoadIntent(Context context, String filename) {
        // The age is put as a long so that getLongExtra finds it, since an int extra would be
        // missed and the 24-hour default used. An age of 0 disables the staleness check.
        Intent intent = new Intent(getActionPrefix()+Action.LOAD,
                null, context, Audio114197_PlaylistManager.class);
        intent.putExtra(Extra.FILENAME, filename);
        intent.putExtra(Extra.MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }


    // --
    // Convenience methods for handling errors

    private void broadcastError(String filename, String idOfPlaylistWithError) {

        Intent messageIntent = new Intent();
        messageIntent.setAction(getActionPrefix() + Action.ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included; the filename and playlist id are added only when
        // non-null.
        messageIntent.putExtra(Extra.STATUS, status.name());
        if (filename != null) {
            messageIntent.putExtra(Extra.FILENAME, filename);
        }
        if (idOfPlaylistWithError != null) {
            messageIntent.putExtra(Extra.PLAYLIST_ID, idOfPlaylistWithError);
        }

        localBroadcastManager.sendBroadcast(messageIntent);
    }


    // --
    // Constants

    static public String getActionPrefix() {
        // The trailing dot separates the prefix from the Action constants appended to it, forming
        // full action strings for both requests and broadcasts.
        return "com.dalvitix.dev3.englishaudiobible.Audio114197.PlaylistManager.";
    }

    /**
     * The same file name is used by the instance writes in updateStatus and the static reads in
     * getStatus.
     */
    static private String getPlaylistManagerSharedPreferencesFileName() {
        return "com.dalvitix.dev3.englishaudiobible.Audio114197.PlaylistManager";
    }

    /**
     * The preference key holds the PlaylistStatus name as a string.
     */
    static private class Status {
        private static final String STATUS = "STATUS"; // Preference key for current status
    }

    /**
     * The action.* values are requests handled by this service; the broadcast.* values are sent
     * out as local broadcasts.
     */
    static private class Action {
        private static final String LOAD = "action.LOAD";
        private static final String CANCEL = "action.CANCEL";
        private static final String EXPAND = "action.EXPAND";
        private static final String SAVE = "action.SAVE";

        private static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
        private static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
        private static final String PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
        private static final String PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";

        private static final String ERROR = "broadcast.ERROR";
    }

    /**
     * Extra keys shared by request intents and outgoing broadcasts.
     */
    static private class Extra {
        private static final String STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
        private static final String PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
        private static final String FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
        private static final String MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
        private static final String SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        // Array resources for expanding the current playlist
        private static final String FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
        private static final String TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
        private static final String DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        private static final String TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    }
}
