/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome through local broadcasts and keeps a status both in memory and in shared
 * preferences. A load reads a stored file through a PlaylistLoader and publishes the result in the
 * static playlist field only when its timestamp is within the allowed age. An expand takes that
 * static playlist, builds a fuller one from four string-array resources with a PlaylistExpander,
 * replaces the static field and may then save it. Cancel intents are caught in onStartCommand on
 * the main thread and set flags that the worker checks after each long step.
 */
package com.dalvitix.dev3.englishaudiobible;

import static com.dalvitix.dev3.englishaudiobible.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio34197_PlaylistManager extends IntentService {
    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String _PLAYLIST_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio34197.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String _PLAYLIST_EXPANDED = "com.dalvitix.dev3.englishaudiobible.Audio34197.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String _PLAYLIST_SAVED = "com.dalvitix.dev3.englishaudiobible.Audio34197.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String _PLAYLIST_NOT_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio34197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String _ERROR = "com.dalvitix.dev3.englishaudiobible.Audio34197.PlaylistManager.broadcast.ERROR";
    /**
     * Actions this service accepts; CANCEL is acted on before queueing, the others in
     * onHandleIntent.
     */
    private static final String _LOAD = "com.dalvitix.dev3.englishaudiobible.Audio34197.PlaylistManager.action.LOAD";
    private static final String _EXPAND = "com.dalvitix.dev3.englishaudiobible.Audio34197.PlaylistManager.action.EXPAND";
    private static final String _SAVE = "com.dalvitix.dev3.englishaudiobible.Audio34197.PlaylistManager.action.SAVE";
    private static final String _CANCEL = "com.dalvitix.dev3.englishaudiobible.Audio34197.PlaylistManager.action.CANCEL";

    /**
     * Extras holding resource ids of the string arrays that the expand branch reads with
     * getStringArray; an absent extra reads as 0.
     */
    private static final String _FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String _TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String _DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String _TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String _FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    private static final String _PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * When this extra is absent the expanded playlist is not saved; the max-age extra defaults to
     * 24 hours on load.
     */
    private static final String _SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String _MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carries the PlaylistStatus name in not-loaded and error broadcasts.
     */
    private static final String _STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";

    /**
     * Preferences file where setStatus persists the status under the key "STATUS", read back by
     * getStatus.
     */
    private static final String SharedPreferencesTag = "com.dalvitix.dev3.englishaudiobible.Audio34197.PlaylistManager";

    /**
     * Shared by every instance and by callers through setPlaylist and getPlaylist; load and expand
     * replace it, while save and expand read it.
     */
    private static Playlist playlist;

    static void setPlaylist(Playlist _playlist) { playlist = _playlist; }
    static Playlist getPlaylist() { return playlist; }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent is using them on the worker.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Nothing in this class clears this flag, so once set it stays true for the life of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * Matches the prefix of the broadcast and action constants only; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() { return "com.dalvitix.dev3.englishaudiobible.Audio34197.PlaylistManager."; }

    public Audio34197_PlaylistManager() {
        super(Audio34197_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast below has a broadcaster
        // to use.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancelling is skipped while status is SAVING, so a loader used for a save is not marked
        // cancelled when the service is torn down.
        if (this.status != SAVING && this.store != null && (this.store.isPending() || this.store.isRunning()))
            this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (this.builder != null && (this.builder.isPending() || this.builder.isRunning()))
            this.builder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the
        // running job at once instead of waiting behind it; the intent is still queued, and its
        // branch in onHandleIntent does nothing.
        if (intent != null && _CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null)
                this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.builder != null)
                this.builder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // Gets data from the incoming Intent
        final String action = intent.getAction();

        if (_LOAD.equals(action)) {
            setStatus(LOADING);
            final String filename = intent.getStringExtra(_FILENAME);
            // 24 * 60 * 60 * 1000 = 86,400,000 ms when the caller gives no max age.
            final long maxAge = intent.getLongExtra(_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours in milliseconds
            // A null or empty filename fails at once; with null, the error broadcast carries no
            // filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
            // Checked after loading returns, because a cancel may arrive while the load is
            // running; any of the three cancel sources counts.
            if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
                setStatus(CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before the broadcast is sent, so a receiver calling
                    // getPlaylist sees the new playlist.
                    playlist = loadedPlaylist;
                    broadcastIntent.putExtra(_FILENAME, filename);
                    broadcastIntent.putExtra(_PLAYLIST_ID, loadedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                // or still LOADING when the loader reports failure without throwing.
                broadcastIntent.putExtra(_STATUS, status.name());
                broadcastIntent.putExtra(_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if (_EXPAND.equals(action)) {
            setStatus(EXPANDING);
            // Taken into a local so that later replacement of the static field cannot change the
            // playlist this run expands.
            final Playlist playlistToPass = playlist;
            if (playlistToPass == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String originalPlaylistId = playlistToPass.id;
            final int filesResId = intent.getIntExtra(_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(_TRACK_TYPES_RES_ID, 0);
            final String originalFilename = intent.getStringExtra(_FILENAME);

            // A null filename passes this test, but savePlaylist then rejects it and reports
            // ERROR_SAVING.
            final boolean shouldSaveAfterwards = !"".equals(originalFilename) && intent.getBooleanExtra(_SAVE_AFTER_EXPANDING, false);
            Playlist childContext = null;
            if (this.cancelled) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            } else if (playlistToPass != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the current playlist's id and title, and the lines
                    // below copy its metadata, title affixes, URL prefix and path.
                    builder = new Playlist.PlaylistExpander(playlistToPass.id, playlistToPass.title);
                    if (builder != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] track_numbers = resources.getStringArray(trackTypesResId);
                        builder.metadata = playlistToPass.metadata;
                        builder.trackTitlePrefix = playlistToPass.trackTitlePrefix;
                        builder.trackTitleSuffix = playlistToPass.trackTitleSuffix;
                        builder.trackUrlPrefix = playlistToPass.trackUrlPrefix;
                        builder.path = playlistToPass.path;
                        // expand fills the expander from the four arrays, and build returns a new
                        // Playlist rather than changing the source.
                        childContext = builder.expand(files, titles, descriptions, track_numbers)
                                .build();
                    }
                }
            }
            // Checked after expansion because a cancel may arrive while it runs.
            if (builder != null && builder.isCancelled()) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }
            if (childContext != null) {
                setStatus(EXPANDED);
                // AudioService gets the source playlist before the static field is switched to the
                // expanded one.
                AudioService.onPlaylistExpanded(playlistToPass);
                if (childContext != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlist = childContext;
                    broadcastIntent.putExtra(_PLAYLIST_ID, childContext.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // The save runs on this same worker thread after the EXPANDED broadcast, so the
                // status moves on to SAVING and then SAVED or ERROR_SAVING.
                if (shouldSaveAfterwards) {
                    savePlaylist(childContext, originalFilename);
                }
            } else {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }
        } else if (_SAVE.equals(action)) {
            setStatus(SAVING);
            // Saves whatever the static field holds; a null playlist or a missing filename ends in
            // ERROR_SAVING.
            savePlaylist(playlist, intent.getStringExtra(_FILENAME));
        } else if (_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Returns a playlist only when fresh: age is the start time minus the loader's timestamp. For
     * example, with maxAge 86,400,000 and a timestamp 2 hours old, age is 7,200,000, so the result
     * is FRESH. A maxAge of 0 or less accepts any age, while a timestamp in the future (negative
     * age) is otherwise STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist childContext = null;
        // Stored in the field so that onStartCommand and onDestroy can cancel it mid-load.
        this.store = new Playlist.PlaylistLoader();
        if (this.store != null) {
            try {
                final long currentTimeMilliseconds = System.currentTimeMillis();
                this.store.load(this, filename);
                // A cancelled or failed load returns null and leaves the status unchanged.
                if (!this.store.isCancelled() && !this.store.hasFailed()) {
                    final long age = currentTimeMilliseconds - this.store.timestamp; // milliseconds
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        childContext = this.store.getPlaylist(this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(childContext);
                    } else {
                        setStatus(STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return childContext;
    }

    private void savePlaylist(final Playlist playlistToSave, final String filenameToSave) {
        // saved becomes true only after save returns; missing input or an IOException leads to
        // ERROR_SAVING and an error broadcast with the filename.
        boolean saved = false;
        if (playlistToSave != null && filenameToSave != null && !"".equals(filenameToSave)) {
            setStatus(SAVING);
            // Kept in the field like a load, but onDestroy leaves it alone because the status is
            // SAVING.
            this.store = new Playlist.PlaylistLoader(playlistToSave);
            if (this.store == null) {
                return;
            }
            try {
                this.store.save(this, filenameToSave);
                saved = true;
                setStatus(SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(_FILENAME, filenameToSave);
                broadcaster.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(ERROR_SAVING);
            broadcastError(filenameToSave, null);
        }
    }

    /**
     * commit writes synchronously on the worker thread, so another component calling getStatus
     * afterwards reads the new value.
     */
    private void setStatus(PlaylistStatus _status) {
        this.status = _status;
        SharedPreferences settings = getSharedPreferences(SharedPreferencesTag, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", _status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored name must match a PlaylistStatus
     * constant, because valueOf rejects anything else.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus _status = UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(SharedPreferencesTag, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
            _status = PlaylistStatus.valueOf(settings.getString("STATUS", _status.name()));

        return _status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == EXPANDING;
    }

    /**
     * True only for LOADING or EXPANDING; every other status falls through to false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        switch (getStatus(context)) {
            case LOADING:
            case EXPANDING:
                return true;
        }
        return false;
    }

    /**
     * True only for SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        switch (getStatus(context)) {
            case SAVING:
            case EXPANDING:
                return true;
        }
        return false;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(_LOAD, null, context, Audio34197_PlaylistManager.class);
        intent.putExtra(_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file no matter how old its timestamp is.
        intent.putExtra(_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastError(final String attemptedFilename, final String originalPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status name, so receivers can tell cancel, not-found and error cases
        // apart; the filename and id are added only when not null.
        broadcastIntent.putExtra(_STATUS, status.name());
        if (attemptedFilename != null) {
            broadcastIntent.putExtra(_FILENAME, attemptedFilename);
        }
        if (originalPlaylistId != null) {
            broadcastIntent.putExtra(_PLAYLIST_ID, originalPlaylistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
