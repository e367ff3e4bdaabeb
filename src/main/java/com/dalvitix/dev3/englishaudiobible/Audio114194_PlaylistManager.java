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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL is
 * acted on at once in onStartCommand() on the main thread. Other components follow progress
 * through the status stored in SharedPreferences.
 */
public class Audio114194_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread and mark it
	 * cancelled while the worker thread uses it. It is replaced on every load and save.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;

	/** The instance of the PlaylistExpander which is being used to expand
	 * the playlist. Keeping a reference to it here allows it to be cancelled
	 * when a cancel request arrives or onDestroy is called on the service.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/** The current or most recently loaded or expanded playlist. It is
	 * static so that it can be accessed from other components (such as
	 * AudioService).
	 */
	private static Playlist currentPlaylist;

	/** The current status of the PlaylistManager. setStatus() also stores
	 * it in SharedPreferences so that getStatus() can read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** The LocalBroadcastManager instance to be used to send Intent broadcasts
	 * back to AudioService or any other BroadcastReceiver that is listening.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/** Set when a cancel request is received. Whatever task PlaylistManager
	 * is doing checks it and stops.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Set by this service after each successful load or expand; callers outside can also replace
	 * it here.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** Returns the prefix used by the actions and broadcasts of
	 * PlaylistManager.
	 * 
	 * @return the action prefix of PlaylistManager.
	 */
	public static String getActionPrefix() {
		// The action and broadcast strings below are written out in full and begin with this
		// prefix. The extra keys use a different prefix.
		return "com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.";
	}

	public Audio114194_PlaylistManager() {
		super("Audio114194_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Obtain a local broadcast manager for the instance of this service
		// so that it can send messages back to AudioService or anything else
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop the loader and the expander if they are still working.
		// A loader that is saving is left to finish.
		if(status != PlaylistStatus.SAVING && playlistStore != null) {
			if(playlistStore.isPending() || playlistStore.isRunning()) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(playlistExpander != null) {
			if(playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		// Called last so the loader and expander are cancelled before IntentService quits its
		// worker looper.
		super.onDestroy();
	}
	
	/** Override onStartCommand so that PlaylistManager has an opportunity
	 * to do things with the Intent that was sent before the Intent queue is
	 * sequentially processed.
	 * 
	 * @param intent the Intent that started the PlaylistManager service or
	 * was received at some other time via startService(Intent).
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check to see if the Intent indicates a cancel
		String action = null;
		
		if(intent != null) {
			action = intent.getAction();
		}
		
		// Handled here because onHandleIntent() takes intents in turn, so a queued CANCEL would
		// only be seen after the running load or expand had finished.
		if(action != null && "com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.action.CANCEL".equals(action)) {
			// Tell the task being processed to stop.
			cancelled = true;
			
			// Stop the loader and the expander, if there are any.
			if(playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			// stopSelf() without a start ID stops the service even if other intents are still
			// queued.
			stopSelf();
		}
		
		// Call the super, which will put any Intent passed into the IntentService
		// queue.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent that has been handed to the IntentService will designate
		// whether it is a LOAD, EXPAND, or SAVE action.
		if(intent != null) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.action.LOAD".equals(action)) {
				// Written first so getStatus() reports LOADING while the file is read.
				setStatus(PlaylistStatus.LOADING);
				
				// Extract the parameters necessary to load the playlist
				// from the Intent
				String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent. createLoadIntent() passes 0, which
				// turns the age check off.
				long maxAge = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				
				// Null and empty names both fail here. broadcastError() drops a null filename, so
				// only the empty string reaches the error broadcast.
				if(filename != null && !"".equals(filename)) {
					// loadPlaylist() does the loading and sets the status.
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// If the task should be cancelled, or if the loader or expander
				// say that they are canceled, bail out but don't throw ERROR_LOADING
				// because this was an intentional cancel.
				if(cancelled ||
						(playlistStore != null && playlistStore.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					// Checked before the null test so a cancelled load reports CANCELLED_LOADING
					// rather than the status the loader left.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// The playlist was not loaded; the status set by loadPlaylist()
				// is sent along to tell why.
				if(playlist == null) {
					// status is STALE, NOT_FOUND or ERROR_LOADING here, or still LOADING if the
					// loader failed without throwing.
					Intent result = new Intent();
					result.setAction("com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
					result.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(result);
					return;
				}

				if(playlist != null) {
			        // Create an Intent that will let the receiver know that
					// no errors occurred and that the playlist was found.
					Intent result = new Intent();
					result.setAction("com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.broadcast.PLAYLIST_LOADED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Set the static currentPlaylist variable, which is
					// used to access the current playlist from other
					// components (such as AudioService).
					currentPlaylist = playlist;
					
					result.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
					result.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					
					// Send a broadcast to any local BroadcastReceiver instances
					// listening that the playlist was loaded.
					broadcastManager.sendBroadcast(result);
				}
				
				return;
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The playlist is "expanded" with the string arrays whose
				// resource IDs are passed in the Intent.
				
				Playlist playlist = null;
				// Read once so the same playlist is used for the whole expansion even if the
				// static field is replaced meanwhile.
				Playlist loaded = currentPlaylist;
				
				boolean saveAfterExpanding = false;
				
				// Expanding needs a playlist from an earlier load or expand. With none there is no
				// ID to report.
				if(loaded == null) {	
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				
				// A null filename passes this test, so saving can be requested with null;
				// savePlaylist() then reports ERROR_SAVING.
				if(!"".equals(filename)) {
					// But only save if the value was true.
					if(intent.getBooleanExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = true;
					}
				}
				
				// Kept for the error broadcasts below, which name the playlist even when expansion
				// fails.
				String playlistId = loaded.id;
				
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					return;
				} else if(loaded != null) {
					// All four IDs must be supplied. An absent extra gives 0, which is never a
					// valid resource ID, and getStringArray() throws Resources.NotFoundException
					// for it.
					int filesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					Resources resources = getResources();
					String[] files, titles, descriptions, tracktypes;

					if(resources != null) {
						// Stored in the field before expand() runs so a CANCEL or onDestroy() can
						// reach it.
						playlistExpander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
						
						if(playlistExpander != null) {
							// Get the resources from the arrays with the resource IDs
							// passed into the Intent.
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							tracktypes = resources.getStringArray(trackTypesResId);
							
							// Copy the metadata of the loaded playlist to the expander.
							playlistExpander.title = loaded.title;
							playlistExpander.path = loaded.path;
							playlistExpander.author = loaded.author;
							playlistExpander.description = loaded.description;
							playlistExpander.copyright = loaded.copyright;						
							
							// expand() returns the expander itself, which then
							// returns the expanded playlist.
							playlist = playlistExpander.expand(files, titles, descriptions, tracktypes)
									.build();
						}
					}
				}
				
				// If the expander says that it is cancelled, bail out but
				// don't throw ERROR_EXPANDING because this was an
				// intentional cancel.
				if(playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if(playlist != null) {
					// Set before the broadcast so a receiver calling getStatus() already sees
					// EXPANDED.
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService gets the playlist as it was before expanding, and is called
					// before currentPlaylist is replaced below.
					AudioService.onPlaylistExpanded(loaded);
								
					// Create an Intent that will let the receiver know that
					// no errors occurred and that the playlist was expanded.
					if(playlist != null) {
						Intent result = new Intent();
						result.setAction("com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set the static currentPlaylist variable, which is
						// used to access the current playlist from other
						// components (such as AudioService).
						currentPlaylist = playlist;
						
						result.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
						// Send a broadcast to any local BroadcastReceiver instances
						// listening that the playlist was expanded.
						broadcastManager.sendBroadcast(result);
					}
					
					// Runs after the EXPANDED broadcast, so the stored status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
				return;
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Save the current playlist under the filename given in the Intent.
				Playlist playlist = currentPlaylist;
				String filename;

				filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
				
				return;
			} else if("com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel requests are handled in onStartCommand().
				return;
			}
		}
	}
	
	/** Creates a PlaylistLoader and attempts to load the playlist data from
	 * the given filename.
	 * 
	 * @param filename the name of the file that contains the playlist.
	 * @param maxAge the maximum age, in milliseconds, of a playlist that is
	 * still fresh. A value of 0 or less disables the check.
	 * 
	 * @return the instance of Playlist that was loaded, or null if the playlist
	 * could not be loaded for some reason (which is indicated by the value of the
	 * member variable status).
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		playlistStore = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;
		
		if(playlistStore != null) {
			try {
				// Taken before load() so the time spent reading the file does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				
				// Only use the playlist if the loader was neither cancelled nor failed.
				if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// e.g. now 100,000,000 and timestamp 90,000,000 give 10,000,000 ms, under the
					// one-day default of 86,400,000, so FRESH. A timestamp in the future makes
					// this negative, which counts as STALE.
					long staleMillis = now - playlistStore.timestamp;
					
					// Check the age to see if we need to set the status to STALE
					if(maxAge > 0 && (staleMillis < 0 || staleMillis > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist was loaded and is younger than the maximum age.
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Let AudioService know about the loaded playlist.
						AudioService.onPlaylistLoaded(playlist);
						
					}
				}
			} catch(FileNotFoundException fnfe) {
				// Must come before the IOException clause, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/** Saves the given playlist under the given filename.
	 * 
	 * @param playlist the instance of playlist to use for saving.
	 * @param filename the name of the file to save to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		try {
			if(playlist == null || filename == null || "".equals(filename)) {
				// Thrown and caught within this method so bad arguments take the same ERROR_SAVING
				// path as a failed write.
				throw new IllegalStateException("Can't save null playlist to filesystem or null/empty filename.");
			}
			
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the field means a later CANCEL targets this saver. onDestroy() leaves it
			// alone while status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			
			if(playlistStore == null) {
				return;
			}
			
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent result = new Intent();
				result.setAction("com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.broadcast.PLAYLIST_SAVED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				
				result.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
				
				broadcastManager.sendBroadcast(result);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} catch(IllegalStateException le) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so the value is stored before any broadcast that follows.
	 * This runs on the worker thread, where the blocking write does not hold up the UI.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Store the status so that it can be read from another context.
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager", Context.MODE_PRIVATE);
		
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/** Retrieves the status of PlaylistManager from the SharedPreferences
	 * in which setStatus() stores it.
	 * 
	 * @param context the context to use to open and read the
	 * SharedPreferences.
	 * 
	 * @return the stored status of the PlaylistManager, or
	 * PlaylistStatus.UNKNOWN if none is stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager", Context.MODE_PRIVATE);
		
		if(prefs != null && prefs.contains("STATUS")) {
			// valueOf() throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant, so renaming a constant breaks values already stored.
			returnValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return returnValue;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These read the stored status, which outlives the service, so they report the last status
	 * written even when no task is running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(final Context audioService, final String filename) {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.action.LOAD", null,
				audioService, Audio114194_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the freshness check, so playlists loaded with this intent are
		// never STALE.
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus() first. A null filename or
	 * ID is left out of the extras.
	 */
	private void broadcastError(final String filename, final String playlistId) {
        Intent result = new Intent();
        result.setAction("com.dalvitix.dev3.englishaudiobible.Audio114194.PlaylistManager.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            result.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        
        if(playlistId != null) {
        	result.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        broadcastManager.sendBroadcast(result);
	}
}
