/*
 * Runs playlist loading, expanding and saving as queued intents on one background worker thread
 * and reports each outcome as a local broadcast. A load reads a playlist file, rejects it if older
 * than the requested maximum age, and stores the result in the static currentPlaylist. An expand
 * needs a playlist already stored there: it builds a larger playlist from four string-array
 * resources, replaces the stored one with it and can then save it. A save writes whatever is
 * stored. Every step records a PlaylistStatus in SharedPreferences so other components can query
 * it through the static helpers. A cancel intent is caught on the main thread and sets flags that
 * the worker checks.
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
 * Loads, saves and expands playlists on the service's worker thread.
 */
public class Audio114177_PlaylistManager extends IntentService {
	
	/**
	 * Actions and extras use different prefixes, so intents and receivers must use these constants
	 * rather than rebuilt strings; getActionPrefix exposes only the action prefix.
	 */
	private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio114177.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.";
	
	// Actions handled by this service
	public static final String ACTION_LOAD							= ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE							= ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND						= ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL						= ACTION_PREFIX + "action.CANCEL";
	// Broadcasts sent by this service
	public static final String BROADCAST_PLAYLIST_LOADED 			= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED		= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED 			= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED 			= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR 			= ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME						= EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID					= EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID					= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID			= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID				= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID					= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING			= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS							= EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS				= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio114177.PlaylistManager"; // SharedPreferences
	private static final String PREFS_STATUS = "STATUS"; // SharedPreferences key
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS  = 86400000; // The default max age of playlists: 24 hours
	
	/**
	 * Static, so it outlives a single service instance and carries the playlist from one queued
	 * intent to the next: load sets it, expand reads and replaces it, save writes it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for the current load and also for the current save, so onDestroy and cancel
	 * act on whichever one is active.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;	
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Only a cancel intent sets this, and nothing here clears it, so later load and expand checks
	 * in the same instance see the work as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	public Audio114177_PlaylistManager() {
		super("Audio114177_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	// Called when the service stops (e.g. after stopSelf())
	public void onDestroy() {
		// While SAVING, the loader is not marked cancelled, so a write in progress is allowed to
		// finish.
		if (status != PlaylistStatus.SAVING) { // Don't cancel if we're in the middle of saving
			if ( (playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( (playlistBuilder != null) && (playlistBuilder.isRunning() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	// Handles the cancel action as soon as it arrives, before the queued work
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so a cancel reaches the running load or expand
		// instead of waiting behind it. The intent is still passed to super, and onHandleIntent
		// ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {return;}
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent, the default is 24 hours. createLoadIntent passes 0, which
			// turns off the age check in loadPlaylist.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			
			if (filename == null || (filename.equals("")) ) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
				return;
			}
			
			// Do the load
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// loadPlaylist returns null both when the load is cancelled and when it fails, so
			// cancellation is checked first to tell the two apart.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || ((playlistBuilder != null && playlistBuilder.isCancelled()))) { // User cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				
				return;
			}
			// The status sent here is the one loadPlaylist left behind: STALE, NOT_FOUND or
			// ERROR_LOADING. If the loader reported failure without an exception, it is still
			// LOADING.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(broadcastIntent);				
				return;
			}
			
			// If loading succeeded, then broadcast the result
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// The playlist is stored before the broadcast so receivers can fetch it with
				// getCurrentPlaylist and match it against the broadcast id.
				currentPlaylist = playlist;
				
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expanding works only on a playlist that a load or setCurrentPlaylist has already
			// stored; when nothing is stored, the result is ERROR_EXPANDING.
			Playlist compressedPlaylist = currentPlaylist;
			if (compressedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String compressedId = compressedPlaylist.id;
			
			// Get the resource ids of the arrays we need to expand the playlist
			int filesResId 			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId 		= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId 	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving is requested only if the flag is true and the filename is not empty. A null
			// filename passes this test and is then rejected by savePlaylist with ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			Playlist expandedPlaylist = null;
			
			// See if the user canceled
			if (cancelled == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, compressedPlaylist.id);
				return;
			}
			else if (compressedPlaylist != null) {
				// Begin expanding
				Resources resources = getResources();
				if (resources != null) {
					// The expander is kept in a field so onStartCommand can cancel it while expand
					// runs.
					playlistBuilder = new Playlist.PlaylistExpander(compressedPlaylist.id, compressedPlaylist.title);

					if (playlistBuilder != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Set the extra info from the compressed playlist
						playlistBuilder.baseUrl = compressedPlaylist.baseUrl;
						playlistBuilder.author = compressedPlaylist.author;
						playlistBuilder.coverUrl = compressedPlaylist.coverUrl;
						playlistBuilder.lastUpdated = compressedPlaylist.lastUpdated;
						playlistBuilder.path = compressedPlaylist.path;

						// Expand the arrays into a new playlist
						expandedPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
			    	}
				}
			}
			
			// Check to see if the user canceled, if so then broadcast that info & don't assign the new expanded playlist
			// (check one last time... we could have canceled playlistBuilder and expandedPlaylist was built before it had any chance to stop)
			if (playlistBuilder != null && playlistBuilder.isCancelled()) { // user cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, compressedId);
				return;
			}
			
			// Now if the expanding was a success, then broadcast the result and keep it as the current playlist
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(compressedPlaylist);
			}
			
			if (expandedPlaylist != null) {
				// Broadcast the result
				Intent returnIntent = new Intent();
				returnIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// The expanded playlist replaces the compressed one, so a later ACTION_SAVE writes
				// the expanded version.
				currentPlaylist = expandedPlaylist;
				
				returnIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(returnIntent);
				
				if (saveAfterExpanding) { // (save after expanding)
					// savePlaylist changes the status from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING, and sends its own broadcast.
					savePlaylist(expandedPlaylist, expandedFilename);
				}
			}
			else { // Return with error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, compressedId);
			}
		}
		else if (ACTION_SAVE.equals(action)) { // Save the static CurrentPlaylist
			setStatus(PlaylistStatus.SAVING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final Playlist playlist = currentPlaylist;
			
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) { // Cancelling is handled in onStartCommand()
			// Nothing
		}
	}
	
	/**
	 * Returns the playlist only when it loads and is fresh, and sets FRESH in that case. Otherwise
	 * it returns null, setting STALE, NOT_FOUND or ERROR_LOADING, or leaving the status unchanged
	 * on cancel or loader failure.
	 */
	private Playlist loadPlaylist(String loadFilename, long maxAgeMillisecs) {
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (null != playlistFile) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long time = System.currentTimeMillis();
				playlistFile.load(this, loadFilename);
				
				if (playlistFile.isCancelled()) {
					return null;
				}
				if (playlistFile.hasFailed()) {
					return null;
				}
				
				long age = time - playlistFile.timestamp;
				// With a maximum of 86,400,000 ms and a timestamp 25 hours old, age is 90,000,000,
				// which is over the limit, so the playlist is STALE. A negative age, meaning a
				// timestamp in the future, is also STALE. A maximum of 0 or less skips the check.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				else {
					playlist = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is notified only for a fresh playlist, before onHandleIntent
					// stores it and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		else {
			return null;
		}
		
