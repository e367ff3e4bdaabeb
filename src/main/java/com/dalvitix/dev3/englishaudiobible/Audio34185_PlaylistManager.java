/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the latest result in a static field shared across the process. A load reads a file
 * through Playlist.PlaylistLoader and drops it as stale when it is too old. An expand builds a
 * full playlist from the current one plus four string-array resources through
 * Playlist.PlaylistExpander, and can save the result afterwards. Each step writes its
 * PlaylistStatus to a volatile field and to SharedPreferences, where readStatus and the is...
 * helpers poll it, and each outcome goes out as a local broadcast. Cancel intents act in
 * onStartCommand on the main thread, so they reach work already running.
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
 * Asynchronously loads, expands or saves a playlist
 *
 */
public class Audio34185_PlaylistManager extends IntentService {

    /**
     * Holds the playlist shared by all three actions. Load and expand replace it only on success,
     * and they do so before broadcasting. Expand reads it as its skeleton, and save writes it to
     * disk.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the loader of the most recent load or save so that cancel and onDestroy can flag it.
     * It is volatile because onStartCommand runs on the main thread while onHandleIntent runs on
     * the worker.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set by a cancel intent and never reset in this class. Once set, every later load or expand
     * handled by the same instance reports as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Starts as UNKNOWN and is changed only through setStatus, which keeps the field and the
     * stored preference equal.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio34185_PlaylistManager() {
        super("Audio34185_PlaylistManager");
    }

    /**
     * A playlist installed here becomes the skeleton for the next expand and the input for the
     * next save.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio34185_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While saving, this loader is the one writing the file, so it is not marked cancelled.
        // Only a load that is pending or running gets flagged.
        if((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
            if(playlistFile.isRunning() || playlistFile.isPending())
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(playlistBuilder != null) {
            if(playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null) {
            // Because this runs on the main thread, a cancel takes effect while onHandleIntent is
            // still busy. The cancel intent is still queued by super, and onHandleIntent ignores
            // it. stopSelf stops the service, which leads to onDestroy.
            if(ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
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

			/* Set status */
                setStatus(PlaylistStatus.LOADING);

