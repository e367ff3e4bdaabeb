/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both
 * in a volatile field and in SharedPreferences, so the static helpers can read the last status
 * from any Context. A successful load or expand stores the playlist in the static currentPlaylist
 * before broadcasting. The expand and save actions work on that stored playlist, so a load must
 * come first. Cancel requests are handled on the main thread in onStartCommand by marking the
 * active loader and expander, which the worker then checks after its step returns.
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

// PlaylistManager is an IntentService
public class Audio26564_PlaylistManager extends IntentService {
	// The currently loaded playlist
	private static Playlist currentPlaylist;
	/**
	 * Holds the loader for the current load and also the wrapper created for a save. onDestroy and
	 * onStartCommand read it on the main thread while the worker thread replaces it, hence
	 * volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Mirrors the last value passed to setStatus; the broadcast helpers copy it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and read by the load and expand branches after or before their
	 * work.
	 */
	private volatile boolean cancelled;
	// Used to expand playlists
	private volatile Playlist.PlaylistExpander playlistBuilder;
	// Used to broadcast results
	private LocalBroadcastManager broadcastManager;

	public Audio26564_PlaylistManager() {
		super("Audio26564_PlaylistManager");
	}

	/**
	 * Static, so the playlist outlives this service instance and is visible to any caller in the
	 * process.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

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
		// While saving, playlistFile holds the save wrapper rather than a loader, so it is not
		// marked cancelled and the save can finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
				// Urgent cancel
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
			playlistBuilder.cancel();
		super.onDestroy();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind a running load or expand.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent then does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
		
	/**
	 * @param intent The value passed to
	 *            {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the age limit is one day (86,400,000 ms);
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DefaultMaxPlaylistAgeMillisecs);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loadPlaylist returns, so a load cancelled
					// midway reports CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
						broadcastLoaded(playlist, filename);
					else
						broadcastNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static once, so the rest of this branch works on one playlist even if
				// another thread replaces currentPlaylist.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
				else {
					final String playlistID = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename gives null, which passes this test; savePlaylist then
					// rejects it and reports ERROR_SAVING.
					final boolean save = (!"".equals(saveFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist result = null;
					// Check if we were cancelled before the task started
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is stored in the field before expand runs, so a cancel
							// from onStartCommand or onDestroy can reach it.
							this.playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistBuilder != null) {
								// All four resource-ID extras must name string arrays;
								// Resources.getStringArray throws NotFoundException otherwise,
								// including for the default 0.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

								playlistBuilder.title = playlist.title;
								playlistBuilder.author = playlist.author;
								playlistBuilder.description = playlist.description;
								playlistBuilder.imageUrl = playlist.imageUrl;
								playlistBuilder.path = playlist.path;
								result = playlistBuilder.expand(files, titles, descriptions, trackTypes).
										build();
							}
						}
					}
					
					// A cancelled expander takes priority over any result it produced.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistID);
					}
					else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
						broadcastExpanded(result);
						// Saving runs after the expanded broadcast, so receivers learn of the
						// expansion without waiting for file output.
						if (save)
							savePlaylist(result, saveFilename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistID);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or an empty filename is handled inside savePlaylist,
				// which then reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			// NOTE: Cancellation is handled in onStartCommand, so there's nothing to do here.
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the time spent loading is not counted in
				// the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long ageOfFile = now - playlistFile.timestamp;
					// Example: with a one-day limit, a file stamped two days ago has an age of
					// 172,800,000 ms, which is over the limit, so the result is STALE and null is
					// returned. A timestamp in the future gives a negative age and is also STALE.
					if (maxAgeMillisecs > 0 && (ageOfFile < 0 || ageOfFile > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else {
						// Only a fresh, uncancelled, successful load yields a playlist; every
						// other path returns null, and the caller then broadcasts not loaded.
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// NOT_FOUND is caught first because FileNotFoundException is a subclass of
				// IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Stays false on bad input or an IOException, and either case ends in ERROR_SAVING plus an
		// error broadcast.
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}	
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a getStatus call made right after sees the new status.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		// Returns UNKNOWN when nothing has been stored yet.
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			String statusStr = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}
	
	/**
	 * These checks read the stored status, so they do not need a running instance of this service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		com.dalvitix.dev3.englishaudiobible.PlaylistStatus status = getStatus(wrapper);
		return (status == com.dalvitix.dev3.englishaudiobible.PlaylistStatus.LOADING
				|| status == com.dalvitix.dev3.englishaudiobible.PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		com.dalvitix.dev3.englishaudiobible.PlaylistStatus status = getStatus(wrapper);
		return (status == com.dalvitix.dev3.englishaudiobible.PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
		
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio26564_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check, so any saved playlist file counts as fresh.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// broadcasts
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setStatus must run before this call, because receivers tell the kind of error apart only
        // by this status name.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(intent);
	}	
	
	// broadcasts
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
	        intent.setAction(BROADCAST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // Stored before sending, so a receiver calling getCurrentPlaylist gets the new
	        // playlist.
	        currentPlaylist = playlist;
	        intent.putExtra(EXTRA_FILENAME, filename);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
		}		
	}
		
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
	        intent.setAction(BROADCAST_EXPANDED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // Replaces the loaded playlist with the expanded one before receivers are told.
	        currentPlaylist = playlist;
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
		}
	}	
	
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}	
	
	private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio26564.PlaylistManager.";
	// Extras use a prefix without the class number
	private static final String EXTRA_PREFIX = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// broadcasts
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Broadcast actions build on ACTION_PREFIX, so receivers must filter on these exact constants.
	 */
	public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	// Default to a max age of 1 day, in milliseconds
	public static final long DefaultMaxPlaylistAgeMillisecs = 1000 * 60 * 60 * 24;

	// Used with the prefs for this service
	static final String SHARED_PREFERENCES_FILENAME = "com.dalvitix.dev3.englishaudiobible.Audio26564.PlaylistManager";
	/**
	 * The key under which setStatus stores the status enum name.
	 */
	static final String PREFS_STATUS	= "STATUS";
	
	/**
	 * The literal matches ACTION_PREFIX; the two must be changed together.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev3.englishaudiobible.Audio26564.PlaylistManager.";
	}

}
