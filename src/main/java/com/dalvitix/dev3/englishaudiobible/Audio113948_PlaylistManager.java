/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. A cancel request is handled in onStartCommand on the
 * main thread: it sets a flag and stops the active PlaylistLoader or PlaylistExpander, so the job
 * in progress ends early. A load reads a file and keeps it only if it is young enough. An expand
 * builds a fuller playlist from four resource string arrays around the current one and may save
 * it, and a save writes the current playlist. The static current playlist links these requests, so
 * expand and save need an earlier load or a call to setCurrentPlaylist. Each status change is also
 * stored in SharedPreferences, where getStatus reads it.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/** An {@link IntentService} subclass for loading, expanding and saving playlists in a background thread.
 */
public class Audio113948_PlaylistManager extends IntentService {
	
	/**
	 * Action and broadcast names are built from this prefix, while the extras below use their own
	 * fixed prefix, so receivers must use these constants rather than rebuild the strings.
	 */
	public static String getActionPrefix() { return "com.dalvitix.dev3.englishaudiobible.Audio113948.PlaylistManager."; }
	
    private static final String
		ACTION_LOAD = getActionPrefix() + "action.LOAD",
		ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
		ACTION_SAVE = getActionPrefix() + "action.SAVE",
		ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String
		EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS",
		EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
		EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
	 * BROADCAST_ERROR carries EXTRA_STATUS and, when known, the filename or the playlist id.
	 */
	public static final String
		BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * cancel them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistExpander playlistBuilder;
	private volatile PlaylistLoader playlistReader;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	// Playlist currently being worked on
	private static Playlist currentPlaylist;
	
	/**
	 * Static, so the playlist survives between service instances and is what ACTION_EXPAND and
	 * ACTION_SAVE operate on.
	 */
	static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Audio113948_PlaylistManager() {
        super("Audio113948_PlaylistManager");
    }
    
	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {		
		// savePlaylist also stores its writer in playlistReader, so during a save that object is
		// left alone; otherwise a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING)
			// Stop the loader unless a save is in progress
			if (playlistReader != null && (playlistReader.isPending() || playlistReader.isRunning()))
				playlistReader.state = PlaylistLoader.LoaderState.CANCELLED;
		
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
			// Cancel the running expander
			playlistBuilder.cancel();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// A cancel must act here, because onHandleIntent runs requests one after another and
			// would only reach this intent after the current load or expansion finished. The
			// intent is still passed to super and queued, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistReader != null)
		    		// Tell the playlist reader to stop
		    		playlistReader.state = PlaylistLoader.LoaderState.CANCELLED;
		    	
				if (playlistBuilder != null)
		    		// Cancel the playlist expander
					playlistBuilder.cancel();
		    	
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/** Handle actions passed by starting {@link #createLoadIntent(Context, String)} */
	@SuppressWarnings("static-access")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return; // No action needed if no intent.
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);				
			// A missing extra means 24 h = 86,400,000 ms; createLoadIntent sends 0, which
			// loadPlaylist treats as no age limit.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // Default max age = 24 hours				
			
