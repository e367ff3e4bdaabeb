/*
 * Runs playlist jobs one at a time on an IntentService worker thread and reports each outcome
 * through local broadcasts: load from a file, expand with resource arrays, or save to a file. Each
 * job records its progress as a PlaylistStatus. setStatus keeps that status both in a field and in
 * SharedPreferences, so other components can poll it through the static getters. Loaded and
 * expanded playlists are published through the static currentPlaylist, which EXPAND and SAVE read.
 * An EXPAND or SAVE therefore needs a playlist already loaded, expanded or set in the same
 * process. A CANCEL intent is handled in onStartCommand on the main thread, which flags the
 * running loader or expander through volatile fields.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on its worker thread
 * and reports the results through local broadcasts.
 */
public class Audio113954_PlaylistManager extends IntentService {
	/**
	 * Serves both as the SharedPreferences file name and as the prefix of every action and
	 * broadcast name below; the EXTRA_ keys use a different prefix.
	 */
	private static final String SHARED_PREFERENCES_KEY = "com.dalvitix.dev3.englishaudiobible.Audio113954.PlaylistManager";
	
	private static final String ACTION_LOAD = SHARED_PREFERENCES_KEY + ".action.LOAD";
	private static final String ACTION_EXPAND = SHARED_PREFERENCES_KEY + ".action.EXPAND";
	private static final String ACTION_SAVE = SHARED_PREFERENCES_KEY + ".action.SAVE";
	private static final String ACTION_CANCEL = SHARED_PREFERENCES_KEY + ".action.CANCEL";
	
	
	private static final String BROADCAST_PLAYLIST_LOADED = SHARED_PREFERENCES_KEY + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = SHARED_PREFERENCES_KEY + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = SHARED_PREFERENCES_KEY + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = SHARED_PREFERENCES_KEY + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = SHARED_PREFERENCES_KEY + ".broadcast.ERROR";
	

	private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

	/**
	 * Set in onCreate, so it exists before onHandleIntent or broadcastError sends anything.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts read this field, while other
	 * components read the persisted copy through getStatus.
	 */
	private volatile PlaylistStatus status;

