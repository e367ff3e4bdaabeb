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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on a single worker thread. CANCEL
 * takes effect on the main thread in onStartCommand. Results go out as local broadcasts whose
 * actions all start with ACTION_PREFIX.
 */
public class Audio34177_PlaylistManager extends IntentService
{
	/**
	 * These fields are volatile because onStartCommand and onDestroy use them on the main thread
	 * while onHandleIntent runs on the worker.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives each service instance. EXPAND and SAVE work on whatever it
	 * holds when they run.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;

	//=======================================================================

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	//=======================================================================

	@Override
    public void onCreate()
	{
        super.onCreate();
        // Set here so it exists before the first onHandleIntent, since every result path
        // broadcasts through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

	//=======================================================================
	
	public Audio34177_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audio34177_PlaylistManager.class.getSimpleName());
	}

	//=======================================================================

	@Override
	public void onDestroy()
	{
		// cancel current loading operation if any (except in case of saving)
		if (status != PlaylistStatus.SAVING)
		{
			// While status is SAVING the loader is left alone, so an ongoing save is not marked
			// cancelled by the service going away.
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// cancel current expanding operation if any
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	//========================================================================
	
	/**
	 * Processes start commands. We currently only handle the action
	 * that tells us to stop any operation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
		
			// cancel all current tasks if any
			if (ACTION_CANCEL.equals(action))
			{
				// This class never resets the flag, so queued LOAD and EXPAND intents handled
				// later by this instance report a cancel.
				cancelled = true;
				
				// cancel current loading operation if any
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				// cancel current expanding operation if any
				if (expander != null)
					expander.cancel();
				
				// cancel the intent
				stopSelf();			
			}
		}
		
		// The CANCEL intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	//=======================================================================
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// sanity check
		if (intent == null)
			return;
		
		// dispatch to appropriate handled
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 86400000 ms is 24 h (24 * 60 * 60 * 1000). A value of 0 or less
			// disables the age check.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			// A null or empty filename fails at once with ERROR_LOADING, and the loader is never
			// created.
			if (filename == null || "".equals(filename))
			{
				// let user know loading error has occurred
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAge);
	  		
			// Checked after loading so a cancel that arrived mid-load wins over any result.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null)
			{
				// broadcast playlist
				if (playlist != null)
				{
					// broadcast that playlist is available
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before sending, so receivers that call
					// getCurrentPlaylist see the new one.
					setCurrentPlaylist(playlist);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				return;
			}
			else
			{
				// broadcast that playlist is not available
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
				// loader reported failure.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// the boolean that indicates that we should also save the playlist
			// after it has been expanded
			boolean saveAfterProcessing = false;

			// get previously saved (but unprocessed) playlist, if any
			final Playlist unprocessedPlaylist = currentPlaylist;
			// EXPAND works only on a playlist stored by an earlier LOAD or setCurrentPlaylist.
			if (unprocessedPlaylist == null)
			{
				// nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is captured now because currentPlaylist is replaced by the expanded playlist
			// below.
			final String playlistId = unprocessedPlaylist.id;

			// get context data
  			final int entriesFileResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			// Each resource id defaults to 0 when absent. All four must name string arrays, or
			// getStringArray throws Resources.NotFoundException.
			final int titlesFileResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsFileResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesFileResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			// Saving after expanding needs EXTRA_SAVE_AFTER_EXPANDING true and a non-empty name.
			// With a null name the flag is still set, and savePlaylist then reports ERROR_SAVING.
			final String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);

			// get flag that indicates whether we should also save the playlist after expanding
			if (!"".equals(savedPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
				saveAfterProcessing = true;

			// the expanded playlist, if any
			Playlist expandedPlaylist = null;
			
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unprocessedPlaylist.id);
				return;
			}
			else if (unprocessedPlaylist != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
					// Stored in the field before expanding so the main thread can cancel it.
					expander = new Playlist.PlaylistExpander(unprocessedPlaylist.id, unprocessedPlaylist.title);
					if (expander != null)
					{
						// expand to a new playlist object
						String[] fileNames = resources.getStringArray(entriesFileResourceId);
						String[] titles = resources.getStringArray(titlesFileResourceId);
						String[] descriptions = resources.getStringArray(descriptionsFileResourceId);
						String[] trackTypes = resources.getStringArray(trackTypesFileResourceId);
						
						// configure expander
						expander.location = unprocessedPlaylist.location;
						expander.prefix = unprocessedPlaylist.prefix;
						expander.suffix = unprocessedPlaylist.suffix;					
						expander.mode = unprocessedPlaylist.mode;
						expander.path = unprocessedPlaylist.path;
						
						// expand
						expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
					}
				}
			}			

  			// check if we have been cancelled in order to send appropriate error message
			if (expander != null && expander.isCancelled())
			{
				// Checked before the result so a cancelled run reports CANCELLED_EXPANDING rather
				// than ERROR_EXPANDING.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
  			if (expandedPlaylist != null)
  			{
  				setStatus(PlaylistStatus.EXPANDED);
  				
  				// AudioService gets the unprocessed playlist; the expanded one becomes current
  				// just below.
  				AudioService.onPlaylistExpanded(unprocessedPlaylist);
  				
  				// broadcast expanded playlist
  				if (expandedPlaylist != null)
  				{
  					// broadcast that playlist is available
  					Intent broadcast = new Intent();
  					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
  					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
  					setCurrentPlaylist(expandedPlaylist);
  					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
  					broadcaster.sendBroadcast(broadcast);
  				}

  				// save the playlist
  				if (saveAfterProcessing)
  					savePlaylist(expandedPlaylist, savedPlaylistFilename);
  			}
  			else
  			{
  				// let user know expanding error has occurred
  				setStatus(PlaylistStatus.ERROR_EXPANDING);
  				broadcastError(null, playlistId);
  			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever is current. A null playlist, or a null or empty filename, ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// handled in onStartCommand()
		}
	}

	//=======================================================================
	
	/**
	 * Loads the playlist from the given file.
	 * 
	 * @param filename saved expanded playlist to load
	 * @param maxAgeInMs the max age of the data to use, in milliseconds (0 or less means any age)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMs)
	{
        ///////////////////////////////////////////////////////////////////////////////////
        // create a playlist object
		///////////////////////////////////////////////////////////////////////////////////

		// create loader object
		loader = new Playlist.PlaylistLoader();

		// the playlist loaded
		Playlist playlist = null;
		
		if (loader != null)
		{
  			try
  			{
  				final long currentTimeInMillisecs = System.currentTimeMillis();

  				// load the playlist entries and description
				loader.load(this, filename);
                
  				// use the result only if loading was neither cancelled nor failed
  				if (!loader.isCancelled() && !loader.hasFailed())
  				{
  					// get the age of the data loaded
  					final long maxAgeMilli = currentTimeInMillisecs - loader.timestamp;
	  				
  					// use the loaded playlist if it is not too old
	  				if (maxAgeInMs > 0 && (maxAgeMilli < 0 || maxAgeMilli > maxAgeInMs))
	  				{
		  				setStatus(PlaylistStatus.STALE);
	  				}
	  				else
	  				{
	  					playlist = loader.getPlaylist(this);
	  					setStatus(PlaylistStatus.FRESH);
		  				
		  				AudioService.onPlaylistLoaded(playlist);
	  				}
  				}
			}
  			catch (FileNotFoundException e)
  			{
				setStatus(PlaylistStatus.NOT_FOUND);
  			}
  			catch (IOException e)
  			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
  			}
		}
		
		return playlist;
	}

	//========================================================================

	/**
	 * Save the playlist and broadcast an appropriate message with the result.
	 * 
	 * @param playlist The playlist to save
	 * @param filename The file to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// make sure we have an object to save
		if (playlist != null)
		{
			// we should have the file to save to
			if (filename != null && !"".equals(filename))
			{			
				// SAVING keeps onDestroy from cancelling this loader.
				setStatus(PlaylistStatus.SAVING);
				
    			// create a loader object for saving
  				loader = new Playlist.PlaylistLoader(playlist);
  				
  				if (loader != null)
  				{
  					try
  					{
  			  			// This replaces any loader left from a load, so later cancels reach only
  			  			// the save.
  			  			loader.save(this, filename);
  						setStatus(PlaylistStatus.SAVED);
  						
    					// broadcast that playlist was saved
	  					Intent broadcast = new Intent();
  						broadcast.setAction(ACTION_PLAYLIST_SAVED);
  						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
  						broadcast.putExtra(EXTRA_FILENAME, filename);
  						broadcaster.sendBroadcast(broadcast);
  						// Returning here skips the error broadcast. An IOException falls through
  						// to ERROR_SAVING.
  						return;
					}
  					catch (IOException e)
  					{
  						e.printStackTrace();
					}
  				}
			}
		}

		// let user know saving error has occurred
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	//=======================================================================
	
	private void setStatus(PlaylistStatus status)
	{
		// The status is kept both in memory for broadcasts and in preferences for getStatus.
		// commit writes synchronously, so the stored value is current once this returns.
		this.status = status;

		// set the value
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
        		editor.putString(PREFS_KEY_STATUS, status.name());
	        	
	        	// apply changes
        		editor.commit();
			}
		}
	}
	
	//=======================================================================

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
			
		// get the value
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException for a name that is not a constant. Renaming a
		// PlaylistStatus constant breaks reading a value stored under the old name.
		if (preferences != null && preferences.contains(PREFS_KEY_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	//=======================================================================
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	//========================================================================

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// Read from preferences, so the answer reflects the last setStatus from any service
		// instance.
		switch (getStatus(context))
		{
			case LOADING:
			case EXPANDING:
				return true;
				
		}

		return false;
	}
	
	//========================================================================
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		switch (getStatus(context))
		{
			case SAVING:
			case EXPANDING:
				return true;
				
		}

		return false;
	}
	
	//=======================================================================

	static Intent createLoadIntent(Context packageContext, String filename)
	{
		// prepare the intent to start the service
		Intent intent = new Intent(Audio34177_PlaylistManager.ACTION_LOAD, null, packageContext, Audio34177_PlaylistManager.class);
		intent.putExtra(Audio34177_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 means a saved playlist of any age is used.
		intent.putExtra(Audio34177_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);     

		return intent;
	}

	//========================================================================
	
	/**
	 * Broadcasts an intent with the ACTION_ERROR action.
	 * 
	 * @param filename The filename to pass as extra data (if not null)
	 * @param playlistId The playlist id to pass as extra data (if not null)
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// broadcast that an error occurred
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets status first, so receivers can tell a cancel from an error by this
		// extra.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(broadcast);
	}
	
	//=======================================================================

	public static String getActionPrefix()
	{
		// Receivers can match broadcast actions by this prefix.
		return ACTION_PREFIX;
	}

	//=======================================================================

	private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio34177.PlaylistManager.";

	// the preferences used to store the state of this object
	private static final String PREFS_KEY_STATUS = "STATUS";
	private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio34177.PlaylistManager";

	// intent actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// broadcast actions
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// extras
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Extra keys use a different prefix from the actions. Senders and readers must use these exact
	 * constants.
	 */
	private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
}