			// A null or empty filename never reaches the loader and is reported as ERROR_LOADING.
			if (filename == null || "".equals(filename)) {
				// No file to load from
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
				
			Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
			
			// Cancellation is checked after loading returns, because onStartCommand may have
			// cancelled the reader mid-load; a cancelled load is reported as an error even if a
			// playlist was read.
			if (cancelled || (playlistReader != null && playlistReader.isCancelled()) ||
				(playlistBuilder != null && playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (newPlaylist != null) {
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        
			        setCurrentPlaylist(newPlaylist);
			        
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			        broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				// A null result without cancellation leaves whatever status loadPlaylist set
				// (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the reader failed), so the
				// status is sent for receivers to tell these apart.
				Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(broadcastIntent);
			}			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
        	Playlist sourcePlaylist = currentPlaylist;
        	
			if (sourcePlaylist != null) {
        		final String sourcePlaylistId = sourcePlaylist.id;
				
				// The four ids select parallel string arrays read below, so callers must supply
				// all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);				
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				// A null filename passes the empty-string test below, so with the save flag set
				// savePlaylist still runs and reports ERROR_SAVING.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Expanded playlist we wish to save?
				final boolean needToSave = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist newPlaylist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null) {
					Resources res = getResources();
					
					if (res != null) {
						playlistBuilder = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						
						if (playlistBuilder != null) {
			        		final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
						    								
							playlistBuilder.author = sourcePlaylist.author;
							playlistBuilder.path = sourcePlaylist.path;
							playlistBuilder.copyright = sourcePlaylist.copyright;
							playlistBuilder.description = sourcePlaylist.description;
							playlistBuilder.imageUrl = sourcePlaylist.imageUrl;
							
							newPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Cancellation is tested before the result, so a cancelled expansion reports
				// CANCELLED_EXPANDING even when build returned a playlist.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
				else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told with the source playlist, before the current playlist
					// is replaced.
					AudioService.onPlaylistExpanded(sourcePlaylist);
				
					// Announce that the playlist was expanded
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        
				        // Replaced before the broadcast is sent, so receivers that call
				        // getCurrentPlaylist get the expanded playlist.
				        setCurrentPlaylist(newPlaylist);
				        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				        broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Saving runs after the expansion broadcast, so status moves on from EXPANDED
					// to SAVED or ERROR_SAVING with a second broadcast.
					if (needToSave)
						// Save the expanded playlist.
						savePlaylist(newPlaylist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
				
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever is current; a null playlist or filename ends in ERROR_SAVING plus an
			// error broadcast.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing, cancel action already handled in onStartCommand
		}
	}
	
	/**
	 * Returns the playlist only when it loaded and is fresh, and sets status as it goes; the
	 * file's stored timestamp decides freshness, and every other outcome returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist target = null;
		
		playlistReader = new PlaylistLoader();
		
		if (playlistReader != null) {
			try {
				long timeNow = System.currentTimeMillis();
				
				// The time is taken before loading, so a slow read does not count against the
				// file's age.
				playlistReader.load(this, filename);
			
				if (playlistReader.isCancelled() || playlistReader.hasFailed()) {
					// do nothing
				}
				else {
					// Check age of file to decide whether to load from disk or not.
					long ageMillis = timeNow - playlistReader.timestamp;
					
					// Example: maxAgeMillis 86,400,000 and a file saved 25 h ago gives age
					// 90,000,000, which is too old, so STALE. A timestamp in the future gives a
					// negative age, also stale, unless maxAgeMillis is 0 or less, which accepts
					// any age.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						target = playlistReader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(target);
					}
					else {
						// Saved playlist is older than maximum age (i.e. stale),
						// so don't load it
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass; a missing file gets its own
				// NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return target;
	}
	
	/**
	 * Wraps the playlist in a new PlaylistLoader to write it; a null playlist, a null or empty
	 * filename and an IOException all fall through to ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist sourcePlaylist, String filename) {
		boolean savedPlaylist = false;
        
    	if (sourcePlaylist != null && !("".equals(filename)) && filename != null) {
			setStatus(PlaylistStatus.SAVING);
			
    		playlistReader = new PlaylistLoader(sourcePlaylist);
        	
        	if (playlistReader != null) {    
	    		try {
					playlistReader.save(this, filename);
					
					savedPlaylist = true;
					setStatus(PlaylistStatus.SAVED);
					
					// Announce that the playlist was saved
					Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
    	}
    	
		if (savedPlaylist == false) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes at once rather than later, so another component calling getStatus just after
	 * sees the new value; this runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		
        SharedPreferences audioServiceStatus = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio113948.PlaylistManager", Context.MODE_PRIVATE);
        if (audioServiceStatus != null) {
	        SharedPreferences.Editor playerState = audioServiceStatus.edit();	        
	        if (playerState != null) {
	        	playerState.putString("STATUS", value.name());
	        	
	        	playerState.commit();
	        }
        }
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus target = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences audioServiceStatus = context.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio113948.PlaylistManager", Context.MODE_PRIVATE);
        if (audioServiceStatus != null) {
        	if (audioServiceStatus.contains("STATUS"))
        		target = PlaylistStatus.valueOf(audioServiceStatus.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return target;    	
	}
	
    static boolean isExpanding(ContextWrapper context) { 
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus currentStatus = getStatus(context);
    	return (currentStatus == PlaylistStatus.LOADING ||
    		currentStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus currentStatus = getStatus(context);
    	return (currentStatus == PlaylistStatus.SAVING ||
    		currentStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Creates an intent that starts this service to load the given playlist file,
     * whatever its age.
     *
     * @see IntentService
     */    
    static Intent createLoadIntent(Context context, String filename) {
    	// A max age of 0 makes loadPlaylist skip the age check.
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio113948_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);        
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
	/**
	 * Always includes the current status name; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

}
