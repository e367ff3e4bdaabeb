/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action to loadPlaylist, expand or savePlaylist. Each of these sets the status through setStatus
 * before any broadcast, so broadcastError can copy the current status into its intent. The status
 * is also written to shared preferences, which is how the static getStatus, isLoading and similar
 * checks read it without a service instance. A successful result is kept in a static field, and
 * later expand and save requests work on it.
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

public class Audio26552_PlaylistManager extends IntentService {

	public Audio26552_PlaylistManager() {
		super("Audio26552_PlaylistManager");
	}
	
	// -----------------------------------------
	// MEMBERS
	// -----------------------------------------
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander are replaced on each load, save or expand. They are volatile because
	 * onStartCommand and onDestroy read them on the main thread while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never cleared in this service instance. After a cancel, every
	 * later load in the same instance reports CANCELLED_LOADING and every later expand returns at
	 * once.
	 */
	private volatile boolean cancelled;
	
	/** The broadcaster with which we broadcast playlist-related messages */
	private LocalBroadcastManager broadcaster;
	
	// -----------------------------------------
	// STATIC AND PUBLIC METHODS
	// -----------------------------------------
	
	/**
	 * Saves the playlist reference statically so that other components can
	 * retrieve it.
	 * 
	 * @param playlist the playlist to keep
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// No synchronization is used here. The worker thread reads this value in the expand and
		// save branches, and onHandleIntent overwrites it after a successful load or expand.
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/** Static reference to current playlist, cached for quick access */ 
	private static Playlist currentPlaylist;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained in onCreate because the service's context is attached only from this point on,
		// not in the constructor.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Make sure we shut down any playlist loader we have going
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Make sure we shut down any playlist expander we have going
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work already
		// running instead of waiting behind it. The cancel intent still goes to the superclass and
		// later reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
			if (expander != null) expander.cancel();
			stopSelf();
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
				// When the extra is absent the limit is one day. createLoadIntent passes 0, which
				// turns off the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// If we didn't get a filename, broadcast an error
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Returns null for stale, missing, failed or cancelled loads, and leaves the
				// reason in status.
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Were we cancelled?  If so, then just let other components know
				// that we were cancelled.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}

				// We weren't cancelled.  Let other components know if we succeeded or failed.
				else if (playlist != null) {
					// Broadcast a loaded message if we have a valid playlist.
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Made current before the broadcast, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Broadcast a failed-to-load message if we couldn't load the playlist
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name lets receivers tell, for example, STALE apart from NOT_FOUND
					// or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always works on the playlist left by the last successful load or
				// expand.
				Playlist playlist = currentPlaylist;
				
				// Without a current playlist there is nothing to expand
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
					return;
				}
				String collectionId = playlist.id;
				
				// Get the Intent extras
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String savedExpandedFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename extra is null, which passes the empty-string test.
				// savePlaylist then rejects it and broadcasts ERROR_SAVING after the expanded
				// broadcast has gone out. Only an explicit empty string skips the save without a
				// broadcast.
				boolean saveAfterExpand =
						!"".equals(savedExpandedFilename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Expand the playlist
				final Playlist newPlaylist = expand(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				// When a cancel came before expansion started, expand has already set this status
				// and broadcast the error. Returning here avoids a second error broadcast.
				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
					return;
				}
				
				// Were we cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, collectionId);
				}

				// We weren't cancelled.  Let other components know if we succeeded or failed.
				else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Passes the playlist as it was before expansion, not newPlaylist.
					AudioService.onPlaylistExpanded(playlist);
					
