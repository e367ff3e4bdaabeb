/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, and answers each
 * with a local broadcast. A load reads a playlist file, checks its age and keeps the result in the
 * static loadedPlaylist. An expand reads that playlist, adds tracks from four string-array
 * resources and can save the result. A save writes loadedPlaylist to a file. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so other components can read it
 * through the static helpers without binding to the service.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio34173_PlaylistManager extends IntentService {
	/**
	 * Actions that callers put on the intent to pick a branch in onHandleIntent; CANCEL is also
	 * checked early in onStartCommand.
	 */
	private static final String LOAD_ACTION = "com.dalvitix.dev3.englishaudiobible.Audio34173.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.dalvitix.dev3.englishaudiobible.Audio34173.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.dalvitix.dev3.englishaudiobible.Audio34173.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.dalvitix.dev3.englishaudiobible.Audio34173.PlaylistManager.action.CANCEL";
	/**
	 * Actions of the local broadcasts this service sends; receivers tell outcomes apart by action
	 * and read the details from the extras below.
	 */
	private static final String PLAYLIST_LOADED_BROADCAST = "com.dalvitix.dev3.englishaudiobible.Audio34173.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.dalvitix.dev3.englishaudiobible.Audio34173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = "com.dalvitix.dev3.englishaudiobible.Audio34173.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = "com.dalvitix.dev3.englishaudiobible.Audio34173.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = "com.dalvitix.dev3.englishaudiobible.Audio34173.PlaylistManager.broadcast.ERROR";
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
	 * Name of the preferences file that holds the last status under the STATUS key.
	 */
	private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio34173.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader ran last: the one used to load or the one used to save, so a cancel
	 * can reach it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request and read by the LOAD and EXPAND branches after their work returns.
	 */
	private volatile boolean cancelled;
	
    /**
     * Static so the playlist outlives this service instance; both the LOAD and EXPAND branches
     * replace it, and SAVE writes it out.
     */
    private static Playlist loadedPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    public Audio34173_PlaylistManager() {
		super("Audio34173_PlaylistManager");
	}
    
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While saving, the loader is left alone so a save in progress is not cut off; an expander
    	// is cancelled in every case.
    	if (status != PlaylistStatus.SAVING) {
    		if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
    			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel has to act here, on the main thread, because queued intents only reach
        // onHandleIntent after the current one finishes. The intent is still passed to super, and
        // onHandleIntent then ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
    	        cancelled = true;
            	if (playlistFile != null) {
        	        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
                    expander.cancel();
            	}
                
            	stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent when the service is restarted.
        if (intent == null) return;
        
        final String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        	// A null or empty filename fails at once with ERROR_LOADING and an error broadcast
        	// that has no filename extra.
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	
        	final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        
        	// The cancel check runs after loading returns, so a cancel that arrives mid-load turns
        	// the result into CANCELLED_LOADING even if a playlist was read.
        	if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	
			if (playlist != null) {
                if (playlist != null) {
	    			// Broadcast the loaded playlist
	            	final Intent bintent = new Intent();
	            	bintent.setAction(PLAYLIST_LOADED_BROADCAST);
	            	bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so a receiver that calls
                    // getLoadedPlaylist sees the new playlist.
                    loadedPlaylist = playlist;
	    			bintent.putExtra(EXTRA_FILENAME, filename);
	    			bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            	broadcaster.sendBroadcast(bintent);
                }
			}
        	else {
        		// Not-loaded broadcast.
            	final Intent bintent = new Intent();
            	bintent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
            	bintent.addCategory(Intent.CATEGORY_DEFAULT);
            	// On this path the status is the one loadPlaylist left: STALE, NOT_FOUND,
            	// ERROR_LOADING, or FRESH when the loader returned no playlist; receivers read it
            	// from EXTRA_STATUS.
            	bintent.putExtra(EXTRA_STATUS, status.name());
    			bintent.putExtra(EXTRA_FILENAME, filename);
            	broadcaster.sendBroadcast(bintent);
        	}
        } else if (EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Expansion works only on a playlist already loaded; with none, it ends with
            // ERROR_EXPANDING and an error broadcast with no extras beyond the status.
            final Playlist playlist = loadedPlaylist;
            if (playlist != null) {
            	// Data comes from string-array resources
            	final String playlistId = playlist.id;
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Save is requested only when the filename is not empty and the flag is set. A
            	// missing filename still gives true here, because null is not equal to an empty
            	// string; savePlaylist then reports ERROR_SAVING.
            	final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
            	Playlist modPlaylist = null;
            	if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlist.id);
					modPlaylist = null;
					return;
				}
            	else if (playlist != null) {
	            	final Resources res = getResources();
	            	if (res != null) {
		                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		                if (expander != null) {
		                	expander.description = playlist.description;
		                	expander.author = playlist.author;
		                	expander.copyright = playlist.copyright;
		                	expander.imageUrl = playlist.imageUrl;
		                	expander.path = playlist.path;
		                	// The four arrays are passed together to expand, one array per
		                	// resource id.
		                	modPlaylist = expander.expand(
			                    res.getStringArray(filesResId),
			                    res.getStringArray(titlesResId),
			                    res.getStringArray(descriptionsResId),
			                    res.getStringArray(typesResId))
			                    .build();
		                }
		                else {
		                	modPlaylist = null;
		                }
	            	}
                }
            
            	// Checked after expand returns, because a cancel from the main thread may have hit
            	// the expander while it ran.
            	if (expander != null && expander.isCancelled()) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlistId);
	            	return;
            	}
            	
            	if (modPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(playlist);
			        if (modPlaylist != null) {
		            	// Broadcast the expanded playlist
		            	final Intent broadcast = new Intent();
		            	broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
		            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one before receivers are told.
                        loadedPlaylist = modPlaylist;
		    			broadcast.putExtra(EXTRA_PLAYLIST_ID, modPlaylist.id);
		            	broadcaster.sendBroadcast(broadcast);
		            }
            		// The save runs after the EXPANDED broadcast, so receivers get
            		// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
            		if (save) {
            			savePlaylist(modPlaylist, filename);
            		}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, playlistId);
            	}
            }
            else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        	}
            
        } else if (SAVE_ACTION.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            
            final Playlist playlist = loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no loaded playlist or no filename, savePlaylist reports ERROR_SAVING instead of
            // writing.
            savePlaylist(playlist, filename);
        } else if (CANCEL_ACTION.equals(action)) {
        	// Handled in onStartCommand
        }
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader is made for each load, and the field is overwritten so cancel requests
        // reach this loader.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
        	try {
		        // The time is taken before the file is read, so the time the load itself takes
		        // does not count toward the playlist's age.
		        final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
	                final long ageMs = now - playlistFile.timestamp;
	                // A max age of zero or less turns the age check off. With the default of
	                // 86400000, a file stamped two days ago has ageMs 172800000, which is over the
	                // limit, so it is STALE and null is returned. A timestamp in the future gives
	                // a negative age and is also STALE.
	                if (maxAgeMillis > 0 && (ageMs < 0 || ageMs > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
	                }
	                else {
	                    // Only a fresh file is turned into a playlist and reported to
	                    // AudioService; a cancelled or failed load leaves the status at LOADING
	                    // and returns null.
	                    playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(playlist);
	                }
				}
        	}
        	catch (FileNotFoundException error) {
        		// A missing file gets its own NOT_FOUND status so callers can tell it apart from a
        		// read error.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
			catch (IOException error) {
				error.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
        }
    	
		setStatus(PlaylistStatus.SAVING);
		
        // The loader is built around the playlist to save, and it replaces the field so onDestroy
        // sees a loader that is saving.
        playlistFile = new Playlist.PlaylistLoader(playlist);
    	if (playlistFile == null) {
    		return;
    	}
    	
		try {
			playlistFile.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			final Intent bintent = new Intent();
			bintent.setAction(PLAYLIST_SAVED_BROADCAST);
			bintent.addCategory(Intent.CATEGORY_DEFAULT);
			bintent.putExtra(EXTRA_FILENAME, filename);
        	broadcaster.sendBroadcast(bintent);
        	// Returning here keeps the success path from falling through to the error status
        	// below.
        	return;
		}
		catch (IOException error) {
			error.printStackTrace();
        }
		
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	// Writes through to preferences so getStatus can read it from any context, even after this
    	// service is destroyed.
    	final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		final SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
	    		editor.putString(STATUS, newStatus.name());
	    		// commit writes synchronously, so a getStatus call made right after this one sees
	    		// the new value.
	    		editor.commit();
    		}
    	}
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; a stored value must match an enum
     * constant name, or valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
    
    /**
     * True only while an expand is the last status recorded.
     */
    static boolean isExpanding(ContextWrapper context) {
    	boolean expanding = false;
    	PlaylistStatus status = getStatus(context);
    	if (status != null) {
    		expanding = status == PlaylistStatus.EXPANDING;
    	}
    	return expanding;
    }
    
    /**
     * Both states mean loadedPlaylist may be about to change.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	boolean loadingOrExpanding = false;
    	PlaylistStatus status = getStatus(context);
    	if (status != null) {
    		loadingOrExpanding = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    	}
    	return loadingOrExpanding;
    }
    
    /**
     * Both states mean a write to a playlist file may be under way or about to start.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	boolean savingOrExpanding = false;
    	PlaylistStatus status = getStatus(context);
    	if (status != null) {
    		savingOrExpanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    	}
    	return savingOrExpanding;
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio34173_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero turns off the staleness check, so loads made through this intent
        // accept a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Always carries the current status name; the filename and playlist id are added only when
     * given, so receivers must allow for them to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
		final Intent bintent = new Intent();
		bintent.setAction(ERROR_BROADCAST);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bintent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
    	broadcaster.sendBroadcast(bintent);
    }

	/**
	 * Prefix shared by the action and broadcast names above, so a receiver can match them without
	 * reaching into the private constants.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev3.englishaudiobible.Audio34173.PlaylistManager.";
	}
}
