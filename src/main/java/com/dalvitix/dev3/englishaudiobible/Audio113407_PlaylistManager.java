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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results via local broadcasts.
 */
public class Audio113407_PlaylistManager extends IntentService {
	
    /**
     * The current playlist.
     */
	private static Playlist currentPlaylist = null;
	
	/**
	 * The playlist lives in a static field, so it outlasts any one service instance and is shared
	 * by every caller. Setting it sends no broadcast.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
     * The loader used for the current load or save operation.
     */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
     * The expander used for the current expand operation.
     */
	private volatile Playlist.PlaylistExpander playlistBuilder;
	
	/**
     * Local broadcast manager
     */
	private LocalBroadcastManager localBroadcastManager;
	
	/**
     * A flag to indicate if a cancel action intent has been received.
     */
    private volatile boolean cancelled;

    public Audio113407_PlaylistManager() {
        super("Audio113407_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A save in progress is never cancelled on destroy, so the file write can finish. Only a
    	// pending or running load is marked cancelled.
    	if (status != PlaylistStatus.SAVING) {
	    	if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
	    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
    		playlistBuilder.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	// Cancel is handled here, on the main thread, because onHandleIntent takes one intent at a
    	// time on the worker thread. A queued cancel would only run after the current load or
    	// expansion had finished.
    	if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
    		cancelled = true;
    		if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistBuilder != null) playlistBuilder.cancel();
			// stopSelf() without a start id stops the service even with intents still queued.
			// onDestroy then cancels whatever is pending.
			stopSelf();
    	}
    	// The cancel intent is still queued; onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// The default of 1000 * 60 * 60 * 24 = 86,400,000 ms (one day) applies only when
    			// the extra is absent.
    			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
    			Playlist loadedPlaylist = null;
    			// A null or empty filename reports ERROR_LOADING without creating a loader.
    			if ((filename != null) && !"".equals(filename)) {
	    			loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
	    			// Cancellation is checked after loading returns. A cancel wins even if a
	    			// playlist was read, and currentPlaylist is left unchanged.
	    			if (cancelled || 
	    					((playlistLoader != null) && playlistLoader.isCancelled()) || 
	    					((playlistBuilder != null) && playlistBuilder.isCancelled())) {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	    			}
	    			else if (loadedPlaylist != null) {
	    	            Intent broadcastIntent = new Intent();
	    	            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	    	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	            // Set the current playlist
	    	            currentPlaylist = loadedPlaylist;
	    	            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    	            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	    	            localBroadcastManager.sendBroadcast(broadcastIntent);
	    			}
	    			else {
	    	            // A null result without cancellation carries whatever status loadPlaylist
	    	            // left behind, for example STALE or NOT_FOUND. A failed loader leaves it
	    	            // at LOADING.
	    	            Intent broadcastIntent = new Intent();
	    	            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	    	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    	            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    	            localBroadcastManager.sendBroadcast(broadcastIntent);
	    			}
    			}
    			else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
    		}
    		else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			Playlist expandedPlaylist = null;
    			Resources r = null;
    			// Works on a snapshot of the static field, so a concurrent setCurrentPlaylist does
    			// not change the source midway.
    			Playlist loadedPlaylist = currentPlaylist;
    			if (loadedPlaylist != null) {
	    			final String loadedPlaylistId = loadedPlaylist.id;
	    			
		    		// Missing ids default to 0, and getStringArray(0) throws
		    		// Resources.NotFoundException. All four ids must be supplied.
		    		final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// A null filename passes this test. savePlaylist then rejects it and reports
	    			// ERROR_SAVING.
	    			final boolean saveFlag = !"".equals(filename) && 
	    					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_FLAG, false);
	
