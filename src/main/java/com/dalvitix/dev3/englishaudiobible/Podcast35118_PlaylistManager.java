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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast35118_PlaylistManager extends IntentService {
	/**
	 * The current loaded / expanded playlist
	 */
	private static Playlist playlist;

	/**
	 * Used for reading and writing playlist files
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Expands a playlist
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Whether the operation was cancelled
	 */
	private volatile boolean cancelled;

	/**
	 * The broadcaster
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * The current / last status
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IntentService hands queued intents one at a time to a single worker thread, so load, expand
	 * and save never run at the same time within one instance.
	 */
	public Podcast35118_PlaylistManager() {
		super("Podcast35118_PlaylistManager");
	}

	/**
	 * Static, so the loaded playlist outlives the service instance, which stops once its queue is
	 * empty. It is written from the worker thread and read by other components.
	 */
	static void setPlaylist(final Playlist playlist) {
		Podcast35118_PlaylistManager.playlist = playlist;
	}

	static Playlist getPlaylist() {
		return Podcast35118_PlaylistManager.playlist;
	}

	/**
	 * Gets the prefix used in all Intent actions
	 *
	 * @return the prefix for as static variable of this class
	 */
	public static String getActionPrefix()
	{
		return Podcast35118_PlaylistManager.ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get the broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is spared only while SAVING, so a write that has already started is not marked
	 * cancelled. The expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// Cancel the loader unless the playlist is being saved
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Cancel the expander
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		// Call the base
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while
	 * onHandleIntent is still busy with an earlier intent. This is why the fields read by the
	 * worker are volatile.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Podcast35118_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancel any task
				cancelled = true;

				// Cancel the loader
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Cancel the expander
				if (expander != null) {
					expander.cancel();
				}

				// Stop service
				stopSelf();
			}
		}

		// CANCEL is still passed to the base and queued; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
			final String action = intent.getAction();
	        if (Podcast35118_PlaylistManager.ACTION_LOAD.equals(action)) {
		        // Set status
		        setStatus(PlaylistStatus.LOADING);

				// Load arguments
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86400000 ms, which is 24 hours. createLoadIntent always sends 0,
				// which loadPlaylist treats as no age limit.
				final long maxFresh = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// Validate arguments
				if (filename == null || "".equals(filename)) {
					// A missing or empty filename fails before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the playlist
				final Playlist playlistNew = loadPlaylist(filename, maxFresh);

				// Make sure we weren't cancelled and no other tasks are running
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// This is checked after the read, so a cancel that arrives mid-read reports
					// CANCELLED_LOADING instead of publishing the playlist.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

		        // If the playlist was loaded
		        if (playlistNew != null) {
			        broadcastInitialExpandNeeded(playlistNew, filename);
		        } else {
			        // Broadcast that the playlist wasn't loaded
			        Intent in = new Intent();
			        in.setAction(Podcast35118_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
			        in.addCategory(Intent.CATEGORY_DEFAULT);
			        // Here status holds why nothing was loaded: NOT_FOUND, STALE or ERROR_LOADING,
			        // or LOADING when the read was cancelled or failed.
			        in.putExtra(EXTRA_STATUS, status.name());
			        in.putExtra(EXTRA_FILENAME, filename);
			        broadcaster.sendBroadcast(in);
		        }
	        }
			else if (Podcast35118_PlaylistManager.ACTION_EXPAND.equals(action)) {
		        // Set status
		        setStatus(PlaylistStatus.EXPANDING);

				// The original playlist
		        final Playlist playlistOld = Podcast35118_PlaylistManager.getPlaylist();
		        // Expansion works on the playlist stored by an earlier load and fails without one.
		        if (playlistOld == null) {
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, null);
			        return;
		        }

		        // The old playlist id
		        String playlistId = playlistOld.id;

				// Load arguments
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// All four ids must be supplied. getStringArray throws Resources.NotFoundException
				// for an id that doesn't exist, such as the default 0.
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// A null filename still gives save=true when saving is requested; savePlaylist
				// then rejects it with ERROR_SAVING.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If there's an empty filename, don't save
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Load the new playlist
				Playlist playlistNew = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistOld.id);
					return;
				}
				else if (playlistOld != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Get the expander
						expander = new Playlist.PlaylistExpander(playlistOld.id, playlistOld.title);

						// Expand the playlist
						if (expander != null) {
							// The new expander takes the id and title of the old playlist, and the
							// four location fields are copied over before expand().
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							final Playlist.PlaylistExpander playlistExpander = expander;
							playlistExpander.baseUrl = playlistOld.baseUrl;
							playlistExpander.path = playlistOld.path;
							playlistExpander.activityClassName = playlistOld.activityClassName;
							playlistExpander.localDirectory = playlistOld.localDirectory;
							playlistExpander.remoteDirectory = playlistOld.remoteDirectory;
							playlistExpander.downloadMedia = playlistOld.downloadMedia;
							playlistNew = playlistExpander
									.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// Make sure we weren't cancelled
				if (expander != null && expander.isCancelled()) {
					// This is checked after expand(), so a cancel during expansion keeps the old
					// playlist stored and nothing is saved.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// If we successfully loaded the new playlist
				if (playlistNew != null) {
					// Set status
					setStatus(PlaylistStatus.EXPANDED);

					// Notify the audio service
					AudioService.onPlaylistExpanded(playlistOld);

					// Broadcast that the playlist was expanded
					if (playlistNew != null) {
						// The audio service was notified with the old playlist, and the static one
						// is replaced only after that.
						Intent in = new Intent();
						in.setAction(Podcast35118_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						in.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers calling
						// getPlaylist() get the expanded playlist.
						Podcast35118_PlaylistManager.setPlaylist(playlistNew);
						in.putExtra(EXTRA_PLAYLIST_ID, playlistNew.id);
						broadcaster.sendBroadcast(in);
					}

					// Save the playlist?
					if (save) {
						// Runs after the expanded broadcast, so status moves on from EXPANDED to
						// SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(playlistNew, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
	        }
			else if (Podcast35118_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Set status
				setStatus(PlaylistStatus.SAVING);

				// Load arguments
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save the playlist
				savePlaylist(Podcast35118_PlaylistManager.getPlaylist(), filename);
			}
			else if (Podcast35118_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
        }
	}

	/**
	 * Loads a playlist from the given file if it is fresh enough
	 * @param filename The file to read the playlist from
	 * @param maxAge The maximum age, in milliseconds, that a playlist can be and still be considered 'fresh'
	 * @return The loaded playlist, or null if it wasn't loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// A cancelled or failed read returns null without changing status, which then stays
		// LOADING.
		Playlist playlistNew = null;

		// Read data from local storage
		loader = new Playlist.PlaylistLoader();
		// Kept in a field so onStartCommand and onDestroy can cancel the read.
		if (loader != null) {
			// The time is taken before the read, so the read's own duration doesn't add to the
			// playlist's age.
			try {
				// Record the current time
				final long nowTime = System.currentTimeMillis();

				// Read the file
				loader.load(this, filename);

				// If not cancelled and not failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check the age of the playlist
					final long age = nowTime - loader.timestamp;
					// maxAge <= 0 means no limit. A timestamp in the future gives a negative age,
					// which counts as stale. Example: maxAge 86400000 and a file written 25 h ago
					// gives age 90000000, which is STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlistNew = loader.getPlaylist(this);
						// Set the status
						setStatus(PlaylistStatus.FRESH);
						// Notify the audio service
						AudioService.onPlaylistLoaded(playlistNew);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught before the general
				// case.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Return the loaded playlist
		return playlistNew;
	}

	/**
	 * Save the given playlist to the given filename
	 * @param playlist The playlist
	 * @param filename The filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Validate arguments
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
				return;
		}

		// Set status
		setStatus(PlaylistStatus.SAVING);

		// Create a loader for the given playlist
		loader = new Playlist.PlaylistLoader(playlist);
		// Replacing the loader field means a cancel now targets this write.
		if (loader == null) {
			return;
		}

		// Try to save the playlist to the given filename
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast that we saved the playlist
			Intent in = new Intent();
			in.setAction(Podcast35118_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			in.addCategory(Intent.CATEGORY_DEFAULT);
			in.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(in);
			return;
		}
		catch (IOException e) {
			// Falls through to the error status and broadcast below.
			e.printStackTrace();
		}

		// Saving failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status
	 *
	 * @param status The new status
	 */
	private void setStatus(final PlaylistStatus status) {
		// Each change is stored with a synchronous commit(), so getStatus() sees it from any
		// component, even after this service has stopped.
		this.status = status;

		// Save the status in preferences
		final SharedPreferences sp = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Gets the current loading status
	 *
	 * @param context A context
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads preferences rather than the field, so it works when no service instance exists. It
		// returns the last status written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Get the status from preferences
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		// Return the status
		return status;
	}

	/**
	 * Get whether a playlist is curently expanding or not
	 *
	 * @return Whether a playlist is curently expanding or not
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		// Return the status
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get whether a playlist is currently loading or expanding or not
	 *
	 * @return Whether a playlist is currently loading or expanding or not
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		// Return the status
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get whether a playlist is currently saving or expanding or not
	 *
	 * @return Whether a playlist is currently saving or expanding or not
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		// Return the status
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Add the parameters to load a playlist file
	 *
	 * @param context The current context
	 * @param filename The filename to get the playlist from
	 *
	 * @return An intent to load a playlist
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// maxAge 0 turns off the freshness check, so this intent loads a file of any age.
		Intent in = new Intent(Podcast35118_PlaylistManager.ACTION_LOAD, null, context, Podcast35118_PlaylistManager.class);
		in.putExtra(EXTRA_FILENAME, filename);
		in.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return in;
	}

	/**
	 * Broadcast an error
	 *
	 * @param filename (Optional) The name of the file being loaded
	 * @param playlistId (Optional) The id of the playlist being expanded
	 */
	private void broadcastError(final String filename, final String playlistId) {
	    // Broadcast the error
	    Intent in = new Intent();
	    in.setAction(Podcast35118_PlaylistManager.BROADCAST_ERROR);
	    in.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status name tells receivers which step failed. Filename and id are added only when
	    // known.
	    in.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			in.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
	    broadcaster.sendBroadcast(in);
    }


	/**
	 * The prefix used in all Intent actions
	 */
	private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Podcast35118.PlaylistManager.";

	/**
	 * A prefix used in all Broadcast actions
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";

	/**
	 * A prefix used in all Intent extras
	 */
	private static final String EXTRA_PREFIX = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.";

	/**
	 * Loads a playlist from the given filename
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";

	/**
	 * Expands the current playlist, optionally saving it afterwards
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";

	/**
	 * Saves the playlist under the given filename
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";

	/**
	 * Cancels any operation
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

	/**
	 * Broadcast when an error occurred while attempting to load, expand or save a playlist
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

	/**
	 * Broadcast when a playlist is loaded
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";

	/**
	 * Broadcast when a playlist could not be loaded
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast when a playlist has been expanded
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";

	/**
	 * Broadcast when a playlist has been saved
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";

	/**
	 * Extra keys use EXTRA_PREFIX, which differs from ACTION_PREFIX, so senders must use these
	 * constants.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

	/**
	 * Preference key of the saved status
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Name of the file used to save the playlist manager state
	 */
	private static final String SHARED_PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	/**
	 * Notify listeners that a playlist has been loaded
	 */
	private void broadcastInitialExpandNeeded(final Playlist playlist, final String filename) {
		// A null playlist sends nothing and leaves the stored playlist unchanged.
		if (playlist != null) {
			Intent in = new Intent();
			in.setAction(Podcast35118_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			in.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is stored before the broadcast, so receivers can read it at once.
			Podcast35118_PlaylistManager.setPlaylist(playlist);
			in.putExtra(EXTRA_FILENAME, filename);
			in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(in);
		}
	}

}