			/* Extract parameters */
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default is 86400000 ms, which is 24 hours.
                // createLoadIntent passes 0, and loadPlaylist treats 0 as no age limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename gives ERROR_LOADING without any load attempt. An empty
                // name is still put in the error broadcast, but a null one is left out.
                if((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {

				/* Do the load */
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

				/* If nothing has been cancelled, broadcast the result */
                    if( !cancelled &&
                            (playlistFile == null || !playlistFile.isCancelled()) &&
                            (playlistBuilder == null || !playlistBuilder.isCancelled()) ) {
                        // newPlaylist is null on STALE, NOT_FOUND or ERROR_LOADING. It is also
                        // null when the loader fails without an exception, in which case status
                        // stays LOADING. The status name in the broadcast lets receivers tell
                        // these cases apart.
                        if(newPlaylist != null) {
                            if(newPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before the broadcast, so a receiver
                                // calling getCurrentPlaylist sees the new playlist.
                                Audio34185_PlaylistManager.currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Reached even when the load itself succeeded. The result is discarded and
                        // currentPlaylist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
			  /* Set the status */
                setStatus(PlaylistStatus.EXPANDING);
			  /* Get the current playlist */
                Playlist skeleton = Audio34185_PlaylistManager.getCurrentPlaylist();
                String skeletonId;
                if (skeleton != null) {
                    skeletonId =skeleton.id;
			    /* Extract expansion parameters */
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int durationsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it after the
                    // expand and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			    /* Do the expansion */
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived earlier stops the expand before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeleton.id);
                        return;
                    }
                    else if (skeleton != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field so that a cancel can reach it
                            // during a long expand. The skeleton's metadata is copied onto it.
                            playlistBuilder = new Playlist.PlaylistExpander(skeleton.id, skeleton.title);
                            if(playlistBuilder != null) {
                                String[] filePaths = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(durationsResId);
                                playlistBuilder.title = skeleton.title;
                                playlistBuilder.description = skeleton.description;
                                playlistBuilder.category = skeleton.category;
                                playlistBuilder.subtitle = skeleton.subtitle;
                                playlistBuilder.path = skeleton.path;
                                expandedPlaylist =
                                        playlistBuilder.expand(filePaths, titles, descs, trackTypes)
                                        .build();
                            }
                        }
                    }
				/* If nothing has been cancelled, broadcast the result */
                    if( (playlistBuilder != null) && playlistBuilder.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeletonId);
                    }
                    else {
                        if(expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the skeleton rather than the expanded
                            // playlist, and this happens before currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(skeleton);
                            if(expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio34185_PlaylistManager.currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs after the EXPANDED broadcast, so status moves on to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(expandedPlaylist, filename);
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,skeletonId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. A null playlist or a missing filename ends
                // in ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio34185_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when it loads and is fresh, otherwise null with status set. For
     * example, with a max age of 86400000, a file stamped 90000000 ms ago gets age 90000000 >
     * 86400000 and is STALE. A timestamp in the future gives a negative age, which is also stale.
     * A max age of 0 or less skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist newPlaylist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before the load, so time spent reading the file does not count toward the
                // age.
                long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long ageMillis = currentTime - playlistFile.timestamp;
                    //Check the age, unless no max age is specified
                    if((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        newPlaylist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh loads, never about stale ones.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Wraps the playlist in a new loader, replacing playlistFile so that onDestroy sees SAVING and
     * leaves it alone. On success it returns early after the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if(playlistFile == null)
                return;
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
				/* Broadcast the save success */
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException during the
        // save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first because broadcastError reads it. commit writes synchronously, so a
     * readStatus call right after this sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor preferencesEditor = prefs.edit();
            if(preferencesEditor != null) {
                preferencesEditor.putString(PREF_STATUS, status.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,	MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(PREF_STATUS)) {
                String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * These checks read the stored preference, so they reflect the last status any instance wrote.
     * onDestroy does not reset it, so the value persists after the service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The max age of 0 turns off the staleness check, so any readable file loads. The caller still
     * has to pass the intent to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio34185_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Null arguments are left out of the intent. The status is always included, so setStatus must
     * be called first.
     */
    private void broadcastError(String filename, String skeletonId) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(skeletonId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, skeletonId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Prefix for actions and broadcasts. The same text is also used as the preferences file name.
     */
    private final static String PACKAGE = "com.dalvitix.dev3.englishaudiobible.Audio34185.PlaylistManager";
    // Extras use a prefix without the activity part
    private final static String EXTRA_PACKAGE = "com.dalvitix.dev3.englishaudiobible.PlaylistManager";
    // Actions
    final static String ACTION_LOAD = PACKAGE + ".action.LOAD";
    final static String ACTION_CANCEL = PACKAGE + ".action.CANCEL";
    final static String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
    final static String ACTION_SAVE = PACKAGE + ".action.SAVE";
    // Extras
    final static String EXTRA_FILENAME = EXTRA_PACKAGE + ".extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE + ".extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PACKAGE + ".extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE + ".extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE + ".extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_STATUS = EXTRA_PACKAGE + ".extra.STATUS";
    final static String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE + ".extra.PLAYLIST_ID";
    // Broadcasts
    private final static String BCAST = PACKAGE + ".broadcast";
    final static String BCAST_PLAYLIST_LOADED = BCAST + ".PLAYLIST_LOADED";
    private final static String BCAST_PLAYLIST_NOT_LOADED = BCAST + ".PLAYLIST_NOT_LOADED";
    private final static String BCAST_PLAYLIST_EXPANDED = BCAST + ".PLAYLIST_EXPANDED";
    private final static String BCAST_ERROR = BCAST + ".ERROR";
    final static String BCAST_PLAYLIST_SAVED = BCAST + ".PLAYLIST_SAVED";
    // Preferences
    private final static String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio34185.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";

    /**
     * Lets other components match this service's actions and broadcasts by prefix.
     */
    public static String getActionPrefix() { return PACKAGE + "."; }
}
