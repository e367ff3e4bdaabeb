/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each job records its progress with
 * setStatus, which keeps the status in a field and also in private shared preferences, so the
 * static helpers getStatus, isExpanding and the others can read it from any component. LOAD and
 * EXPAND store their result in a static playlist that EXPAND and SAVE then read, so those two need
 * an earlier LOAD or setCurrentPlaylist. Cancellation arrives through onStartCommand on the main
 * thread and is checked by the worker between steps.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.dalvitix.dev3.englishaudiobible.Playlist.PlaylistExpander;
import com.dalvitix.dev3.englishaudiobible.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio34201_PlaylistManager extends IntentService {

	/**
	 * Mirrors the persisted status; broadcastError and the NOT_LOADED broadcast copy its name, so
	 * it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced for each load or save and read from the main thread by onStartCommand and
	 * onDestroy, hence volatile.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	/**
	 * Static, so it is shared with other classes through the accessors and outlives any one
	 * service instance while the process lives.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker thread.
     */
    private volatile boolean cancelled;
    			
	public Audio34201_PlaylistManager() {
		super("Audio34201_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;	
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;	
	}

	@Override
	public void onCreate() {

		super.onCreate();
		
		// Every result is sent in-process through this manager, so receivers must register with
		// LocalBroadcastManager, not with the Context.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// While status is SAVING the loader is left running, so a save in progress is not marked
		// cancelled when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
			expander.cancel();
		}

		super.onDestroy();
	}	

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while an earlier job is still busy on the worker.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

    	// The CANCEL intent is still handed to the queue; onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
		
		final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

        	setStatus(PlaylistStatus.LOADING);
        	
        	// load playlist from file
    		
        	final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
        	// The default is 86,400,000 ms; a value of 0 or less turns the age check in
        	// loadPlaylist off.
        	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 60 * 60 * 24); // 1 day
        	        	
        	if ((filename == null) || ("".equals(filename))) {
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        	broadcastError(filename, null);
	        	return;
			}
        	
        	Playlist pl = loadPlaylist(filename, maxAge);
        	
        	// Checked after the load returns, so a playlist that finished loading is dropped and
        	// reported as cancelled if a cancel came in meanwhile.
        	if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {

        		setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
        		return;

        	} else {

            	if (pl != null) {
            		
            		broadcastLoaded(filename, pl);
            		
            	} else {

            		// Reached for STALE, NOT_FOUND and ERROR_LOADING; receivers tell them apart by
            		// the status name in the extra.
            		Intent fail = new Intent();
            		fail.setAction(BROADCAST_NOT_LOADED);
            		fail.addCategory(Intent.CATEGORY_DEFAULT);
            		fail.putExtra(EXTRA_STATUS, status.name());
            		fail.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
            		broadcaster.sendBroadcast(fail);
            	}

            	return;
        	}
        	
        } else if (ACTION_EXPAND.equals(action)) {
        	
        	setStatus(PlaylistStatus.EXPANDING);

        	// expand playlist

    		final Playlist original = currentPlaylist;

    		// EXPAND works only on the playlist already held in currentPlaylist.
    		if (original == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}
        	
    		// Taken from the original so error broadcasts name the playlist that was asked for,
    		// even when expansion produced nothing.
    		String pid = original.id;	// playlist id
    		
        	Playlist pl = null;
        	
        	// Each extra names a string-array resource; the four arrays are passed to the expander
        	// together.
        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	
        	String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
        	
        	boolean saveAfterExpanding = false;
        	// A null filename passes this check as well, and savePlaylist later rejects it with
        	// ERROR_SAVING.
        	if (!("".equals(filename))) {
        		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	}
        	
        	if (cancelled) {

        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, original.id);
            	return;
        		
        	} else {

        		Resources res = getResources();
            	if (res != null) {

            		expander = new PlaylistExpander(original.id, original.title);
            		if (expander != null) {

	            		String[] files = res.getStringArray(filesResId);
	            		String[] titles = res.getStringArray(titlesResId);
	            		String[] descriptions = res.getStringArray(descriptionsResId);
	            		String[] trackTypes = res.getStringArray(trackTypesResId);

	            		// Copies the original's metadata so the expanded playlist keeps the same
	            		// title, author, description, image and path.
	            		expander.title = original.title;
	            		expander.author = original.author;
	            		expander.description = original.description;
	            		expander.imageName = original.imageName;
	            		expander.path = original.path;
	            		
	            		pl = expander.expand(files, titles, descriptions, trackTypes).build();
            		}
            	}
        	}
        	
        	// An expander cancel wins over a null result, so a cancelled run reports
        	// CANCELLED_EXPANDING, not ERROR_EXPANDING.
        	if ((expander != null) && (expander.isCancelled())) {
        		
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, pid);
        		return;

        	} else if (pl == null) {
        		
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, pid);
	            
        	} else if (pl != null) {

        		setStatus(PlaylistStatus.EXPANDED);
        		// AudioService is given original, the playlist before expansion, while receivers and
        		// currentPlaylist get the expanded pl.
        		AudioService.onPlaylistExpanded(original);
        		
            	broadcastExpanded(pl);
            	
            	// Saving runs after the EXPANDED broadcast, so receivers hear of the expansion
            	// before the status moves on to SAVING.
            	if (saveAfterExpanding) {
            		savePlaylist(pl, filename);
            	}
        	}

        } else if (ACTION_SAVE.equals(action)) {
        	
        	setStatus(PlaylistStatus.SAVING);
        	
        	// save playlist to file

        	final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
        	
    		// Whatever is current is saved; savePlaylist reports ERROR_SAVING when there is none.
    		Playlist pl = currentPlaylist;
    		savePlaylist(pl, filename);
            	
        } else if (ACTION_CANCEL.equals(action)) {

        	// do nothing
        }
	}

	/**
	 * Loads the file through a fresh loader and returns the playlist only when the loader neither
	 * failed nor was cancelled and the file is fresh enough; otherwise it returns null and the
	 * status tells why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist pl = null;
		
		loader = new PlaylistLoader();
    	if (loader != null) {

        	try {
        		// Read before the load, so the age is measured from when the request started.
        		long now = System.currentTimeMillis();
        		loader.load(this, filename);
        		
            	if ((!loader.isCancelled()) && (!loader.hasFailed())) {
            		
                	long age = now - loader.timestamp;
                	// With maxAge 86,400,000 and a file timestamp 172,800,000 ms old, age exceeds
                	// maxAge and the result is STALE with a null playlist; a timestamp in the
                	// future gives a negative age and is also STALE.
                	if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    	setStatus(PlaylistStatus.STALE);
        				
        			} else {

        				pl = loader.getPlaylist(this);
        				
                    	setStatus(PlaylistStatus.FRESH);
        				AudioService.onPlaylistLoaded(pl);
        			}
            	}

    		} catch (FileNotFoundException e) {
    			// A missing file gives NOT_FOUND rather than ERROR_LOADING, so callers can tell
    			// the two apart.
    			setStatus(PlaylistStatus.NOT_FOUND);
    			
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}

    	return pl;
	}

	/**
	 * Writes pl to filename and broadcasts SAVED; a null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {

		if ((pl != null) && (filename != null) && (!"".equals(filename))) {

	    	setStatus(PlaylistStatus.SAVING);
        	
	    	// Replaces any loading loader with one that wraps pl, so onDestroy and CANCEL act on
	    	// the save from here on.
	    	loader = new PlaylistLoader(pl);
	    	if (loader == null) return;
	    	
    		try {
    			loader.save(this, filename);

    	    	setStatus(PlaylistStatus.SAVED);
            	
        		Intent success = new Intent();
        		success.setAction(BROADCAST_SAVED);
        		success.addCategory(Intent.CATEGORY_DEFAULT);
        		success.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        		broadcaster.sendBroadcast(success);
            	return;

    		} catch (IOException e) {
    			e.printStackTrace();
    		}
		}

    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}

	private void broadcastLoaded(String filename, Playlist pl) {

		if (pl != null) {

    		Intent success = new Intent();
    		success.setAction(BROADCAST_LOADED);
    		success.addCategory(Intent.CATEGORY_DEFAULT);
    		// Stored before sending, so a receiver calling getCurrentPlaylist sees the new
    		// playlist.
    		currentPlaylist = pl;
    		success.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
    		success.putExtra(EXTRA_PLAYLIST_ID, pl.id);
    		broadcaster.sendBroadcast(success);
    	}
  	}

	private void broadcastExpanded(Playlist pl) {

		if (pl != null) {

    		Intent success = new Intent();
    		success.setAction(BROADCAST_EXPANDED);
    		success.addCategory(Intent.CATEGORY_DEFAULT);
    		// Stored before sending, for the same reason as in broadcastLoaded.
    		currentPlaylist = pl;
    		success.putExtra(EXTRA_PLAYLIST_ID, pl.id);
    		broadcaster.sendBroadcast(success);
    	}
  	}
	
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;

		SharedPreferences sp = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (sp != null) {
			
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {

				spe.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so getStatus called from another component straight
				// after sees the new value.
				spe.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper cw) {
		
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = cw.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (sp != null) {
			
			if (sp.contains(PREF_STATUS)) {
				
				// The stored name must match a PlaylistStatus constant, because valueOf throws
				// IllegalArgumentException for any other name.
				statusValue = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return statusValue;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		
		PlaylistStatus status = getStatus(cw);
		
		boolean isExpanding = false;
		
		if (status == PlaylistStatus.EXPANDING) isExpanding = true;
		
		return isExpanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		
		PlaylistStatus status = getStatus(cw);
		
		boolean isLoadingOrExpanding = false;
		
		// True while a job of either kind is in progress, judged only by the last persisted
		// status.
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) isLoadingOrExpanding = true;
		
		return isLoadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		
		PlaylistStatus status = getStatus(cw);
		
		boolean isSavingOrExpanding = false;
		
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) isSavingOrExpanding = true;
		
		return isSavingOrExpanding;
	}

	// Load intent that accepts a playlist file of any age
	static Intent createLoadIntent(Context context, String filename) {

		// An explicit component intent, so it is delivered to this service only.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio34201_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		// A max age of 0 skips the staleness check, so any existing file loads.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	//--------------------------------------------------------------------------------------------------
	// Intents
	
	private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio34201."
			+ "PlaylistManager"; 
	
	/**
	 * Extra keys shared by request intents and result broadcasts; EXTRA_PLAYLIST_FILENAME and
	 * EXTRA_STATUS are also read outside this class.
	 */
	protected static final String EXTRA_PLAYLIST_FILENAME 	= "com." 
			+ "dalvitix" 
			+ ".dev3"
			+ "." 
			+ "englishaudiobible"
			+ ".PlaylistManager"
			+ ".extra"
			+ ".FILENAME";

	private static final String EXTRA_SAVE_AFTER_EXPANDING 	= "com." 
			+ "dalvitix" 
			+ ".dev3"
			+ "." 
			+ "englishaudiobible"
			+ ".PlaylistManager"
			+ ".extra"
			+ ".SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE 	= "com." 
			+ "dalvitix" 
			+ ".dev3"
			+ "." 
			+ "englishaudiobible"
			+ ".PlaylistManager"
			+ ".extra"
			+ ".MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID 	= "com." 
			+ "dalvitix" 
			+ ".dev3"
			+ "." 
			+ "englishaudiobible"
			+ ".PlaylistManager"
			+ ".extra"
			+ ".FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID 	= "com." 
			+ "dalvitix" 
			+ ".dev3"
			+ "." 
			+ "englishaudiobible"
			+ ".PlaylistManager"
			+ ".extra"
			+ ".TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID 	= "com." 
			+ "dalvitix" 
			+ ".dev3"
			+ "." 
			+ "englishaudiobible"
			+ ".PlaylistManager"
			+ ".extra"
			+ ".DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID 	= "com." 
			+ "dalvitix" 
			+ ".dev3"
			+ "." 
			+ "englishaudiobible"
			+ ".PlaylistManager"
			+ ".extra"
			+ ".TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_PLAYLIST_ID 		= "com." 
			+ "dalvitix" 
			+ ".dev3"
			+ "." 
			+ "englishaudiobible"
			+ ".PlaylistManager"
			+ ".extra"
			+ ".PLAYLIST_ID";
	
	protected static final String EXTRA_STATUS		 		= "com." 
			+ "dalvitix" 
			+ ".dev3"
			+ "." 
			+ "englishaudiobible"
			+ ".PlaylistManager"
			+ ".extra"
			+ ".STATUS";

	/**
	 * Request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX 
	                                            + ".action.LOAD";

	public static final String ACTION_SAVE = ACTION_PREFIX 
            									+ ".action.SAVE";

	public static final String ACTION_EXPAND = ACTION_PREFIX 
												+ ".action.EXPAND";

	public static final String ACTION_CANCEL = ACTION_PREFIX 
												+ ".action.CANCEL";

	/**
	 * Result actions sent through the local broadcaster, each with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_LOADED = ACTION_PREFIX 
	                                            + ".broadcast"
												+ ".PLAYLIST_LOADED";

	public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX 
												+ ".broadcast"
												+ ".PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_EXPANDED = ACTION_PREFIX 
	                                            + ".broadcast"
												+ ".PLAYLIST_EXPANDED";

	public static final String BROADCAST_SAVED 	 = ACTION_PREFIX 
											+ ".broadcast"
	                                        + ".PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR	 = ACTION_PREFIX 
											+ ".broadcast"
	                                        + ".ERROR";

//	Service preferences
	
	private static final String PREF_STATUS 	= "STATUS";

	public static String getActionPrefix() {
		
		// The trailing dot lets callers add a suffix directly, e.g. getActionPrefix() +
		// "broadcast.ERROR" equals BROADCAST_ERROR.
		return ACTION_PREFIX + ".";
	}

	//--------------------------------------------------------------------------------------------------
	// Broadcast errors
	
	private void broadcastError(String filename, String playlistId) {

		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, which is why each caller sets the status first.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
    	broadcaster.sendBroadcast(error);
	}
	
}
