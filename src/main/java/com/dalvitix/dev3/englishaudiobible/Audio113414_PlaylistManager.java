/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * driven by intents carrying the ACTION_* strings, and reports each outcome as a local broadcast.
 * Loading reads a file through a Playlist.PlaylistLoader and stores the result in the static
 * currentPlaylist. Expanding takes that shared playlist, rebuilds it from four string-array
 * resources and can save it straight away, and saving writes currentPlaylist out through a loader.
 * Each step records a PlaylistStatus both in the volatile field and in a private preferences file,
 * which other components poll through getStatus and the is... helpers. Cancel intents are acted on
 * in onStartCommand on the main thread, so they can stop a loader or expander that is already
 * running.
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

public class Audio113414_PlaylistManager extends IntentService
{
	/*****************************************************************************************************************/
	// constants
	/*****************************************************************************************************************/

	private static final String ACTION_LOAD = "com.dalvitix.dev3.englishaudiobible.Audio113414.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalvitix.dev3.englishaudiobible.Audio113414.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalvitix.dev3.englishaudiobible.Audio113414.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalvitix.dev3.englishaudiobible.Audio113414.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Preferences file holding only the last status name, so getStatus can read it from any
	 * ContextWrapper without a running service.
	 */
	private static final String PLAYLIST_MANAGER_PREF_FILE = "com.dalvitix.dev3.englishaudiobible.Audio113414.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";

	/*****************************************************************************************************************/
	// fields
	/*****************************************************************************************************************/
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance; LOAD and EXPAND replace it, SAVE and
	 * EXPAND read it, and other classes reach it through the accessors below.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns loader and expander while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
	 * of this service instance's life.
	 */
	private volatile boolean cancelRequested;
	
	
	/*****************************************************************************************************************/
	// constructor and lifecycle methods
	/*****************************************************************************************************************/
	
	public Audio113414_PlaylistManager()
	{
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio113414_PlaylistManager");
	}
	
