/*
 * Runs playlist work (load from a file, expand from string-array resources, save to a file) one
 * intent at a time on the IntentService worker thread, and reports each outcome as a local
 * broadcast. The current step is kept in the status field and also written to SharedPreferences by
 * setStatus, so the static getStatus helpers can read it from other components. The playlist is
 * shared through the static loadedPlaylist: LOAD fills it, EXPAND reads it and replaces it with
 * the expanded result, and SAVE writes whatever it holds. So EXPAND and SAVE need a prior
 * successful LOAD or a setPlaylist call. Cancel requests skip the queue through onStartCommand,
 * which marks the loader and expander as cancelled while onHandleIntent is still busy.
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

public class Audio113943_PlaylistManager extends IntentService {
	// Action intents
	private final static String ACTION_PREFIX =
			"com.dalvitix.dev3.englishaudiobible.Audio113943.PlaylistManager.";
	private final static String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	
	// Broadcast intents
	private final static String BROADCAST_ERROR = 
			ACTION_PREFIX+"broadcast.ERROR";
	private final static String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = 
			ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	
	// Extras
	public final static String EXTRA_FILENAME =
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MS = 
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID =
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID =
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID =
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_PLAYLIST_ID = 
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS =
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
			
	/**
	 * These fields are volatile because the worker thread assigns them and the main thread cancels
	 * them in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * broadcastError puts this field into EXTRA_STATUS, so setStatus must run before any
	 * broadcastError call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Once set, this flag is never cleared in this instance, so any later LOAD or EXPAND that the
	 * same instance handles ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * This is static so the playlist outlives the service instance that loaded it.
	 */
	private static Playlist loadedPlaylist;
	
	static void setPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getPlaylist() {
		return loadedPlaylist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	public Audio113943_PlaylistManager() {
		super("Audio113943_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Stop any running work, unless a save is in progress.
		if (status != PlaylistStatus.SAVING) {
			// The loader is spared while saving because savePlaylist reuses this field to write
			// the file.
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
				}
			}
		}
		// The expander is cancelled whatever the status is.
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel(); 
			}
		}
		super.onDestroy();
	}
	
	
	/**
	 * Handles cancel requests right away instead of waiting for them to be
	 * queued behind the running work in onHandleIntent().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect even while onHandleIntent is still working. super still queues the
			// intent, and onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			// Get the filename and max age
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default maximum age is one day. createLoadIntent passes 0, which turns the age
			// check off in loadPlaylist.
			final long maxAgeMs = intent.getLongExtra(
					EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
			
			// The error broadcast carries the filename as given, so a null filename is sent
			// without EXTRA_FILENAME.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Load the playlist
			Playlist playlist = loadPlaylist(filename, maxAgeMs);
			
			// If cancelled, or choked somehow, don't bother to proceed.			
			if (cancelled || 
					(loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
				// Any cancellation seen after the load discards the result, even a fresh playlist.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Not loaded?
			if (playlist == null) {
				// EXTRA_STATUS tells the receiver why the load failed. It can be STALE, NOT_FOUND
				// or ERROR_LOADING, or still LOADING when the loader reported failure without
				// throwing.
				Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
				return;
			}
			
			// Send a success broadcast.
			if (playlist != null) {
				final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is stored before the broadcast goes out, so a receiver can call
                // getPlaylist() as soon as it gets it.
                loadedPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// First, get the playlist loaded by the load intent
			Playlist loaded = Audio113943_PlaylistManager.getPlaylist();
			Playlist expanded = null;

			// Nothing to expand?
			if (loaded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Get the parameters
			String playlistId = loaded.id;
			// The caller must supply all four ids, because there is no fallback when an extra is
			// missing and defaults to 0.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING
			// after the expanded broadcast has already gone out.
			boolean saveAfterExpanding = (!"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
						
			// If cancelled, don't bother to proceed.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loaded.id);
				return;
			}
			// Expand the playlist
			else {
				Resources res = getResources();
				if (res != null) {
					// Assigned to the field before the long expand() call so a cancel from
					// onStartCommand() or onDestroy() can reach it.
					expander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
					if (expander != null) {
						// Get the data from the xml
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						
						// Expand
						expander.description = loaded.description;
						expander.genre = loaded.genre;
						expander.author = loaded.author;
						expander.path = loaded.path;
						expander.copyright = loaded.copyright;
						expanded = expander.expand(files, titles, descriptions, trackTypes)
							.build();
					}
				}
			}
			
			// If cancelled, or choked somehow, don't bother to proceed.			
			if (expander != null && expander.isCancelled()) {
				// Cancellation is checked before the null check, so a cancelled expand reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// Error?
			if (expanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// AudioService receives the playlist as loaded, while loadedPlaylist switches to the
			// expanded one below.
			setStatus(PlaylistStatus.EXPANDED);

			// Hand the loaded playlist to the AudioService.
			AudioService.onPlaylistExpanded(loaded);
			
			// Send a broadcast.
			if (expanded != null) {
				final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // After this, a later SAVE writes the expanded playlist, not the loaded one.
                loadedPlaylist = expanded;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcastManager.sendBroadcast(broadcast);
			}

			// Save? 
			if (saveAfterExpanding) {
				// Saving runs in the same onHandleIntent call, so the status goes EXPANDED, then
				// SAVING, then SAVED or ERROR_SAVING.
				savePlaylist(expanded, filename);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// If no playlist is stored, savePlaylist sets ERROR_SAVING and broadcasts an error.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = Audio113943_PlaylistManager.getPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Already handled in onStartCommand()
		}
	}
	
	/**
	 * Returns a playlist only when it is fresh, and only that case notifies AudioService. Example:
	 * a file stamped 30 minutes ago has an age of 1,800,000 ms, which is within the one-day
	 * default of 86,400,000 ms, so it is FRESH. A timestamp in the future gives a negative age and
	 * counts as STALE unless maxAgeMs <= 0. Exceptions set the status and return null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;
		// The loader is stored in the field before load() starts, so a cancel can reach it
		// mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// The time is taken before loading, so time spent reading the file does not count
			// toward the playlist's age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}
			long age = now - loader.timestamp;
			if (maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs)) {
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException fne) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace(); 
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Writes the playlist through a loader that wraps it. On success it broadcasts PLAYLIST_SAVED
	 * with the filename. On IOException it sets ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Reusing the loader field is why onDestroy skips cancelling the loader while the status
		// is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Send a success broadcast.
			final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so getStatus in another component sees the new value once
	 * this returns. Every caller is on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Save status
		SharedPreferences prefs = this.getSharedPreferences(
	        	"com.dalvitix.dev3.englishaudiobible.Audio113943.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * If the key has never been written, the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
	        	"com.dalvitix.dev3.englishaudiobible.Audio113943.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			status = prefs.contains("STATUS")?
					PlaylistStatus.valueOf(
							prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) :
							PlaylistStatus.UNKNOWN;
		}
		return status;
	}
	
	/**
	 * The status is read from preferences, so it shows the last recorded step even after the
	 * service has stopped. For example, a service killed during expansion keeps reporting
	 * EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * This is true only for LOADING or EXPANDING, as last recorded in preferences.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * This is true only for SAVING or EXPANDING, as last recorded in preferences.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * The maximum age of 0 makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio113943_PlaylistManager.class);
		intent.putExtra(Audio113943_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio113943_PlaylistManager.EXTRA_MAX_AGE_MS, 0l);
		return intent;
	}
	
	/**
	 * The broadcast includes the current status. Filename and playlist id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
	}
	
}
