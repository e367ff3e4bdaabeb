/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests take effect at once in onStartCommand. Loading reads a playlist file
 * through a PlaylistLoader and rejects it if it is older than a maximum age. Expanding builds a
 * larger playlist from the current one plus four string-array resources, and saving writes the
 * current playlist to a file. Successful results become the shared static current playlist and are
 * announced by local broadcasts. Each stage records a PlaylistStatus both in a field and in
 * private SharedPreferences, so other components can poll it through the static is... helpers.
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

public class Audio26572_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.dalvitix.dev3.englishaudiobible.Audio26572.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalvitix.dev3.englishaudiobible.Audio26572.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalvitix.dev3.englishaudiobible.Audio26572.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalvitix.dev3.englishaudiobible.Audio26572.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio26572.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio26572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev3.englishaudiobible.Audio26572.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev3.englishaudiobible.Audio26572.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dalvitix.dev3.englishaudiobible.Audio26572.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREF_FILE = "com.dalvitix.dev3.englishaudiobible.Audio26572.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	public Audio26572_PlaylistManager() {
		super("Audio26572_PlaylistManager");
	}


	/**
	 * Returns the common start of every ACTION_ and BROADCAST_ constant above, letting other
	 * classes match this service's actions and broadcasts without the private constants.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev3.englishaudiobible.Audio26572" + ".PlaylistManager.";
	}


	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Holds the worker in progress so a cancel or onDestroy can reach it. fileLoader is also
	 * reused for saving, which is why onDestroy checks the status first.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile boolean cancelled;
	
	/**
	 * Static, so it survives the service being destroyed between requests. It is set after a
	 * successful load or expand and read when expanding or saving.
	 */
	private static Playlist currentPlaylist = null;

	
	//===============================================================
	//----- Current playlist ---------------------
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	//===============================================================
	//----- Service lifecycle ---------------------

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		
		// A loader doing a save is not interrupted. A loader that is running or pending a load is
		// marked cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING && fileLoader != null) {
			boolean cancel = false;
			if (fileLoader.isRunning()) {
				cancel = true;
			}
			else if (fileLoader.isPending()) {
				cancel = true;
			}

			if (cancel) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistBuilder != null) {
			boolean cancel = false;
			if (playlistBuilder.isRunning()) {
				cancel = true;
			}
			else if (playlistBuilder.isPending()) {
				cancel = true;
			}

			if (cancel) {
				playlistBuilder.cancel();
			}
		}

		super.onDestroy();
	}
	
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
		// IntentService queues intents for the worker thread, so a cancel handled there would wait
		// behind the running job. Checking here on the main thread lets it act at once;
		// onHandleIntent later ignores the queued copy.
		if (intent != null) {
			String action = intent.getAction();

			// CANCEL
			if (ACTION_CANCEL.equals(action)) {

				// Checked by onHandleIntent after a load returns and before an expand starts.
				cancelled = true;
				
				// Terminate worker threads
		
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
	
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
	
				// Stopping the service leads to onDestroy, which cancels any worker still running
				// or pending.
				stopSelf();
			}
			
		}
		
    	return super.onStartCommand(intent, flags, startId);
    }

	
	//===============================================================
	//----- Intent processing ---------------------

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {

				// LOADING is persisted first so isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than one day is treated as stale. A value of
				// 0 or less disables the age check in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Broadcast the loaded playlist, or an error, unless the operation was cancelled
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						// Any of the three cancel flags wins over a result, even over a loaded
						// playlist, and is reported as an error broadcast.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The playlist becomes the shared current playlist before the
							// broadcast is sent, so receivers can fetch it with
							// getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							msg.putExtra(EXTRA_FILENAME, filename);
							msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(msg);
						}
						
						return;
					}
					
					// Reached when loadPlaylist returned null without a cancel. The status extra
					// tells receivers why, for example STALE, NOT_FOUND or ERROR_LOADING.
					Intent msg = new Intent();
					msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					// Broadcast the error
					msg.putExtra(EXTRA_STATUS, status.name());
					msg.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(msg);

				}
				else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the current playlist, so a load must have succeeded earlier.
				// Otherwise an error with neither filename nor id is broadcast.
				Playlist basePlaylist = getCurrentPlaylist();
				String folder = null;
				
				if (basePlaylist != null) {
					folder = basePlaylist.id;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Each id defaults to 0 when its extra is missing and is passed unchanged to
				// getStringArray.
				final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saving afterwards needs both the flag and a non-empty filename.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expandedPlaylist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}

				else if (basePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						playlistBuilder = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
		
						// Build the expanded playlist
						if (playlistBuilder != null) {
			
							final String[] files = res.getStringArray(files_res_id);
							final String[] titles = res.getStringArray(titles_res_id);
							final String[] descriptions = res.getStringArray(descriptions_res_id);
							final String[] track_types = res.getStringArray(track_types_res_id);
			
							// These base-playlist values are set on the expander before expand and
							// build run.
							playlistBuilder.path = basePlaylist.path;
							playlistBuilder.cacheDir = basePlaylist.cacheDir;
							playlistBuilder.timestamp = basePlaylist.timestamp;
							playlistBuilder.version = basePlaylist.version;
							
							Playlist.PlaylistExpander tempBuilder = playlistBuilder.expand(files, titles, descriptions, track_types);
			
							expandedPlaylist = tempBuilder.build();
						}
					}
				}
				
				// A cancel that arrived during expansion discards any playlist that was built.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, folder);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is notified with the base playlist, before the current playlist
					// is replaced by the expanded one.
					AudioService.onPlaylistExpanded(basePlaylist);

					if (expandedPlaylist != null) {
						Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						
						setCurrentPlaylist(expandedPlaylist);
						
						// Broadcast the newly expanded playlist
						msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						
						broadcastManager.sendBroadcast(msg);
						
					}
					
					// If desired, immediately save the expanded playlist
					if (saveAfterExpanding) {
						// The save sets its own SAVING, SAVED or ERROR_SAVING status and sends its
						// broadcast after the expanded broadcast.
						savePlaylist(expandedPlaylist, filename);
					}
					
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, folder);
				}
			}
			
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever playlist is current. If there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);

			}
			
	
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
			
		}


	}
		

	//===============================================================
	//----- Load playlist ---------------------

	private Playlist loadPlaylist(String filename, long maxAge) {
		
		// Attempt to load the playlist
		Playlist loadedPlaylist = null;

		// Stored in the field rather than a local so that onStartCommand and onDestroy can cancel
		// it while load runs.
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {

			try {
				long currentTime = System.currentTimeMillis();
				fileLoader.load(this, filename);
				
				// If the loader was cancelled or failed, no status is set here and null is
				// returned.
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					// Age of the file's timestamp. Example: maxAge 86,400,000 and an age of
					// 90,000,000 give STALE and a null result. A negative age, meaning a timestamp
					// later than now, is also stale. A maxAge of 0 skips the check.
					long time = currentTime - fileLoader.timestamp;
					if (maxAge > 0 && (time < 0L || time > maxAge)) {
						loadedPlaylist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Only a fresh file is turned into a playlist and passed to AudioService.
						loadedPlaylist = fileLoader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}

	
	//===============================================================
	//----- Save playlist ---------------------

	private void savePlaylist(Playlist playlist, String filename) {
		
		boolean saveSuccessful = false;
		
		// A null playlist, or a null or empty filename, skips the write and falls through to the
		// error path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Wraps the playlist in a new loader held in fileLoader, replacing any loader from an
			// earlier load.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			
			if (fileLoader == null) return;
			
			try {
				fileLoader.save(this, filename);
				saveSuccessful = true;
				setStatus(PlaylistStatus.SAVED);
				
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Any path that did not finish the write, including an IOException, ends with ERROR_SAVING
		// and an error broadcast.
		if (!saveSuccessful) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	//===============================================================
	//----- Managing status  ---------------------

	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so a getStatus call made right afterwards from any
		// component sees the new value.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * Reads the persisted status rather than the field, so it works without a service instance. It
	 * returns UNKNOWN if nothing was stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			currentStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	


	// Convenience
	static Intent createLoadIntent(Context context, String filename) {
		// An age of 0 turns off the staleness check, so this load accepts a file of any age.
		Intent intent = new Intent(Audio26572_PlaylistManager.ACTION_LOAD, null, context, Audio26572_PlaylistManager.class);
		intent.putExtra(Audio26572_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio26572_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	
    
    // Utility
    // Send an error message if we cannot generate a playlist
    private void broadcastError(String filename, String playlistId) {
		// Broadcast the error
		Intent msg = new Intent();
		// Each error broadcast carries the current status name so receivers can tell a cancel from
		// a failure. Filename and playlist id are added only when they are known.
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) msg.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	
		broadcastManager.sendBroadcast(msg);
    }


	
}
