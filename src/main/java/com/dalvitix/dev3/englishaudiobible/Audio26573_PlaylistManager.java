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
 * Helper class for managing Playlist objects.<br>
 * 1) Can load them from disk via the PlaylistLoader class.<br>
 * 2) Can expand them via the PlaylistExpander class.<br>
 */
public class Audio26573_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts start with PM_PREFIX, but extras use the different EXTRA_PREFIX.
	 * Senders and receivers must use these constants rather than rebuilding the strings.
	 */
	private static final String PM_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio26573.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.";

	private static final String ACTION_LOAD = PM_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PM_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PM_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PM_PREFIX + "action.CANCEL";

	private static final String BROADCAST_ERROR = PM_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PM_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PM_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PM_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PM_PREFIX + "broadcast.PLAYLIST_SAVED";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// Unique string for referencing the shared preferences file for storing the playlist manager's status
	private static final String PLAYLIST_MANAGER_PREFS = "com.dalvitix.dev3.englishaudiobible.Audio26573.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// Member variables
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	// Setter/getter for the current playlist
	private static Playlist currentPlaylist;
	/**
	 * The playlist is static, so it outlives any one service instance and can be read by other
	 * components without binding. broadcastResult also replaces it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, so they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	@Override
	public void onCreate() {
		super.onCreate();

		// Get the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * IntentService needs a no-argument constructor; the string names its worker thread.
	 */
	public Audio26573_PlaylistManager() {
		super("Audio26573_PlaylistManager");
	}

	@Override
	public void onDestroy() {

		// If the loader is running and not busy saving, signal cancelling.
		if (status != PlaylistStatus.SAVING) {
			// During a save the loader is the one writing the file, so it is left to finish rather
			// than being stopped mid-write.
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// If the expander is running, cancel it
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Handle cancel command
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel is handled here on the main thread because onHandleIntent runs queued intents
			// one at a time. A cancel queued there would wait until the running load or expand had
			// ended. The flag is never cleared, so later intents handled by this instance report
			// as cancelled.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}

		// The cancel intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Null check the intent
		if (intent == null)
			return;

		// Handle load command
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String manifest = intent.getStringExtra(EXTRA_FILENAME);
			// The default is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			// Without a file name nothing is loaded; ERROR_LOADING is broadcast with no filename
			// extra.
			if (manifest == null || "".equals(manifest)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(manifest, null);
				return;
			}

			// Load the playlist
			Playlist playlist = loadPlaylist(manifest, maxAgeMillis);

			// If cancelled, do not do anything
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				// Cancellation wins, so even a successfully loaded playlist is dropped and only an
				// error goes out.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(manifest, null);
				return;
			}

			// If we loaded a playlist, send the playlist loaded message
			if (playlist != null) {
				// This also makes the loaded playlist the current one.
				broadcastResult(BROADCAST_PLAYLIST_LOADED, manifest, playlist);
			}
			// If we couldn't load a playlist, return the status (not found, broken file, stale playlist, etc)
			else {

				// Send the playlist not loaded message
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status is whatever loadPlaylist left, such as NOT_FOUND, STALE or
				// ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, manifest);
				broadcastManager.sendBroadcast(broadcast);
			}
		}

		// Handle expand command
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expand the loaded playlist
			Playlist unexpandedPlaylist = currentPlaylist;
			// Expanding needs a current playlist from an earlier load or from setCurrentPlaylist.
			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = unexpandedPlaylist.id;
			Playlist expandedPlaylist;

			// Get the intent arguments
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String manifest = intent.getStringExtra(EXTRA_FILENAME);
			// A null manifest passes this test; savePlaylist then refuses it and reports
			// ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(manifest) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// If cancelled, do not do anything
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				expandedPlaylist = null;
				return;
			} else {

				// Prepare to expand playlist
				expandedPlaylist = null;
				Resources resources = getResources();
				if (resources != null) {
					// It is kept in the field so onStartCommand and onDestroy can cancel it while
					// expand() runs.
					expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
					if (expander != null) {

						// Get resource string arrays
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Configure playlist expander
						expander.artist = unexpandedPlaylist.artist;
						expander.album = unexpandedPlaylist.album;
						expander.genre = unexpandedPlaylist.genre;
						expander.artworkUrl = unexpandedPlaylist.artworkUrl;
						expander.path = unexpandedPlaylist.path;

						// Expand the playlist
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// If cancelled, do not do anything
			if (expander != null && expander.isCancelled()) {
				// The expander's own flag is checked first, so a cancel that arrives during
				// expand() discards any result.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(unexpandedPlaylist);
				if (expandedPlaylist != null) {

					// Send the playlist expanded message
					broadcastResult(BROADCAST_PLAYLIST_EXPANDED, null, expandedPlaylist);
				}

				// Save the now-expanded playlist to disk if asked to do so
				if (saveAfterExpanding) {
					// Saving comes after the expanded broadcast, so receivers see EXPANDED before
					// the status moves to SAVING and then SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, manifest);
				}
			} else {

				// Set status
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}

		// Handle save command
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Get the intent arguments
			final Playlist playlist = currentPlaylist;
			// This saves whatever playlist is current; if there is none, the result is
			// ERROR_SAVING.
			final String manifest = intent.getStringExtra(EXTRA_FILENAME);

			// Save the playlist
			savePlaylist(playlist, manifest);
		}

		// Handle cancel command
		// Cancelling is handled in onStartCommand().
		else if (ACTION_CANCEL.equals(action)) {
		}
	}

	// Load the playlist file, checking its age
	private Playlist loadPlaylist(final String manifest, final long maxAgeMillis) {

		// Do the loading
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward its age.
				final long pretestTimeMillis = System.currentTimeMillis();
				loader.load(this, manifest);
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Check for stale playlist
					final long ageMillis = pretestTimeMillis - loader.timestamp;
					// A maxAge of 0 or less skips the check. A timestamp in the future gives a
					// negative age and counts as stale. For example, with the default, a file
					// written 25 h earlier is 90,000,000 ms old and is STALE.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The service is notified only for fresh playlists.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so its catch must stay first
				// to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Save the given playlist to disk
	private void savePlaylist(final Playlist playlist, final String manifest) {
		boolean completed = false;
		if (playlist != null && manifest != null && !"".equals(manifest)) {
			setStatus(PlaylistStatus.SAVING);
			// Reusing the loader field for saving is what lets onDestroy recognise an active save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, manifest);
					completed = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (completed) {
			setStatus(PlaylistStatus.SAVED);

			// Send the playlist saved message
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, manifest);
			broadcastManager.sendBroadcast(broadcast);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(manifest, null);
		}
	}

	// Set and write out the status
	private void setStatus(final PlaylistStatus status) {
		// The field is set first because broadcastError and the not-loaded broadcast read it.
		this.status = status;
		// Mode 0 is MODE_PRIVATE. commit() writes synchronously, so readStatus in another
		// component sees the new value at once.
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor buffer = prefs.edit();
			if (buffer != null) {
				buffer.putString(PREF_STATUS, status.name());
				buffer.commit();
			}
		}
	}

	// Read the status
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		// A missing key gives UNKNOWN; a stored name not in PlaylistStatus makes valueOf throw.
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String prefStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(prefStatus);
		}
		return status;
	}

	// True if playlist manager expanding a playlist
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// True if playlist manager is loading/expanding a playlist
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// True if playlist manager is saving/expanding a playlist
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Create an intent that loads a playlist regardless of its age
	static Intent createLoadIntent(Context context, String manifest) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio26573_PlaylistManager.class);
		if (intent != null) {
			intent.putExtra(EXTRA_FILENAME, manifest);
			// A max age of 0 turns off the staleness check in loadPlaylist.
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		}

		return intent;
	}

	// Broadcast error
	private void broadcastError(final String manifest, final String playlistId) {

		// Send the error message
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus before this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (manifest != null) {
			broadcast.putExtra(EXTRA_FILENAME, manifest);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	// Broadcast a Playlist loaded/expanded message
	private void broadcastResult(final String action, final String manifest, final Playlist playlist) {

		// Send the playlist message
		if (playlist != null) {

			// Configure the intent
			final Intent broadcast = new Intent();
			broadcast.setAction(action);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			// Keep the playlist as the current one
			currentPlaylist = playlist;

			// Configure the message
			if (manifest != null) {
				broadcast.putExtra(EXTRA_FILENAME, manifest);
			}
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			// Send the message
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	// Get prefix of all Intent actions
	public static String getActionPrefix() {
		// Broadcast and intent actions start with this prefix; extra keys do not.
		return PM_PREFIX;
	}
}
