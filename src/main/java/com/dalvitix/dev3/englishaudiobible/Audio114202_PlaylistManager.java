/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a stored playlist
 * file, building a playlist from string-array resources, and saving a playlist to a file. Each job
 * records its progress in a volatile status field and copies it into private SharedPreferences, so
 * the static status helpers can read it from other components without binding to the service.
 * Results go out as local broadcasts. The most recently loaded or expanded playlist is kept in a
 * static field, and later expand and save jobs read their input from it. Cancel intents are caught
 * in onStartCommand on the main thread, which flags the running loader or expander so the worker
 * can report a cancelled status.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvitix.dev3.englishaudiobible.Playlist.PlaylistExpander;
import com.dalvitix.dev3.englishaudiobible.Playlist.PlaylistLoader;
import com.dalvitix.dev3.englishaudiobible.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio114202_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread and read by broadcastError and onDestroy; volatile so the main
	 * thread sees the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each loadPlaylist or savePlaylist call; onStartCommand and onDestroy may set its
	 * state to CANCELLED from the main thread while the worker is using it.
	 */
	private volatile PlaylistLoader storage;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared here, so for the rest of this instance's life later
	 * load jobs report CANCELLED_LOADING and expand jobs stop before building anything.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Shared across instances: set just before the loaded and expanded broadcasts are sent, and
	 * read as the input of expand and save jobs, so an expand needs a prior successful load or a
	 * setLoadedPlaylist call.
	 */
	private static Playlist loadedPlaylist;
	
	static void setLoadedPlaylist(Playlist value)
	{
		loadedPlaylist = value;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return(loadedPlaylist);
	}

	private LocalBroadcastManager broadcastManager = null;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// While status is SAVING the loader is left alone so the write can finish; otherwise a
		// running or pending loader is marked cancelled.
		if(this.status != PlaylistStatus.SAVING)
			if(this.storage != null)
				if(this.storage.isRunning() || this.storage.isPending())
					this.storage.state = LoaderState.CANCELLED;
		
		if(this.expander != null)
			if(this.expander.isPending() || this.expander.isRunning())
				this.expander.cancel();
		
	    super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches the running job
		// at once instead of waiting behind it; the cancel intent is still passed to super and
		// later reaches onHandleIntent, which ignores it.
		if(intent != null)
			if(com.dalvitix.dev3.englishaudiobible.Audio114202_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
			{
				this.cancelled = true;
				
				if(this.storage != null)
					this.storage.state = LoaderState.CANCELLED;
				
				if(this.expander != null)
					this.expander.cancel();
				
				this.stopSelf();
			}
		
		return(super.onStartCommand(intent, flags, startId));
	}

	public Audio114202_PlaylistManager()
	{
		// Used to name the worker thread, important only for debugging.
		super("Audio114202_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		
		final String action = intent.getAction();
		
		if(ACTION_LOAD.equals(action))
		{
			this.setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default maximum age: one day.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			// A missing or empty filename never reaches the loader; the error broadcast then
			// carries ERROR_LOADING and, for a null name, no filename extra.
			if(filename == null || "".equals(filename))
			{
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
			}
			else
			{
				final Playlist playlist = handleActionLoad(filename, maxAgeMillisecs);
				
				// Cancellation is checked after loading returns and wins over a non-null result;
				// any of the service flag, the loader or the expander being cancelled counts.
				if(this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				}
				else if(playlist != null)
					broadcastPlaylistLoaded(filename, playlist);
				else
					broadcastPlaylistNotLoaded(filename);
			}
		}
		else if(ACTION_EXPAND.equals(action))
		{
			this.setStatus(PlaylistStatus.EXPANDING);
			
			// Expansion works on the playlist left by the last load or expand, not on data in the
			// intent; only the resource ids and save options come from extras.
			final Playlist toExpand = Audio114202_PlaylistManager.loadedPlaylist;
			String playlistId = null;
			
			if(toExpand != null)
			{
				playlistId = toExpand.id;
			
				// A missing extra yields 0, which is not a valid resource id, so getStringArray
				// would throw Resources.NotFoundException.
				final int filesStringArrayId = intent.getIntExtra(Audio114202_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesStringArrayId = intent.getIntExtra(Audio114202_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsStringArrayId = intent.getIntExtra(Audio114202_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesStringArrayId = intent.getIntExtra(Audio114202_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(Audio114202_PlaylistManager.EXTRA_FILENAME);
				final Playlist playlist;
				// Saving after expansion needs the flag plus a filename; an empty name turns it
				// off here, while a null name still reaches savePlaylist, which rejects it and
				// reports ERROR_SAVING.
				final boolean save = ("".equals(filename) ? false : intent.getBooleanExtra(Audio114202_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
				
				// A cancel that arrived before this job started aborts it before any expander is
				// created.
				if(this.cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError((String)null, toExpand.id);
					playlist = null;
					return;
				}
				else if(toExpand == null)
					playlist = null;
				else
				{
					// Read the file list and metadata from String resource arrays.
					final Resources resources = this.getResources();
					
					if(resources != null)
					{
						// The expander copies the header fields of the loaded playlist, and the
						// four resource arrays supply the tracks that build turns into the
						// expanded playlist.
						this.expander = new PlaylistExpander(toExpand.id, toExpand.title);
						
						if(this.expander != null)
						{
							final String[] files = resources.getStringArray(filesStringArrayId);
							final String[] titles = resources.getStringArray(titlesStringArrayId);
							final String[] descriptions = resources.getStringArray(descriptionsStringArrayId);
							final String[] types = resources.getStringArray(typesStringArrayId);
							
							this.expander.path = toExpand.path;
							this.expander.description = toExpand.description;
							this.expander.category = toExpand.category;
							this.expander.author = toExpand.author;
							this.expander.artwork = toExpand.artwork;
							playlist = this.expander.expand(files, titles, descriptions, types).build();
						}
						else
							playlist = null;
					}
					else
						playlist = null;
				}
				
				// A cancel during expansion is reported even when build returned a playlist.
				if(this.expander != null && this.expander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError((String)null, playlistId);
				}
				else if(playlist != null)
				{
					this.setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the original toExpand object, while the broadcast and
					// the static field receive the expanded playlist.
					AudioService.onPlaylistExpanded(toExpand);
					
					// Broadcast that it has been expanded.
					broadcastPlaylistExpanded(playlist);
					
					// Saving runs on this same worker thread after the expanded broadcast, so the
					// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if(save)
						savePlaylist(playlist, filename);
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError((String)null, playlistId);
				}
			}
			else
			{
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError((String)null, (String)null);
			}
		}
		else if(ACTION_SAVE.equals(action))
		{
			this.setStatus(PlaylistStatus.SAVING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Saves whatever the static field holds; a null playlist ends in ERROR_SAVING.
			handleActionSave(Audio114202_PlaylistManager.loadedPlaylist, filename);
		}
		else if(ACTION_CANCEL.equals(action))
		{
			// This action is handled by the onStartCommand override.
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		// Each load replaces the shared loader so a cancel request reaches the current job.
		this.storage = new PlaylistLoader();
		Playlist result = null;
		
		if(this.storage != null)
		{
			// Example with the one-day default: a file stamped 90,000,000 ms before loading
			// started exceeds 86,400,000 and is STALE, and a file stamped after the start is STALE
			// too; a max age of 0, as createLoadIntent sets, skips the check.
			long loadingStartTime;
			long catalogedTime;
			
			try
			{
				// Note the time.
				loadingStartTime = System.currentTimeMillis();
				
				// Read the stored file.
				this.storage.load(this, filename);
				
				// A cancelled or failed load leaves result null and the status still LOADING;
				// onHandleIntent then reports the cancellation or sends the not-loaded broadcast
				// carrying that status.
				if(!this.storage.isCancelled() && !this.storage.hasFailed())
				{
					// And check when it was stored.
					catalogedTime = this.storage.timestamp;
					
					// If a maximum age is given and the file is too old (or dated in the future)...
					if(maxAgeMilliseconds > 0 && ((loadingStartTime - catalogedTime) < 0 || (loadingStartTime - catalogedTime) > maxAgeMilliseconds))
						// ...then don't load it.
						this.setStatus(PlaylistStatus.STALE);
					else
					{
						// Otherwise build the playlist from it.
						result = this.storage.getPlaylist(this);
						
						this.setStatus(PlaylistStatus.FRESH);
						
						// Called before onHandleIntent sends the loaded broadcast, so AudioService
						// has the playlist before any receiver does.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// gets NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) 
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(result);
	}
	
	/**
	* Handle action Load in the provided background thread with the provided parameters.
	*/
	private Playlist handleActionLoad(String filename, long maxAgeMilliseconds)
	{
		return(this.loadPlaylist(filename, maxAgeMilliseconds));
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Rejected input or an IOException falls through to the ERROR_SAVING broadcast below; only
		// a successful write returns early.
		if(playlist != null && filename != null && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			// A loader built around the playlist does the writing and is kept in storage, where a
			// cancel intent can reach it.
			this.storage = new PlaylistLoader(playlist);
			
			if(this.storage == null)
				return;
			
			// Write the playlist to the file.
			try
			{
				this.storage.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent intentToBroadcast = new Intent();
				intentToBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(intentToBroadcast);
				
				return;
			}
			catch(IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus value)
	{
		this.status = value;
		// The status is committed synchronously on each change so getStatus, called from other
		// components, reads it at once; commit blocks the worker thread, since onHandleIntent is
		// the only caller path.
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null)
			{
				editor.putString(STATUS, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	* Handle action Save in the provided background thread with the provided parameters.
	*/
	private void handleActionSave(Playlist playlist, String filename)
	{
		this.savePlaylist(playlist, filename);
	}
	
	static Intent createLoadIntent(Context context, String filename) 
	{
		// Builds an explicit load intent with a max age of 0, which turns off the staleness check
		// in loadPlaylist.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio114202_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intentToBroadcast = new Intent();
		intentToBroadcast.setAction(ACTION_BROADCAST_ERROR);
		intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which stage failed, for example ERROR_LOADING or
		// CANCELLED_EXPANDING.
		intentToBroadcast.putExtra(Audio114202_PlaylistManager.EXTRA_STATUS, this.status.name());
		
		if(filename != null)
			intentToBroadcast.putExtra(Audio114202_PlaylistManager.EXTRA_FILENAME, filename);
		
		if(playlistId != null)
			intentToBroadcast.putExtra(Audio114202_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
				
		this.broadcastManager.sendBroadcast(intentToBroadcast);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if(playlist != null)
		{
			final Intent intentToBroadcast = new Intent();
			intentToBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is set before sending, so a receiver can fetch it with
			// getLoadedPlaylist.
			Audio114202_PlaylistManager.setLoadedPlaylist(playlist);
			intentToBroadcast.putExtra(Audio114202_PlaylistManager.EXTRA_FILENAME, filename);
			intentToBroadcast.putExtra(Audio114202_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intentToBroadcast);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		final Intent intentToBroadcast = new Intent();
		intentToBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentToBroadcast.putExtra(EXTRA_STATUS, this.status.name());
		intentToBroadcast.putExtra(Audio114202_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intentToBroadcast);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if(playlist != null)
		{
			final Intent intentToBroadcast = new Intent();
			intentToBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			Audio114202_PlaylistManager.setLoadedPlaylist(playlist);
			intentToBroadcast.putExtra(Audio114202_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intentToBroadcast);
		}
	}
	
	/*
	 * Static helper methods for efficiently obtaining status.
	 */
	
	static final PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		// Stays UNKNOWN when nothing has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// Reads the value setStatus committed, so it shows the last status written by any
		// instance, even after the service has stopped; valueOf throws IllegalArgumentException if
		// the stored string is not a constant name.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		
		if(prefs != null)
			if(prefs.contains(STATUS))
				result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return(result);
	}
	
	static final boolean isExpanding(ContextWrapper contextWrapper)
	{
		return(Audio114202_PlaylistManager.getStatus(contextWrapper).equals(PlaylistStatus.EXPANDING));
	}
	
	static final boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Audio114202_PlaylistManager.getStatus(contextWrapper);
		
		return(status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING));
	}
	
	static final boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Audio114202_PlaylistManager.getStatus(contextWrapper);
		
		return(status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING));
	}
	
	
	
	public static String getActionPrefix()
	{
		return(ACTION_PREFIX);
	}

	/**
	 * setStatus and getStatus must use the same file name and key for the status to round-trip.
	 */
	private static final String PREFERENCES_NAME = "com.dalvitix.dev3.englishaudiobible.Audio114202.PlaylistManager";
	private static final String STATUS = "STATUS";
	private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio114202.PlaylistManager.";
	
	/*
	 * Actions.
	 */
	/** Action: Load filename. */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/** Action: Create playlist from list of tracks. */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/** Action: Save playlist. */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/** Action: Cancel processing. */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	

	/*
	 * Broadcasts.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	
	/*
	 * Action parameters.
	 */
	public static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	/**
	 * Milliseconds; 0 or a negative value turns off the age check, and a load intent without it
	 * uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
