/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome as a local broadcast. A load reads a file through a
 * PlaylistLoader and accepts it only if it is recent enough. An expand builds a new playlist from
 * four string-array resources through a PlaylistExpander and can then save it, and a save writes
 * the current playlist to a file. The static current playlist carries results between requests, so
 * expand and save act on whatever the last load, expand or setCurrentPlaylist left there. Each
 * step also writes its status to shared preferences, which the static query methods read back.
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

public class Audio34195_PlaylistManager extends IntentService
{
	// actions that intents to this service can specify
	private final static String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio34195.PlaylistManager.";
	/**
	 * Expand and save both read the current playlist, so one must be set, by a successful load or
	 * otherwise, before either is requested.
	 */
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * These go through LocalBroadcastManager, so only receivers registered in this process for
	 * these actions get them; each also carries CATEGORY_DEFAULT.
	 */
	private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, one day; used only when a load intent has no max-age
	 * extra, since createLoadIntent always passes 0.
	 */
	private final static int DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;
    private final static String EXTRA_PREFIX = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// status is stored in a persistent shared preferences collection so that
	// it can be monitored and queried across sessions (actually across all threads)
	private final static String STATUS_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private final static String STATUS_PREFS_KEY = "STATUS";

	/**
	 * The last status this instance set; the worker thread writes it and onDestroy reads it on the
	 * main thread, and every broadcast reports it in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// most recently loaded or expanded playlist - declared static so others can retrieve it
	private static Playlist currentPlaylist;

	// loads and saves playlist from file - declared volatile so that it can be
	// safely used from other threads to cancel operations and check status
	private volatile Playlist.PlaylistLoader loader;
	
	// expands raw resource data into a playlist - declared volatile so that it can be
	// safely used from other threads to cancel operations and check status
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set on the main thread by a cancel intent and checked by the worker; once set it stays true
	 * for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	public Audio34195_PlaylistManager() 
	{
		super(Audio34195_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Lets other code install a playlist that later expand or save requests will act on, without a
	 * load.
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
		// cancel any running load or expansion, unless the playlist is being saved
		if (status != PlaylistStatus.SAVING && 
			loader != null && (loader.isRunning() || loader.isPending()))
		{
			// A save in progress is left running; a load or expansion is stopped by setting the
			// loader's state field directly.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier request is still running on the worker. The intent is still passed to super and
	 * later reaches the empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
	    {
	    	cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
			}
			if (expander != null)
			{
				expander.cancel();
			}
	    	stopSelf();
	    }
	    return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Load, expand or save the playlist as requested by the intent's action
	 * and broadcast the result.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);

				// A value of 0 turns the age check off (see loadPlaylist).
				long maxAgeMilliSecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// abort if the filename is missing
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Returns null unless the status ends as FRESH; otherwise it leaves STALE,
				// NOT_FOUND or ERROR_LOADING, or LOADING if the loader failed without throwing.
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// abort if the operation was cancelled
				if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is dropped rather than published.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						// set currently loaded playlist for this application
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);  
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers can fetch it right away through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else
				{
					// The status tells receivers why nothing was loaded, e.g. STALE for a file
					// older than the limit or NOT_FOUND for a missing file.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);  
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String newId = null;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					newId = playlist.id;
					// All four ids must name string-array resources; a missing extra gives 0,
					// which getStringArray cannot resolve, and it throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so save can be true;
					// savePlaylist then ends in ERROR_SAVING with an error broadcast.
					final boolean save = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;
					// report if the operation was cancelled
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// during expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// pass playlist info that affects expansion to expander
								expander.path = playlist.path;
								expander.fileType = playlist.fileType;
								expander.locale = playlist.locale;
								expander.version = playlist.version;
								// expand consumes the four arrays, and build() on its result
								// yields the new playlist.
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// abort if the operation was cancelled
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expanded != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);  
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist, so a later save or expand uses the
							// expanded one.
							currentPlaylist = expanded;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// wait until now to overwrite the file in case something goes wrong 
						// and the file becomes corrupted
						if (save)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, newId);
					}
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a null or empty filename ends as ERROR_SAVING with an
				// error broadcast.
				savePlaylist(playlist, filename);
			} 
			else if (ACTION_CANCEL.equals(action)) 
			{
			}
		}
	}

	/**
	 * Load the playlist contained in the specified filename if the file is recent enough.
	 * 
	 * @param maxAgeMilliSecs max age of file, 0 = load regardless of age
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		// Assigned to the field before loading so a cancel from the main thread can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			// attempt to load it
			try 
			{
				// The time is taken before the read, so the time spent loading does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled())
				{
					if (!loader.hasFailed())
					{
						// Example: with max age 86,400,000 and a timestamp 90,000,000 ms before
						// now, age is 90,000,000, so STALE; a timestamp in the future gives age <
						// 0, also STALE; max age 0 accepts any age.
						long age = now - loader.timestamp;
						// if there is no max age, or the file is fresh enough, accept it
						if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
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
			} 
			catch (FileNotFoundException fnf) 
			{
				// Caught before IOException because FileNotFoundException is its subclass.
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
	
	private void savePlaylist(Playlist playlist, String filename) 
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; while status is SAVING, onDestroy leaves this loader
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try 
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);  
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				return;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		// Reached on invalid input or an IOException; the successful path returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// update status variable and persistent shared preferences 
	private void setStatus(PlaylistStatus newStatus) 
	{
		status = newStatus;
		SharedPreferences prefs =
			getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_PREFS_KEY, newStatus.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}
	
	// retrieve the last status from the persistent store
	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		// Stays UNKNOWN if nothing was ever stored; valueOf throws IllegalArgumentException if the
		// stored string is not a constant's name.
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			context.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFS_KEY)) 
		{
			String enumStr = prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name());
			readStatus = PlaylistStatus.valueOf(enumStr);
		}
		return readStatus;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Uses the persisted value, so a status written before the process ended still counts here.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.LOADING || 
			    readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.SAVING || 
			    readStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds an explicit intent aimed at this service with the LOAD action.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio34195_PlaylistManager.ACTION_LOAD, null, 
			context, Audio34195_PlaylistManager.class);
		intent.putExtra(Audio34195_PlaylistManager.EXTRA_FILENAME, filename);
		// always load regardless of age
		intent.putExtra(Audio34195_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		// The status comes from the field, so callers call setStatus first; the filename and
		// playlist id are added only when non-null.
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);  
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
