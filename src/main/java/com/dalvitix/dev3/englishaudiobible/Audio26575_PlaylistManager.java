/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent picks a branch by action string: LOAD reads a
 * file through a loader and checks its age, EXPAND builds a fuller playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. The loaded or expanded playlist is
 * kept in a static field that other classes read and replace through the package-level accessors.
 * Each status change goes both into a volatile field and into shared preferences, so the static
 * query methods can read it from any ContextWrapper. Cancellation comes through onStartCommand on
 * the main thread, which sets flags that the worker thread checks after loading or expanding.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio26575_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread; loadPlaylist, savePlaylist and the EXPAND
     * branch each replace them with a new instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives each service instance; successful LOAD and EXPAND replace it, and
     * EXPAND and SAVE read it.
     */
    static private Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Kept in step with the preference value by setStatus; error and not-loaded broadcasts carry
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this, and it stays true for the rest of this service instance's
     * life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio26575_PlaylistManager() {
        super("Audio26575_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, a pending or running loader is left alone so the write can finish; the
        // expander is cancelled in either case.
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
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // a LOAD or EXPAND that is still running on the worker thread; the intent still goes to
        // super and later reaches the empty CANCEL branch of onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Ends the service, and onDestroy then repeats the cancellation for any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is used when the extra is absent; createLoadIntent always passes 0,
                // which accepts a playlist of any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loaded = loadPlaylist(filename, maxAge);
                // Checked only after loadPlaylist returns; any one of the three cancellation
                // signals makes the result count as cancelled, even if a playlist was loaded.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Loaded is null when the file is stale, missing, unreadable, or when the loader
                // failed; in those cases the status sent with PLAYLIST_NOT_LOADED tells receivers
                // which.
                if (loaded != null) {
                    if (loaded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast goes out, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = loaded;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a concurrent setCurrentPlaylist cannot change which
                // playlist this branch expands.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expanded = null;
                    // The sender must supply all four ids, because getStringArray throws
                    // Resources.NotFoundException for an id such as the default 0 that names no
                    // resource.
                    int translationArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int shortNameArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a non-empty name; a null name passes this
                    // test, but savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    boolean save = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            String[] translationArray = null;
                            String[] shortNameArray = null;
                            String[] descriptionArray = null;
                            String[] trackTypeArray = null;
                            // Stored in the field so that onStartCommand can cancel it while
                            // expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                translationArray = res.getStringArray(translationArrayResId);
                                shortNameArray = res.getStringArray(shortNameArrayResId);
                                descriptionArray = res.getStringArray(descriptionArrayResId);
                                trackTypeArray = res.getStringArray(trackTypeArrayResId);
                                // The expander takes its path, source, url and extra from the
                                // playlist being expanded.
                                expander.path = playlist.path;
                                expander.source = playlist.source;
                                expander.url = playlist.url;
                                expander.extra = playlist.extra;
                                expander.path = playlist.path;
                                expanded = expander.expand(translationArray, shortNameArray, descriptionArray, trackTypeArray).build();
                            }
                        }
                    }
                    // A cancellation during expand throws away any result and reports
                    // CANCELLED_EXPANDING with the playlist id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.id);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist from before expansion, and it does so
                        // before the static field is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the broadcast, so the status moves on from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(expanded, saveFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                } else {
                    // With no current playlist the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds; a null playlist or a null or empty name
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeds and its age fits maxAge, and sets FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING to match. On cancel or failure it returns null and leaves
     * the status at LOADING. Example: with maxAge 86,400,000 and a timestamp two days old, age is
     * 172,800,000, which exceeds maxAge, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loaded = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                    return null;
                // A timestamp later than now gives a negative age, which is rejected unless maxAge
                // is non-positive.
                long age = now - loader.timestamp;
                // a non-positive maxAge accepts a playlist of any age
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    loaded = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loaded);
                } else
                    setStatus(PlaylistStatus.STALE);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Wraps the playlist in a new loader that replaces the field. Success broadcasts
     * PLAYLIST_SAVED and returns early; invalid arguments or an IOException fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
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
        // commit writes synchronously, so getStatus called from other components sees the new
        // value as soon as this returns; the enum name is stored so valueOf can restore it.
        SharedPreferences sharedPrefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio26575.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it returns the last name that
     * setStatus wrote.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio26575.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True only while loading or expanding; terminal states such as STALE or CANCELLED_LOADING
     * count as idle.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Max age 0 makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio26575_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The current status name is always attached; the filename and playlist id are added only when
     * non-null, so receivers must allow for them being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Incoming actions are this prefix plus "action.X" and outgoing broadcasts are this prefix
     * plus "broadcast.X"; the extra keys below use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev3.englishaudiobible.Audio26575.PlaylistManager.";
    }

    /**
     * The same keys are used both to read incoming intents and to fill outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";

    private static final String PREF_STATUS = "STATUS";// holds a PlaylistStatus name
}
