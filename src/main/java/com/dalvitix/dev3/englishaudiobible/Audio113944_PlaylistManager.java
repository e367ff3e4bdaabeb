/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread, keeps the resulting playlist in a static field shared by every instance, and reports
 * each outcome through local broadcasts. Each step also writes a PlaylistStatus into private
 * shared preferences, which the static helpers read back. Cancel requests are handled on the main
 * thread in onStartCommand by setting a flag and cancelling the live loader or expander, which
 * onHandleIntent checks once the work returns. Expanding and saving act on the current playlist,
 * so a load or setCurrentPlaylist must come first.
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
  * An {@link IntentService} subclass for loading, expanding and saving playlists
  * on a separate handler thread.
  */
public class Audio113944_PlaylistManager extends IntentService {
	
	//*********************************************************************************************
	//  Constants
	//*********************************************************************************************
	private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio113944.PlaylistManager.";
	/**
	 * onHandleIntent dispatches LOAD, EXPAND and SAVE; CANCEL is acted on earlier, in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Extra keys do not start with ACTION_PREFIX, so receivers must use these constants rather
	 * than build keys from getActionPrefix.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	//*********************************************************************************************
	//  Fields
	//*********************************************************************************************
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; it holds the loader of the latest load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared here, so later intents handled by the same
	 * instance also see it.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value passed to setStatus; used for broadcast extras and the onDestroy check.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Lets other code seed the playlist that ACTION_EXPAND and ACTION_SAVE operate on.
	 */
	static void setCurrentPlaylist(Playlist p) {
		Audio113944_PlaylistManager.currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio113944_PlaylistManager.currentPlaylist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
		
	public Audio113944_PlaylistManager() {
		super("Audio113944_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast below can rely on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, loader holds the save loader from savePlaylist, so it is left alone; the
		// expander is cancelled in any status.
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

	/*
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while a
		// long load or expand is still running on the worker.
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
				stopSelf();
			}
		}
		// The cancel intent is still queued and later reaches onHandleIntent, where it matches no
		// action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always passes 0,
				// which turns the age check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000*60*60*24)/*1 day*/);
				// A missing filename gives a null filename here, so the error broadcast carries no
				// filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist results = loadPlaylist(filename, maxAgeMillis);				
					// An expander left from an earlier expand can also mark this load as
					// cancelled.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (results != null) {
							if (results != null) {
								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Stored before broadcasting so receivers that read
								// getCurrentPlaylist see the new playlist.
								Audio113944_PlaylistManager.currentPlaylist = results;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, results.id);
								broadcastManager.sendBroadcast(i);
							}
						} else {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
	
							// Status is whatever loadPlaylist set: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader reported failure.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist p = Audio113944_PlaylistManager.currentPlaylist;
				boolean saveAfterExpanding = false;
				if (p != null) {
					final String playlistId = p.id;
					final int fileResIds = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleResIds = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResIds = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);				
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					Playlist results = null;	
					// A null filename passes this test, so saving can be requested; savePlaylist
					// then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrived before expansion started skips the work entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander starts from the current playlist's id and title, then
							// copies its other metadata before expanding with the four resource
							// arrays.
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							
							if (expander != null) {
								final String[] files = res.getStringArray(fileResIds);
								final String[] titles = res.getStringArray(titleResIds);
								final String[] descriptions = res.getStringArray(descResIds);
								final String[] trackTypes = res.getStringArray(trackTypesResIds);
								
								expander.author = p.author;
								expander.path = p.path;
								expander.category = p.category;
								expander.description = p.description;
								expander.imageName = p.imageName;
								results = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// Checked first, so a cancelled expansion never replaces currentPlaylist even
					// if build returned a result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (results != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the source playlist p, not the expanded results.
						AudioService.onPlaylistExpanded(p);
						
						if (results != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							Audio113944_PlaylistManager.currentPlaylist = results;
							i.putExtra(EXTRA_PLAYLIST_ID, results.id);
							broadcastManager.sendBroadcast(i);
						}

						// Saving runs synchronously on this worker thread, so status moves
						// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(results, filename);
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
				// Saves the current playlist; a null playlist or filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist p = Audio113944_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);	
			}
		}
	}
	
	/**
	 * Returns null when the playlist is not found, stale or could not be read.
	 * @param filename file to load the playlist from
	 * @param maxAgeMillis maximum accepted age; zero or less accepts any age
	 * @return the loaded playlist or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist r = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so age is measured from the start of the request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Failure or cancellation leaves status unchanged and returns null.
				if (loader.isCancelled() || loader.hasFailed()) {
					
				} else {
					// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age
					// exceeds the limit and the playlist is STALE; a timestamp in the future gives
					// a negative age, also STALE.
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						r = loader.getPlaylist(this);
						// FRESH is only set on this path, after the playlist has been obtained.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(r);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return r;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing loader means a cancel during the save marks this save loader, and
			// onDestroy skips it while SAVING.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {				
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);				
					// Returning skips the error report; invalid input or an IOException falls
					// through to ERROR_SAVING.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The preferences file name is ACTION_PREFIX without its trailing dot, matching getStatus;
		// commit writes synchronously on the worker thread.
		final SharedPreferences p = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (p != null) {
			final SharedPreferences.Editor edit = p.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Reads the last status stored in the shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper w) {
		PlaylistStatus r = PlaylistStatus.UNKNOWN;
		final SharedPreferences p = w.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (p != null) {
			if (p.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant.
				r = PlaylistStatus.valueOf(p.getString("STATUS", r.name()));
			} else {
				
			}
		}
		return r;
	}
	
	static boolean isExpanding(ContextWrapper w) {
		// Reads the persisted value, so it reflects the last status written by any instance, even
		// after the service has stopped.
		boolean r = getStatus(w) == PlaylistStatus.EXPANDING;
		return r;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper w) {
		PlaylistStatus status = getStatus(w);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper w) {
		PlaylistStatus status = getStatus(w);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context cxt, String filename) {
		final Intent i = new Intent(
				ACTION_LOAD,
				null,
				cxt,
				Audio113944_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the staleness check in loadPlaylist, so any stored playlist is accepted.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	
	
	
	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Carries the status set just before the call; null filename or playlist id arguments
		// leave those extras out.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	

}
