/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeping the
 * latest result in a static field and reporting each outcome as a local broadcast. Every step
 * records a PlaylistStatus both in memory and in private shared preferences, so other components
 * can poll progress through the static helpers without binding. LOAD reads a file and checks its
 * age, EXPAND builds a full playlist from string-array resources using the current playlist's id,
 * title and path settings, and SAVE writes the current playlist. EXPAND and SAVE therefore need a
 * prior LOAD or setCurrentPlaylist. A CANCEL intent is intercepted on the main thread in
 * onStartCommand, which flags the active loader or expander and stops the service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio114185_PlaylistManager extends IntentService
{
    /**
     * Request actions: LOAD, EXPAND and SAVE are handled in onHandleIntent, while CANCEL is acted
     * on in onStartCommand before it is queued. Result broadcasts use getActionPrefix() plus
     * "broadcast.X" instead.
     */
    private static final String LOAD   = "com.dalvitix.dev3.englishaudiobible.Audio114185.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.dalvitix.dev3.englishaudiobible.Audio114185.PlaylistManager.action.EXPAND";
    private static final String SAVE   = "com.dalvitix.dev3.englishaudiobible.Audio114185.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.dalvitix.dev3.englishaudiobible.Audio114185.PlaylistManager.action.CANCEL";

    /**
     * Keys used both in request intents and in result broadcasts; EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID appear in both directions.
     */
    private static final String EXTRA_FILENAME              = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE               = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID           = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID          = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day
    private static final long MAX_AGE_DEFAULT = 86400000L;

    /**
     * Preferences file holding the single "STATUS" key, written by setStatus and read by getStatus
     * from any context.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio114185.PlaylistManager";

    /**
     * Static so the result outlives this service instance, which stops itself once its queue is
     * empty; it is replaced only after a successful LOAD or EXPAND.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus          status          = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader   loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by CANCEL it stays set for this instance, and both LOAD and EXPAND check it.
     */
    private volatile boolean                 cancelled;
    private          LocalBroadcastManager   broadcastManager;

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public static String getActionPrefix()
    {
        return "com.dalvitix.dev3.englishaudiobible.Audio114185.PlaylistManager.";
    }

    public Audio114185_PlaylistManager()
    {
        super("Audio114185_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast path uses this manager, so it must be set here before any request is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader created for saving is left alone, so a write already under way is not flagged
        // as cancelled when the service is torn down.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as soon as the intent arrives, so cancellation reaches a
        // loader or expander even while the worker is busy. The intent is still passed to super
        // and later reaches the empty CANCEL branch.
        if (intent != null && Audio114185_PlaylistManager.CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio114185_PlaylistManager.EXTRA_FILENAME);
                long max = intent.getLongExtra(Audio114185_PlaylistManager.EXTRA_MAX_AGE, Audio114185_PlaylistManager.MAX_AGE_DEFAULT);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING and never creates a
                // loader.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, max);
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation from any source counts here, including an expander left over from
                // an earlier EXPAND on this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander
                        .isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // FRESH has already been set in loadPlaylist; the loaded playlist becomes current
                // before receivers are told its id.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    // The status explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or still
                    // LOADING when the loader reports failure without throwing.
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if (source == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = source.id;

                // Ids of the string-array resources read below; each defaults to 0 when the extra
                // is absent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: filename null with the flag true gives save == true, and savePlaylist
                // then rejects the null name and broadcasts ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                }
                else if (source != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // then we can expand the playlist into java objects
                        this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(typesResId);
                            expander.path = source.path;
                            expander.prefix = source.prefix;
                            expander.extension = source.extension;
                            expander.description = source.description;
                            playlist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                // Catches a cancel sent through onStartCommand while expand() was running, and
                // reports it with the source id.
                if (expander != null && expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                // AudioService is told about the source playlist, not the expanded one, before the
                // expanded one replaces currentPlaylist.
                if (playlist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(source);

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving happens after the EXPANDED broadcast, so receivers see
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error broadcast.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
            }
            else if (SAVE.equals(action)) {
                // A null currentPlaylist or missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                this.setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(Audio114185_PlaylistManager.EXTRA_FILENAME)
                );
            }
            else if (CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh; otherwise it returns null and
     * leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long max)
    {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before loading, so age is measured from when the request began rather
                // than when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with max 86400000, a file stamped 30 minutes earlier has age
                    // 1800000 and is fresh. A timestamp in the future gives a negative age and
                    // counts as stale, and max ≤ 0 skips the check.
                    long age = now - loader.timestamp;
                    if (max > 0 && (age < 0 || age > max)) {
                        // then consider the playlist stale
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy sees this saving loader and, with status
            // SAVING, does not mark it cancelled.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(Audio114185_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here skips the error tail; invalid input or an IOException falls
                // through to ERROR_SAVING.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so getStatus in another component sees the new value as soon
     * as this returns; the in-memory copy feeds the broadcast extras.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("STATUS", status.name());
                prefsEd.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been written; it reads only the shared preference,
     * not a running instance's field.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context
            .MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a LOAD request for this service with the given filename.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(Audio114185_PlaylistManager.LOAD, null, context, Audio114185_PlaylistManager.class);
        intent.putExtra(Audio114185_PlaylistManager.EXTRA_FILENAME, filename);
        // a max age of 0 disables the staleness check
        intent.putExtra(Audio114185_PlaylistManager.EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Carries the current status name so receivers can tell which step failed; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(Audio114185_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
