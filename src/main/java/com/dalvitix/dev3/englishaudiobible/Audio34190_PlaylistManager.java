/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a saved playlist through
 * PlaylistLoader, rejects it when it is older than the allowed age, and publishes it in the static
 * loadedPlaylist. An expand builds a new playlist from the loaded one plus four string-array
 * resources and can then save it, while a save writes the loaded playlist to a file. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can poll it through readStatus. Cancel requests are caught in onStartCommand on the main thread,
 * where they flag the running loader or expander.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvitix.dev3.englishaudiobible.Playlist.PlaylistExpander;
import com.dalvitix.dev3.englishaudiobible.Playlist.PlaylistLoader;
import com.dalvitix.dev3.englishaudiobible.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * </p>
 */
public class Audio34190_PlaylistManager extends IntentService {
	// Action Strings
	private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio34190.PlaylistManager.";
	/**
	 * onHandleIntent matches these names with equals, so the exact strings are the contract with
	 * callers such as createLoadIntent.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcast Action Strings
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * These are sent through LocalBroadcastManager, so receivers must be registered in the same
	 * process.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Extra parameter names
	private static final String EXTRA_PREFIX = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.";
	/**
	 * This one extra serves as the file to load, the file to save to after expanding, and the file
	 * named in loaded, not-loaded, saved and error broadcasts.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Resource IDs default to 0 when absent, and all four are passed to Resources.getStringArray,
	 * so an expand request must supply every one.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Added to loaded and expanded broadcasts and to expand error broadcasts.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Holds PlaylistStatus.name(), and it is added only when getBaseBroadcastIntent receives a
	 * non-null status.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// Default maximum age of a saved playlist (one day)
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	// Preferences names
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	/**
	 * The preferences file name is ACTION_PREFIX without its trailing dot, and the value stored
	 * under this key is the enum name written by setStatus.
	 */
	private static final String PREF_STATUS_KEY = "STATUS";

	/**
	 * Created in onCreate, and every broadcast helper relies on it.
	 */
	private LocalBroadcastManager broadcaster;

	// Status of playlist loading or expanding
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Currently available, in memory playlist
	private static Playlist loadedPlaylist;

	// Resource loaders and expanders
	private volatile PlaylistLoader playlistStore;
	/**
	 * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
	 * worker thread uses it.
	 */
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel request and never reset in this class, so any later EXPAND handled by
	 * the same instance reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	public Audio34190_PlaylistManager() {
		super("Audio34190_PlaylistManager");
	}