		return playlist;
	}
	
	/**
	 * Checks the inputs, wraps the playlist in a new loader kept in playlistFile, and writes it.
	 * On success it sets SAVED and broadcasts the filename. On an IOException it falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String outputFilename) {
		if (playlist == null || outputFilename == null || outputFilename.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFilename, null);
			return;
		}
		
		// Setting SAVING here stops onDestroy from marking this write cancelled, including when
		// the save follows an expand.
		setStatus(PlaylistStatus.SAVING);
		
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (null == playlistFile) {
			return;
		}
		
		try {
			playlistFile.save(this, outputFilename);
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast result OK
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			broadcastIntent.putExtra(EXTRA_FILENAME, outputFilename);
			broadcastManager.sendBroadcast(broadcastIntent);
			
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(outputFilename, null);
	}
	
	/**
	 * Sets the manager's current state, storing it in SharedPreferences (so we can track state between Activity creations)
	 * @param status The status to assign
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
	    // commit() writes synchronously, so a getStatus call that runs after this returns reads
	    // the new value.
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (settings != null) {
		    SharedPreferences.Editor editor = settings.edit();
		    if (editor != null) {
			    editor.putString(PREFS_STATUS, status.name());
			    editor.commit();
		    }
	    }
	}
	/**
	 * Gets the current status from SharedPreferences (so we can track state between Activity creations)
	 * @return The current status; the default is {@link PlaylistStatus#UNKNOWN UNKNOWN}
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
	    // The value read is the last one any setStatus committed, so it persists across service
	    // instances and Activity recreation.
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (settings != null && settings.contains(PREFS_STATUS)) {
	    	status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }
	    return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Passes a maximum age of 0, so the loaded playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audio114177_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * The status comes from the field, so callers set it first. The filename and playlist id are
	 * added only when they are not null, and receivers should treat them as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/** Gets the string prefix of this service's actions and broadcasts. */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
