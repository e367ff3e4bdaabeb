/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one queued LOAD,
 * EXPAND or SAVE intent at a time, with action names built from getActionPrefix. Each step records
 * its progress in status and also persists it to shared preferences, so other components can poll
 * it through getStatus and the isX helpers. Results go out as local broadcasts, and a successful
 * load or expand replaces the static currentPlaylist. EXPAND and SAVE read that playlist as their
 * input, so a load or setCurrentPlaylist has to come first. CANCEL is handled on the main thread
 * in onStartCommand; it flags the active loader or expander and stops the service.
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

public class Audio34209_PlaylistManager extends IntentService {

    /**
     * Volatile because these are written on the worker thread but read and cancelled from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is shared with the rest of the app; it is
     * replaced only by setCurrentPlaylist and the loaded and expanded broadcast helpers.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in step with the persisted STATUS value by setStatus; the broadcasts send its name so
     * receivers learn why a step ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL; LOAD checks it after loading finishes and EXPAND checks it before
     * expanding starts.
     */
    private volatile boolean cancelled;


    public Audio34209_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio34209_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper sends through this manager, so it must be set before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left running while a save is in progress so a write is not abandoned
        // midway; the expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so CANCEL acts
            // at once instead of waiting behind the job that is running.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        // The CANCEL intent is still queued here, but onHandleIntent has no branch for it, so it
        // does nothing more there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
                // Defaults to one day (86400000 ms) when the extra is absent; createLoadIntent
                // passes 0, which turns off the age check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                Playlist playlist = null;
                if (filename != null && !"".equals(filename))
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                else {
                    // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                    // created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation wins over any result: a playlist that did load is discarded and the
                // status becomes CANCELLED_LOADING.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result means stale, not found or failed; loadPlaylist has already set the
                // matching status, which PLAYLIST_NOT_LOADED carries.
                if (playlist != null)
                    broadcastPlaylistLoaded(filename, playlist);
                else
                    broadcastPlaylistNotLoaded(filename);
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Reads the shared playlist once, so a later reassignment cannot change the base
                // partway through the expansion.
                Playlist base = currentPlaylist;

                if (base == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                    return;
                }

                final String playlistId = base.id;

                // Each id defaults to 0 when absent; the four ids choose the string arrays that
                // are passed to expand.
                final int filesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
                // A save needs a non-empty filename and the flag set; a null filename is not
                // excluded here, but savePlaylist rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename)
                        && intent.getBooleanExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, base.id);
                    playlist = null;
                    return;
                }
                else if (base != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expanding so CANCEL or onDestroy can cancel
                        // it while expand is running.
                        expander = new Playlist.PlaylistExpander(base.id, base.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The constructor takes only id and title, so the remaining metadata
                            // is copied from the base by hand.
                            expander.description = base.description;
                            expander.image = base.image;
                            expander.author = base.author;
                            expander.category = base.category;
                            expander.path = base.path;

                            final Playlist.PlaylistExpander baseExpanded = expander.expand(files, titles, descriptions, trackTypes);
                            playlist = baseExpanded.build();
                        }
                        else
                            playlist = null;
                    }
                    else
                        playlist = null;
                }

                // A cancel that arrives during expand overrides the built playlist, which is then
                // dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the base playlist, while the broadcast below makes the
                    // expanded one current and the optional save writes that expanded one.
                    AudioService.onPlaylistExpanded(base);
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, playlistId);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever playlist is current; if none is set, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns a playlist only if the load was neither cancelled nor failed and the data is fresh;
     * otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // began.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed())
                    ;
                else {
                    final long age = now - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
                    // exceeds maxAge, so the status is STALE and null is returned. A timestamp in
                    // the future gives a negative age and is also stale, and a maxAge of 0 skips
                    // the check.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist before the loaded broadcast goes
                        // out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader field is reused for writing; because status is SAVING at this point,
            // onDestroy leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error report that follows.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // if we get this far, broadcast error
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Reached when the playlist or filename is missing, or when the write throws.
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent i = new Intent();
            i.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            // Made current before sending so receivers that call getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = playlist;

            i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
            i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
        i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent i = new Intent();
            i.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * commit writes synchronously, so another component that calls getStatus right after this sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences p = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio34209.PlaylistManager", Context.MODE_PRIVATE);
        if (p != null) {
            final SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("STATUS", newStatus.name());
                e.commit();
            }
        }
    }

    /**
     * Reads the persisted value rather than the field, so any component can call it without a
     * service instance; gives UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences p = context.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio34209.PlaylistManager", Context.MODE_PRIVATE);
        if (p != null && p.contains("STATUS")) {
            final String s = p.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(s);
        }

        return result;
    }

    /**
     * These helpers reflect only the last status that was written, not whether the service is
     * running now.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 disables the staleness check, so a stored playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio34209_PlaylistManager.class);
        i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return i;
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast." + "ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status as it stands when this runs, so callers set the error status before
        // calling.
        i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Shared by actions and broadcasts, for example action LOAD becomes the prefix followed by
     * "action.LOAD", and the error broadcast becomes the prefix followed by "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev3.englishaudiobible.Audio34209.PlaylistManager.";
    }


}
