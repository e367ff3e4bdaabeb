/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. LOAD reads a file through a
 * Playlist.PlaylistLoader and keeps the result in the static loadedPlaylist. EXPAND builds a new
 * playlist from that stored one and four string-array resources, and can save it afterwards. SAVE
 * writes loadedPlaylist to a file. Each step records a PlaylistStatus both in a volatile field and
 * in shared preferences, so other components can poll it through getStatus. A CANCEL intent takes
 * effect at once in onStartCommand, before it reaches the queue.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread. 
 */
public class Audio34193_PlaylistManager extends IntentService {

	/* I/O: Intent Actions */
	public static String getActionPrefix() { return "com.dalvitix.dev3.englishaudiobible.Audio34193.PlaylistManager.";	}
	private static final String ACTION_LOAD =      getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND =    getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE =      getActionPrefix() + "action.SAVE";
	/**
	 * ACTION_CANCEL takes effect in onStartCommand; onHandleIntent ignores it when it later comes
	 * off the queue.
	 */
	private static final String ACTION_CANCEL =    getActionPrefix() + "action.CANCEL";

	/* I/O: Broadcast Actions */
	private static final String ACTION_PLAYLIST_LOADED =     getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =   getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =      getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Sent for failed or cancelled requests; EXTRA_STATUS tells which, and EXTRA_FILENAME or
	 * EXTRA_PLAYLIST_ID are added only when non-null.
	 */
	private static final String ACTION_ERROR =               getActionPrefix() + "broadcast.ERROR";

	/* Extras */
	private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long in milliseconds; LOAD uses 86400000 (one day) when the extra is absent, and 0
	 * or less turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Resource ids of the four string arrays handed to the expander; EXPAND needs all four,
	 * because a missing extra defaults to 0 and getStringArray throws Resources.NotFoundException
	 * for it.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";

	/* Preferences */
	private static final String PREF_PLAYLIST_MANAGER = "com.dalvitix.dev3.englishaudiobible.Audio34193.PlaylistManager";
	/**
	 * Key inside the PREF_PLAYLIST_MANAGER file holding PlaylistStatus.name(), written by
	 * setStatus and parsed back by getStatus.
	 */
	private static final String PREF_STATUS = "STATUS";

	/* Class members */
	private static Playlist loadedPlaylist = null;
	/**
	 * Static, so the playlist outlives each service instance and is shared with the package; both
	 * success broadcasts overwrite it, EXPAND reads it as its source and SAVE writes it out.
	 */
	static void setLoadedPlaylist(Playlist pl) { loadedPlaylist = pl; }
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	/**
	 * Set in onCreate; every broadcast goes through it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Manages status of the {@link Playlist.PlaylistLoader}.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the {@link Playlist.PlaylistLoader} for use in the thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Audio34193_PlaylistManager() {
		super("Audio34193_PlaylistManager");
	}


	@Override
	public void onCreate() {

		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {

        // The worker may still be busy when the service is destroyed. A running or pending loader
        // is marked cancelled, but not while status is SAVING, so a file write in progress can
        // finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
	        if (loader.isRunning() ||  loader.isPending()) {
	        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
        }
        // Expansion is cancelled whatever the status.
        if ((expander != null) &&  (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }

		super.onDestroy();

	}

	/**
	 * Runs after the intent is created, but before the intent handler class runs.
	 * Check for a cancellation intent and stop the service in that case.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Is the intent a cancel command?
		if((intent != null)  &&  ACTION_CANCEL.equals(intent.getAction())) {

			// Cancel activities
			cancelled = true; 
	        // onStartCommand runs on the main thread while onHandleIntent may be busy on the
	        // worker, so setting these flags here lets the current job see the cancellation
	        // without waiting for the queue.
	        if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        if (expander != null) expander.cancel();

	        // Kill the service
	        stopSelf();

		}
		
		// The cancel intent is still queued and reaches onHandleIntent later.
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

			/*
			 *  LOAD PLAYLIST
			 */
			if (ACTION_LOAD.equals(action)) {

				// Set first so pollers see LOADING while the filename is checked; loadPlaylist or
				// the branches below replace it.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				/* The maximum age of the playlist, older than which the playlist is thrown out  */
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A null or empty filename ends the request with ERROR_LOADING; a null filename
				// adds no filename extra to the error broadcast.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);

				// Cancellation wins over any result: even a loaded playlist is dropped and
				// reported as CANCELLED_LOADING, overwriting the status loadPlaylist set.
				if ((cancelled)  ||  (loader != null) && loader.isCancelled()  ||  (expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					// This also stores the playlist in loadedPlaylist, which EXPAND and SAVE read
					// later.
					broadcastPlaylistLoaded(playlist, filename);
				}
				else {
					// loadPlaylist returned null for a stale, missing, unreadable or failed file;
					// EXTRA_STATUS carries whatever status it left.
					broadcastPlaylistNotLoaded(filename);
				}
			}

			/*
			 *  EXPAND PLAYLIST
			 */
			else if (ACTION_EXPAND.equals(action)) {

				// Get the original playlist and verify it is valid
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND only works on a playlist already stored by LOAD, an earlier EXPAND or
				// setLoadedPlaylist.
				Playlist originalPlaylist = loadedPlaylist;
				if (originalPlaylist == null) { 
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Kept so the error broadcasts below can name the playlist.
				final String playlistId = originalPlaylist.id;
				
				// Get the parameters that were passed in from the intent
				int filesArrayKey = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesArrayKey = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descrsArrayKey = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesArrayKey = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Save only when the filename is not the empty string and
				// EXTRA_SAVE_AFTER_EXPANDING is true.
				boolean saveAfterExpanding = !"".equals(playlistFileName);
				saveAfterExpanding = saveAfterExpanding   &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// The expanded playlist, if expansion succeeds
		        Playlist expandedPlaylist = null;
		        
		        // Expand the playlist
		        if (cancelled) {
		        	// A cancel that arrived before expansion starts skips building entirely.
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, originalPlaylist.id);
		        	return;
		        }
				else if (originalPlaylist != null) {
			        Resources resources = getResources();
			        if (resources != null) {
						// Stored in the field before expand runs so onStartCommand and onDestroy
						// can cancel it mid-work; owner, path, type and source are copied from the
						// original so the result keeps them.
						this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
						if (expander != null) {
							String[] allFilenames = resources.getStringArray(filesArrayKey);
				    		String[] allTitles = resources.getStringArray(titlesArrayKey);
				    		String[] allDescrs = resources.getStringArray(descrsArrayKey);
				    		String[] allTrackTypes = resources.getStringArray(typesArrayKey);
				    		expander.ownerId = originalPlaylist.ownerId;
				    		expander.path = originalPlaylist.path;
				    		expander.type = originalPlaylist.type;
				    		expander.source = originalPlaylist.source;
							expandedPlaylist = expander.expand(allFilenames, allTitles, allDescrs, allTrackTypes)
												.build();
						}
			        }
		        }

				// Checked before the result, so a cancelled expansion is reported as cancelled
				// even if build returned a playlist.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Let the AudioService know about the playlist
					AudioService.onPlaylistExpanded(originalPlaylist);
					
					if (expandedPlaylist != null) { 
						// This replaces loadedPlaylist with the expanded playlist, so a later SAVE
						// writes the expanded version.
						broadcastPlaylistExpanded(expandedPlaylist);
					}
					
					// Save to storage
					if (saveAfterExpanding) {
						// Runs on the same worker thread, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING before the next queued intent
						// starts.
						savePlaylist(expandedPlaylist, playlistFileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			
			/*
			 *  SAVE PLAYLIST
			 */
			else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever loadedPlaylist holds now; a null playlist or an empty filename
				// ends in ERROR_SAVING with an error broadcast.
				savePlaylist(loadedPlaylist, filename);
			}
			
			/*
			 *  CANCEL PLAYLIST MANAGER
			 */
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing
			}

		}
	}