	    			// A cancel received before expansion starts skips building altogether.
	    			if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, loadedPlaylist.id);
	    				return;
	    			}
	    			else if (loadedPlaylist != null) {
		    			r = getResources();
		    			if (r != null) {
		    				// The expander takes id and title; the remaining metadata is copied
		    				// over below, and the items come from the resource arrays.
		    				playlistBuilder = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
		    				if (playlistBuilder != null) {
		    					final String[] files = r.getStringArray(filesResourceId);
		        				final String[] titles = r.getStringArray(titlesResourceId);
		        				final String[] descriptions = r.getStringArray(descriptionsResourceId);
		        				final String[] trackTypes = r.getStringArray(trackTypesResourceId);
	
		        				playlistBuilder.description = loadedPlaylist.description;
		        				playlistBuilder.link = loadedPlaylist.link;
		        				playlistBuilder.author = loadedPlaylist.author;
		        				playlistBuilder.image = loadedPlaylist.image;
		        				playlistBuilder.path = loadedPlaylist.path;
		        				expandedPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
		    				}
		    			}
	    			}
	    			// Cancellation is checked after build(), so a cancelled expansion never
	    			// replaces currentPlaylist.
	    			if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, loadedPlaylistId);
	    			}
	    			else if (expandedPlaylist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				// AudioService is notified before currentPlaylist is replaced and before
	    				// the EXPANDED broadcast goes out.
	    				AudioService.onPlaylistExpanded(loadedPlaylist);
	    				
	    				// Notify interested activities that the playlist has been expanded
	    	            Intent broadcastIntent = new Intent();
	    	            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	    	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	            // Set the current playlist
	    	            currentPlaylist = expandedPlaylist;
	    	            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    	            localBroadcastManager.sendBroadcast(broadcastIntent);
	    			
	    				// Save the expanded list
	    				if (saveFlag) {
	    					// The save runs after the EXPANDED broadcast, so status then moves on
	    					// to SAVING and SAVED or ERROR_SAVING.
	    					savePlaylist(expandedPlaylist, filename);
	    				}
	    			}
	    			else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, loadedPlaylistId);
	    			}
    			}
    			else {
    				// With no current playlist, the error carries neither filename nor playlist
    				// id.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		}
    		else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Saves whatever playlist is current at the time. A null playlist or filename ends
    			// in ERROR_SAVING.
    			savePlaylist(currentPlaylist, filename);
    		}
    		else if (ACTION_CANCEL.equals(action)) {
    			// Currently, this is handled by onStartCommand
    		}
    	}
    }

    
    /**
     * Loads a playlist from a file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	// Assigned before load() so that onStartCommand and onDestroy can cancel it from the main
    	// thread through its state.
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
    			long loadTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load leaves status at LOADING and returns null.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Age is measured from the time before loading. For example, maxAge 86,400,000
					// with the file modified 90,000,000 ms earlier is stale.
					long timeSpanMillis = loadTimeMillis - playlistLoader.timestamp;
					// A max age of 0 or less disables the check. A negative span (modified "in the
					// future") counts as stale.
					if ((maxAgeMillis > 0L) && ((timeSpanMillis < 0) || (timeSpanMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
	    				playlist = playlistLoader.getPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return playlist;
    }
    
    /**
     * Saves a playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist or a null or empty filename falls through to ERROR_SAVING.
    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Reusing playlistLoader for saving works with onDestroy, which leaves it alone while
    		// status is SAVING.
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
	    		Intent intent = new Intent();
	    		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	    		intent.addCategory(Intent.CATEGORY_DEFAULT);
	    		intent.putExtra(EXTRA_FILENAME, filename);
	    		localBroadcastManager.sendBroadcast(intent);
	    		// Returning here skips the error report below.
	    		return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	} 
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

	
	/**
     * The current status of the service. It is also stored in shared preferences
     * so that other components can read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Status is kept both in the field and in private shared preferences. commit() writes
     * synchronously, so getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences preferences = getSharedPreferences(
    			"com.dalvitix.dev3.englishaudiobible.Audio113407.PlaylistManager", Context.MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
        		editor.putString("STATUS", status.name());
            	editor.commit();
        	}
    	}
    }
    
    /**
     * Returns UNKNOWN if never written. valueOf throws IllegalArgumentException if the stored name
     * matches no enum constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.dalvitix.dev3.englishaudiobible.Audio113407.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus currentStatus = getStatus(contextWrapper);
    	return (currentStatus == PlaylistStatus.LOADING) ||
    			(currentStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus currentStatus = getStatus(contextWrapper);
    	return (currentStatus == PlaylistStatus.SAVING) ||
    			(currentStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Creates an intent for a playlist load request.
     * @param context
     * @param filename
     * @return
     */
    static Intent createLoadIntent(Context context, String filename) {
    	// Max age 0 disables the freshness check, so loads from this intent are never STALE.
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio113407_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Broadcasts an error
     */
    private void broadcastError(String filename, String playlistId) {
        // The status extra is the status at the time of the call. Filename and id are added only
        // when non-null, so receivers must check for them.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Actions use this prefix plus "action.", broadcasts plus "broadcast.". Extras use the
     * separate EXTRA_PREFIX.
     */
    public static String getActionPrefix() {
    	return "com.dalvitix.dev3.englishaudiobible.Audio113407.PlaylistManager.";
    }
    
    /********************** Intent Action Constants *********************************/

    /**
     * Intent action constant.
     */
    private static final String ACTION_PREFIX = Audio113407_PlaylistManager.getActionPrefix() + 
    		"action.";
	
    /**
     * Intent action constant. Requests loading of a playlist.
     */
    public static final String ACTION_LOAD =  ACTION_PREFIX + "LOAD";
    
    /**
     * Intent action constant. Requests expansion of a playlist.
     */
    public static final String ACTION_EXPAND =  ACTION_PREFIX + "EXPAND";
    
    /**
     * Intent action constant. Requests saving of a playlist.
     */
    public static final String ACTION_SAVE =  ACTION_PREFIX + "SAVE";
    
    /**
     * Intent action constant. Requests cancellation of a playlist load or expansion that
     * is in progress. If not currently loading or expanding, it has no effect.
     */
    public static final String ACTION_CANCEL =  ACTION_PREFIX + "CANCEL";
    
    
    
    /************* Intent extra field identification constants **********************/
    
    /**
     * Intent extra field identification constant.
     */
    public static final String EXTRA_PREFIX = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.";
    
    /**
     * Intent extra field identification constant.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    /**
     * Intent extra field identification constant.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    /**
     * Intent extra field identification constant.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    
    /**
     * Intent extra field identification constant. Specifies the maximum age, in
     * milliseconds, for which the loaded file is considered fresh. A value of zero
     * or less disables the check.
     * If this field is omitted, 1 day is assumed as the default.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    /**
     * Intent extra field identification constant. Indicates the array resource that contains
     * the file names of the playlist items to expand.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    
    /**
     * Intent extra field identification constant. Indicates the array resource that contains
     * the title strings of the playlist items to expand.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    
    /**
     * Intent extra field identification constant. Indicates the array resource that contains
     * the description strings of the playlist items to expand.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    
    /**
     * Intent extra field identification constant. Indicates the array resource that contains
     * the track type strings of the playlist items to expand.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    /**
     * Intent extra field identification constant. A boolean that indicates that the playlist
     * should be automatically saved after it has been expanded.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING_FLAG = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    

}
