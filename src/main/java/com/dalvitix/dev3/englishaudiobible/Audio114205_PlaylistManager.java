/*
 * Runs playlist jobs queued as intents on the IntentService worker thread. LOAD reads a playlist
 * file through PlaylistLoader and checks its age. EXPAND builds a fuller playlist from four
 * string-array resources through PlaylistExpander, and SAVE writes the current playlist back.
 * Results go into the static loadedPlaylist and are announced with local broadcasts whose actions
 * start with ActionPrefix. Every status change is also written to private shared preferences, so
 * the static status helpers can read it from any context. CANCEL is acted on in onStartCommand on
 * the main thread, where it flags the job the worker is running.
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

import com.dalvitix.dev3.englishaudiobible.Playlist.PlaylistExpander;
import com.dalvitix.dev3.englishaudiobible.Playlist.PlaylistLoader;
import com.dalvitix.dev3.englishaudiobible.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load, expand and save playlists on a background thread
 *
 */
public class Audio114205_PlaylistManager extends IntentService {
	/**
	 * The same prefix names incoming actions and outgoing broadcasts. Extra keys use their own,
	 * separate prefix.
	 */
	private static final String ActionPrefix = "com.dalvitix.dev3.englishaudiobible.Audio114205.PlaylistManager.";
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a CANCEL intent sets this, it stays set for this service instance, so any later LOAD or
	 * EXPAND in the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * It is static so the result outlives the service instance and can be reached through the
	 * accessors below. EXPAND reads it as its input.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	// Setter for loadedPlaylist
	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	public Audio114205_PlaylistManager() {
		super("Audio114205_PlaylistManager");
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
    @Override
    public void onDestroy() {
    	// Stop loading and expanding as soon as possible. Don't stop
    	// saving however.
    	if (status!=PlaylistStatus.SAVING) {
    		// Replacing the loader's state lets load notice the cancellation and stop early. It is
    		// skipped while saving so a write is never cut off.
    		if (loader!=null && (loader.isRunning() || loader.isPending())) {
    			loader.state=LoaderState.CANCELLED;
    		}
    	}
    	
		// The expander is cancelled whatever the status, even when a save is running.
		if (expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
    	
		super.onDestroy();
    }
   
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Checked here and not in onHandleIntent, which would only see CANCEL after the current
    	// job finished.
    	if (intent!=null && (ActionPrefix+"action.CANCEL").equals(intent.getAction())) {    		
        	cancelled = true;
        	    		
    		if (loader!=null) {
        		loader.state=LoaderState.CANCELLED;
        	}
        	
        	if (expander!=null) {
    			expander.cancel();
        	}
        	
        	// The best we can do now is to stop
        	stopSelf();
        }
    	
        // The superclass still queues CANCEL, and onHandleIntent simply returns for it.
        return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist p;
		if (intent!=null) {
			String action = intent.getAction();
			if ((ActionPrefix+"action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				// If the extra is missing, the age limit defaults to one day. createLoadIntent
				// passes 0, which turns the age check off.
				long maxAgeMilliSecs = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
	    		// When the filename is null, the error broadcast has no filename extra.
	    		if (filename==null || "".equals(filename)) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
					return;
				}

				p = loadPlaylist(filename, maxAgeMilliSecs);
	
				// Check for cancellation before broadcasting anything to the UI.
				if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else
					if (p==null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ActionPrefix+"broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);

						broadcastManager.sendBroadcast(broadcast);
						return;
					}
				
				if (p!=null) {
					Intent broadcast = new Intent();
					
					broadcast.setAction(ActionPrefix+"broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is published before the broadcast so receivers can fetch it
					// with getLoadedPlaylist.
					loadedPlaylist = p;
					broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
					
					broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", p.id);
	
					broadcastManager.sendBroadcast(broadcast);	
				}
			}
			else
				if ((ActionPrefix+"action.EXPAND").equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					
					// A snapshot is taken so the work below uses a single playlist even if the
					// static field changes.
					Playlist original = loadedPlaylist;
					Playlist expandedPlaylist = null;
					
					if (original!=null) {
						String originalId = original.id;
						
						// Each id defaults to 0, so callers must supply all four resource ids for
						// getStringArray to succeed.
						int filesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
						int titlesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
						int descriptionsResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int trackTypesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						
						String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
						// Saving needs both a non-empty filename and the flag. A null filename
						// still reaches savePlaylist, which rejects it with ERROR_SAVING.
						boolean save = "".equals(filename) ? false : intent.getBooleanExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, original.id);
							return;
						}
						else if (original!=null) {
							Resources r = getResources();
							if (r!=null) {
								// The new expander replaces the field, so the CANCEL and onDestroy
								// paths can reach it while expand runs.
								expander = new PlaylistExpander(original.id, original.title);
								
								if (expander!=null) {
									String[] files = r.getStringArray(filesResId);
									String[] titles = r.getStringArray(titlesResId);
									String[] descriptions = r.getStringArray(descriptionsResId);
									String[] trackTypes = r.getStringArray(trackTypesResId);
									
									// Carry the playlist's flags over to the expander
									expander.path = original.path;
									expander.filesFlag = original.filesFlag;
									expander.descriptionsFlag = original.descriptionsFlag;
									expander.titlesFlag = original.titlesFlag;
									expander.trackTypesFlag = original.trackTypesFlag;
									
									expandedPlaylist = expander.expand(
											files,
											titles,
											descriptions,
											trackTypes
										).build();
								}
							}
						}
						
						// A cancel that arrives during expand is caught here, after the work, and
						// no result is published.
						if (this.expander!=null && this.expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, originalId);
							return;
						}
						
						if (expandedPlaylist!=null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast and before any save.
							AudioService.onPlaylistExpanded(original);
								
							if (expandedPlaylist!=null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ActionPrefix+"broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the original as the shared loaded
								// playlist.
								loadedPlaylist = expandedPlaylist;
								broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							
							// Saving follows the broadcast, so status moves EXPANDED, then SAVING,
							// then SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(expandedPlaylist, filename);	
							}
						} 
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalId);
						}
						return;
					} 
					else {
						// Nothing has been loaded, so the error carries neither filename nor id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}	
				}
				else
					if ((ActionPrefix+"action.SAVE").equals(action)) {
						setStatus(PlaylistStatus.SAVING);
							
						String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
						// This saves whatever loadedPlaylist holds. A null playlist or filename
						// ends in ERROR_SAVING.
						savePlaylist(loadedPlaylist, filename);
						return;
					}
					else
						if ((ActionPrefix+"action.CANCEL").equals(action)) {
							// onStartCommand does the work
							return;
						}
		}
	}
    
	/**
	 * Returns null when loading is cancelled, fails, finds the file stale, finds no file, or hits
	 * an IO error. Status is set for each case except cancel or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		loader = new PlaylistLoader();
		
		if (this.loader!=null) {
			try {
				// The current time is read before load, so time spent loading does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				} else {
					long age = now - loader.timestamp;
					// Example: with a one-day limit of 86,400,000 ms and a timestamp two days old,
					// age 172,800,000 exceeds the limit, giving STALE. A future timestamp gives a
					// negative age and is stale too. A limit of 0 accepts any age.
					if (maxAgeMillisecs>0 && (age<0 || age>maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	/**
	 * Wraps the playlist in a new PlaylistLoader that replaces the loader field. Because status is
	 * SAVING, onDestroy leaves it alone. Success sends PLAYLIST_SAVED. Bad input or an IOException
	 * falls through to the error path.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p!=null && filename!=null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(p);
			if (loader==null) {
				return;
			}
				
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();

				broadcast.setAction(ActionPrefix+"broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously on the worker thread, so the saved value reflects the latest
	 * change.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		// Also put in shared preferences so it can be read without using a broadcast
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio114205.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor!=null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();	
			}
		}
	}
	
	/**
	 * Returns UNKNOWN if no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio114205.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs!=null) {
			if (prefs.contains("STATUS"))
				ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper)==PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Max age 0 disables the stale check, so a saved file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ActionPrefix+"action.LOAD", null, context, Audio114205_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
		
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Carries the current status so receivers can tell which stage failed. Filename and id are
	 * added only when they are not null.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(ActionPrefix+"broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
		
		if (filename!=null) {
			broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (id!=null) {
			broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", id);	
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Receivers use this to build the broadcast action names they filter on.
	 */
	public static String getActionPrefix() {
		return ActionPrefix;
	}
}
