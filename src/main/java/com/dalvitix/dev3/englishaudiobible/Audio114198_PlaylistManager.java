/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each chosen by the intent action and set up by its extras. The static currentPlaylist is how
 * results are handed on: load and expand replace it through their broadcast helpers, and expand
 * and save read it as their input. Each step records its PlaylistStatus both in the volatile
 * status field and in shared preferences, so other components can poll progress through the static
 * status helpers without binding. A cancel intent is seen first in onStartCommand on the main
 * thread, which flags the running loader or expander, and the worker thread checks those flags
 * after each blocking step.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads a previously saved playlist from private storage,
 * expands the current playlist with the track data found in resource arrays,
 * and saves the current playlist. Trying to expand or save before
 * currentPlaylist is set will result in not doing anything except sending
 * the error broadcast.
 *
 * Audio114198.PlaylistManager.PLAYLIST_LOADED is broadcast upon loading
 * a playlist, and
 * Audio114198.PlaylistManager.PLAYLIST_NOT_LOADED is broadcast if a previously
 * saved playlist could not be found or loaded.
 *
 * This service does not provide binding; it reports its results through
 * local broadcasts and keeps its last status in the shared preferences.
 */
public class Audio114198_PlaylistManager extends IntentService {

    /**
     * Intent actions routed in onHandleIntent; ACTION_CANCEL takes effect earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD =
            "com.dalvitix.dev3.englishaudiobible.Audio114198.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.dalvitix.dev3.englishaudiobible.Audio114198.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.dalvitix.dev3.englishaudiobible.Audio114198.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.dalvitix.dev3.englishaudiobible.Audio114198.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions that report outcomes; they share the prefix returned by
     * getActionPrefix.
     */
    private static final String PlaylistLoadedBroadcast =
            "com.dalvitix.dev3.englishaudiobible.Audio114198.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PlaylistNotLoadedBroadcast =
            "com.dalvitix.dev3.englishaudiobible.Audio114198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PlaylistExpandedBroadcast =
            "com.dalvitix.dev3.englishaudiobible.Audio114198.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PlaylistSavedBroadcast =
            "com.dalvitix.dev3.englishaudiobible.Audio114198.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PlaylistManagerErrorBroadcast =
            "com.dalvitix.dev3.englishaudiobible.Audio114198.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used both on request intents and on outgoing broadcasts; unlike the actions they
     * lack the Audio114198 segment, so they do not start with getActionPrefix.
     */
    private static final String EXTRA_FILENAME =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key that persist the latest PlaylistStatus name for getStatus.
     */
    private static final String PREFS_NAME =
            "com.dalvitix.dev3.englishaudiobible.Audio114198.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000; the staleness limit used when a load intent has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Static so it outlives each service instance and can be reached through setCurrentPlaylist
     * and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last written to preferences; volatile because onDestroy reads it on the
     * main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and read by the worker thread; once set it stays
     * true for this service instance, so later load or expand intents handled by the same instance
     * end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever PlaylistLoader was created last, by loadPlaylist for reading or by
     * savePlaylist for writing, so the cancel and destroy paths reach the one in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public Audio114198_PlaylistManager() {
        super("Audio114198_PlaylistManager");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast helper uses it, and onHandleIntent only runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // While saving, loader is the instance writing the file, so it is not marked cancelled on
        // destroy.
        if( status != PlaylistStatus.SAVING && loader != null ){
            if (loader.isRunning() || loader.isPending())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if( expander != null ) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancellation reaches work
        // already running on the worker thread instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent receives it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Written first so status polls report LOADING during the read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means a one-day limit; createLoadIntent passes 0, which turns
                // the staleness check off in loadPlaylist.
                final long maxAgeMillisAllowed =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                Playlist playlist = null;
                // A null or empty filename fails before any loader is created.
                if( filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    showErrorBroadcast(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisAllowed);
                    // Checked after the blocking load returns, because cancellation can arrive on
                    // the main thread at any time during it; a cancelled load sends the error
                    // broadcast, not the not-loaded one.
                    if( cancelled
                            || ( loader != null && loader.isCancelled() )
                            || ( expander != null && expander.isCancelled() )) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        showErrorBroadcast(filename, null);
                        return;
                    }
                }
                // A null result here leaves status at STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                // when the loader reported failure without an exception; the status extra lets
                // receivers tell these apart.
                if( playlist != null )
                    showPlaylistLoadedBroadcast(playlist, filename);
                else {
                    Intent playlistNotAvailable = new Intent();
                    playlistNotAvailable.setAction(PlaylistNotLoadedBroadcast);
                    playlistNotAvailable.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotAvailable.putExtra(EXTRA_STATUS, status.name());
                    playlistNotAvailable.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotAvailable);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a concurrent setCurrentPlaylist cannot change the
                // input during expansion.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    showErrorBroadcast(null, null);
                    return;
                }
                Playlist playlistExpanded = null;
                String onlinePlaylistId = playlistToExpand.id;
                // Missing resource ids default to 0.
                int playlistFilesRsrcId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int playlistTitlesRsrcId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int playlistDescriptionsRsrcId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int playlistTrackTypesRsrcId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off here; a null filename still reaches
                // savePlaylist, which then records ERROR_SAVING.
                if( "".equals(filename) )
                    saveAfterExpanding = false;

