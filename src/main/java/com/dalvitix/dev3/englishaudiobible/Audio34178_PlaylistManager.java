/*
 * Runs playlist work on an IntentService worker thread: it loads a saved playlist file and checks
 * its age, expands the current playlist with track arrays read from string-array resources, and
 * saves a playlist to a file. Each result is kept in the static currentPlaylist and announced by
 * local broadcasts that carry filename, playlist id or status extras. The status is also copied
 * into private SharedPreferences, so other components can poll it through the static getters. A
 * cancel intent is caught on the main thread in onStartCommand and flags the running loader or
 * expander, and the worker checks these flags after each step.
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

public class Audio34178_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio34178.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio34178.PlaylistManager";
	private static final String
		STATUS = "STATUS",
		
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
		
		EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
		EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS",
		EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		
		BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
		BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcasts copy its current value into their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds either the loader of the last load or the saver created by savePlaylist, and onDestroy
	 * uses status to tell the two apart.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent on the main thread; the load path checks it after loadPlaylist
	 * returns, and the expand path checks it before it starts work.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty; load and expand replace it, and save reads it.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio34178_PlaylistManager() {
		super("Audio34178_PlaylistManager");
	}
	
	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override public void onDestroy() {
		// During a save the loader field holds the saver, so a save in progress is not cancelled
		// here; a running load or expansion is cancelled.
		if (!PlaylistStatus.SAVING.equals(status) && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent takes intents one at a time,
			// so a queued cancel would only run after the work it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} if (expander != null) {
					expander.cancel();
				}				
				stopSelf();
			}
		} return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null name gives an error broadcast with no filename extra, and no loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation takes priority over a result: a playlist that did load is
					// dropped and not stored if any cancel flag was raised in the meantime.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if(loadedPlaylist != null) {
							final Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					} else {
						// Reached when the file was missing or stale, or when the loader stopped
						// without throwing; the status extra tells receivers which case, and it
						// stays LOADING if the loader only reported failure.
						final Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion uses whatever the last load or expansion stored, and it fails at once
				// if nothing is stored yet.
				Playlist playlistToExpand = currentPlaylist;
				String playlistID = null;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistID = playlistToExpand.id;
					// A missing extra gives 0, which is not a resource id, so getStringArray would
					// throw Resources.NotFoundException; each of the four ids must be supplied.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING after the expanded broadcast.
					final boolean saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
					);
					
					final Playlist expandedPlaylist;
					// A cancel that arrived while this intent was still queued skips all resource
					// and expander work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						expandedPlaylist = null;
						return;
					} else if (playlistToExpand == null) {
						expandedPlaylist = null;
					} else {
						Resources resources = getResources();
						if (resources == null) {
							expandedPlaylist = null;
						} else {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id,
									playlistToExpand.title);
							if(expander == null) {
								expandedPlaylist = null;
							} else {
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								// The id and title go through the constructor; the remaining
								// header fields are set here before expand runs, so the built
								// playlist keeps them.
								expander.publisher = playlistToExpand.publisher;
								expander.copyright = playlistToExpand.copyright;
								expander.author = playlistToExpand.author;
								expander.category = playlistToExpand.category;
								expander.path = playlistToExpand.path;
								expandedPlaylist = expander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					} if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlistToExpand);
						
						if(expandedPlaylist != null) {
							final Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						} if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or a missing name ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so age is measured from the moment the load
				// began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					final long maxAge = maxAgeMillisecs;
					final long minAge = 0;
					// Example: with the one-day default and a file stamped 30 hours earlier, age
					// is 108000000, which is more than 86400000, so the status is STALE and null
					// is returned. A timestamp in the future gives a negative age, which is also
					// stale. A maxAge of 0 or below turns the check off.
					if (maxAge > 0 && (age < minAge || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else { // done with checking age
						final Playlist loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
						return loadedPlaylist;
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND and not as an error; onHandleIntent then
				// sends PLAYLIST_NOT_LOADED with that status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} return null;
	}
	
	private void savePlaylist(Playlist playlistToSave, final String filename) {
		// A null playlist or a null or empty filename falls through to the error path below
		// without creating a saver.
		if(playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					// The early return means the shared error path after this block runs only for
					// a rejected argument or an IOException.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Status is stored in the field for broadcasts and in SharedPreferences for the static
	 * getters; commit writes synchronously, so a read right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sp != null && sp.contains(STATUS)) {
			// setStatus stores enum names under this key, so valueOf finds a match; any other
			// string would throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		} return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio34178_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started with
		// this intent accepts a file of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return loadIntent;
	}

	private void broadcastError(String filename, String playlistID) {
		final Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra is read from the status field, so callers set the status before calling this
		// method.
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			newIntent.putExtra(EXTRA_FILENAME, filename);
		} if(playlistID != null) {
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(newIntent);
	}
}
