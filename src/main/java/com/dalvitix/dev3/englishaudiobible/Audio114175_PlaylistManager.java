/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The resulting playlist is kept in a static
 * field that other classes read through getPlaylist. Each stage change is written to private
 * shared preferences, so the static status helpers can report progress without holding the
 * service. A cancel intent is caught on the main thread in onStartCommand, which sets volatile
 * flags that the worker checks before it broadcasts success. An expand request can go straight on
 * to a save in the same worker pass.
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

public class Audio114175_PlaylistManager extends IntentService
{
	/**
	 * Actions and outgoing broadcast names share this prefix; getActionPrefix exposes it so
	 * receivers can match the broadcast actions.
	 */
	private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio114175.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio114175.PlaylistManager";
	
	// Intent extras
	private static final String EXTRA_PREFIX = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_STALENESS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RESID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// Singleton access to the loaded playlist
	private static Playlist loadedPlaylist;
	/**
	 * Shared by every caller with no locking; the worker replaces it only after a successful load
	 * or expand.
	 */
	static void setPlaylist (Playlist playlist) { loadedPlaylist = playlist; }
	static Playlist getPlaylist () { return loadedPlaylist; }
	public static String getActionPrefix () { return ACTION_PREFIX; }

	/**
	 * These are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;		// True if the user has cancelled the load/expand/save operation
	private volatile Playlist.PlaylistLoader playlistStore;	// Responsible for saving and loading
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
	 * broadcast send its name, so it must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Audio114175_PlaylistManager ()
	{
		super("Audio114175_PlaylistManager");
	}
	
	/**
	 * A staleness of 0 makes loadPlaylist skip the age check, so this intent accepts a saved
	 * playlist of any age. An intent without the extra gets the one-day default instead.
	 */
	public static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio114175_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_STALENESS, (long) 0);
		return intent;
	}
	
	@Override public void onCreate () {
		super.onCreate();
		// Created before any intent is delivered, because every result path, including the error
		// paths, sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	// When the service is destroyed, cancel any processing
	@Override public void onDestroy () {
		// During a save the store is left alone and is not marked cancelled. A load or an expand
		// that is still pending or running is cancelled when the service goes away.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	// A cancel request is handled immediately instead of being queued behind the running work
	@Override public int onStartCommand (Intent intent, int flags, int startId) {
		// Cancel runs here on the main thread, so it reaches work that onHandleIntent is running
		// right now. Then stopSelf ends the service once the queue drains.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still handed to super, so it is also queued, and onHandleIntent
		// then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_STALENESS, 86400000L);

				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING, and the file is never
				// read.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Final sanity check before broadcasting success
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					// Reached when the service flag, the loader or the expander is cancelled. The
					// cancel is broadcast as an error, not as a not-loaded result.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast goes out, so a receiver
						// that calls getPlaylist sees the new playlist.
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// A null playlist can mean STALE, NOT_FOUND or ERROR_LOADING. The status name
					// tells receivers which case it was.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// This local copy shadows the static field of the same name, which is why the
				// static field is later assigned through the class name.
				final Playlist loadedPlaylist = getPlaylist();
				String loadedPlaylistId = null;
				if (loadedPlaylist != null) {
					loadedPlaylistId = loadedPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, loadedPlaylistId);
					return;
				}

				// Each array resource id comes from the intent and defaults to 0 when the extra is
				// missing.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename still reads the flag, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

				// Expand the playlist
				if (cancelled) {
					// A cancel that arrives before expansion starts is reported without building
					// an expander.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, loadedPlaylist.id);
					return;
				}
				else if (loadedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Set up the expander
						playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						if (playlistExpander != null) {
							// The four arrays are passed to expand in this order: files, titles,
							// descriptions, track types.
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander copies the loaded playlist's URLs, description and
							// path, so the expanded playlist keeps them.
							playlistExpander.tracksUrl = loadedPlaylist.tracksUrl;
							playlistExpander.description = loadedPlaylist.description;
							playlistExpander.baseUrl = loadedPlaylist.baseUrl;
							playlistExpander.imageUrl = loadedPlaylist.imageUrl;
							playlistExpander.path = loadedPlaylist.path;
							playlist = playlistExpander
									.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// Final sanity check before broadcasting success
				if ((playlistExpander != null && playlistExpander.isCancelled())) {
					// This catches a cancel that came in while expand ran: onStartCommand or
					// onDestroy cancels the expander from another thread.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, loadedPlaylistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(loadedPlaylist);
					// Set the new playlist
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Class-qualified because the local variable loadedPlaylist hides the
						// static field.
						Audio114175_PlaylistManager.loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// If necessary, save the playlist after expanding
					if (saveAfterExpanding) {
						// The save runs on the same worker pass after the expanded broadcast, so
						// status goes from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, loadedPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is held at the moment. If no playlist is loaded, or the
				// filename is null or empty, the result is ERROR_SAVING and an error broadcast.
				savePlaylist(getPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the playlist only when it loaded, was not cancelled or failed, and is fresh. In
	 * every other case it returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or
	 * left unchanged.
	 */
	private Playlist loadPlaylist (String filename, long expectedPlaylistExpiryMilliSecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before load, so the time spent reading the file does not count
				// toward the playlist's age.
				long currentTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					boolean isPlaylistFresh = true;
					// expiry <= 0 means ignore expiration date
					if (expectedPlaylistExpiryMilliSecs > 0) {
						// Example: with a max age of 86,400,000 ms and a stored timestamp
						// 90,000,000 ms old, the difference exceeds the limit and the result is
						// STALE. A timestamp 5,000 ms in the future gives -5,000, which is also
						// STALE.
						long difference = currentTime - playlistStore.timestamp;
						// Too old, or timestamp in the future
						if (difference > expectedPlaylistExpiryMilliSecs || difference < 0)
							isPlaylistFresh = false;
					}
					if (isPlaylistFresh == false) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// AudioService is told only about a fresh playlist, and only after the
						// status is FRESH.
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is kept apart from other read errors, so receivers can tell
				// NOT_FOUND from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A new loader that wraps the playlist replaces playlistStore. From then on, onDestroy treats
	 * it as a save and does not cancel it.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				// Success returns here. Every other path, including an IOException or bad input,
				// falls through to ERROR_SAVING and an error broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// Updates our current status and persists it in the shared preferences
	private void setStatus (PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a getStatus call right after it reads the new
				// value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet. Otherwise it gives the last stage recorded
	 * by any instance of the service.
	 */
	static PlaylistStatus getStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding (ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sends the current status name, plus the filename and playlist id only when they are
	 * non-null. Callers set the failing status first.
	 */
	private void broadcastError (String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