                // Covers a cancel that arrived while an earlier intent was running, before any
                // expansion work starts.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    showErrorBroadcast(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {

                    Resources resources = getResources();
                    if( resources != null ) {
                        // A new expander for each request, stored in the field so onStartCommand
                        // and onDestroy can cancel it during expand.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

                        if( expander != null ) {
                            // The four arrays go to expand in this order: files, titles,
                            // descriptions, track types.
                            String[] playlistFiles = resources.getStringArray(playlistFilesRsrcId);
                            String[] playlistTitles = resources.getStringArray(playlistTitlesRsrcId);
                            String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsRsrcId);
                            String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesRsrcId);

                            // Copies the rest of the playlist metadata so the built playlist keeps
                            // it alongside the expanded tracks.
                            expander.title = playlistToExpand.title;
                            expander.path = playlistToExpand.path;
                            expander.description = playlistToExpand.description;
                            expander.source = playlistToExpand.source;
                            expander.language = playlistToExpand.language;
                            playlistExpanded =
                                    expander
                                            .expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes)
                                            .build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a playlist built after the
                // expander was cancelled is discarded.
                if((expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    showErrorBroadcast(null, onlinePlaylistId);
                } else if ( playlistExpanded != null ) {
                    // AudioService is notified with playlistToExpand, then the broadcast helper
                    // replaces currentPlaylist with the expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    showPlaylistExpandedBroadcast(playlistExpanded);

                    // Saving happens after EXPANDED is broadcast, so status moves on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    if( saveAfterExpanding )
                        savePlaylist(playlistExpanded, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    showErrorBroadcast(null, onlinePlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; null leads to ERROR_SAVING inside
                // savePlaylist.
                Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Nullable
    private Playlist loadPlaylist(String filename, long maxAgeMillisAllowed) {
        // Assigned to the field before loading so a cancel from the main thread can set this
        // loader's state while load is in progress.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Sampled before the read, so age is measured from the start of the request.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if ( !loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the default limit of 86400000 ms and a file saved 172800000 ms
                    // earlier, the age exceeds the limit, status becomes STALE and null is
                    // returned; a timestamp later than currentTime gives a negative age, which
                    // also counts as stale.
                    long fileAgeMillis = currentTime - loader.timestamp;
                    boolean fileIsStale =
                            fileAgeMillis < 0 || fileAgeMillis > maxAgeMillisAllowed;
                    // A limit of 0 or less accepts any age, which is how createLoadIntent bypasses
                    // staleness.
                    if (maxAgeMillisAllowed > 0 && fileIsStale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told before onHandleIntent sends the loaded broadcast
                        // and sets currentPlaylist.
                        Playlist playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND without printing a stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return null;
    }

    private void savePlaylist(@Nullable Playlist playlist, @Nullable String filename) {
        // Invalid input produces an error broadcast and no file write.
        if( playlist == null || filename == null || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            showErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field for the writer, which is why onDestroy skips cancelling it
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if( loader == null ) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(PlaylistSavedBroadcast);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(playlistSavedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    showErrorBroadcast(filename, null);
                }
            }
        }
    }
    /**
     * Updates the field and persists the name with commit, which writes synchronously, so
     * getStatus in other components sees the new value once this returns; the error and not-loaded
     * broadcasts read status, so it must be set before they are sent.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if( prefs == null )
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if( editor == null )
            return;
        editor.putString(PREFS_STATUS, stat.name());
        editor.commit();
    }

    /**
     * Reads the persisted value rather than the instance field, so callers need only a context; it
     * returns UNKNOWN when nothing was written yet, and valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if( prefs != null
                && prefs.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf( prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()) );

        return status;
    }
    /**
     * These checks read the last persisted step, which outlives the service, so they reflect the
     * most recent setStatus call by any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a load request for the given file with a max age of 0, so the saved playlist is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null,
                context, Audio114198_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Filename and playlist id are added only when known; receivers read the reason from
     * EXTRA_STATUS.
     */
    private void showErrorBroadcast(@Nullable String filename, @Nullable String onlinePlaylistId) {
        Intent error = new Intent();
        error.setAction(PlaylistManagerErrorBroadcast);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            error.putExtra(EXTRA_FILENAME, filename);
        if(onlinePlaylistId != null)
            error.putExtra(EXTRA_PLAYLIST_ID, onlinePlaylistId);
        broadcastManager.sendBroadcast(error);
    }
    private void showPlaylistLoadedBroadcast(@NonNull Playlist playlist, @Nullable String filename) {
        Intent playlistLoaded = new Intent();
        playlistLoaded.setAction(PlaylistLoadedBroadcast);
        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        // Setting currentPlaylist here makes the loaded playlist the input for later expand and
        // save requests.
        currentPlaylist = playlist;
        if(filename != null)
            playlistLoaded.putExtra(EXTRA_FILENAME, filename);
        playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(playlistLoaded);
    }
    private void showPlaylistExpandedBroadcast(Playlist playlist) {
        Intent playlistExpanded = new Intent();
        playlistExpanded.setAction(PlaylistExpandedBroadcast);
        playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the playlist from before expansion so a following ACTION_SAVE writes the
        // expanded version.
        currentPlaylist = playlist;
        playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(playlistExpanded);
    }

    /**
     * The shared start of every action and broadcast string above, for callers that filter on it.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev3.englishaudiobible.Audio114198.PlaylistManager.";
    }
}
