/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread. It
 * reports each outcome as a local broadcast and keeps the latest status in shared preferences.
 * Callers send LOAD, EXPAND, SAVE or CANCEL intents, and onHandleIntent routes them to
 * loadPlaylist, savePlaylist or inline expansion code. The static currentPlaylist carries state
 * between actions: LOAD and EXPAND replace it on success, while EXPAND and SAVE read it, so those
 * two need an earlier load or a setCurrentPlaylist call. CANCEL is acted on in onStartCommand on
 * the main thread, which can flag the loader or expander the worker is using at that moment.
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

public class Audio26577_PlaylistManager extends IntentService {
		/**
		 * Static, so it outlives any single service instance. It is the playlist EXPAND and SAVE
		 * work on, and it is replaced only after a successful load or expansion, or through
		 * setCurrentPlaylist.
		 */
		private static Playlist currentPlaylist;
	
		/**
		 * Volatile because the worker thread writes it and onDestroy and onStartCommand read it on
		 * the main thread. broadcastError copies its name into every error broadcast, so it must
		 * be set before that call.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		/**
		 * Holds whichever loader was created last, by loadPlaylist or by savePlaylist. The cancel
		 * paths reach into it through this field.
		 */
		volatile private Playlist.PlaylistLoader loader;
		volatile private Playlist.PlaylistExpander expander;
		/**
		 * Only a CANCEL intent sets this, and nothing in this class clears it. Once set, it stops
		 * every later LOAD or EXPAND handled by this instance.
		 */
		volatile private boolean cancelled;

		
		/**
		 * Set in onCreate, which runs before any intent is handled. Every broadcast in this class
		 * goes through it, so the broadcasts reach only receivers inside this app's process.
		 */
		private LocalBroadcastManager broadcastManager;
		
		
		
		
		
		
	//==========================================================================================
	//
	//		Service lifecycle
	//
	//==========================================================================================
		
