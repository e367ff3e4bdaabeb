/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the LOAD, EXPAND and SAVE actions. LOAD runs loadPlaylist, EXPAND fills a PlaylistExpander
 * from four string-array resources and may then call savePlaylist, and SAVE writes the static
 * currentPlaylist. Each stage records its PlaylistStatus in a volatile field and in private
 * SharedPreferences, so the static helpers can read it from any ContextWrapper. A CANCEL intent
 * goes through onStartCommand on the main thread and flags the loader and expander that the worker
 * thread is using.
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

public class Audio26582_PlaylistManager extends IntentService {


    /**
     * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
     * main thread; it stays UNKNOWN until the first intent is handled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the job in progress so the main thread can cancel it; savePlaylist replaces it with a
     * loader that wraps the playlist being written.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives this service instance; only a successful LOAD or EXPAND replaces it,
     * and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by CANCEL and never cleared in this instance, so any LOAD or EXPAND this instance
     * handles afterwards reports a cancelled status.
     */
    private volatile boolean cancelled;

    public Audio26582_PlaylistManager() {
        super("Audio26582_PlaylistManager");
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
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is left alone, so destroying the service does not
        // interrupt the write; otherwise a running or pending load is flagged CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onStartCommand runs at once on the main thread, whereas
        // onHandleIntent would queue it behind the job it must stop. The intent still reaches
        // super and is queued, but onHandleIntent matches no branch for it.
        if ((intent != null) && ("com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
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

	@Override
    protected void onHandleIntent(Intent rawIntent) {
        if (rawIntent == null) { return; }
        final String action = rawIntent.getAction();
        if ("com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = rawIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
            // The default limit is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms. createLoadIntent
            // passes 0, which turns off the age check in loadPlaylist.
            long maxAgeMillis = rawIntent.getLongExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
            // A null filename yields an error broadcast with no FILENAME extra, because
            // broadcastError skips null values.
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked before the null result, so a cancelled load reports
            // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The STATUS extra carries whatever loadPlaylist left, e.g. STALE or NOT_FOUND, or
            // still LOADING when the loader failed without throwing.
            if (playlist == null) {
                Intent intent = new Intent();
                intent.setAction("com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            }
            else {
                if (playlist != null) {
                    Intent intent = new Intent();
                    intent.setAction("com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers that call getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(intent);
                }
            }
        }
        else if ("com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager.action.EXPAND".equals(action)) {
            String playlistId;

            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND works on whatever the last LOAD or EXPAND stored; with nothing stored it
            // fails as ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = playlist.id;

            // Missing extras default to 0, and Resources.getStringArray throws
            // Resources.NotFoundException for an id that does not exist, so callers must supply
            // all four ids.
            int filesArrayResId = rawIntent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesArrayResId = rawIntent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsArrayResId = rawIntent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesArrayResId = rawIntent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = rawIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
            // A null filename passes this check; savePlaylist then rejects it and reports
            // ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename)) && (rawIntent.getBooleanExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // A new expander is made for each request, and the loaded playlist's path,
                    // language and similar fields are copied in so the built playlist keeps them.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] fileNames = resources.getStringArray(filesArrayResId);
                        String[] fileTitles = resources.getStringArray(titlesArrayResId);
                        String[] fileDescriptions = resources.getStringArray(descriptionsArrayResId);
                        String[] fileTypes = resources.getStringArray(trackTypesArrayResId);
                        expander.basePath = playlist.basePath;
                        expander.category = playlist.category;
                        expander.fileExtension = playlist.fileExtension;
                        expander.language = playlist.language;
                        expander.path = playlist.path;
                        expandedPlaylist = expander.expand(fileNames, fileTitles, fileDescriptions, fileTypes).build();

                    }
                }
            }
            // A cancelled expander wins even if a playlist was built.
            if ((expander != null) && (expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The service is handed the playlist from before expansion, while currentPlaylist
                // and the broadcast use the expanded one.
                AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null) {
                    Intent intent = new Intent();
                    intent.setAction("com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(intent);
                }
                // The save runs on the same worker thread after the EXPANDED broadcast, so the
                // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    final Playlist p = expandedPlaylist;
                    savePlaylist(p, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if ("com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = rawIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");

            // If currentPlaylist is null or the filename is empty, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
    }

    /**
     * Returns a playlist only when the load succeeds and passes the age check. Every other path
     * returns null after setting the status, except a failed or cancelled loader, which leaves the
     * status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) { return playlist; }
        try {
            // The time is taken before the load, so the age is measured from when the request
            // began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                // cancelled or failed
                return playlist;
            }
            long age = now - loader.timestamp;
            // Example: with a limit of 86,400,000 ms and a timestamp 100,000,000 ms before now,
            // the age exceeds the limit, so the status is STALE and null is returned. A timestamp
            // in the future gives a negative age, which also counts as stale. A limit of 0 or less
            // accepts any age.
            if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                // stale
                setStatus(PlaylistStatus.STALE);
            }
            else {
                playlist = loader.getPlaylist(this);
                // success
                setStatus(PlaylistStatus.FRESH);


                // The audio service is told before the caller broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;

            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            // A general file-reading error
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Any rejected input or IOException falls through to ERROR_SAVING and an error broadcast; only
     * success returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader while the status is SAVING keeps onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) { return; }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
            	e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a getStatus call made right after this returns sees the
        // new value.
        SharedPreferences settings = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = wrapper.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return PlaylistStatus.EXPANDING == Audio26582_PlaylistManager.getStatus(wrapper);
    }

    /**
     * Reads the persisted status, so it works from components that do not hold this service
     * instance.
     */
    static boolean isBusyLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus result = Audio26582_PlaylistManager.getStatus(wrapper);
        return (PlaylistStatus.LOADING == result) || (PlaylistStatus.EXPANDING == result);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus result = Audio26582_PlaylistManager.getStatus(wrapper);
        return (PlaylistStatus.SAVING == result) || (PlaylistStatus.EXPANDING == result);
    }

    static Intent createLoadIntent(android.content.Context c, String filename) {
        // The prefix plus "action.LOAD" equals the LOAD action that onHandleIntent matches.
        Intent intent = new Intent(Audio26582_PlaylistManager.getActionPrefix() + "action.LOAD", null, c, Audio26582_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 makes loadPlaylist skip the staleness check, so a saved file of any
        // age is accepted.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the status field, so callers set the status first and receivers get the reason in
     * STATUS.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers can build the action strings from this prefix.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev3.englishaudiobible.Audio26582.PlaylistManager.";
    }
}