	private volatile Playlist.PlaylistLoader playlistFile; // the playlist file currently being loaded or saved
	private volatile Playlist.PlaylistExpander expander;   // the playlist currently being expanded
	/**
	 * Never cleared within an instance, so a LOAD handled after it is set reports
	 * CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;                    // set once a CANCEL action arrives
	
	/**
	 * Static, so it outlives service instances and is shared with any component calling
	 * getCurrentPlaylist; LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;               // the youngest fresh or expanded playlist

	
	/**
	 * Lets other components supply the playlist that a later EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Common prefix of every ACTION_ and BROADCAST_ name, usable by receivers to match this
	 * service's actions.
	 */
	public static String getActionPrefix() {
		return SHARED_PREFERENCES_KEY + ".";
	}
	
	
	public Audio113954_PlaylistManager() {
        super("Audio113954_PlaylistManager");
        // Starts as UNKNOWN; the persisted status in SharedPreferences is untouched until
        // setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

	
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
    @Override
    public void onDestroy() {
    	// cancel an unfinished load unless a playlist is being saved, and cancel an unfinished expansion
    	if (status != PlaylistStatus.SAVING) {
    		if (playlistFile != null) {
    			if ( playlistFile.isRunning() || playlistFile.isPending() )
    				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
		if (expander != null) {
			if ( expander.isPending() || expander.isRunning() )
				expander.cancel();
		}
    	
    	// Called last, so the flags are set before IntentService quits its worker looper.
    	super.onDestroy();
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
    		// effect while another job is still running on the worker.
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (playlistFile != null)
    				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if (expander != null)
    				expander.cancel();
    			// Stops the service, which leads to onDestroy.
    			stopSelf();
    		}
    	}
    	// Every intent, CANCEL included, is still queued; onHandleIntent ignores CANCEL.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Persisted before any work, so isLoadingOrExpanding reports true while the file
            	// is read.
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A missing extra means one day (86,400,000 ms); createLoadIntent passes 0, which
            	// loadPlaylist treats as no age limit.
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	if (filename != null && !"".equals(filename)) {
	            	// try to load fresh playlist
	            	final Playlist p = loadPlaylist(filename, maxAgeMillisecs);
	        		
	        		// A cancel can show up three ways: the service flag, the loader's own state,
	        		// or an expander cancelled by onDestroy or CANCEL.
	        		if (!cancelled && !(playlistFile != null && playlistFile.isCancelled()) && !(expander != null && expander.isCancelled())) {
		        		if (p != null) {
		        			// loaded playlist is fresh
		        			if (p != null) {
		        	    		// send broadcast
		        	    		final Intent broadcastIntent = new Intent();
		        	    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		        	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	    		// Make loaded playlist available to other app components through this static variable,
		        	    		// but remember that this is NOT synchronized
		        	    		currentPlaylist = p;
		        	    		broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
		        	    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
		        	    		broadcastManager.sendBroadcast(broadcastIntent);
		        			}
		        		}
		        		else {
		        			// loaded playlist is stale or not found
		        			final Intent broadcastIntent = new Intent();
		    	    		// Status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
		    	    		// or still LOADING if the loader reported failure without throwing; it
		    	    		// is sent so receivers can tell the cases apart.
		    	    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    	    		broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
		    	    		broadcastManager.sendBroadcast(broadcastIntent);
		        		}
	        		}
	        		else {
	        			// loading operation was cancelled
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		}
            	}
            	else {
            		// no file name given
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// expand current playlist
            	final Playlist skeleton = currentPlaylist;
            	String playlistID = null;
            	Playlist p = null;
            	String filename = null;
            	boolean saveAfterExpanding = false;
            	
            	if (skeleton != null) {
            		playlistID = skeleton.id;
            		
	            	// Each id defaults to 0 when absent; all four must name string-array resources
	            	// for getStringArray to return them.
	            	final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                
	                filename = intent.getStringExtra(EXTRA_FILENAME);
	                // An empty file name disables saving; a null name still takes the flag, and
	                // savePlaylist then reports ERROR_SAVING.
	                saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            		
	                // Checked before the expander exists, so a CANCEL that arrived earlier ends
	                // here with the skeleton's id in the error broadcast.
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, skeleton.id);
	                	return;
	                }
	                else if (skeleton != null) {
                		final Resources res = getResources();
                		if (res != null) {
                			// Stored in the volatile field so CANCEL or onDestroy can cancel it
                			// from the main thread while expand runs.
                			expander = new Playlist.PlaylistExpander(skeleton.id, skeleton.version);
                			if (expander != null) {
		                		final String[] files = res.getStringArray(filesResID);
		                    	final String[] titles = res.getStringArray(titlesResID);
		                    	final String[] descriptions = res.getStringArray(descriptionsResID);
		                    	final String[] trackTypes = res.getStringArray(trackTypesResID);
		                    	
		                    	// Copies the skeleton's header fields so the built playlist keeps
		                    	// its title, creation date, image, file name and path; only the
		                    	// tracks come from the arrays.
		                    	expander.title = skeleton.title;
		                    	expander.playlistCreatedOn = skeleton.playlistCreatedOn;
		                    	expander.playlistImagePath = skeleton.playlistImagePath;
		                    	expander.filenameOfPlaylist = skeleton.filenameOfPlaylist;
		                    	expander.path = skeleton.path;
		                    	p = expander.expand(files, titles, descriptions, trackTypes).build();
                			}
                		}
	                }
            	}
            	else {
            		// there is no playlist to expand
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	
            	// Tested before p, so a cancelled expansion is reported as cancelled even when
            	// build returned a playlist.
            	if (expander != null && expander.isCancelled()) {
            		// expand operation was cancelled
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlistID);
	            	return;
	            }
	            else if (p != null) {
	            	// successfully expanded
	            	setStatus(PlaylistStatus.EXPANDED);
	            	
	            	// AudioService is notified with the skeleton, before currentPlaylist is
	            	// replaced by p.
	            	AudioService.onPlaylistExpanded(skeleton);
	            	
	            	if (p != null) {
	                    // p is now the current playlist
	        			// send broadcast
	        			final Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			currentPlaylist = p;
	        			// Make expanded playlist available to other app components through this static variable,
	        			// but remember that this is NOT synchronized
	        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
	        			broadcastManager.sendBroadcast(broadcastIntent);
	        		}
	            	
	            	// attempt to save the newly expanded playlist to a file, if necessary
	            	if (saveAfterExpanding)
	            		savePlaylist(p, filename);
	            }
            	else {
            		// Reached when getResources returned null or the build produced no playlist.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistID);
            	}
            	
            	return;
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// save current playlist to file
            	Playlist p = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(p, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand()
            }
        }
    }
    
    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist p = null;
		// Held in the field rather than a local, so CANCEL or onDestroy can mark it CANCELLED
		// while load blocks.
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null) {
			try {
				// accept the playlist file only if it is no older than maxAgeMillisecs (if that is positive)
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long age = now - playlistFile.timestamp;
					// Example: with maxAge 86,400,000 and a file stamped two days earlier, age is
					// 172,800,000, so the result is STALE and null is returned. A future timestamp
					// (negative age) is stale too, and a maxAge of 0 skips the check.
					if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						p = playlistFile.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is notified only for a fresh playlist, before the caller
						// checks for cancellation.
						AudioService.onPlaylistLoaded(p);
					}
				}
			}
			catch (FileNotFoundException e) {
				// Kept distinct from ERROR_LOADING, so the NOT_LOADED broadcast can tell a missing
				// file from a read failure.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				// error
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	
    	return p;
    }
    
    
    private void savePlaylist(Playlist p, String filename) {
    	boolean saved = false;
    	
    	// A null playlist or a null or empty name skips the save and falls through to
    	// ERROR_SAVING.
    	if (p != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from LOAD; because status is SAVING, onDestroy leaves this
			// one unmarked.
			playlistFile = new Playlist.PlaylistLoader(p);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					// Reached only when save returns without throwing.
					saved = true;
					
					setStatus(PlaylistStatus.SAVED);
					
					// send broadcast
	    			final Intent intent = new Intent();
	    			intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    			intent.addCategory(Intent.CATEGORY_DEFAULT);
	    			intent.putExtra(EXTRA_FILENAME, filename);
	    			broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e) {
					// error occurred
					e.printStackTrace();
					
					saved = false;
				}
			}
		}
    	
    	// Rejected input and an IOException share this single error path.
    	if (!saved) {
    		// error occurred saving playlist file
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
    
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE);
        if (prefs != null) {
	        final SharedPreferences.Editor ed = prefs.edit();
	        if (ed != null) {
	        	ed.putString(SHARED_PREFERENCES_KEY_STATUS, status.name());
	        	// commit writes synchronously, so the worker blocks until the status is stored and
	        	// getStatus in another component sees it at once.
	        	ed.commit();
	        }
        }
    }
    
    
    /* GETTERS */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	// Returned when the preferences hold no status, that is, when setStatus has never run.
    	PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
    	
    	final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(SHARED_PREFERENCES_KEY_STATUS)) {		
    			// valueOf throws IllegalArgumentException if the stored string names no
    			// PlaylistStatus constant.
    			pStatus = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	
    	return pStatus;
    }
    
    
    static boolean isExpanding(ContextWrapper context) {
    	// Reads the persisted status, so it reflects the last job of any instance.
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    
    /* INTENT FACTORY METHODS */
    static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent aimed at this service; the caller must still pass it to startService.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio113954_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero age makes loadPlaylist accept the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
    }

    
    /* BROADCASTING */
    private void broadcastError(String filename, String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// setStatus runs just before every call, so this names the failure, for example
		// CANCELLED_EXPANDING or ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		// These extras are added only when known, so receivers must allow either to be absent.
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(intent);
    }
}