	//-----------------------------------------------------------
	public Audio26577_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio26577_PlaylistManager");
	}
	
	/**
	 * Lets other components install a playlist so that a later EXPAND or SAVE has something to
	 * work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	//-----------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	//-----------------------------------------------------------
	@Override
	public void onDestroy() {
		// Cancel playlist loading if it's in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// The SAVING check leaves the loader alone while savePlaylist is using it. Only a load
			// in progress is marked cancelled, by writing the loader's state field directly.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Cancel playlist expanding if it's in progress.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// The expander was stored in its field before expand() began, so a cancel here reaches
			// an expansion that is still running.
			expander.cancel();
		}
		
		super.onDestroy();
	}

	//-----------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. That lets CANCEL
		// take effect at once, even while onHandleIntent is busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel playlist loading if it's in progress.
				cancelled = true;
				if (loader != null) {
					// Unlike onDestroy, this applies even when the loader belongs to a save.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// Cancel playlist expanding if it's in progress.
				if (expander != null) {
					expander.cancel();
				}
				
				// Stop the service.
				stopSelf();	
			}
		}
		
		// The superclass queues every intent, CANCEL included, for onHandleIntent, which does
		// nothing further with CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	
	
	
	
	//==========================================================================================
	//
	//		Service actions
	//
	//==========================================================================================
	
	//-----------------------------------------------------------
	// Handle the intent.
	@Override
	protected void onHandleIntent(Intent intent) {
		// Get the intent action and process it accordingly.
		if (intent != null) {
			final String action = intent.getAction();
			// ACTION: Load playlist.
			if ("com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted first so that isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				
				// Default to expire after 1 day (86,400,000 ms).
				final long maxAgeMillisecs = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				
				// If the filename is not specified, then return error state.
				if (filename == null || "".equals(filename)) {
					// The status is set before broadcastError because broadcastError reads the
					// status field.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Load the playlist and verify that it is not stale. 
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	
				// Checked after loadPlaylist returns, because a CANCEL can arrive on the main
				// thread during the load. Leftover flags from earlier cancels also end this load
				// here.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// If the playlist was loaded successfully, then send a broadcast indicating so and return.
				if (playlist != null) {
					if (playlist != null) {
						// Create the intent to broadcast the information.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast is sent, so a receiver
						// that calls getCurrentPlaylist gets the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
						// Broadcast the intent.
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				
				// If the playlist was not loaded successfully, then send a broadcast
				// with the status that tells why.
				final Intent broadcastIntent = new Intent();
				// The status sent here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell why the load failed.
				broadcastIntent.setAction("com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			
			// ACTION: Expand playlist.
			else if ("com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get the playlist expansion data from the intent.
				final Playlist oldPlaylist = currentPlaylist;
				// EXPAND works only on a playlist already held in currentPlaylist. With none, it
				// fails at once with no filename or id.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
					return;
				}
				Playlist newPlaylist = null;
				final String oldPlaylistId = oldPlaylist.id;
				// Each of the four resource ids defaults to 0 if its extra is missing.
				// Resources.getStringArray throws Resources.NotFoundException for id 0, so callers
				// must supply all four.
				final int filesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// This check rejects only an empty filename. A null filename still allows saving,
				// and savePlaylist later turns that into ERROR_SAVING.
				if (!"".equals(filename)) {
					if (intent.getBooleanExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = true;
					}
				}
				
				// Expand the playlist.
				if (cancelled) {
					// The cancel flag is checked before any expander is built, so a cancelled
					// service does no expansion work.
					newPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander is stored in the field before expand() runs so that
						// onStartCommand and onDestroy can cancel it meanwhile.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (expander != null) {
							// Get the resources to use for expansion.
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// Initialize the expander data.
							expander.description = oldPlaylist.description;
							// The playlist's metadata is copied onto the expander before
							// expansion.
							expander.artist = oldPlaylist.artist;
							expander.album = oldPlaylist.album;
							expander.imageUrl = oldPlaylist.imageUrl;
							expander.path = oldPlaylist.path;

							// Expand the playlist.
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// If the expansion was cancelled, then send a broadcast indicating so, and return.
				if (expander != null && expander.isCancelled()) {
					// Checked after expand() returns. A cancel that arrived during expansion wins
					// even if build() produced a playlist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, oldPlaylistId);
					return;
				}
	
				// If the playlist was expanded successfully, then notify the audio service, send a 
				// broadcast indicating so, and save it if requested. If not, then send a broadcast indicating the error.
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the old playlist, and is called before currentPlaylist
					// is replaced below.
					AudioService.onPlaylistExpanded(oldPlaylist);
					
					if (newPlaylist != null) {
						// Create the intent to broadcast the information.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers see the expanded playlist.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						
						// Broadcast the intent.
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Save the playlist, if specified.
					if (saveAfterExpanding) {
						// Saving runs after the EXPANDED broadcast, so the final persisted status
						// becomes SAVED or ERROR_SAVING rather than EXPANDED.
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, oldPlaylistId);
				}
			} 
			
			// ACTION: Save playlist.
			else if ("com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// If nothing has been loaded or set, playlist is null here and savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} 
			
			// ACTION: Cancel all currently running tasks.
			else if ("com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	
	
	
	
	
	//==========================================================================================
	//
	//		Helper methods
	//
	//==========================================================================================
	
	//-----------------------------------------------------------
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Each load gets a new loader, kept in the field so the cancel paths can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
		try {
			// The time is taken before the load starts, so the age is measured from when loading
			// began.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
			
			// Example: with maxAge 86,400,000 and an age of 90,000,000, the playlist is STALE and
			// null is returned. A negative age, meaning a timestamp in the future, is also stale.
			// A maxAge of 0 or less skips the check entirely.
			final long ageMillisecs = now - loader.timestamp;
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told only about fresh playlists, not stale or failed ones.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException ex) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND separately from other read errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	//-----------------------------------------------------------
	// SAVE PLAYLIST
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// This replaces any earlier loader in the field. A CANCEL arriving now marks this save
		// loader, although onDestroy skips it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		try {
			if (loader == null) {
				return;
			}
			
			loader.save(this, filename);
			
			// The status is set before the broadcast, so a receiver that calls readStatus sees
			// SAVED.
			setStatus(PlaylistStatus.SAVED);
			
			// Create the intent to broadcast the information.
			final Intent intent = new Intent();
			intent.setAction("com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
			
			// Broadcast the intent.
			broadcastManager.sendBroadcast(intent);

		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	//-----------------------------------------------------------
	private void setStatus(PlaylistStatus status) {
		// The field is set first, so broadcastError and the playlist-not-loaded broadcast use the
		// new status even if the preferences are unavailable.
		this.status = status;
		
		SharedPreferences appPrefs = this.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager", Context.MODE_PRIVATE); 
		if (appPrefs == null) {
			return;
		}
		
		SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
		if (appPrefsEditor == null) {
			return;
		}
		
		appPrefsEditor.putString("STATUS", status.name());

		// commit writes synchronously on the worker thread, so readStatus in another component
		// sees the new value as soon as this returns.
		appPrefsEditor.commit();
	}
	
	//-----------------------------------------------------------
	private void broadcastError(String filename, String playlistId) {
		// Create the intent to broadcast the information.
		final Intent intent = new Intent();
		intent.setAction("com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This uses the field, not a parameter, so callers must call setStatus before
		// broadcastError.
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		// Broadcast the intent.
		broadcastManager.sendBroadcast(intent);
	}
	
	//-----------------------------------------------------------
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when the preferences are unavailable or no status has been stored
		// yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences appPrefs = context.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager", Context.MODE_PRIVATE); 
		if (appPrefs == null) {
			return status;
		}

		if (appPrefs.contains("STATUS")) {
			// The stored string is always a name written by setStatus, so valueOf maps it back to
			// the same constant.
			status = PlaylistStatus.valueOf(appPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	
	
	
	
	

	
	//==========================================================================================
	//
	//		Static helper methods
	//
	//==========================================================================================		

	//-----------------------------------------------------------
	static boolean isExpanding(ContextWrapper context) {
		// This reads the persisted status, so it works from any component without a reference to
		// the service.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	//-----------------------------------------------------------
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	//-----------------------------------------------------------
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	//-----------------------------------------------------------
	// Load the playlist.
	static Intent createLoadIntent(Context context, String playlistFilename) {
		// An explicit intent aimed at this service class, carrying the LOAD action.
		final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.action.LOAD", null, context, Audio26577_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", playlistFilename);
		// The long literal 0l matters: getLongExtra reads only a stored long, and 0 turns off the
		// staleness check, so loads started this way never end as STALE.
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}
	
		
	//-----------------------------------------------------------
	public static String getActionPrefix() {
		// Actions and broadcasts of this class share this prefix. Extras use a different prefix
		// without the Audio26577 part.
		return "com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.";
	}
	
}
