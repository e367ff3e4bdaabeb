/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on at once in onStartCommand on the main thread. Loading reads a
 * file through Playlist.PlaylistLoader and rejects it when it is older than a maximum age.
 * Expanding rebuilds the current playlist from four string-array resources through
 * Playlist.PlaylistExpander and can save it afterwards. The resulting playlist sits in a static
 * field that other classes share, and every status change is written both to a volatile field and
 * to shared preferences, where the static helpers read it. Outcomes go out as local broadcasts
 * carrying the filename, playlist id or status name.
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
 * An {@link IntentService} subclass for handling asynchronous tasks in a service on a separate handler thread.
 */
public class Audio34179_PlaylistManager extends IntentService {

	/**
	 * Holds the loader of the most recent load or save. The field is volatile because
	 * onStartCommand and onDestroy change its state from the main thread while onHandleIntent uses
	 * it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Only ever set to true, so once a cancel arrives it stays set for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Starts as UNKNOWN. broadcastError reads it, so it must be set before any error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives this service instance. Successful loads and expansions
	 * replace it, and a SAVE action writes out whatever it holds.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;



	public Audio34179_PlaylistManager() {
		super("Audio34179_PlaylistManager");
	}
	
	
static void setCurrentPlaylist(Playlist newPlaylist)
{
	currentPlaylist = newPlaylist;
}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * Called by the system when the service is first created.  Do not call this method directly.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast in this class goes through this manager, so onCreate must run before any
		// work; the system calls it before onHandleIntent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * Called by the system when the service is being destroyed.  Do not call this method directly.
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish writing its file. Any other running or pending
		// loader is stopped by setting its state directly.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistStorage != null) {
				if (this.playlistStorage.isRunning() || this.playlistStorage.isPending())
					this.playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (this.playlistBuilder != null) {
			if (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())
				this.playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel can reach the
		// loader or expander while the worker thread is still busy with it. The cancel intent is
		// still passed to super and later reaches the empty branch in onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
		
			if (Audio34179_PlaylistManager.sActionCancel.equals(action)) {
				this.cancelled = true;
				if (this.playlistStorage != null)
					this.playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.playlistBuilder != null)
					this.playlistBuilder.cancel(); 
				// Asks the system to stop the service, which leads to onDestroy cancelling
				// anything still pending.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			
			if (Audio34179_PlaylistManager.sActionLoad.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				final String playlistFile = intent.getStringExtra(Audio34179_PlaylistManager.sExtraFilename);
				// The default is 1000*60*60*24 = 86,400,000 ms, that is, 24 hours.
				final long maxAgeMillis = intent.getLongExtra(Audio34179_PlaylistManager.sExtraMaxAgeMillis, 1000*60*60*24);

				// A missing or empty filename fails at once. Because the filename is null or empty
				// here, the error broadcast carries only the status.
				if ((playlistFile == null) || "".equals(playlistFile)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(playlistFile, null);
				}
				else {
					Playlist newPlaylist = this.loadPlaylist(playlistFile, maxAgeMillis);
					// Cancellation is checked after the load returns, whatever the result. The
					// expander checked here may be left over from an earlier expand in the same
					// instance.
					if (this.cancelled || ((this.playlistStorage != null) && this.playlistStorage.isCancelled()) || ((this.playlistBuilder != null) && this.playlistBuilder.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(playlistFile, null);
					}
					else {
						// Reached when the load found the file stale, missing or failing. On a
						// loader failure that throws no exception, the status is still LOADING.
						// This outcome uses its own PLAYLIST_NOT_LOADED action, not the generic
						// error broadcast.
						if (newPlaylist == null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio34179_PlaylistManager.sBroadcastErrorLoading);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(Audio34179_PlaylistManager.sExtraStatus, this.status.name());
							broadcastIntent.putExtra(Audio34179_PlaylistManager.sExtraFilename, playlistFile);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						else {
							// Broadcast an intent to indicate the playlist is loaded
							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio34179_PlaylistManager.sBroadcastPlaylistLoaded);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is updated before the broadcast, so
								// receivers that call getCurrentPlaylist see the new one.
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(Audio34179_PlaylistManager.sExtraFilename, playlistFile);
				                broadcastIntent.putExtra(Audio34179_PlaylistManager.sExtraPlaylistId, newPlaylist.id);
				                this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			}
			else if (Audio34179_PlaylistManager.sActionExpand.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Takes a local copy, so a setCurrentPlaylist call during expansion does not
				// change the playlist being expanded.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				else {
					String playlistId = playlist.id;
					// All four ids are needed in practice: a missing extra reads as 0 and is
					// passed straight to getStringArray.
					final int filesResId = intent.getIntExtra(Audio34179_PlaylistManager.sExtraFilesResId, 0);
					final int titlesResId = intent.getIntExtra(Audio34179_PlaylistManager.sExtraTitlesResId, 0);
					final int descriptionsResId = intent.getIntExtra(Audio34179_PlaylistManager.sExtraDescriptionsResId, 0);
					final int trackTypesResId = intent.getIntExtra(Audio34179_PlaylistManager.sExtraTrackTypesResId, 0);
					final String playlistFile = intent.getStringExtra(Audio34179_PlaylistManager.sExtraFilename);
					// Only an empty-string filename forces this to false. With a null filename the
					// flag passes through, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (("".equals(playlistFile)) ? false : intent.getBooleanExtra(Audio34179_PlaylistManager.sExtraSaveAfterExpanding, false));
					Playlist newPlaylist = null;

					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the expansion entirely.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							// The new expander gets the id and title, and the lines below copy the
							// remaining metadata so the rebuilt playlist keeps it.
							this.playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.playlistBuilder != null) {
								String[] files = resources.getStringArray(filesResId);
						        String[] titles = resources.getStringArray(titlesResId);
							    String[] descriptions = resources.getStringArray(descriptionsResId);
							    String[] trackTypes = resources.getStringArray(trackTypesResId);

							    this.playlistBuilder.description = playlist.description;
							    this.playlistBuilder.album = playlist.album;
							    this.playlistBuilder.artist = playlist.artist;
							    this.playlistBuilder.artwork = playlist.artwork;
							    this.playlistBuilder.path = playlist.path;
							    newPlaylist = this.playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked before the null test, so an expansion cancelled during expand
					// reports CANCELLED_EXPANDING even when build returned a playlist.
					if ((this.playlistBuilder != null) && this.playlistBuilder.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else {
						if (newPlaylist == null) {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
						else {
							this.setStatus(PlaylistStatus.EXPANDED);
							
							// Tell the service the playlist has expanded
			                AudioService.onPlaylistExpanded(playlist);
					        
					        // Broadcast an intent to indicate the playlist is expanded
					        if (newPlaylist != null) {
					        	Intent broadcastIntent = new Intent();
					        	broadcastIntent.setAction(Audio34179_PlaylistManager.sBroadcastPlaylistExpanded);
					        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        	// The static playlist is replaced before the broadcast, for the
					        	// same reason as after a load.
					        	currentPlaylist = newPlaylist;
					            broadcastIntent.putExtra(Audio34179_PlaylistManager.sExtraPlaylistId, newPlaylist.id);
					            this.broadcastManager.sendBroadcast(broadcastIntent);
					        }

					        // The save runs on the same worker thread before this intent finishes,
					        // so the status moves from EXPANDED through SAVING to SAVED or
					        // ERROR_SAVING.
					        if (saveAfterExpanding)
					        	this.savePlaylist(newPlaylist, playlistFile);
						}
					}
				}
			}
			else if (Audio34179_PlaylistManager.sActionSave.equals(action)) {
				// Saves whatever the static playlist holds at this moment, whether a load, an
				// expansion or setCurrentPlaylist put it there.
				this.setStatus(PlaylistStatus.SAVING);
				final String playlistFile = intent.getStringExtra(Audio34179_PlaylistManager.sExtraFilename);
				this.savePlaylist(currentPlaylist, playlistFile);
			}
			else if (Audio34179_PlaylistManager.sActionCancel.equals(action)) {
				// The onStartCommand handles canceling the task
			}
		}
	}


	 /**
	  * Returns a playlist only when the load was neither cancelled nor failed and the file passed
	  * the age check. Every other path returns null, with the status set to explain why.
	  */
	 private Playlist loadPlaylist(String playlistFile, long maxAgeMillis)
	 {
		 this.playlistStorage = new Playlist.PlaylistLoader();
	     if (this.playlistStorage != null)
	     {
	    	 try {
	    		 // The time is taken before reading, so the time spent loading does not count
	    		 // toward the file's age.
	    		 long now = System.currentTimeMillis();
	    		 this.playlistStorage.load(this,  playlistFile);
	    		 
	    		 // On cancel or failure the status is left unchanged and the method falls through
	    		 // to return null.
	    		 if (this.playlistStorage.isCancelled() || this.playlistStorage.hasFailed()) {}
	    		 else {
	    			 // Example: with a max age of 86,400,000 and a timestamp 25 hours old, fileAge
	    			 // is 90,000,000, so the status becomes STALE. A timestamp in the future gives
	    			 // a negative age, which is also STALE. A max age of 0 skips the check.
	    			 long fileAge = now-this.playlistStorage.timestamp;
	    			 if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis)))
	    				 this.setStatus(PlaylistStatus.STALE);
	    			 else {
	    				 Playlist newPlaylist = this.playlistStorage.getPlaylist(this);
	    				 this.setStatus(PlaylistStatus.FRESH);
	    				 // AudioService is told about the playlist before onHandleIntent sends the
	    				 // loaded broadcast.
	    				 AudioService.onPlaylistLoaded(newPlaylist);
	    				 return newPlaylist;
	    			 }
	    		 }
	    	 } catch (FileNotFoundException e) {
	    		 this.setStatus(PlaylistStatus.NOT_FOUND);
	    	 } catch (IOException e) {
	    		 e.printStackTrace();
	    		 this.setStatus(PlaylistStatus.ERROR_LOADING);
	    	 }
	     }
	     
	     return null;
	 }
	 
	 
	 /**
	  * A null playlist or a null or empty filename gives ERROR_SAVING. Otherwise the playlist is
	  * wrapped in a new loader and written out.
	  */
	 private void savePlaylist(Playlist playlist, String playlistFile)
	 {
		 if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
			 this.setStatus(PlaylistStatus.ERROR_SAVING);
			 this.broadcastError(playlistFile, null);
		 }
		 else {
			 // Setting SAVING before the write means a concurrent onDestroy leaves this loader
			 // alone.
			 this.setStatus(PlaylistStatus.SAVING);

			 this.playlistStorage = new Playlist.PlaylistLoader(playlist);
			 if (this.playlistStorage != null)
			 {
				 try {
		    		 this.playlistStorage.save(this, playlistFile);

		    		 this.setStatus(PlaylistStatus.SAVED);
		    		 Intent broadcastIntent = new Intent();
		    		 broadcastIntent.setAction(Audio34179_PlaylistManager.sBroadcastPlaylistSaved);
		    		 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		             broadcastIntent.putExtra(Audio34179_PlaylistManager.sExtraFilename, playlistFile);
		             this.broadcastManager.sendBroadcast(broadcastIntent);
		             // A successful save returns here. An IOException falls through to the
		             // ERROR_SAVING broadcast below.
		             return;
		    	 } catch (IOException e) {
		    		 e.printStackTrace();
		    	 }
		     }
			 
			 this.setStatus(PlaylistStatus.ERROR_SAVING);
			 this.broadcastError(playlistFile, null);
		 }
	 }
	 
	 
	 /**
	  * Uses commit, which writes synchronously, so getStatus called from another component right
	  * afterwards sees the new value.
	  */
	 private void setStatus(PlaylistStatus status)
	 {
		this.status = status;

		SharedPreferences prefs = this.getSharedPreferences(sSharedPreferencesFile, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	 }

		
	 /**
	  * Reads shared preferences rather than the field, so callers need only a context, not the
	  * running service. It returns UNKNOWN when no status has been stored.
	  */
	 static PlaylistStatus getStatus(ContextWrapper context)
	 {
		 PlaylistStatus status = PlaylistStatus.UNKNOWN;
		 
		 // Load the saved status from shared preferences
		 SharedPreferences prefs = context.getSharedPreferences(sSharedPreferencesFile, MODE_PRIVATE);
		 if (prefs != null && prefs.contains("STATUS")) {
		   	 status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		 }
		 
		 return status;
	 }
	 
	 
	 static boolean isExpanding(ContextWrapper context)
	 {
		 return (getStatus(context) == PlaylistStatus.EXPANDING);
	 }
	 
	 
	 /**
	  * True while a load or expansion is recorded as in progress.
	  */
	 static boolean isLoadingOrExpanding(ContextWrapper context)
	 {
		 PlaylistStatus status = getStatus(context);
		 return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	 }
	 
	 
	 /**
	  * True while a save or expansion is recorded as in progress.
	  */
	 static boolean isSavingOrExpanding(ContextWrapper context)
	 {
		 PlaylistStatus status = getStatus(context);
		 return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	 }
	 
	 
	 
	 /**
	  * A max age of 0 turns off the staleness check, because loadPlaylist applies it only when
	  * maxAgeMillis > 0.
	  */
	 static Intent createLoadIntent(Context context, String playlistFile)
	 {
		    Intent intent = new Intent(sActionLoad, null, context, Audio34179_PlaylistManager.class);
			intent.putExtra(sExtraFilename, playlistFile);
			intent.putExtra(sExtraMaxAgeMillis, (long)0);	// Load playlist without checking age
			
			return intent;
	 }
	 
	 
	 /**
	  * The current status name is always attached. Filename and id are added only when they are
	  * non-null.
	  */
	 private void broadcastError(String playlistFile, String playlistId)
	 {
		 Intent broadcastIntent = new Intent();
		 broadcastIntent.setAction(Audio34179_PlaylistManager.sBroadcastError);
		 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		 broadcastIntent.putExtra(Audio34179_PlaylistManager.sExtraStatus, this.status.name());
		 if (playlistFile != null)
			 broadcastIntent.putExtra(Audio34179_PlaylistManager.sExtraFilename, playlistFile);
		 if (playlistId != null)
			broadcastIntent.putExtra(Audio34179_PlaylistManager.sExtraPlaylistId, playlistId);
		 this.broadcastManager.sendBroadcast(broadcastIntent);
	 }

		
		
	 /**
	  * Besides naming the preferences file, this string is the root of every action and broadcast
	  * name below.
	  */
	 private static final String sSharedPreferencesFile = "com.dalvitix.dev3.englishaudiobible.Audio34179.PlaylistManager";

	 private static final String sActionRoot = Audio34179_PlaylistManager.sSharedPreferencesFile + ".action.";

	 private static final String sActionLoad = Audio34179_PlaylistManager.sActionRoot + "LOAD";

	 private static final String sActionExpand = Audio34179_PlaylistManager.sActionRoot + "EXPAND";

	 private static final String sActionSave = Audio34179_PlaylistManager.sActionRoot + "SAVE";

	 private static final String sActionCancel = Audio34179_PlaylistManager.sActionRoot + "CANCEL";
		
	 private static final String sBroadcastRoot = Audio34179_PlaylistManager.sSharedPreferencesFile + ".broadcast.";

	 private static final String sBroadcastPlaylistLoaded = Audio34179_PlaylistManager.sBroadcastRoot + "PLAYLIST_LOADED";

	 private static final String sBroadcastPlaylistExpanded = Audio34179_PlaylistManager.sBroadcastRoot + "PLAYLIST_EXPANDED";

	 private static final String sBroadcastPlaylistSaved = Audio34179_PlaylistManager.sBroadcastRoot + "PLAYLIST_SAVED";

	 private static final String sBroadcastError = Audio34179_PlaylistManager.sBroadcastRoot + "ERROR";

	 private static final String sBroadcastErrorLoading = Audio34179_PlaylistManager.sBroadcastRoot + "PLAYLIST_NOT_LOADED";

	 /**
	  * Extras use a separate root that is not derived from the preferences file name.
	  */
	 private static final String sExtraRoot = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.";

	 private static final String sExtraStatus = Audio34179_PlaylistManager.sExtraRoot + "STATUS";

	 private static final String sExtraFilename = Audio34179_PlaylistManager.sExtraRoot + "FILENAME";

	 private static final String sExtraPlaylistId = Audio34179_PlaylistManager.sExtraRoot + "PLAYLIST_ID";

	 private static final String sExtraMaxAgeMillis = Audio34179_PlaylistManager.sExtraRoot + "MAX_AGE_MILLISECS";

	 private static final String sExtraFilesResId = Audio34179_PlaylistManager.sExtraRoot + "FILES_RES_ID";
		
	 private static final String sExtraTitlesResId = Audio34179_PlaylistManager.sExtraRoot + "TITLES_RES_ID";

	 private static final String sExtraDescriptionsResId = Audio34179_PlaylistManager.sExtraRoot + "DESCRIPTIONS_RES_ID";

	 private static final String sExtraTrackTypesResId = Audio34179_PlaylistManager.sExtraRoot + "TRACK_TYPES_RES_ID";

	 private static final String sExtraSaveAfterExpanding = Audio34179_PlaylistManager.sExtraRoot + "SAVE_AFTER_EXPANDING";
		
	 /**
	  * Returns the preferences name plus a dot, which begins every action and broadcast string
	  * defined above.
	  */
	 public static String getActionPrefix()
	 {
		return Audio34179_PlaylistManager.sSharedPreferencesFile + ".";
	 }		
}
