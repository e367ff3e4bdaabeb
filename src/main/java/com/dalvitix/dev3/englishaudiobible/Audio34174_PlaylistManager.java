/*
 * Runs playlist work on a background worker: queued intents load a playlist from a file, expand
 * the current playlist from string-array resources, or save it, one at a time in onHandleIntent.
 * Results go out as local broadcasts whose action is the shared prefix plus an event name, with
 * the filename, playlist id or status as extras. The static currentPlaylist is what expand and
 * save act on, and it is replaced when a load or expand succeeds. Each step also writes a status
 * to shared preferences, so other components can poll progress through the static status checks. A
 * cancel intent takes effect at once in onStartCommand, which flags the loader and expander.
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

public class Audio34174_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance; expand and save read it, and the
	 * loaded/expanded broadcasts replace it before announcing.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * onHandleIntent uses them on the worker thread. This field is also reused for saving, so it
	 * may hold a save job rather than a load.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Never cleared once set, so any later load or expand handled by this instance reports as
	 * cancelled.
	 */
	private volatile boolean cancelled;	// Set when a cancel action is received
	/**
	 * In-memory copy of the last status set; the error and not-loaded broadcasts send its name, so
	 * setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Broadcast actions are this prefix plus "broadcast." and an event name; receivers can get it
	 * through getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio34174.PlaylistManager.";
	private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio34174.PlaylistManager";
	/**
	 * Key under which setStatus stores the status name in the preferences file PREFS_NAME.
	 */
	private static final String STATUS = "STATUS";
	
	private static final String ACTION_LOAD = "com.dalvitix.dev3.englishaudiobible.Audio34174.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalvitix.dev3.englishaudiobible.Audio34174.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalvitix.dev3.englishaudiobible.Audio34174.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalvitix.dev3.englishaudiobible.Audio34174.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read as a long; a missing extra means one day, and 0 or less turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio34174_PlaylistManager() {
		super("Audio34174_PlaylistManager");
	}
		
	/**
	 * Set the current playlist. 
	 * @param playlist Playlist to set as the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
		
	/**
	 * Get the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel operations
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Handle cancel actions
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService hands intents to onHandleIntent one at a time on a worker thread, so a
		// cancel queued there would only run after the current job; checking here on the main
		// thread lets it act at once.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The intent still goes to super below, so it is also queued and later reaches the
				// empty ACTION_CANCEL branch of onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns, so a cancel that arrived while loading wins
					// even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename);
					} else if (playlist != null) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						}
					} else {
						// Status here is whatever loadPlaylist left: NOT_FOUND, STALE,
						// ERROR_LOADING, or still LOADING if the loader failed without throwing;
						// the broadcast carries it.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// A missing extra gives 0, which is not a valid resource id, so callers must
					// pass all four arrays.
					final int audioFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int audioTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int audioDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int audioTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean savePlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field before expanding so a cancel from onStartCommand
							// or onDestroy can reach it mid-expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null) {							
								// Load string array resources
								final String[] files = res.getStringArray(audioFilesResId);
								final String[] titles = res.getStringArray(audioTitlesResId);
								final String[] descriptions = res.getStringArray(audioDescriptionsResId);
								final String[] trackTypes = res.getStringArray(audioTrackTypesResId);
								// Expand playlist
								expander.language = playlist.language;
								expander.author = playlist.author;
								expander.voice = playlist.voice;
								expander.version = playlist.version;
								expander.path = playlist.path;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancel during expansion
					// reports CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							broadcastPlaylistExpanded(expandedPlaylist);
						}
						if (savePlaylist) {
							// Runs after the expanded broadcast; status then moves from EXPANDED
							// to SAVING and on to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);					
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well as inside savePlaylist so onDestroy leaves the loader alone
				// from the start of this job.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);				
			
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Load a playlist from the given file.
	 * @param filename String containing filename to load
	 * @param maxAge Length of time before playlists are considered stale; 0 or less disables the check
	 * @return Playlist on success; null on failure
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the age is measured from when the load started.
				final long currTime = System.currentTimeMillis();

				loader.load(this, filename);
				// A cancelled or failed load sets no status and returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currTime - loader.timestamp;
					// If a max age is given, determine if playlist has exceeded it
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Age not acceptable which indicates playlist is no longer valid
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, of which it is a subclass, to report NOT_FOUND
				// instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Write a playlist to the given file.
	 * @param playlist Playlist to save.
	 * @param filename String containing filename to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel or destroy now acts on this save job rather
			// than an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		// Reached for a null playlist, a null or empty filename, or an IOException; successful
		// saves return above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Written with commit, which writes synchronously, so getStatus from another component
		// sees the new value once this returns.
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name()); // Store the enum constant's name
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted status, so it needs no reference to the running service and still
	 * answers after it is destroyed; gives UNKNOWN if nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper cxt) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			// Retrieve enum constant name and convert that back to an enum constant
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cxt) {
		// True only while an expand job is running and has not yet set a later status.
		return (getStatus(cxt) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cxt) {
		PlaylistStatus status = getStatus(cxt);
		// Used to tell whether the playlist is being read or rebuilt.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cxt) {
		PlaylistStatus status = getStatus(cxt);
		// Used to tell whether the playlist is being written or rebuilt.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Shortcut to generate an Intent used to load the playlist.
	 * @param cxt Context
	 * @param filename Name of file to load.
	 * @return New Intent that can launch PlaylistManager service.
	 */
	static Intent createLoadIntent(Context cxt, String filename) {
		// Targets this service class explicitly with ACTION_LOAD; pass the intent to startService
		// to queue the load.
		final Intent intent = new Intent(ACTION_LOAD, null, cxt, Audio34174_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L); // 0 disables the max age check
		return intent;
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaces the shared current playlist before announcing, so receivers can read it with
		// getCurrentPlaylist.
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id); // Pass in playlist ID as an extra
		broadcastManager.sendBroadcast(broadcast);		
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);		
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Same as after a load: the expanded playlist becomes current before receivers are told.
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id); // Pass in playlist ID as an extra
		broadcastManager.sendBroadcast(broadcast);		
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename); // Pass in filename as an extra
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename) {
		// Errors without a playlist id, as in the load and save paths.
		broadcastError(filename, null);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included; filename and playlist id are added only when non-null, so
		// receivers must allow them to be missing.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename); // Pass in filename as an extra, if available
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId); // Pass in playlist ID as an extra, if available
		}
		broadcastManager.sendBroadcast(broadcast);		
	}

	/**
	 * Prefix shared by the actions and broadcasts of this service.
	 */
	public static String getActionPrefix() {
		// Lets receivers build the broadcast actions they register for without duplicating the
		// string.
		return ACTION_PREFIX;
	}

}