	/**
	 * Static, so the published playlist outlives any one service instance, and broadcastPlaylist
	 * also writes it.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing during SAVING is left alone, so a save is not cut off, while an
		// expander is cancelled whatever the status.
		if(status != PlaylistStatus.SAVING) {
			if(null != playlistStore && (playlistStore.isPending() || playlistStore.isRunning()))
				playlistStore.state = LoaderState.CANCELLED;
		}
		if(null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches the work
	 * already running in onHandleIntent instead of waiting behind it. The cancel intent still goes
	 * to super and is later ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(null != intent) {
	        if (ACTION_CANCEL.equals(intent.getAction())) {
	        	cancelled = true;
	    		if(null != playlistStore) playlistStore.state = LoaderState.CANCELLED;
	    		if(null != playlistExpander) playlistExpander.cancel();
	    		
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

    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// The default is one day, and createLoadIntent passes 0, which loadPlaylist treats
    			// as no age limit.
    			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// A missing or empty name ends with ERROR_LOADING, and the error broadcast carries
				// the name only when it is non-null.
				if(null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);

					return;
				}
				
    			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Any of the three cancel signals turns the result into CANCELLED_LOADING, even
				// when a playlist was read.
				if(!cancelled && (null == playlistStore || !playlistStore.isCancelled())
					&& (null == playlistExpander || !playlistExpander.isCancelled())) {
					// A null playlist means not found, stale, failed or an I/O error, and the
					// not-loaded broadcast carries the current status, for example STALE or
					// NOT_FOUND, so receivers can tell which.
					if(null != playlist)
						broadcastPlaylistLoaded(filename, playlist);
					else {
	    				Intent broadcastIntent =
	    						getBaseBroadcastIntent(BROADCAST_PLAYLIST_NOT_LOADED, status).
	    						putExtra(EXTRA_FILENAME, filename);
	            		broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
				}
				return;
			}
			
			if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding works only from the static loadedPlaylist, so a load or an earlier
				// expand must have published one first.
				final Playlist playlist = loadedPlaylist;
				if(null == playlist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}
				final String playlistId = playlist.id;

    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
    			// Saving needs the flag set to true and a filename that is not empty; a null
    			// filename passes this test, but savePlaylist then reports ERROR_SAVING.
    			boolean saveAfterExpanding = !"".equals(saveToFilename) &&
    					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
    			final Playlist expandedPlaylist;
				// A cancel that arrived before the expand started skips all resource work.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					
					expandedPlaylist = null;
					return;
				} else if(null != playlist) {
			        Resources res = getResources();
			        if (res != null) {
			        	// The expander is given only the id and title, so the remaining details
			        	// are copied across below before expand runs.
			        	playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
			        	if(null != playlistExpander) {
			        		String[] files = res.getStringArray(filesResId);
			        		String[] titles = res.getStringArray(titlesResId);
			        		String[] descriptions = res.getStringArray(descriptionsResId);
			        		String[] trackTypes = res.getStringArray(trackTypesResId);

			        		// Carry the playlist's details over to the expanded playlist
			        		PlaylistExpander expander = playlistExpander;
			        		expander.description = playlist.description;
			        		expander.album = playlist.album;
			        		expander.artist = playlist.artist;
			        		expander.artwork = playlist.artwork;
			        		expander.path = playlist.path;
			        		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			        	} else {
			        		expandedPlaylist = null;
			        	}
			        } else {
						expandedPlaylist = null;
			        }

				} else {
					expandedPlaylist = null;
				}

				// The cancel check comes first, so a cancelled expander reports
				// CANCELLED_EXPANDING even when build returned a playlist.
				if(null != playlistExpander && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if(null != expandedPlaylist) {
    				setStatus(PlaylistStatus.EXPANDED);
    				// AudioService is told about the original playlist, and the broadcast that
    				// follows replaces loadedPlaylist with the expanded one.
    				AudioService.onPlaylistExpanded(playlist);
    				
    				if(null != expandedPlaylist)
    					broadcastPlaylistExpanded(expandedPlaylist);
    				
    				if(saveAfterExpanding)
    					savePlaylist(expandedPlaylist, saveToFilename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
				}

				return;
			}

			// Saves whatever loadedPlaylist holds, and a null playlist or filename ends with
			// ERROR_SAVING.
			if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

				return;
			}

			if(ACTION_CANCEL.equals(action)) {
				return;
			}
		}
	}

	/**
	 * Returns a playlist only when it is fresh. For example, with a max age of 86400000 and a
	 * timestamp two days old, age is 172800000, which is larger, so the result is STALE and null.
	 * A timestamp in the future gives a negative age and is also stale, and a max age of 0 or less
	 * turns the check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// A new loader is stored in the field for each load so that cancel and onDestroy reach the
		// current one.
		playlistStore = new PlaylistLoader();
		if(null != playlistStore) try {
			// The time is read before loading, so the load's own duration is not counted in the
			// age.
			long timeNow = System.currentTimeMillis();

			playlistStore.load(this, filename);
			// A cancelled or failed load returns null and leaves the status at LOADING.
			if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
				long age = timeNow - playlistStore.timestamp;
				if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
    				setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistStore.getPlaylist(this);
    				setStatus(PlaylistStatus.FRESH);
    				AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch(FileNotFoundException ex) {
			// This catch must stay before the IOException catch because FileNotFoundException is a
			// subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Success sets SAVED and broadcasts the filename, while bad input or an IOException falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistStore = new PlaylistLoader(playlist);
			if(null != playlistStore) try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent =
						getBaseBroadcastIntent(BROADCAST_PLAYLIST_SAVED, null).
						putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);

				// Returning here skips the error reporting below.
				return;
			} catch(IOException ex) {
				ex.printStackTrace();
			} else return;
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Each change is written both to the field and to preferences. commit writes synchronously, so
	 * readStatus in other components sees the new value as soon as this returns.
	 */
	@SuppressWarnings("synthetic-access")
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if(null != editor) {
				editor.putString(PREF_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored, and otherwise maps the stored name back
	 * through valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(null != prefs && prefs.contains(PREF_STATUS_KEY)) {
			String statusName = prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Names this service as the explicit target and sets max age 0, so loads built here skip the
	 * staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio34190_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	private Intent getBaseBroadcastIntent(String action, PlaylistStatus status) {
		Intent intent = new Intent();
		intent.setAction(action);
		// IntentFilter matching needs every category of the intent to be in the filter, so
		// receivers' filters must list CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if(null != status) {
	        intent.putExtra(EXTRA_STATUS, status.name());
		}
		
		return intent;
	}
	
	private void broadcastError(String filename, String playlistId) {
		// Uses the status field, so call setStatus before this.
		Intent intent = getBaseBroadcastIntent(BROADCAST_ERROR, status);
		
		if(null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		
		if(null != playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if(null != playlist)
			broadcastPlaylist(true, filename, playlist);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(null != playlist)
			broadcastPlaylist(false, null, playlist);
	}
	
	private void broadcastPlaylist(boolean broadcastLoaded, String filename, Playlist playlist) {
		if(null != playlist) {
    		Intent intent =
    				getBaseBroadcastIntent(broadcastLoaded ?
    						BROADCAST_PLAYLIST_LOADED : BROADCAST_PLAYLIST_EXPANDED, null);

    		// The playlist is published before sending, so a receiver can fetch it with
    		// getLoadedPlaylist when the broadcast arrives.
    		loadedPlaylist = playlist;
    		
			if(null != filename)
				intent.putExtra(EXTRA_FILENAME, filename);
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        	broadcaster.sendBroadcast(intent);
		}
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
