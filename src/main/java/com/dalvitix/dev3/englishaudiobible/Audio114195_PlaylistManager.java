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
 * IntentService that loads, expands and saves the current Playlist and reports the
 * results as local broadcasts.
 */
public class Audio114195_PlaylistManager extends IntentService {

    // The current Playlist, shared between this service and its callers.
    private static Playlist currentPlaylist = null;

    // The status of the most recent load, expand or save operation.  It is kept in memory
    // and also persisted in preferences so that other components can read it.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Set by the CANCEL action.
    private volatile boolean cancelRequested = false;

    // Kept in fields so that the CANCEL action and onDestroy can stop a running
    // load, save or expansion.
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Replaced on every load, save or expansion, so CANCEL and onDestroy only reach the most
     * recent store and expander.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Sends the results as local broadcasts.
    private LocalBroadcastManager broadcastManager;

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio114195_PlaylistManager() {
        super("Audio114195_PlaylistManager");
    }

    /**
     * Package visible method to set the current playlist.
     *
     * @param p The current Playlist.
     */
    static void setCurrentPlaylist(Playlist p)
    {
        // Static, so the playlist outlives any single service instance. onHandleIntent replaces it
        // after every successful load or expansion.
        currentPlaylist = p;
    }

    /**
     * Gets the currently loaded/expanded Playlist.
     *
     * @return The current Playlist or null if no playlist has been loaded yet.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here rather than in the constructor because the service context is only
        // attached by onCreate. Every broadcast in this class uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A store that is saving is left to finish. Only a load still in progress is marked
        // cancelled, through its state field.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // An expansion still in progress is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    /**
     * We handle the CANCEL action separate from the onHandleIntent function, as the
     * worker thread may be busy running the LOAD or EXPAND action which we're trying
     * to cancel.  After cancelling, stopSelf() is called.
     *
     * @param intent The intent from the {@link android.app.Activity} to cancel the
     *               currently running Intent.
     * @param flags Additional data about this start request. Currently either
     *              0, {@link #START_FLAG_REDELIVERY}, or
     *              {@link #START_FLAG_RETRY}.
     * @param startId A unique integer representing this specific request to
     *                start.  Use with {@link #stopSelfResult(int)}.
     *
     * @return see {@link #onStartCommand}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // We handle the CANCEL action here as the worker thread may be stuck
        // running the action which we're trying to cancel.
        if (intent != null) {
            // onStartCommand runs on the main thread while onHandleIntent runs on the worker
            // thread. The flags and fields written here are volatile so the worker sees them.
            final String action = intent.getAction();
            if (action != null && Audio114195_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Nothing in this class resets this flag. Every later LOAD or EXPAND handled by
                // this instance therefore reports a cancel.
                cancelRequested = true;

                // If a store or expander opperation was running, cancel it
                if (playlistStore != null) {
                    // The store is cancelled through its state field, the expander through
                    // cancel().
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                   this.playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which checks the store and expander
                // again.
                this.stopSelf();
            }
        }

        // Every intent, CANCEL included, is still queued for onHandleIntent. There the CANCEL
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions.
     *
     * @param intent The intent holding the action and its extras.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            // A null action matches none of the branches and is ignored.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // When the max age extra is absent it defaults to 86400000 ms, which is 24 × 60 ×
                // 60 × 1000.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename never reaches the store and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist sets the status itself: STALE, FRESH, NOT_FOUND or
                    // ERROR_LOADING.
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAge);

                    // A cancel request or a cancelled store or expander means the
                    // load was cancelled.
                    if (cancelRequested || (playlistStore != null && playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        // The cancel check comes before the null check, so a playlist loaded just
                        // before a cancel is discarded. A cancelled expander left over from an
                        // earlier EXPAND also counts.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The error carries the filename but no playlist id.
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Now that we loaded a valid Playlist, broadcast a Local Broadcast
                        // so that listeners can act on it.
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Audio114195_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the currentPlaylist before the broadcast, so an event
                            // listener can ask the PlaylistManager getCurrentPlaylist() during
                            // the broadcast.
                            Audio114195_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            // Listeners get the id and filename here; the playlist itself is
                            // available through getCurrentPlaylist().
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // No playlist was loaded, so send the STATUS back
                        final Intent broadcast = new Intent();
                        broadcast.setAction(Audio114195_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever status loadPlaylist left. A store that failed without
                        // throwing leaves LOADING here.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // The status must be set before broadcastError, which reads it.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding combines the current Playlist with the files, titles,
                // descriptions and track types from the given string array resources.
                final Playlist prePlaylist = currentPlaylist;
                // currentPlaylist is read once, so a concurrent setCurrentPlaylist cannot change
                // the source mid-expansion.
                if (prePlaylist != null) {
                    Playlist postExpansionPlaylist = null;

                    final String preExpansionPlaylistId = prePlaylist.id;
                    // All four resource ids must be supplied. 0 is never a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String postFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(postFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived earlier skips the expansion entirely.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, prePlaylist.id);
                        return;
                    } else if (prePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expanding, so a CANCEL arriving on the
                            // main thread can reach this expander.
                            playlistExpander = new Playlist.PlaylistExpander(prePlaylist.id, prePlaylist.title);
                            if (this.playlistExpander != null) {
                                final String[] playlistRawFiles = res.getStringArray(filesResourceId);
                                final String[] playlistRawTitles = res.getStringArray(titlesResourceId);
                                final String[] playlistRawDescriptions = res.getStringArray(descriptionsResourceId);
                                final String[] playlistRawTrackTypes = res.getStringArray(trackTypesResourceId);

                                // Copy the remaining fields of the current playlist and expand it
                                playlistExpander.path = prePlaylist.path;
                                playlistExpander.album = prePlaylist.album;
                                playlistExpander.authors = prePlaylist.authors;
                                playlistExpander.version = prePlaylist.version;
                                playlistExpander.publisher = prePlaylist.publisher;
                                postExpansionPlaylist = this.playlistExpander.expand(playlistRawFiles, playlistRawTitles, playlistRawDescriptions, playlistRawTrackTypes).build();
                            }
                        }
                    }

                    // This check comes after the expansion, so a cancelled expander wins even if
                    // expand() produced a playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        // The expander was cancelled while running
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, preExpansionPlaylistId);
                    } else if (postExpansionPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the playlist as it was before expansion, not
                        // postExpansionPlaylist.
                        AudioService.onPlaylistExpanded(prePlaylist);

                        // Now that we expanded a valid Playlist, broadcast a Local Broadcast
                        // so that listeners can act on it.
                        if (postExpansionPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Audio114195_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the currentPlaylist before the broadcast, so an event
                            // listener can ask the PlaylistManager getCurrentPlaylist() during
                            // the broadcast.
                            Audio114195_PlaylistManager.currentPlaylist = postExpansionPlaylist;
                            // Unlike the LOADED broadcast, no filename is attached.
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, postExpansionPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Optionally save the playlist, but the filename must not be "".
                        if (saveAfterExpanding) {
                            // Saving starts only after the EXPANDED broadcast. It moves the status
                            // on to SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(postExpansionPlaylist, postFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, preExpansionPlaylistId);
                    }
                } else {
                    // Without a current playlist the error carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The status is set before the playlist is read, so a missing playlist still ends
                // as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // If currentPlaylist is null, savePlaylist reports an error.
                final Playlist savePlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(savePlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // ACTION_CANCEL is handled in onStartCommand, since we want to be able to
                // cancel the operation of a currently running PlaylistManager intent.  Since IntentService
                // doesn't handle concurrent requests when running, the onHandleIntent wouldn't be able to
                // run the Cancel opperation until the first Load, Expand or Save intent finished.
            }
        }
    }

    /**
     * Load a saved Playlist file with the given filename.
     * @param filename the name of the saved playlist file.
     * @param maxPlaylistAge the maximum age of the saved playlist in milliseconds.  If
     *                       the saved timestamp is older than this max age, the
     *                       playlist is ignored and assumed to be stale.  Setting this to
     *                       zero allows arbitrarily old playlists.
     *
     * @return the loaded Playlist if successful or null if the playlist was not
     * found, stale, cancelled or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge)
    {
        // This replaces any earlier store, so a later CANCEL or onDestroy targets this load.
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // now is taken before loading, so the time spent loading is not counted in the
                // age.
                final long now = System.currentTimeMillis();

                // Load the playlist from the filesystem.
                playlistStore.load(this, filename);

                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // Cancelled or failed: no playlist is returned.
                } else {
                    // Example: saved at 1,000 and now 90,000,000 gives an age of 89,999,000. That
                    // exceeds the default 86,400,000, so the playlist is STALE.
                    final long playlistAge = now - playlistStore.timestamp;

                    // With a positive maximum age, a playlist saved in the future or
                    // older than the maximum age is stale.
                    if (maxPlaylistAge > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAge)) {
                        // A stale playlist is not converted, and null is returned.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // No saved playlist file yet.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Any other IOException ends up here. FileNotFoundException, a subclass, is caught
                // first and means NOT_FOUND instead.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Save the given Playlist to the given filename.
     *
     * @param savePlaylist the playlist to save.
     * @param filename the filename that we should save to
     */
    private void savePlaylist(Playlist savePlaylist, String filename) {

        // Without a playlist and a non-empty filename there is nothing to save.
        if (savePlaylist != null && filename != null && !"".equals(filename)) {

            // Set again here because the EXPAND path calls this method directly.
            setStatus(PlaylistStatus.SAVING);
            // The new store replaces the field, so onDestroy sees SAVING and leaves it running.
            playlistStore = new Playlist.PlaylistLoader(savePlaylist);

            if (playlistStore == null) {
                return;
            }
            try {
                // The status reaches SAVED only if save() returns without throwing.
                playlistStore.save(this, filename);

                // Playlist was successfully saved to the Android Filesystem.
                setStatus(PlaylistStatus.SAVED);

                // Now that we saved the Playlist, broadcast a BROADCAST_PLAYLIST_SAVED
                // Local Broadcast so that listeners can act on it.
                final Intent broadcast = new Intent();
                broadcast.setAction(Audio114195_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);

                // Return on success so that broadcastError() is only reached on failure.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }



    /**
     * Updates both the field and preferences. commit() writes synchronously, so getStatus in
     * another component sees the value once this returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        // This preferences name and the "STATUS" key must match those in getStatus.
        final SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio114195.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", s.name());
                edit.commit();
            }
        }
    }


    /**
     * A routine that local components can call to get the status without starting the
     * PlaylistManager.  The status is persisted in preferences.
     *
     * @param ctx The caller's context in order to access preferences.
     *
     * @return UNKNOWN if no status was ever stored, otherwise the status of the last
     * opperation.  Note that if a crash occurred while the status was EXPANDING, calling
     * this will still return EXPANDING.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {

        // Return the default of UNKNOWN as the default if it's not set
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio114195.PlaylistManager", MODE_PRIVATE);

        // contains() tells a status that was never stored apart from a stored one.
        if (prefs != null && prefs.contains("STATUS")) {
            String sName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant.
            s = PlaylistStatus.valueOf(sName);
        }
        return s;
    }

    /**
     * Determine if the PlaylistManager is loading or expanding the playlist.
     *
     * @param ctx The caller's context in order to access preferences.
     *
     * @return true if the stored status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        // Reads preferences rather than the status field, so it works without a running service
        // instance.
        final PlaylistStatus currentStatus = getStatus(ctx);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }


    /**
     * Determine if the PlaylistManager is saving or expanding the playlist.
     *
     * @param ctx The caller's context in order to access preferences.
     *
     * @return true if the stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus currentStatus = getStatus(ctx);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine if the PlaylistManager is expanding the playlist.
     *
     * @param ctx The caller's context in order to access preferences.
     *
     * @return true if the stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        final PlaylistStatus currentStatus = getStatus(ctx);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper routine to be used by classes to start up the PlaylistManager to load the given filename.
     *
     * @param ctx The caller's context, used to address this service.
     * @param filename The name of the playlist file to load.
     *
     * @return Intent that the caller can use to load a Playlist.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio114195_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist, unlike the one-day default used when this
        // extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);  // we'll load a playlist even if its ancient.
        return intent;
    }

    /**
     * Broadcasts an ERROR with the current status and the given filename and
     * playlist id, if they are not null.
     */
     private void broadcastError(String filename, String playlistId)
     {
         final Intent broadcast = new Intent();
         broadcast.setAction(BROADCAST_ERROR);
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
         // The status is read at send time, so callers set it first.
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
     * Returns the prefix of the actions and broadcasts of this class.
     *
     * @return The Intent action prefix used for this class,
     */
    public static String getActionPrefix() {
        // The trailing dot belongs to the prefix; the action and broadcast names are appended
        // directly after it.
        return "com.dalvitix.dev3.englishaudiobible.Audio114195.PlaylistManager.";
    }

	// Definitions of Actions (requests) that the Audio PlaylistManager components can make.
	// The public definition of the Actions & Extras will allow listeners to easily create
	// IntentFilters.
	static public final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static public final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static public final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static public final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Defintion of Broadcasts that the Audio PlaylistManager can send out notifications.
    static public final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static public final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static public final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static public final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static public final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";


	// Definition of extras (payload keys) that the Audio PlaylistManager can be sent
	static public final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	/**
	 * Extra keys do not use getActionPrefix(), so senders must use these constants rather than
	 * building keys from the prefix.
	 */
	static public final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static public final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    static public final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static public final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
    static public final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
}