					// Send messages out about the newly expanded playlist
					if (newPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Made current before the broadcast, so receivers reading
						// getCurrentPlaylist get the expanded playlist.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					
					// Save the expanded playlist if requested
					if (saveAfterExpand) {
						savePlaylist(newPlaylist, savedExpandedFilename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, collectionId);					
				}

			}
			
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// currentPlaylist may be null or the filename missing. savePlaylist handles both
				// cases by broadcasting ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Creates a fresh loader and stores it in the field so a cancel can reach it. A playlist is
	 * returned only when the load completed and passed the age check, with age measured from the
	 * time taken just before loading. Example: with maxAgeMillis of one day (86,400,000) and a
	 * file timestamped two days earlier, ageMillis is 172,800,000, so status becomes STALE and
	 * null is returned. A timestamp in the future also gives STALE. A maxAgeMillis of 0 or less
	 * accepts any age. A load that is cancelled or failed without throwing returns null and leaves
	 * status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Try to load the playlist from disk
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() &&
					!loader.hasFailed()) {
						long ageMillis = now - loader.timestamp;
						// If we want to enforce max age
						if (maxAgeMillis > 0) {
							// If the playlist has a negative age or is older than the max age, mark it stale
							if (ageMillis < 0 || ageMillis > maxAgeMillis) {
								setStatus(PlaylistStatus.STALE);
							}
							// It's a valid playlist
							else {
								playlist = loader.getPlaylist(this);
								setStatus(PlaylistStatus.FRESH);
								AudioService.onPlaylistLoaded(playlist);
							}
						}
						// We don't care what the age is
						else {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
				}
			}
			// If the playlist couldn't be found
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			// Something else bad happened
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Builds a new playlist from four parallel string-array resources and copies the source
	 * playlist's id, title, URIs and path onto the expander. The source playlist is not modified;
	 * the caller makes the result current. If a cancel already arrived, this sets
	 * CANCELLED_EXPANDING, broadcasts the error and returns null, which onHandleIntent detects
	 * through the status.
	 */
	private Playlist expand(	final Playlist playlist,
								final int filesResId,
								final int titlesResId,
								final int descriptionsResId,
								final int trackTypesResId) {
		// Cancelled before we started
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError((String)null, playlist.id);
			return null;
		}
		
		Resources resources = getResources();
		Playlist newPlaylist = null;
		
		if (resources != null) {
			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			
			if (expander != null) {
				final String imageUri = playlist.imageUri;
				final String audioUri = playlist.audioUri;
				final String pageUri = playlist.pageUri;
				final String sourceUri = playlist.sourceUri;
				final String[] files = resources.getStringArray(filesResId);
				final String[] titles = resources.getStringArray(titlesResId);
				final String[] descriptions = resources.getStringArray(descriptionsResId);
				final String[] trackTypes = resources.getStringArray(trackTypesResId);
				expander.imageUri = imageUri;
				expander.audioUri = audioUri;
				expander.pageUri = pageUri;
				expander.sourceUri = sourceUri;
				expander.path = playlist.path;
				newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			}
		}
		
		return newPlaylist;
	}
	
	/**
	 * Saves the given playlist to the given file
	 * @param playlist the playlist to save
	 * @param filename the file to save it to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename and an empty filename all fall through to the
		// ERROR_SAVING broadcast below. An IOException from save does the same.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which is why onDestroy checks for SAVING before
			// cancelling the loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			
			try {
				loader.save(this, filename);
				
				// Broadcast a saved message
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				// Returning here means the error broadcast after the if block is reached only on
				// failure.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field used by this instance's broadcasts and stores the name for the static
	 * getters. commit writes synchronously, so the value is stored before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor e;
		if (prefs != null) {
			e = prefs.edit();
			if (e != null) {
				e.putString(PREFERENCE_STATUS, newStatus.name());
				e.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. In this class only setStatus writes the key,
	 * and it stores an enum name, which valueOf requires.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper wrapper) {
		// Counts EXPANDING as loading too, so this is true during both steps before an expanded
		// playlist is ready.
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio26552_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the saved playlist however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the status field, so callers must call setStatus first. The filename and the id are
	 * added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	// -----------------------------------------
	// ACTIONS
	// -----------------------------------------
	private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio26552.PlaylistManager.";
	/**
	 * All action and broadcast names begin with this prefix, so receivers can build their filters
	 * from it.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// -----------------------------------------
	// PREFERENCES
	// -----------------------------------------
	private static final String PREFERENCES_NAME = "com.dalvitix.dev3.englishaudiobible.Audio26552.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	// -----------------------------------------
	// EXTRAS
	// -----------------------------------------
	private static final String EXTRA_PREFIX = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.";
	/**
	 * Extras use their own prefix, which differs from ACTION_PREFIX.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// -----------------------------------------
	// EXTRAS
	// -----------------------------------------
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
}