	/**
	 * Loads a {@link Playlist} from the specified file. Returns null if the
	 * loading was cancelled or failed, the file is stale, missing or unreadable.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		
		// Get the playlist file
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		
		try {

			long now  = System.currentTimeMillis();
			// The loader is in the field before load starts, so a cancel can mark it. now is taken
			// before loading, so time spent reading the file does not add to the age.
			loader.load(this, filename);
	
			// A cancelled or failed load returns null without changing the status, leaving LOADING
			// for onHandleIntent to sort out.
			if (loader.isCancelled() || loader.hasFailed()) return null;
			long age = now - loader.timestamp; 

			// Dump the file if it's too old
			if ( (maxAgeMillis > 0)   &&  ((age < 0) || (age > maxAgeMillis)) ) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService learns of each fresh load before onHandleIntent broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;

		} catch (FileNotFoundException e) {
			// Caught ahead of IOException, its superclass; a missing file is reported through a
			// not-loaded broadcast with NOT_FOUND rather than an error.
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}

	}

	/**
	 * Builds expanded {@link Playlist} objects.
	 */
    private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set when a cancel command arrives; stops loading and expansion.
	 */
    private volatile boolean cancelled = false;

    private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist != null) && (filename  != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist; while status is SAVING,
			// onDestroy leaves this loader running.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			else try {

				loader.save(this, filename);
				
				// Reached only when save did not throw; the saved broadcast carries just the
				// filename.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Shared failure path for a null playlist, a null or empty filename, or an IOException
		// from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * Set the status of the {@link Playlist.PlaylistLoader} and store it in the preferences
     * under {@link #PREF_PLAYLIST_MANAGER} so that different activities can get 
     * the information.
     * @param newStatus any {@link PlaylistStatus}.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	
    	// The field serves onDestroy and the broadcasts in this process; the preference copy
    	// serves getStatus callers that have no reference to the service.
    	status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREF_PLAYLIST_MANAGER,
        		Context.MODE_PRIVATE);
        
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(PREF_STATUS, status.name());
        		// commit writes synchronously, so the stored status is current before any
        		// broadcast that follows.
        		editor.commit();
        	}
        }
    }
    
    /**
     * Returns UNKNOWN when nothing was stored yet. valueOf throws IllegalArgumentException for a
     * string that is not a PlaylistStatus name; only setStatus writes this key, using name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(
    			PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    	if (prefs == null) return PlaylistStatus.UNKNOWN;
    	
    	if (prefs.contains(PREF_STATUS)) {
        	status = PlaylistStatus.valueOf( prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()) );
    	}
    	
    	return status;
    }
    
    /**
     * These helpers read the stored status, so they reflect the last setStatus call even from
     * another component.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.LOADING)  ||  (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.SAVING)  ||  (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Builds a LOAD request for startService with the age check turned off, so loadPlaylist keeps
     * the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio34193_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Do not dump it
    	return intent;
    }

	/**
	 * Reads the status field, so setStatus must run first for EXTRA_STATUS to be right.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Besides broadcasting, this stores the playlist as loadedPlaylist; a null playlist sends
	 * nothing.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
		}		
	}

	/**
	 * Unlike broadcastError, this always adds the filename extra, even when it is null.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores the expanded playlist as loadedPlaylist before broadcasting its id; a null playlist
	 * sends nothing.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
		}		
	}

}
