/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, and keeps the
 * latest result in a static playlist that other components read and set. onHandleIntent dispatches
 * by action: LOAD goes through loadPlaylist and its age check, EXPAND feeds string-array resources
 * into a PlaylistExpander seeded from the current playlist and may then save, and SAVE writes the
 * current playlist through savePlaylist. Each status change goes through setStatus, which also
 * persists it to shared preferences so getStatus can poll it from elsewhere, and results and
 * failures are announced over LocalBroadcastManager. A CANCEL intent is caught in onStartCommand
 * on the main thread, so it can flag the running loader or expander before the queued work
 * finishes.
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

public class Audio113946_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread; savePlaylist also replaces it with a loader that wraps the playlist being
     * saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Read by broadcastError for its status extra, so setStatus must run before each error
     * broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced after a successful load or expand, and read as the input to EXPAND and SAVE; being
     * static, it outlives any one service instance.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio113946_PlaylistManager() {
        super("Audio113946_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so destroying the service does not cancel a save
        // already in progress.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
        // instead of waiting behind the current job; it is still passed to super and later reaches
        // onHandleIntent, where it does nothing.
        if (intent != null) {            
            if (CANCEL.equals(intent.getAction())) {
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
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        
        final String action = intent.getAction();
        
        if (LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms; a value of 0
            // turns the age check off.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

            // A null or empty name stops before any loader is made, and reports ERROR_LOADING with
            // no filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, (String) null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Cancellation is checked before the result, so a cancelled run is reported as
            // CANCELLED_LOADING even if a playlist came back.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, (String) null);

            } else if (playlist != null) {
                if (playlist != null) {
                    final Intent request = new Intent();
                    request.setAction(PLAYLIST_LOADED_BROADCAST);
                    request.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers can call getCurrentPlaylist and
                    // find the new playlist.
                    currentPlaylist = playlist;
                    request.putExtra(EXTRA_FILENAME, filename);
                    request.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(request);
                }

            } else {
                // Here status holds whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                // or still LOADING if the loader reported failure without throwing.
                final Intent failure = new Intent();
                failure.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                failure.addCategory(Intent.CATEGORY_DEFAULT);
                failure.putExtra(EXTRA_STATUS, status.name());
                failure.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(failure);
            }

        } else if (EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Taken once, so a setCurrentPlaylist call during expansion does not change the input.
            Playlist original = currentPlaylist;
            Playlist expanded = null;
            String originalId = null;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            String filename = null;
            boolean doSave = false;

            if (original != null) {
                originalId = original.id;

                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save needs both a non-empty filename and the flag; a null filename with the
                // flag set still yields true, and savePlaylist then reports ERROR_SAVING.
                doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, original.id);
                    return;

                } else if (original != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(original.id, original.title);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // A local copy, so every step below works on the same expander even if
                            // the volatile field is reassigned.
                            Playlist.PlaylistExpander currentExpander = expander;
                            // The expander starts from the original's track arrays and path;
                            // expand then receives the four resource arrays.
                            currentExpander.fileNames = original.fileNames;
                            currentExpander.descriptions = original.descriptions;
                            currentExpander.titles = original.titles;
                            currentExpander.trackTypes = original.trackTypes;
                            currentExpander.path = original.path;

                            expanded = currentExpander.expand(files, titles, descriptions, trackTypes)
                                               .build();
                        }
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, (String) null);
                return;
            }

            // As with loading, cancellation wins over any result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String)null, originalId);
                
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                
                // AudioService is given the original playlist, before currentPlaylist is replaced
                // by the expanded one.
                AudioService.onPlaylistExpanded(original);
                
                if (expanded != null) {
                    final Intent request = new Intent();
                    request.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    request.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    request.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(request);
                }
                
                // Saving runs after the expanded broadcast, so status moves on from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (doSave) {
                    savePlaylist(expanded, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String)null, originalId);
            }

        } else if (SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            
            // SAVE always writes the current static playlist; there is no playlist extra.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            
            savePlaylist(playlist, filename);

        } else if (CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Returns a playlist only when the load succeeds and passes the age check; every other path
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader currentLoader = loader;
        Playlist playlist = null;

        if (currentLoader != null) {
            try {
                // The time is taken before the load, so the time spent loading is not counted
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // age exceeds maxAge, so the result is STALE and null; a negative age (a
                    // timestamp after now) is stale too, and a maxAge of 0 or less accepts any
                    // age.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService is notified only for a fresh playlist, not a stale one.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    /**
     * Wraps the playlist in a new loader held in the loader field, with status SAVING, so
     * onDestroy will not cancel it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                final Intent request = new Intent();
                request.setAction(PLAYLIST_SAVED_BROADCAST);
                request.addCategory(Intent.CATEGORY_DEFAULT);
                request.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(request);
                
                // Returns early to skip the error path below, which handles both bad input and an
                // IOException.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, (String) null);
    }
    
    /**
     * Uses commit, which writes synchronously, so a getStatus call from another component right
     * after sees the new value; this blocks only the worker thread.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;

        SharedPreferences prefs = getSharedPreferences(generatePreferencesName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefStatus, s.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the persisted value, so it still returns the last status after the service stops;
     * valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(generatePreferencesName(), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(prefStatus)) {
            status = PlaylistStatus.valueOf(prefs.getString(prefStatus, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Passes a max age of 0, so a load started this way accepts the saved playlist whatever its
     * age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(Audio113946_PlaylistManager.LOAD, null, context, Audio113946_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    
    /**
     * Takes the status from the field, so it reports whatever setStatus stored last.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent request = new Intent();
        request.setAction(ERROR_BROADCAST);
        request.addCategory(Intent.CATEGORY_DEFAULT);
        request.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            request.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            request.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(request);
    }

    private static String generatePreferencesName() {
        return PACKAGE_NAME + ".PlaylistManager";
    }
    
    /**
     * A constant variable, so it is inlined and ACTION_PREFIX gets a full value even though the
     * field is initialized through a method call.
     */
    private static final String PACKAGE_NAME = "com.dalvitix.dev3.englishaudiobible.Audio113946";
    
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".PlaylistManager.";
    }

    static final String ACTION_PREFIX = getActionPrefix();
    static final String LOAD = ACTION_PREFIX + "action.LOAD";
    static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String SAVE = ACTION_PREFIX + "action.SAVE";
    static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * Extras use a key prefix different from the action prefix; senders and receivers must use
     * these constants and not build the keys themselves.
     */
    static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * The key under which setStatus and getStatus keep the status name in the preferences file.
     */
    static final String prefStatus = "STATUS";
}
