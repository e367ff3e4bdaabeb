/*
 * Loads, expands and saves a single shared playlist on a background worker, and reports each
 * outcome through local broadcasts. IntentService queues the request intents and handles them one
 * after another in onHandleIntent. CANCEL is caught earlier, in onStartCommand on the main thread,
 * so it can flag or cancel the loader or expander that the worker is running. The current playlist
 * sits in a static field, so EXPAND and SAVE act on whatever LOAD, an earlier EXPAND or
 * setLoadedPlaylist last stored. Every status change is also written to private preferences, so
 * the static query methods can read it from any component.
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

public class Audio34187_PlaylistManager extends IntentService {
	
	// Actions
	
	private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio34187.PlaylistManager.";
	/**
	 * The action strings are private; createLoadIntent is the only method here that builds a
	 * request, and it builds LOAD.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Action extras
	
	public static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	/**
	 * When this extra is absent, LOAD uses a one-day limit; createLoadIntent passes 0, which turns
	 * the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * These four extras hold the resource ids of the string arrays that EXPAND reads; each
	 * defaults to 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * EXPAND ignores this flag when the filename extra is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Broadcast action prefix
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	// ERROR broadcast
	public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
	
	// PLAYLIST_LOADED broadcast
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	// PLAYLIST_EXPANDED broadcast
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	// PLAYLIST_SAVED broadcast
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Sent when LOAD finishes without a playlist and was not cancelled; its status extra tells
	 * why.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	// Name of the preferences file holding the last status
	private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio34187.PlaylistManager";
	
    /**
     * Static, so the playlist outlives this service instance and can be read through
     * getLoadedPlaylist after the service stops.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
     * the main thread. LOAD and SAVE both store their loader here.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by CANCEL and not reset here, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status; setStatus also writes it to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio34187_PlaylistManager() {
        // The name is given to the worker thread.
        super("Audio34187_PlaylistManager");
    }

    static void setLoadedPlaylist(final Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because IntentService calls onCreate before any intent is handled, and
        // every broadcast path uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running save is left alone because saving also uses playlistStore, which would otherwise
     * be marked cancelled. An active expansion is always cancelled.
     */
    @Override
    public void onDestroy() {
    	// Cancel any loading in progress, unless a save is running
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
    		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	// Cancel any expanding in progress
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        	playlistExpander.cancel();
    	super.onDestroy();
    }
    	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// If this is a CANCEL, cancel any current activity
    	if (intent != null) {
	    	// CANCEL has to act here, because the queued handler would only reach it after the
	    	// current load or expand finishes.
	    	if (ACTION_CANCEL.equals(intent.getAction())) {
	    		cancelled = true;
	    		if (playlistStore != null)
	    			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		if (playlistExpander != null)
		        	playlistExpander.cancel();
	    		// Stopping also runs onDestroy, which checks the same loader and expander again.
	    		stopSelf();
	    	}
	    }
    	// The CANCEL intent is still passed on and queued, where onHandleIntent does nothing with
    	// it.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
        		// LOAD
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
            	final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            	// A missing or empty filename ends LOAD with ERROR_LOADING. The broadcast carries
            	// the filename only when it is non-null.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	// loadPlaylist sets its own status. Afterwards, a cancel from any source replaces
            	// that result with CANCELLED_LOADING, even when a playlist was read. An expander
            	// cancelled during an earlier EXPAND also counts here.
            	Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
            	// If loading was cancelled, we're outta here
            	if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
            		return;
            	}
                if (playlist != null) {
	            	Intent i = new Intent();
	        		i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
	        		i.addCategory(Intent.CATEGORY_DEFAULT);
	        		// The static field is set before the broadcast, so receivers that call
	        		// getLoadedPlaylist see the new playlist.
	        		loadedPlaylist = playlist;
	        		i.putExtra(EXTRA_FILENAME, filename);
	        		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        		broadcaster.sendBroadcast(i);
                }
                else {
	            	Intent i = new Intent();
	        		i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
	        		i.addCategory(Intent.CATEGORY_DEFAULT);
	        		// This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
	        		// still LOADING when the loader failed without throwing.
	        		i.putExtra(EXTRA_STATUS, status.name());
	        		i.putExtra(EXTRA_FILENAME, filename);
	        		broadcaster.sendBroadcast(i);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// EXPAND
            	Playlist playlist = loadedPlaylist;
            	if (playlist != null) {
            		String playlistId = playlist.id;
	            	Playlist expandedPlaylist = null;
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename still reads the flag. saveAndBroadcastPlaylist then rejects
	            	// the null name and reports ERROR_SAVING.
	            	final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	
	        		// The cancel flag is checked once before expansion starts. A cancel during
	        		// expansion is caught by the expander check further down.
	        		if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlist.id);
	        			return;
	        		}
	        		else if (playlist != null) {
	                	Resources res = getResources();
	                	if (res != null) {
	    	            	// The expander is stored in the field so that CANCEL or onDestroy can
	    	            	// stop it while it runs. The copied date, resume data, file name and
	    	            	// path carry over to the expanded playlist.
	    	            	playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	    	            	if (playlistExpander != null) {
		    	            	String[] files = res.getStringArray(filesResId);
		    	               	String[] titles = res.getStringArray(titlesResId);
		    	            	String[] descriptions = res.getStringArray(descriptionsResId);
		    	            	String[] types = res.getStringArray(trackTypesResId);
		    	                playlistExpander.date = playlist.date;
		    	                playlistExpander.resumePosition = playlist.resumePosition;
		    	                playlistExpander.resumeTrackId = playlist.resumeTrackId;
		    	                playlistExpander.fileName = playlist.fileName;
		    	                playlistExpander.path = playlist.path;
		    	            	expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
	    	            	}
	                    }
	                }
	        		// A cancelled expander's result is discarded even if build returned a
	        		// playlist.
	        		if (playlistExpander != null && playlistExpander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	        			return;
	        		}

	                if (expandedPlaylist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService gets the playlist as it was before expansion. The static
	                	// field then switches to the expanded copy, before the broadcast.
	                	AudioService.onPlaylistExpanded(playlist);
	                	Intent i = new Intent();
	                	i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
	                	i.addCategory(Intent.CATEGORY_DEFAULT);
	                	setLoadedPlaylist(expandedPlaylist);
	                	i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                	broadcaster.sendBroadcast(i);
	                	// Saving runs in the same worker call, so the status goes EXPANDED, then
	                	// SAVING, then SAVED or ERROR_SAVING.
	                	if (saveAfterExpanding)
	                		saveAndBroadcastPlaylist(expandedPlaylist, filename);
	                }
	                else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
        		// SAVE
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever the static field holds; when that is null, the save reports
            	// ERROR_SAVING.
            	Playlist playlist = getLoadedPlaylist();
            	saveAndBroadcastPlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
        		// CANCEL is handled in onStartCommand
            }
        }
    }

    /**
     * Load a named playlist if it exists and if it's not older than the max age.
     * @param playlistFilename name of the file to load the playlist from
     * @param maxAgeInMillisecs max age in milliseconds for the playlist to be considered fresh; 0 or less means no limit
     * @return the loaded playlist, or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeInMillisecs) {
        Playlist p = null;
        // The loader is stored in the field so that CANCEL and onDestroy can mark it cancelled
        // during load.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
        	try {
	        	// The time is taken before loading, so the time spent reading the file does not
	        	// count toward the playlist's age.
	        	long now = System.currentTimeMillis();
	        	playlistStore.load(this, playlistFilename);
	        	if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
		        	long age = now - playlistStore.timestamp;
		            // With a limit of 86,400,000 and a timestamp 90,000,000 ms old, age exceeds
		            // the limit, so the result is STALE and null. A timestamp in the future gives
		            // a negative age and is stale too. A limit of 0 or less skips the check.
		            if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs))
		            	setStatus(PlaylistStatus.STALE);
		            else {
		            	p = playlistStore.getPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
		                AudioService.onPlaylistLoaded(p);
		            }
	        	}
	        }
	        catch (FileNotFoundException e) {
	        	// FileNotFoundException is a subclass of IOException, so it must be caught first
	        	// to report NOT_FOUND rather than ERROR_LOADING.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return p;
    }

    /**
     * Success means the save returned without IOException. A null playlist, a null or empty
     * filename, or a failed save all end in ERROR_SAVING and an error broadcast.
     */
    private void saveAndBroadcastPlaylist(Playlist playlist, String filename) {
    	boolean success = false;
    	if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	// Replacing playlistStore while the status is SAVING is what lets onDestroy skip
	    	// cancelling this save.
	    	playlistStore = new Playlist.PlaylistLoader(playlist);
	    	if (playlistStore == null) return;
	    	try {
	    		playlistStore.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	    		success = true;
	    		Intent i = new Intent();
	    		i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
	    		i.addCategory(Intent.CATEGORY_DEFAULT);
	    		i.putExtra(EXTRA_FILENAME, filename);
	    		broadcaster.sendBroadcast(i);
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
    	}
    	if (!success) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		
    	}
	}
    
    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus _status) {
    	status = _status;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
	        	edit.putString("STATUS", status.name());
                edit.commit();
			}
		}
    }
    
    /**
     * Returns UNKNOWN when no status has ever been stored. Otherwise it reads the stored name back
     * into the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	return status;
    }
    
    /**
     * These helpers read the stored status, not the field, so they work without a reference to the
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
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
     * The age limit of 0 makes LOAD accept the stored playlist however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio34187_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
	/**
	 * Every error broadcast carries the current status. The filename and playlist id are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(i);
	}
}
