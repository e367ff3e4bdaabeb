/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the active playlist in a static field that the rest of the app shares. LOAD reads a
 * stored playlist through a PlaylistLoader and accepts it only if it is recent enough. EXPAND
 * builds a fuller playlist from the current one plus four string-array resources, and can then
 * save it. SAVE writes the current playlist. Each status change is stored in a volatile field and
 * in shared preferences so other components can poll progress, and results go out as local
 * broadcasts. CANCEL is acted on at once in onStartCommand on the main thread, flagging the
 * running loader or expander.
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
 * Manages loading, expanding, and saving of the playlist.
 */
public class Audio113959_PlaylistManager extends IntentService {

    // Holder for the current playlist used by the app.
    private static Playlist currentPlaylist;
    
    /**
     * Replaces the shared playlist that EXPAND and SAVE requests read; the worker also overwrites
     * it after a successful load or expansion.
     */
    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    private LocalBroadcastManager broadcastManager;        
    /**
     * Loader for the latest load or save, kept so onDestroy and a CANCEL intent can mark it
     * cancelled; volatile because CANCEL arrives on the main thread while the worker thread uses
     * it.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Expander from the latest EXPAND request, cancellable the same way as the loader.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Last status passed to setState; broadcastError sends its name, and onDestroy reads it.
     */
    private volatile PlaylistStatus state = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so after one CANCEL every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    public Audio113959_PlaylistManager() {
        super("Audio113959_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished loader is marked cancelled unless the recorded state is SAVING, in which
        // case the store holds a save that is left alone.
        if( (state != PlaylistStatus.SAVING) && (store != null) && (store.isRunning() || store.isPending()) ) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if( (builder != null) && (builder.isRunning() || builder.isPending() ) )
            builder.cancel();
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if( intent != null ) {
            // CANCEL is handled here, before IntentService queues it, so it reaches a request that
            // onHandleIntent is already running; the queued copy later hits the empty CANCEL
            // branch.
            if( (getActionPrefix() + "action.CANCEL").equals(intent.getAction()) ) {
                cancelled = true;
                if( store != null ) store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if( builder != null ) builder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if( intent != null ) {
            final String action = intent.getAction();
            if( (getActionPrefix() + "action.LOAD").equals(action) ) {

                setState(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (24*60*60*1000 = 86,400,000 ms) when the extra is absent;
                // createLoadIntent passes 0, which turns the age check in loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

                // A null or empty filename ends the request with ERROR_LOADING; with null, the
                // error broadcast carries no filename extra.
                if( filename == null || "".equals(filename)) {
                    setState(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loading so a cancel that arrived during the load wins over any
                // result; a builder left cancelled by an earlier EXPAND also counts here.
                if( cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled()) ) {
                    setState(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                    
                if( loadedPlaylist != null ) {
                    if( loadedPlaylist != null ) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Set before sending so receivers that call getCurrentPlaylist see the new
                        // playlist.
                        currentPlaylist = loadedPlaylist;
                        
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {

                    // A null result carries the state loadPlaylist left, such as STALE or
                    // NOT_FOUND, or still LOADING if the loader failed without throwing.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    broadcastIntent.putExtra(EXTRA_STATUS, state.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                    
            } else if( (getActionPrefix() + "action.EXPAND").equals(action) ) {
                
                setState(PlaylistStatus.EXPANDING);
                
                // Snapshot of the shared playlist, so a concurrent setCurrentPlaylist cannot
                // change the prototype partway through.
                final Playlist proto = currentPlaylist;
                if( proto == null ) {
                    setState(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                    return;
                }
                final String protoId = proto.id;
                
                // Each id defaults to 0, and getStringArray throws Resources.NotFoundException for
                // an unknown id, so callers must supply all four.
                final int audioFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int audioTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int audioDescsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int audioTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Needs the flag and a non-empty filename; a null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if( cancelled ) {
                    setState(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, proto.id);
                    return;
                } else if( proto != null ) {
                    final Resources resources = this.getResources();
                    if( resources != null ) {
                        // The expander takes the prototype's id and title, and the copied fields
                        // keep the expanded playlist's cache directory, source and path the same
                        // as the prototype's.
                        builder = new Playlist.PlaylistExpander(proto.id, proto.title);
                        if( builder != null ) {
                            final String[] audioFiles = resources.getStringArray(audioFilesResId);
                            final String[] audioTitles = resources.getStringArray(audioTitlesResId);
                            final String[] audioDescriptions = resources.getStringArray(audioDescsResId);
                            final String[] audioTrackTypes = resources.getStringArray(audioTrackTypesResId);
                            builder.cacheDir = proto.cacheDir;
                            builder.sourceUrl = proto.sourceUrl;
                            builder.sourceHost = proto.sourceHost;
                            builder.language = proto.language;
                            builder.path = proto.path;
                            expandedPlaylist = builder.expand(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
                        }
                    }
                }

                // A cancelled expander takes priority over any playlist it returned.
                if( builder != null && builder.isCancelled() ) {
                    setState(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, protoId);
                    return;
                } else if( expandedPlaylist != null ) {
                    setState(PlaylistStatus.EXPANDED);
                    // AudioService is told about the prototype, before the shared field switches
                    // to the expanded playlist.
                    AudioService.onPlaylistExpanded(proto);
    
                    if( expandedPlaylist != null ) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs after the EXPANDED broadcast, so listeners get EXPANDED before
                    // SAVED or the save error.
                    if( saveAfterExpanding ) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                    
                } else {
                    setState(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, protoId);
                }
            } else if( (getActionPrefix() + "action.SAVE").equals(action) ) {
                setState(PlaylistStatus.SAVING);
                // Saves whatever is shared now; a null playlist or missing filename ends as
                // ERROR_SAVING inside savePlaylist.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if( (getActionPrefix() + "action.CANCEL").equals(action) ) {
            }
        }
    }
    
    /**
     * Returns the playlist only when the load neither failed nor was cancelled and its age passes;
     * for example, with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before the load
     * started, the state becomes STALE and null is returned; a timestamp in the future (negative
     * delta) is also STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        store = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if( store != null ) {
            try {
                final long preLoadMillis = System.currentTimeMillis();
                store.load(this, filename);
                
                // Cancelled or failed loads return null and leave the state unchanged from
                // LOADING.
                if( store.isCancelled() || store.hasFailed()) {
                    ;
                } else {
                    // Age is measured from the moment before loading began, so slow reads do not
                    // count against the playlist.
                    final long deltaMillis = (preLoadMillis - store.timestamp);
                    if( maxAgeMillis > 0 && (deltaMillis < 0 || deltaMillis > maxAgeMillis) ) {
                        setState(PlaylistStatus.STALE);
                    } else {
                        playlist = store.getPlaylist(this);
                        setState(PlaylistStatus.FRESH);                        
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setState(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setState(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Only a successful save returns early; a null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if( (playlist != null) && (filename != null && !"".equals(filename)) ) {
            setState(PlaylistStatus.SAVING);
            
            // A new loader wrapping the playlist replaces store, so a CANCEL from now on targets
            // this save.
            store = new Playlist.PlaylistLoader(playlist);
            if( store != null ) {
                try {
                    store.save(this, filename);
                    setState(PlaylistStatus.SAVED);
                    
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    
                    return;
                }
                catch( IOException e ) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        
        setState(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
            
    /**
     * Stores the status name with commit, which writes synchronously, so getState called from
     * another component sees it at once.
     */
    private void setState(final PlaylistStatus newState) {
        state = newState;

        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if( prefs != null ) {
            final SharedPreferences.Editor ed = prefs.edit();

            if( ed != null ) {
                ed.putString("STATUS", newState.name());
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getState(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if( prefs != null && prefs.contains("STATUS") ) {
            final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getState(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Both helpers read the persisted status, so they report the last state written even if this
     * service is not running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getState(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getState(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Preferences file shared by setState and getState; both must use the same name for polling to
     * work.
     */
    final static private String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio113959.PlaylistManager";

    final static private String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    final static private String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";              
    
    final static private String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    final static private String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    final static private String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static private String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static private String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    final static private String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    
    final static private String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";  
    
    /**
     * Loads started through this helper pass a max age of 0, so any stored playlist is accepted
     * regardless of age.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio113959_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status is always included; filename and playlist id are added only when non-null, so
     * receivers must allow for them to be missing.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, state.name());
        if( filename != null ) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if( playlistId != null ) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD", so
     * senders and receivers must build names the same way.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev3.englishaudiobible.Audio113959.PlaylistManager.";
    }

}
