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
 * Loads, expands and saves a playlist on a separate thread.
 *
 */
public class Audio113940_PlaylistManager extends IntentService
{

	/**
	 * LOAD, EXPAND and SAVE are queued and run one at a time on the worker thread; CANCEL is acted
	 * on at once in onStartCommand().
	 */
	private static final String ACTION_LOAD = "com.dalvitix.dev3.englishaudiobible.Audio113940.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalvitix.dev3.englishaudiobible.Audio113940.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalvitix.dev3.englishaudiobible.Audio113940.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalvitix.dev3.englishaudiobible.Audio113940.PlaylistManager.action.CANCEL";

	/**
	 * These are suffixes; every broadcast prepends getActionPrefix(), so receivers must filter on
	 * the full string.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Current playlist. This may be a playlist that's been loaded from disk or one that has been newly created from an expander.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread and never cleared, so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	public Audio113940_PlaylistManager() {
		super("Audio113940_PlaylistManager");
	}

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

		// Kill the loader so it doesn't use up CPU and battery life in the background.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			// Skipped while SAVING: savePlaylist() reuses the loader field for writing, and a save
			// is left to finish.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Kill the expander so it doesn't use up CPU and battery life in the background.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles the CANCEL action right away, before the queued intents are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// Set before touching the loader or expander, so onHandleIntent() still sees the
				// cancel if neither has been created yet.
				cancelled = true;

				//
				// Interrupt the loader or expander.
				//
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent is still queued here and later reaches onHandleIntent(), where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			//
			// LOAD
			//
			if (ACTION_LOAD.equals(action)) {

				// First set the status.
				setStatus(PlaylistStatus.LOADING);

				// Get the filename from the intent extra.
				final String sourceFilename = intent.getStringExtra(EXTRA_FILENAME);

				// Get the max age value.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// If no filename, report a loading error.
				if ((sourceFilename == null) || "".equals(sourceFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sourceFilename, null);
				}

				// There is a filename.
				else {

					// Load the playlist in the thread.
					final Playlist returnedPlaylist = loadPlaylist(sourceFilename, maxAgeMillisecs);

					// If the loading operation was cancelled, update the status and report it.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Checked before the result, so a playlist read before the cancel took
						// effect is dropped and currentPlaylist is left unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(sourceFilename, null);
					}

					// If we got a playlist.
					else if (returnedPlaylist != null) {

						if (returnedPlaylist != null) {
							// Send a broadcast so the activity can update its UI.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers calling
							// getCurrentPlaylist() see the new playlist.
							currentPlaylist = returnedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, sourceFilename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, returnedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}

					// If we couldn't get the playlist.
					else {

						// Send a broadcast so the activity can update its UI.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING; if the loader
						// failed without an exception the status is still LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, sourceFilename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}

			//
			// EXPAND
			//
			else if (ACTION_EXPAND.equals(action)) {

				// First set the status.
				setStatus(PlaylistStatus.EXPANDING);

				// Get the source playlist.
				final Playlist sourcePlaylist = currentPlaylist;
				// currentPlaylist is read once into a local so a later setCurrentPlaylist() cannot
				// swap the source mid-expansion.
				if (sourcePlaylist != null) {

					final String sourcePlaylistId = sourcePlaylist.id;

					// Get the resource ids used by the expander.
					int titlesResId = 0;
					int descsResId = 0;
					int dirsResId = 0;
					int filesResId = 0;
					String sourceFilename = null;
					boolean saveAfterExpanding = false;


					//
					// Get the resoruce ids from the intent extras.
					//
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// All four ids must name string-array resources; the default 0 is passed
					// straight to getStringArray().
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					dirsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					sourceFilename = intent.getStringExtra(EXTRA_FILENAME);

					//
					// Save the playlist after expanding?
					//
					if (!"".equals(sourceFilename)) {
						// A null filename passes this check, so saving may be requested with no
						// filename; savePlaylist() then reports ERROR_SAVING.
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					//
					// Cancelled before expanding.
					//
					Playlist newPlaylist = null;
					// A CANCEL that arrived while this intent was queued skips building the
					// expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;

						//
						// Run the expander.
						//
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {

							//
							// Get the expander.
							//
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

							//
							// Run the expander.
							//
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descsResId);
								final String[] dirs = resources.getStringArray(dirsResId);
								// The expander gets the source's metadata so the expanded playlist
								// keeps it.
								expander.path = sourcePlaylist.path;
								expander.language = sourcePlaylist.language;
								expander.author = sourcePlaylist.author;
								expander.version = sourcePlaylist.version;
								Playlist.PlaylistExpander expandedPlaylist = expander.expand(files, titles, descriptions, dirs);
								// The completed playlist, not the raw expansion, is what gets
								// stored and broadcast.
								newPlaylist = expandedPlaylist.build();
							}
						}
					}

					//
					// Update the status.
					//

					// The expander was cancelled.
					if ((expander != null) && expander.isCancelled()) {
						// Tested before newPlaylist, so a result produced after a cancel is
						// discarded.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);

						//
						// The expander successfully expanded the playlist.
						//
					} else if (newPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// Tell the service the source playlist has been expanded.
						AudioService.onPlaylistExpanded(sourcePlaylist);

						//
						// Send a broadcast so the activity can update its UI.
						//
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						//
						// Save after expanding
						//
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast; status then moves to SAVING and
							// on to SAVED or ERROR_SAVING with its own broadcast.
							savePlaylist(newPlaylist, sourceFilename);
						}

						//
						// The expander returned no playlist.
						//
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}

					//
					// There is no current playlist to expand.
					//
				} else {
					// No current playlist: nothing to expand, so neither filename nor id is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			//
			// SAVE
			//
			else if (ACTION_SAVE.equals(action)) {

				// First set the status.
				setStatus(PlaylistStatus.SAVING);

				// Get the source playlist.
				final Playlist sourcePlaylist = currentPlaylist;

				// Get the filename from the intent extra.
				final String sourceFilename = intent.getStringExtra(EXTRA_FILENAME);

				//
				// Save the playlist.
				//
				savePlaylist(sourcePlaylist, sourceFilename);
			}

			//
			// CANCEL
			//
			else if (ACTION_CANCEL.equals(action)) {
				// The cancel is handled in the onStartCommand() method.
			}
		}
	}


	/**
	 * Load the playlist in a background thread. Returns null if it was cancelled, failed, or is older than maxAgeMillisecs
	 * (a value of 0 or less disables the age check).
	 */
	private Playlist loadPlaylist(String sourceFilename, long maxAgeMillisecs) {

		Playlist returnedPlaylist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {

				// Time is taken before loading so the load's own duration is not counted as age.
				final long currentTimeMillis = System.currentTimeMillis();

				loader.load(this, sourceFilename);

				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or failed: leave the playlist null.
				} else {

					final long ageMillisecs = currentTimeMillis - loader.timestamp;
					// Example: lastModified 30 minutes ago gives an age of 1800000, accepted under
					// 86400000. A negative age (a timestamp in the future) also counts as stale.
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {

						setStatus(PlaylistStatus.STALE);

					} else {

						// Read only when fresh; a STALE result returns null and LOAD broadcasts
						// NOT_LOADED.
						returnedPlaylist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// Now we have a new playlist, so tell the service.
						AudioService.onPlaylistLoaded(returnedPlaylist);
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

		return returnedPlaylist;
	}

	/**
	 * Save the playlist to the given file and broadcast the result. On failure, set the status to ERROR_SAVING and broadcast an error.
	 */
	private void savePlaylist(Playlist playlist, String sourceFilename) {

		boolean error = false;
		if (playlist == null) {
			error = true;
		} else if (sourceFilename == null) {
			error = true;
		} else if ("".equals(sourceFilename)) {
			error = true;
		}

		if (!error) {

			setStatus(PlaylistStatus.SAVING);

			// The save reuses the loader field, so CANCEL and onDestroy() act on this object too.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			} else {

				try {

					// SAVED is reached only if save() returns without an IOException.
					loader.save(this, sourceFilename);

					//
					// Save the status and send a broadcast so the activity can update its UI.
					//
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, sourceFilename);
					broadcastManager.sendBroadcast(broadcastIntent);



				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}

		if (error) {
			// Covers both invalid arguments and a failed write.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(sourceFilename, null);
		}
	}


	/**
	 * Saves the status in shared preferences so that it can be read with getStatus().
	 */
	private void setStatus(PlaylistStatus newStatus) {

		// The field is set first because broadcastError() reads it for EXTRA_STATUS.
		status = newStatus;

		// Persist the status name to shared prefs.
		final SharedPreferences sharedPreferences = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio113940.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(KEY_STATUS, newStatus.name());
				// commit() writes synchronously, so getStatus() from other components sees the new
				// value as soon as this returns.
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * Converts the saved status string to the appropriate PlaylistStatus enum constant value.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		// This is the default value returned when no status is saved.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio113940.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(KEY_STATUS)) {
				// valueOf() throws if the stored name is not a PlaylistStatus constant; only
				// setStatus() writes this key here.
				status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Returns true if the playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so it reflects the last step reached even after the service
	 * instance is gone.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return "com.dalvitix.dev3.englishaudiobible.Audio113940.PlaylistManager.";
	}

	/**
	 * Convenience method for creating the correct LOAD intent, without a max age limit.
	 */
	static Intent createLoadIntent(android.content.Context context, String sourceFilename) {

		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio113940_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, sourceFilename);
		// 0 disables the age check; a LOAD intent without this extra defaults to 86400000 ms (24
		// hours).
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	/**
	 * Broadcasts an error carrying the current status.
	 */
	private void broadcastError(String sourceFilename, String sourcePlaylistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was last set, so callers must call setStatus() first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (sourceFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, sourceFilename);
		}
		if (sourcePlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