	/**
	 * Lets other code seed the playlist that EXPAND and SAVE work on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader field is also used for writing, so a loader is not marked cancelled while a
		// save is in progress.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
    	super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
	        if(ACTION_CANCEL.equals(action))
	        {
	        	// Checked by onHandleIntent after loading and before expanding, which covers the
	        	// gap when no loader or expander exists yet.
	        	cancelRequested = true;
	        	if(loader != null)
	        	{
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if(expander != null)
	        	{
	        		expander.cancel();
	        	}
	        	this.stopSelf();
	        }
		}
		// The cancel intent is still queued here, which is why onHandleIntent has an empty branch
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/*****************************************************************************************************************/
	// methods
	/*****************************************************************************************************************/
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
	        if(ACTION_LOAD.equals(action))
	        {
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Defaults to one day, 24 * 60 * 60 * 1000 = 86,400,000 ms, when the extra is
	        	// missing; createLoadIntent passes 0 instead.
	        	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
	        	// A null or empty filename skips loading entirely and ends in ERROR_LOADING.
	        	if((filename != null) && !("").equals(filename))
	        	{
	        		// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and
	        		// returns null for every outcome except FRESH.
	        		Playlist result = loadPlaylist(filename, maxAgeMillisecs); 
	        		
	        		// if the load wasn't cancelled, broadcast the result
	        		if(!cancelRequested && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
	        		{
	        			// A null result covers stale, missing and unreadable files, and also a
	        			// failed load, which leaves the status at LOADING; the status name in the
	        			// broadcast lets receivers tell these apart.
	        			if(result != null)
	        			{
	        				// loaded successfully
	        				if(result != null)
	        				{
		        				// broadcast the playlist loaded
		        				Intent broadcastIntent = new Intent();
		        				broadcastIntent.setAction("com.dalvitix.dev3.englishaudiobible.Audio113414.PlaylistManager.broadcast.PLAYLIST_LOADED");
		        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        				// Stored before sending so receivers calling getCurrentPlaylist
		        				// already see the new playlist.
		        				currentPlaylist = result;
		        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);         					
		        				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
		        				broadcastManager.sendBroadcast(broadcastIntent);
	        				}
	        			}
	        			else
	        			{
	        				// loading failed
	        				Intent broadcastIntent = new Intent();
	        				broadcastIntent.setAction("com.dalvitix.dev3.englishaudiobible.Audio113414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        				broadcastManager.sendBroadcast(broadcastIntent);
	        			}
	        		}
	        		else
	        		{
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		}
	        	}
	        	else
	        	{
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
	        }
	        else if(ACTION_EXPAND.equals(action))
	        {	        	
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	// Expansion works only on the shared playlist, so a LOAD or setCurrentPlaylist
	        	// must come first; otherwise the status is ERROR_EXPANDING and the error carries
	        	// neither filename nor id.
	        	Playlist loadedPlaylist = Audio113414_PlaylistManager.getCurrentPlaylist();
	        	if(loadedPlaylist != null)
	        	{
	            	// Each id is passed to getStringArray below, so callers must supply all four.
	            	int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes this test, but savePlaylist then rejects it and
	            	// broadcasts ERROR_SAVING.
	            	boolean saveAfterExpanding = !("").equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		// Captured before expansion so the error broadcasts below can still name the
	        		// playlist.
	        		String playlistId = loadedPlaylist.id;
	        		Playlist result = null; 
	        		
	        		// if cancelling was requested, don't expand
	            	if(cancelRequested)
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, loadedPlaylist.id);
	            		return;
	            	}
	            	else if(loadedPlaylist != null)
	        		{	
	            		Resources resources = getResources();
	            		if(resources != null)
	            		{
	            			// create new expander and set its properties
	            			expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
	            			if(expander != null)
	            			{
				            	String[] filenames = resources.getStringArray(filesRes);
				            	String[] trackTitles = resources.getStringArray(titlesRes);
				            	String[] trackDescriptions = resources.getStringArray(descriptionsRes);
				            	String[] trackTypes = resources.getStringArray(trackTypesRes);
					
			            		// Copies the metadata that the constructor does not take.
			            		expander.path = loadedPlaylist.path;
			            		expander.fileName = loadedPlaylist.fileName;
			            		expander.description = loadedPlaylist.description;
			            		expander.lastUpdated = loadedPlaylist.lastUpdated;
			            		result =
			            				expander
			            					.expand(filenames, trackTitles, trackDescriptions, trackTypes)
			            					.build();
	            			}
	            		}
	            	}
	            	
	            	// if the expander was cancelled while it was running, broadcast error(cancelled)
	            	if((expander != null) && expander.isCancelled())
	            	{
	            		// Cancellation is tested before the result, so anything built by a
	            		// cancelled expander is discarded.
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
	            	else if(result != null)
	        		{
	            		setStatus(PlaylistStatus.EXPANDED);

	            		// AudioService receives loadedPlaylist, the object read before expansion,
	            		// while currentPlaylist is replaced with result just below.
	            		AudioService.onPlaylistExpanded(loadedPlaylist);
	            		
	            		// broadcast the playlist expanded
	            		if(result != null)
	            		{
		    				Intent broadcastIntent = new Intent();
		    				broadcastIntent.setAction("com.dalvitix.dev3.englishaudiobible.Audio113414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				currentPlaylist = result;
		    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
		    				broadcastManager.sendBroadcast(broadcastIntent);
	            		}
	            		
	            		// expansion can optionally immediately save the playlist to a file
	    	        	if(saveAfterExpanding)
	    	        	{
	    					// savePlaylist sends its own SAVED or ERROR broadcast and overwrites
	    					// the EXPANDED status with SAVING, then SAVED or ERROR_SAVING.
	    					savePlaylist(result, filename);
	    	        	}
	        		}
	            	else
	            	{
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
	        	}
	        	else
	        	{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        }
	        else if(ACTION_SAVE.equals(action))
	        {
	        	setStatus(PlaylistStatus.SAVING);
	        	
	        	// Saves whatever currentPlaylist holds; a null playlist or filename ends in
	        	// ERROR_SAVING.
	        	savePlaylist(Audio113414_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
	        }
	        else if(ACTION_CANCEL.equals(action))
	        {
	        	// handled in onStartCommand()
	        }
		}
	}
		
		/*****************************************************************************************************************/
		// private methods
		/*****************************************************************************************************************/
		private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
		{
			Playlist result = null;
			// Kept in the field so the cancel path can mark it cancelled during load.
			loader = new Playlist.PlaylistLoader();
        	if(loader != null)
        	{
        		try
        		{
	        		// Taken before load, so the age is measured from when loading started.
	        		long now = System.currentTimeMillis();
					loader.load(this, filename);
	    			// A cancelled or failed load leaves result null and the status at LOADING;
	    			// onHandleIntent then reports the cancel or the failure.
	    			if(!loader.isCancelled() && !loader.hasFailed())
	    			{
		    			long lastUpdated = loader.timestamp;
		        		long age = now - lastUpdated;
		        		// Example with the default 86,400,000 ms limit: a timestamp 100,000,000 ms
		        		// old is stale, and so is one in the future (negative age); a limit of 0
		        		// or less accepts any age.
		        		if((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
		        		{
			        		// too old
			        		setStatus(PlaylistStatus.STALE);
		        		}
		        		else
		        		{
		        			// playlist was recent enough
		        			result = loader.getPlaylist(this);
		        			setStatus(PlaylistStatus.FRESH);
		            		// AudioService hears of the load before onHandleIntent sends the
		            		// PLAYLIST_LOADED broadcast.
		            		AudioService.onPlaylistLoaded(result);
		        		}
	    			}
        		}
        		catch(FileNotFoundException ex)
        		{
        			// file not found
            		setStatus(PlaylistStatus.NOT_FOUND);
        		}
        		catch(IOException ex)
        		{
        			// unable to read file
        			ex.printStackTrace();
            		// Reached for read errors other than FileNotFoundException, which is a
            		// subclass and is caught first.
            		setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	}
        	return result;
		}
		
		private void savePlaylist(Playlist playlist, String filename)
		{
        	if((playlist != null) && (filename != null) && !("").equals(filename))
        	{
        		setStatus(PlaylistStatus.SAVING);

        		boolean success = false;
        		// Reassigning the shared loader field for the write is why onDestroy leaves the
        		// loader alone while the status is SAVING.
        		loader = new Playlist.PlaylistLoader(playlist);
            	if(loader != null)
            	{
            		try
            		{
	            		loader.save(this, filename);
	            		setStatus(PlaylistStatus.SAVED);
	            		
	            		// broadcast the playlist saved
	    				Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction("com.dalvitix.dev3.englishaudiobible.Audio113414.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
	    				broadcastManager.sendBroadcast(broadcastIntent);
	    				success = true;
            		}
            		catch(IOException ex)
            		{
            			ex.printStackTrace();
            		}
            	}
            	// Only a completed save returns here; invalid arguments and IOException both fall
            	// through to ERROR_SAVING.
            	if(success)
            	{
            		return;
            	}
        	}
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
		}
		
		private void setStatus(PlaylistStatus newStatus)
		{
			// The field is updated first because broadcastError reads status.name() when it builds
			// the intent.
			status = newStatus;
			SharedPreferences prefs = getSharedPreferences(
					PLAYLIST_MANAGER_PREF_FILE, 
					MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if(prefsEditor != null)
				{
					prefsEditor.putString(STATUS_PREF_KEY, newStatus.name());
					// commit writes synchronously, so a getStatus call made right after sees the
					// new value.
					prefsEditor.commit();
				}
			}
		}

		/*****************************************************************************************************************/
		// public static methods
		/*****************************************************************************************************************/

		public static String        getActionPrefix()       { return "com.dalvitix.dev3.englishaudiobible.Audio113414.PlaylistManager."; }
		
		/**
		 * Reads the persisted value rather than the field, so it works without a service instance
		 * and still reports the last status after the service stops; it returns UNKNOWN if no
		 * status was ever written.
		 */
		static PlaylistStatus getStatus(ContextWrapper source)
		{
			PlaylistStatus result = PlaylistStatus.UNKNOWN;
			
			SharedPreferences prefs = 
					source.getSharedPreferences(
							PLAYLIST_MANAGER_PREF_FILE, 
							MODE_PRIVATE);
			if((prefs != null) && prefs.contains(STATUS_PREF_KEY))
			{
				result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
			}
			return result;
		}
		
		static boolean isExpanding(ContextWrapper source)
		{
			return (getStatus(source) == PlaylistStatus.EXPANDING);
		}

		/**
		 * Both states mean the worker is still using or replacing the shared playlist.
		 */
		static boolean isLoadingOrExpanding(ContextWrapper source)
		{
			PlaylistStatus status = getStatus(source);
			return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		}

		static boolean isSavingOrExpanding(ContextWrapper source)
		{
			PlaylistStatus status = getStatus(source);
			return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		}
		
		/**
		 * Sets the age limit to 0, so any stored playlist counts as fresh whatever its timestamp.
		 */
		static Intent createLoadIntent(Context source, String filename)
		{
			Intent result = 
					new Intent(
							Audio113414_PlaylistManager.ACTION_LOAD, 
							null, 
							source, 
							Audio113414_PlaylistManager.class); 
			result
				.putExtra(EXTRA_FILENAME, filename)
				.putExtra(EXTRA_MAX_AGE_MILLISECS, 
							0L // 0 disables the age check
				);
			return result;
		}
		
	/*****************************************************************************************************************/
	/***** PRIVATE METHODS ***************************************************************************************/
	/*****************************************************************************************************************/

	private void broadcastError(String filename, String playlistId)
	{
		// broadcast the error
		Intent broadcastIntent = new Intent();
		// Receivers tell a cancel from a failure by the status extra; the filename and playlist id
		// extras are present only when the caller passes them.
		broadcastIntent.setAction("com.dalvitix.dev3.englishaudiobible.Audio113414.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Read when the intent is built, so callers set the status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
