/*
 * Runs playlist loading, expanding and saving as queued requests on a single worker thread, and
 * reports each outcome as a local broadcast whose action starts with ACTION_PREFIX. onStartCommand
 * handles CANCEL at once on the main thread by flagging the running loader or expander. Every
 * other intent goes through onHandleIntent one at a time. Requests share the static lastPlaylist:
 * LOAD sets it, EXPAND reads and replaces it, and SAVE writes it to a file, so EXPAND and SAVE
 * depend on an earlier load or setLastPlaylist call. Each stage is stored through setStatus, both
 * in a field and in shared preferences, so other components can poll it through the static
 * helpers.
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

public class Audio26557_PlaylistManager extends IntentService 
{
	/**
	 * Every request action and every broadcast action is built from this prefix; getActionPrefix
	 * exposes it so receivers can match the broadcasts.
	 */
	private static final String ACTION_PREFIX   = "com.dalvitix.dev3.englishaudiobible.Audio26557.PlaylistManager.";
	static final String ACTION_LOAD             = ACTION_PREFIX+"action.LOAD";
	static final String ACTION_EXPAND           = ACTION_PREFIX+"action.EXPAND";
	static final String ACTION_SAVE             = ACTION_PREFIX+"action.SAVE";
	static final String ACTION_CANCEL           = ACTION_PREFIX+"action.CANCEL";
	private LocalBroadcastManager broadcaster;
	/**
	 * These are assigned on the worker thread but read in onDestroy and onStartCommand on the main
	 * thread, so volatile makes the current instance visible there for cancellation.
	 */
	private volatile Playlist.PlaylistLoader     store;
	private volatile Playlist.PlaylistExpander   expander;


  //volatile keyword means the JVM reads and writes them directly to memory (rather than possibly caching & 
  //                                                                         delaying them).
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent. It is checked after a load and before an expand so queued work
	 * reports a cancelled status instead of running.
	 */
	private volatile boolean cancelled;
	
	  //static, so it can be "globally" read/written.
	static private Playlist lastPlaylist;
	static void setLastPlaylist(Playlist playlist) { 
		lastPlaylist = playlist; 
	}
	static Playlist getLastPlaylist() {
		return lastPlaylist; 
	}


	
	public Audio26557_PlaylistManager() 
	{
		super("Audio26557_PlaylistManager");
	}
	
	@Override
	public void onCreate () 
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy () 
	{
		//  Cancel any loading or expanding that is still going on.
		if ( status != PlaylistStatus.SAVING ) {          //Do not cancel if we're part-way through saving data!!
			if ( store != null && ( store.isPending() || store.isRunning() ) ) 
			{
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( expander != null && (expander.isPending() || expander.isRunning() ) ) 
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	//Called each time startService() is called, after onCreate() if the service had to be created.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{ 
    //Check if this call is using the stop/cancel command. If it is,
    //initiate the stop/cancel process.
    if (    (intent != null) &&
        (ACTION_CANCEL.equals(intent.getAction())) ) 
    {
			// This runs before the intent is queued, so it can stop a load or expand already
			// running on the worker thread. The CANCEL intent still reaches onHandleIntent, which
			// does nothing with it.
			cancelled = true;
	        if ( store != null ) 
	        {
	        	store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
	        if ( expander != null ) 
	        {
	        	expander.cancel();
	        }
	        stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * 
	 * @param intent The value passed to
	 *            {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
	    if (intent != null) 
	    {
	    	final String action = intent.getAction();
	    	if ( ACTION_LOAD.equals( action ) ) 
	    	{
				// Status is set before reading extras so anyone polling getStatus during the load
				// sees LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 86400000 ms, which is 24 hours. createLoadIntent
				// sends 0, which turns off the age check in loadPlaylist.
				long maxAge = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ( filename == null || "".equals(filename) ) 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} 
				else 
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is tested before the null check because a cancelled load also
					// returns null. Without this order it would be reported as
					// PLAYLIST_NOT_LOADED.
					if ( this.cancelled || (store != null && store.isCancelled() ) || (expander != null && expander.isCancelled() ) ) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} 
					else if ( playlist == null ) {
	            	
	              // A null result that was not cancelled carries whatever status loadPlaylist
	              // left, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell the
	              // causes apart.
	              final String errorAction = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	              final Intent errorIntent = new Intent();
	              errorIntent.setAction(errorAction);
	              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	              errorIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS",status.name() );
	              errorIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",filename);
	              broadcaster.sendBroadcast(errorIntent);
					}//ELSE [playlist != null] -- continue as normal
					else if ( playlist != null ) 
					{
						final String successAction = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
						final Intent successIntent = new Intent();
						successIntent.setAction(successAction);
						successIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so a receiver calling getLastPlaylist for
						// this id gets the new playlist.
						lastPlaylist = playlist;
						successIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",filename);
						successIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
						broadcaster.sendBroadcast(successIntent);
					}
				}
	    	} 
	    	// --- EXPAND_PLAYLIST 
	    	else if (ACTION_EXPAND.equals(action)) 
	    	{      

				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever the last load or setLastPlaylist left. With nothing
				// there it ends in ERROR_EXPANDING with neither filename nor id.
				playlist = lastPlaylist;                //static
				if (playlist != null) 
				{
					String playlistId = playlist.id;
					final int filesResId  = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",0);
					final int titlesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",0);
					final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					final int trackTypesResId   = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. In that case savePlaylist later reports
					// ERROR_SAVING rather than skipping the save.
					final boolean saveAfterExpanding = (
							!"".equals(filename) 
							&&
							intent.getBooleanExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
							Playlist expandedPlaylist = null;
							// A cancel that arrived before this request started ends it here,
							// before any resources are read.
							if ( cancelled ) 
							{
								setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								broadcastError(null,playlist.id);
								return;
							} 
							else if ( playlist != null ) 
							{
								Resources resources = getResources();
								if ( resources != null ) 
								{
									// Assigned to the field before expanding so onDestroy or a
									// CANCEL intent can reach this expander while it runs.
									expander = new Playlist.PlaylistExpander(playlist.id,playlist.title);
									if ( expander != null ) 
									{ //Add the tracks listed in the given string-array resources
										String files[]        = resources.getStringArray(filesResId);
										String titles[]       = resources.getStringArray(titlesResId);
										String descriptions[] = resources.getStringArray(descriptionsResId);
										String trackTypes[]   = resources.getStringArray(trackTypesResId);
										// The loaded playlist's title, description, subtitle,
										// category and path are copied so the built playlist keeps
										// them.
										expander.title = playlist.title;
										expander.description = playlist.description;
										expander.subtitle = playlist.subtitle;
										expander.category = playlist.category;
										expander.path = playlist.path;
										// The four string arrays named by the resource-id extras
										// are handed to expand in this order, and build turns the
										// result into the new playlist.
										expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
									}
								}
							}
							// A cancel during expansion is checked ahead of the result, so a
							// cancelled run reports CANCELLED_EXPANDING even if build returned a
							// playlist.
							if ( expander != null 
									&&
									(expander.isCancelled() ) ) 
							{
								setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								broadcastError(null,playlistId);
							} 
							else if (expandedPlaylist != null) 
							{
								setStatus(PlaylistStatus.EXPANDED);
								AudioService.onPlaylistExpanded(playlist);
								if (expandedPlaylist != null) 
								{
									final String successAction = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
									final Intent successIntent = new Intent();
									successIntent.setAction(successAction);
									successIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// Replacing lastPlaylist here means a later SAVE writes the
									// expanded playlist rather than the loaded one.
									lastPlaylist = expandedPlaylist;
									successIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID",expandedPlaylist.id);
									broadcaster.sendBroadcast(successIntent);
								}
								// Saving follows the EXPANDED broadcast, so the status goes on to
								// SAVING and then SAVED or ERROR_SAVING.
								if (saveAfterExpanding) {
									savePlaylist(expandedPlaylist, filename);
								}
							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null,playlistId);
							}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
	    	} 
	    	else if ( ACTION_SAVE.equals( action ) ) 
	    	{	  
	    		setStatus(PlaylistStatus.SAVING);
	    		// SAVE writes whatever lastPlaylist holds; if it is null, or the filename is null
	    		// or empty, the result is ERROR_SAVING plus an error broadcast.
	    		savePlaylist(lastPlaylist, intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME"));                
	    	}
	    	else if ( ACTION_CANCEL.equals( action ) ) 
	    	{
	    		// Cancelling is handled in onStartCommand().
	    	}
	    }
	}  
	
	/**
	 * Creates a fresh loader in store so cancellation can reach it, loads the file, and returns a
	 * playlist only when the load was neither cancelled nor failed and the data is not stale.
	 * Every other outcome returns null with a status to explain it, except a failed load, which
	 * leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxPlaylistAgeMillisecs ) 
	{
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if ( store != null ) 
		{
			try{
				// System.currentTimeMillis() - the time elapsed since January 1, 1970
				long now1977      = System.currentTimeMillis();
				store.load( this, playlistFilename);
				boolean loaded = (! this.store.isCancelled() && ! this.store.hasFailed() ) ;
				if ( loaded ) 
				{
					// With a limit of 86400000, data stamped 10 hours ago has age 36000000 and is
					// FRESH, while 30 hours gives 108000000 and is STALE with null returned. A
					// negative age, meaning a timestamp in the future, also counts as stale. A
					// limit of 0 or less skips the check.
					long playlistAge = now1977 - store.timestamp;
					if ( ( maxPlaylistAgeMillisecs > 0 && maxPlaylistAgeMillisecs > 0 ) 
							&& 
							( playlistAge < 0 || playlistAge > maxPlaylistAgeMillisecs) ) 
					{
						setStatus(PlaylistStatus.STALE);
					}	else {
						playlist = this.store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch(IOException e){
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
  
	/**
	 * Rejects a null playlist or a missing filename. Otherwise it writes the playlist through a
	 * new loader and broadcasts PLAYLIST_SAVED with the filename, and on an IOException it sets
	 * ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) 
	{
		if ( playlist == null || playlistFilename == null || "".equals(playlistFilename) ) 
		{
	       	setStatus(PlaylistStatus.ERROR_SAVING);
	       	broadcastError(playlistFilename,null);
		} 
		else 
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in store while status is SAVING, which is the state onDestroy checks before it
			// would cancel the loader.
			store = new Playlist.PlaylistLoader(playlist);
			if ( store != null ) 
			{
				try 
				{
					store.save( this, playlistFilename );
					setStatus(PlaylistStatus.SAVED);
              
					final String successAction = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
					final Intent successIntent = new Intent();
					successIntent.setAction(successAction);
					successIntent.addCategory(Intent.CATEGORY_DEFAULT);
					successIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",playlistFilename);
					broadcaster.sendBroadcast(successIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
	                broadcastError(playlistFilename,null);
				}
			}
		}
	}  

	/**
	 * Updates the field and the shared-preferences copy. commit writes synchronously, so another
	 * component reading getStatus after this returns sees the new value.
	 */
	private void setStatus (PlaylistStatus status) 
	{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio26557.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs != null) 
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) 
			{
				prefsEditor.putString("STATUS", status.name() );
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works without the service
	 * running. It returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio26557.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) 
		{
			status =  PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
  
	static boolean isExpanding(ContextWrapper contextWrapper) 
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True during LOADING or EXPANDING only; the stored status after a finished or failed request
	 * makes it false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) 
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) 
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Builds an explicit intent for this service with a max age of 0, so a load started this way
	 * is never reported as STALE.
	 */
	static Intent createLoadIntent( Context context, String playlistFilename) 
	{
		Intent newIntent = null;
		newIntent = new Intent( ACTION_LOAD, null, context, Audio26557_PlaylistManager.class);
		newIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", playlistFilename );
		newIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return newIntent;
	}
	
	/**
	 * Reads the status field, so callers must call setStatus first for the broadcast to carry the
	 * right cause. Filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final String errorAction = ACTION_PREFIX + "broadcast.ERROR";
		final Intent errorIntent = new Intent();
		errorIntent.setAction(errorAction);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS",status.name() );
		if ( filename != null ) {
		 errorIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",filename);
		}
		if (playlistId != null) 
		{
			errorIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID",playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	static public String getActionPrefix() 
	{
		return ACTION_PREFIX;
	}
}
