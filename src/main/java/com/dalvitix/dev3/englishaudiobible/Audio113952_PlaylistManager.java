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
 * Asynchronously loads, expands and saves audio playlists using IntentService threads.
 */
public class Audio113952_PlaylistManager extends IntentService {

	// Preference Keys
	private final static String STATUS = "STATUS";
	/**
	 * Status is kept in shared preferences so other components can read it through getStatus
	 * without binding to this service.
	 */
	private final static String PREF_NAME = "com.dalvitix.dev3.englishaudiobible.Audio113952.PlaylistManager";

	// Actions
	private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Extras
	private final static String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";

	// Broadcasts
	private final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Tracking
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This is only ever set by ACTION_CANCEL and nothing here clears it, so it stays set for the
	 * rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander builder;
	private LocalBroadcastManager 						broadcastManager;
		
	// The current playlist
	private static Playlist currentPlaylist;

	/**
	 * Constructs a new instance
	 */
	public Audio113952_PlaylistManager() {
		super("Audio113952_PlaylistManager");
	}

	/**
	 * Set the current global playlist
	 *
	 * @param p the playlist to set, or null to clear the current playlist
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel the loader if it is running
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null) {
				if (fileLoader.isPending() || fileLoader.isRunning()) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Cancel the builder if it is running
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Cancel?
		if (intent != null) {
			// Cancel is handled here because this runs on the main thread right away, while
			// onHandleIntent would queue it behind the task it is meant to stop.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued; its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handle the Intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Load playlist?
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Get the filename extra
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Get the max age extra
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// Load the playlist
				Playlist p = null;
				// A null or empty filename fails at once with ERROR_LOADING, without trying to
				// load anything.
				if (filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Was the task cancelled?
				if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Did we get a playlist?
				if (p != null) {
					broadcastPlaylistLoaded(p, filename);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			}

			// Expand task
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Get the playlist
				final Playlist src = currentPlaylist;
				if (src == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String srcId = src.id;

				// Get the extras
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, but savePlaylist then rejects it and
				// broadcasts ERROR_SAVING.
				final boolean save = (!"".equals(filename))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Expand the playlist
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, src.id);
					return;
				} else {
					final Resources res = getResources();
					if (res != null) {
						builder = new Playlist.PlaylistExpander(src.id, src.title);
						if (builder != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							// Carry the source playlist's settings over
							final Playlist.PlaylistExpander expander = builder;
							expander.currentIndex = src.getCurrentIndex();
							expander.currentPosition = src.currentPosition;
							expander.shuffleMode = src.shuffleMode;
							expander.repeatMode = src.repeatMode;
							expander.path = src.path;
							expandedPlaylist = expander
									.expand(files,
											titles,
											descriptions,
											trackTypes)
									.build();
						}
					}
				}

				// Was it cancelled?
				if ((builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcId);
					return;
				}

				// Did it expand?
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the source playlist before the broadcast replaces
					// currentPlaylist with the expanded one.
					AudioService.onPlaylistExpanded(src);
					broadcastPlaylistExpanded(expandedPlaylist);
					// The save runs after the broadcast, so currentPlaylist already holds the
					// expanded playlist.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, srcId);
					return;
				}
			}

			// Save playlist
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Get the current playlist
				final Playlist p = currentPlaylist;

				// Get the extras
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save the playlist
				savePlaylist(p, filename);
			}

			// Cancel? (handled in onStartCommand)
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Load a playlist on a worker thread
	 *
	 * @param filename filename
	 * @param maxAge   max age in milliseconds
	 * @return the playlist
	 */
	private Playlist loadPlaylist(String filename, final long maxAge) {
		Playlist p = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// The time is taken before loading so the load's own duration is not counted in
				// the age.
				final long now = System.currentTimeMillis();
				fileLoader.load(this, filename);

				// Successful loading?
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					// Stale?
					final long age = now - fileLoader.timestamp;
					// A maxAge of 0 or less disables the check, and a timestamp in the future
					// counts as stale. For example, with maxAge 86400000 and a file saved 25 hours
					// ago, age 90000000 is over the limit, so the status is STALE and p stays
					// null.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}

					// Fresh enough; get the playlist
					else {
						p = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			}

			// File not found
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}

			// Error loading playlist
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Save a playlist on a worker thread
	 *
	 * @param p        the playlist
	 * @param filename the filename
	 */
	private void savePlaylist(final Playlist p, final String filename) {

		// Make sure we have a filename and playlist to work with
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// The loader that wraps the playlist lives in fileLoader so onDestroy can see the save
			// is running.
			fileLoader = new Playlist.PlaylistLoader(p);
			if (fileLoader == null) return;

			try {
				// Save the playlist
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast the fact that the playlist has been saved
				broadcastPlaylistSaved(filename);

				// Returning here skips the failure handling below; every path that falls through
				// counts as an error.
				return;
			}

			// Error saving playlist
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Create an Intent to load a playlist
	 *
	 * @param callingContext the calling Context
	 * @param filename       filename
	 * @return the Intent
	 */
	static Intent createLoadIntent(Context callingContext, String filename) {
		Intent i = new Intent(
				ACTION_LOAD,
				null,
				callingContext,
				Audio113952_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the staleness check, so any existing file is accepted.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}

	/**
	 * @return the action prefix used by this class
	 */
	public static String getActionPrefix() {
		// Every action and broadcast name starts with this prefix; receivers must filter on the
		// same strings.
		return "com.dalvitix.dev3.englishaudiobible.Audio113952" + ".PlaylistManager.";
	}

	/**
	 * Get the current status
	 *
	 * @param ctx Context
	 * @return the status
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name is no longer an enum
				// constant.
				result = PlaylistStatus
						.valueOf(settings.getString(STATUS,
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Check if we are currently expanding a playlist
	 *
	 * @param ctx Context
	 * @return true if expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if we are currently loading or expanding a playlist
	 *
	 * @param ctx Context
	 * @return true if loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus s = getStatus(ctx);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if we are currently saving or expanding a playlist
	 *
	 * @param ctx Context
	 * @return true if saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus s = getStatus(ctx);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Set the current status
	 *
	 * @param status the status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first so the broadcasts that follow report this status. commit() writes
		// synchronously, so getStatus sees it at once.
		this.status = status;
		final SharedPreferences settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast a playlist loaded message
	 *
	 * @param p        the playlist that was loaded
	 * @param filename the file name
	 */
	private void broadcastPlaylistLoaded(Playlist p, String filename) {

		// Make sure we have a playlist object
		if (p != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// This is assigned before sending so receivers that call getCurrentPlaylist get the
			// new playlist.
			currentPlaylist = p;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcast a playlist not loaded message
	 *
	 * @param filename the file name
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts a playlist expanded message
	 *
	 * @param p the expanded playlist
	 */
	private void broadcastPlaylistExpanded(Playlist p) {

		// Make sure we have a playlist object
		if (p != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = p;
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcasts a playlist saved message
	 *
	 * @param filename the filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts an error broadcast
	 *
	 * @param filename   the filename
	 * @param playlistId the playlist ID
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// These extras are added only when non-null, so receivers must handle their absence.
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
