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
 * An IntentService that runs load, expand and save requests for a playlist one at a time on its
 * worker thread. It keeps the resulting playlist in a static field shared across the app and
 * copies each status change into shared preferences, so other components can query progress
 * through the static helpers. Outcomes are reported through local broadcasts. Cancel requests are
 * handled in onStartCommand on the main thread, so they reach a loader or expander while a request
 * is still running.
 */
public class Audio26559_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast string below starts with this prefix, so a receiver can match
     * them by prefix; the extra keys do not share it.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio26559.PlaylistManager.";
    private static final String ACTION_LOAD = "com.dalvitix.dev3.englishaudiobible.Audio26559.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalvitix.dev3.englishaudiobible.Audio26559.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalvitix.dev3.englishaudiobible.Audio26559.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalvitix.dev3.englishaudiobible.Audio26559.PlaylistManager.action.CANCEL";
    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio26559.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio26559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.dalvitix.dev3.englishaudiobible.Audio26559.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.dalvitix.dev3.englishaudiobible.Audio26559.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.dalvitix.dev3.englishaudiobible.Audio26559.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is stored under PREF_STATUS as the enum constant's name, which getStatus turns
     * back into a PlaylistStatus.
     */
    private static final String PREFS_FILE = "com.dalvitix.dev3.englishaudiobible.Audio26559.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These three fields are volatile because onStartCommand and onDestroy read them and cancel
     * through them on the main thread, while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel request assigns this, and only to true; nothing here sets it back to false, so
     * it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * This is static, so it outlives a single service instance. A successful load or expand sets
     * it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio26559_PlaylistManager() {
        super("Audio26559_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is in progress the loader is left alone, so stopping the service does not
     * interrupt writing the file. The expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) { //ignore if saving a playlist
            if (store != null) {
                if (store.isRunning() || store.isPending())
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null) {
            if (builder.isRunning() || builder.isPending())
                builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the main thread before the intent is queued, so a cancel takes effect right away
     * instead of waiting behind a running request. The cancel intent is still passed on and
     * queued, but onHandleIntent matches none of its branches and ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (store != null)
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86,400,000 ms applies only when the extra is absent; createLoadIntent
            // always passes 0, which loadPlaylist treats as no age limit.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    24 * 60 * 60 * 1000); //default is 24 hours

            // A missing or empty filename ends the request with ERROR_LOADING; when the filename
            // is null the error broadcast carries no filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation is checked after loading, so a cancel that arrives mid-load discards
            // any result. The builder test can also see an expander left over from an earlier
            // expand request, because builder is kept between requests.
            if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

            } else if (playlist != null) {
                if (playlist != null) {
                    final Intent iLoaded = new Intent();
                    iLoaded.setAction(ACTION_PLAYLIST_LOADED);
                    iLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    iLoaded.putExtra(EXTRA_FILENAME, filename);
                    iLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(iLoaded);
                }
            } else {
                // Here status holds what loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING. It
                // is still LOADING if the loader reported failure without throwing.
                final Intent iNotLoaded = new Intent();
                iNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                iNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                iNotLoaded.putExtra(EXTRA_STATUS, status.name());
                iNotLoaded.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(iNotLoaded);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // The static field is read once, so a concurrent setCurrentPlaylist cannot change the
            // source partway through this request.
            final Playlist srcPlaylist = currentPlaylist;

            if (srcPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = srcPlaylist.id;

            // A missing extra gives id 0, and Resources.getStringArray(0) throws
            // Resources.NotFoundException, so callers must supply all four array ids.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test. With save set, savePlaylist then rejects it and
            // reports ERROR_SAVING.
            boolean doSave = save && !"".equals(filename);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, srcPlaylist.id);
                return;

            } else if (srcPlaylist != null) {
                final Resources res = this.getResources();
                if (res != null) {
                    // The expander starts from the source's id and title. The four resource arrays
                    // are handed to expand exactly as read.
                    builder = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
                    if (builder != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descs = res.getStringArray(descResId);
                        final String[] types = res.getStringArray(typesResId);
                        builder.baseUrl = srcPlaylist.baseUrl;
                        builder.subtitle = srcPlaylist.subtitle;
                        builder.imageBase = srcPlaylist.imageBase;
                        builder.thumbnail = srcPlaylist.thumbnail;
                        builder.path = srcPlaylist.path;
                        playlist = builder.expand(files, titles, descs, types)
                                .build();
                    }
                }
            }
            // A cancel during expansion yields CANCELLED_EXPANDING even if build returned a
            // playlist, and the result is not stored.
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the source playlist, not the expanded one, and this
                // happens before currentPlaylist is replaced below.
                AudioService.onPlaylistExpanded(srcPlaylist);

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                Intent iExpanded = new Intent();
                iExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
                iExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                iExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(iExpanded);
            }

            // Saving runs after the expanded broadcast, so receivers see EXPANDED before the
            // status moves to SAVING and then SAVED.
            if (doSave)
                savePlaylist(playlist, filename);

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current when this request runs; if there is none,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
    }

    /**
     * Replaces store with a fresh loader and returns the playlist only when it is fresh enough.
     * The clock is read before loading and compared with the loader's timestamp. Example: with
     * maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds the limit,
     * status becomes STALE and null is returned. A negative age, meaning a timestamp later than
     * now, is also stale. A maxAgeMillis of 0 or less skips the check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        store = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (store != null) {
            try {
                long now = System.currentTimeMillis();
                store.load(this, filename);
                // If the loader reports cancelled or failed without throwing, null is returned and
                // status is left at LOADING.
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = now - store.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader for writing, replacing store. While status is SAVING,
     * onDestroy leaves that loader running. Only success returns early; a null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) return;
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent iPlaylistSaved = new Intent();
                iPlaylistSaved.setAction(ACTION_PLAYLIST_SAVED);
                iPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                iPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(iPlaylistSaved);
                return; //success

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field and the preference together. commit writes synchronously, so a
     * static getStatus call made right afterwards from another component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        String prefsFile = PREFS_FILE;
        SharedPreferences prefs = getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf accepts the stored string
     * because setStatus only ever writes enum names.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String prefsFile = PREFS_FILE;
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These checks read the preference rather than the field, so callers can ask without a
     * reference to a running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check, so any saved playlist is loaded regardless of
     * its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent iLoad = new Intent(ACTION_LOAD, null, context, Audio26559_PlaylistManager.class);
        iLoad.putExtra(EXTRA_FILENAME, filename);
        iLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return iLoad;
    }

    /**
     * The status extra is whatever status was set last, which tells receivers which stage failed
     * or was cancelled.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent iError = new Intent();
        iError.setAction(ACTION_ERROR);
        iError.addCategory(Intent.CATEGORY_DEFAULT);
        iError.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            iError.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            iError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(iError);
    }
}
