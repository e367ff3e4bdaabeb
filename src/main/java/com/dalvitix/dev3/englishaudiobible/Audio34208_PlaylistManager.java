/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The static currentPlaylist links the steps: a
 * successful load or expand stores its result there, and later expand and save requests read it.
 * Each status change is written both to a volatile field and to SharedPreferences, so other
 * components can poll it through the static getters. A cancel intent is handled in onStartCommand
 * on the main thread. It marks the active loader and expander as cancelled and raises a flag that
 * the worker thread checks.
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

/*
 * Manage a playlist through the lifecycle from loading to expansion to saving/serialization.
 */
public class Audio34208_PlaylistManager extends IntentService {
	/** The last playlist that this service loaded or expanded */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these from the main thread while
	 * onHandleIntent replaces them on the worker thread for each operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing in this class resets the flag, so after a cancel every later load or expand handled
	 * by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/** The status of the service based on the result of the last operation */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate, which runs before any intent is handled; every broadcast helper
	 * depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio34208.PlaylistManager";
	/**
	 * Key in the SharedPreferences file named ACTION_PREFIX, holding the PlaylistStatus enum name.
	 */
	private static final String SP_STATUS = "STATUS";
	private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	public Audio34208_PlaylistManager() {
		super("Audio34208_PlaylistManager");
	}

	/**
	 * Static, so the value is shared by every instance of the service and survives between service
	 * runs in the same process.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left untouched, so a save in progress is not
		// marked cancelled when the service is destroyed.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) 
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
   		// Handled here, ahead of the queue, so the cancel takes effect at once instead of waiting
   		// behind queued work. The intent is still passed to super and later reaches
   		// onHandleIntent, where it does nothing.
   		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
   			cancelled = true;
   			if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
   			if(expander != null) expander.cancel();
   			stopSelf();
   		}
    	return super.onStartCommand(intent, flags, startId);
    }
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent the default is 86400000 ms, which is 24 hours. A value of
				// 0 or less turns off the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				// Cancellation is checked before the result, so a cancel that arrives during
				// loading overrides a playlist that loaded successfully.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if(playlist != null) {
					broadcastPlaylistLoaded(playlist, fileName);
				} else {
					broadcastPlaylistNotLoaded(fileName);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the whole expansion works from one playlist even if
				// the static field changes.
				final Playlist defaultPlaylist = currentPlaylist;
				if(defaultPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = defaultPlaylist.id;
				Playlist expandedPlaylist = null;
				// Each id defaults to 0 when the extra is absent, and each one is passed straight
				// to getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag to be true and a file name other than the empty string. A
				// null name passes this check and is rejected later in savePlaylist.
				final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, defaultPlaylist.id);
					return;
				} else {
					final Resources resources = getResources();
					if(resources != null) {
						expander = new Playlist.PlaylistExpander(defaultPlaylist.id, defaultPlaylist.title);
						if(expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copies the playback state (index, position, repeat, shuffle, path),
							// so the expanded playlist continues from where the default one was.
							expander.currentIndex = defaultPlaylist.getCurrentIndex();
							expander.repeatMode = defaultPlaylist.repeatMode;
							expander.currentPosition = defaultPlaylist.currentPosition;
							expander.shuffleMode = defaultPlaylist.shuffleMode;
							expander.path = defaultPlaylist.path;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the pre-expansion playlist. broadcastPlaylistExpanded
					// then replaces currentPlaylist with the expanded one before the optional save
					// runs.
					AudioService.onPlaylistExpanded(defaultPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds. A null playlist or a missing file name
				// ends in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, fileName);
			} else if(ACTION_CANCEL.equals(action)) { //Nothing really to do here because cancellation is handled in onStartCommand.
				
			}
		}
	}
	/**
	 * Returns null unless the load succeeds and, when maxAgeMillisecs > 0, the timestamp is fresh.
	 * The status it sets decides which broadcast the caller sends.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Captured before loading, so the age is measured from when the request started.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
				final long checkTimeMillisecs = loader.timestamp;
				if(loader.isCancelled() || loader.hasFailed()) { // return null indicating the operation was cancelled or failed
					playlist = null;
				} else if(maxAgeMillisecs > 0L) {
					// For example, maxAge 86400000 with a timestamp two hours earlier gives a
					// difference of 7200000, so the playlist is FRESH. A timestamp in the future
					// gives a negative difference and is treated as STALE, which returns null.
					final long timeDifference = currentTime - checkTimeMillisecs;
					if(timeDifference < 0 || timeDifference > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * On success it returns right after the SAVED broadcast. Every other path, including invalid
	 * arguments, ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) { 
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field while status is SAVING, so onDestroy does not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	/**
	 * commit() writes synchronously, so getStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString(SP_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN if no status has ever been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) { 
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if(sp != null && sp.contains(SP_STATUS)) {
			st = PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));			
		}
		return st;
	}
	static boolean isExpanding(ContextWrapper ctx) { 
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper ctx) { 
		final PlaylistStatus st = getStatus(ctx);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus st = getStatus(ctx);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;		
	}
	/**
	 * Passes a max age of 0, so loads started through this intent skip the staleness check.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		final Intent i = new Intent(ACTION_LOAD, null, ctx, Audio34208_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	/**
	 * Storing the playlist in currentPlaylist is what makes it available to later expand and save
	 * requests.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
		if(playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistNotLoaded(String fileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so receivers can tell STALE, NOT_FOUND and ERROR_LOADING
		// apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistSaved(String fileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * File name and playlist id are added only when non-null. Receivers should read EXTRA_STATUS
	 * to learn which operation failed.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);		
	}
	/**
	 * The trailing dot lets callers append a suffix such as "broadcast.PLAYLIST_LOADED" to build
	 * the full action names.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}
}
