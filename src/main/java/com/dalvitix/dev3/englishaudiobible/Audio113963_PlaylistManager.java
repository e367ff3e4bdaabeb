/*
 * Runs playlist work one request at a time on a background worker thread, driven by LOAD, EXPAND
 * and SAVE intents. LOAD reads a stored playlist through a loader and checks its age. EXPAND
 * builds a full playlist from the current one plus four string-array resources, and can save the
 * result. SAVE writes the current playlist to a file. Every outcome is recorded as a status, both
 * in a field and in private shared preferences, so other components can query it through the
 * static helpers. Results go out as local broadcasts, and the static current playlist is the state
 * passed between the three actions.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This background service loads a track listing from a file and turns it into a Playlist
 * based on the provided data.
 */
public class Audio113963_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives any one service instance. handleSuccess and handleExpanded set it, and
	 * EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. setStatus keeps it in step with the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader from the latest load or save; each call replaces it. It is kept so the
	 * cancel paths can mark it CANCELLED while it runs.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once the CANCEL action sets it, it stays true for this service instance, so any later LOAD
	 * or EXPAND handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audio113963_PlaylistManager() {
		super("Audio113963_PlaylistManager");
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
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a write in progress is not marked cancelled.
		// Work is only cancelled if it is still pending or running.
		if ((status != PlaylistStatus.SAVING) && (fileStore != null) && (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, on the main thread, because queued intents reach onHandleIntent
		// only after the current one finishes. Handling it here lets it flag the work that is
		// running now.
		if ((intent != null) && "com.dalvitix.dev3.englishaudiobible.Audio113963.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (fileStore != null) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// Every intent, CANCEL included, is still passed on and queued. In onHandleIntent, CANCEL
		// matches no branch and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio113963.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				// Without the extra, the limit is 86400000 ms, which is 24 hours. createLoadIntent
				// passes 0 instead, which turns off the age check.
				final long maxAgeMillis = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result. A playlist that was loaded before
					// the cancel was noticed is still reported as cancelled.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						handleSuccess(filename, playlist);
					} else {
						// Reached when nothing was cancelled but no playlist came back. The status
						// sent is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING if the loader failed.
						Intent broadcast = new Intent();
						broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio113963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113963.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so the rest of the expansion works on one
				// consistent input.
				final Playlist incompletePlaylist = currentPlaylist;
				if (incompletePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}
				// Kept apart so the error broadcasts below can still name the playlist.
				final String playlistId = incompletePlaylist.id;
				// Resource ids of four parallel string arrays: files, titles, descriptions and
				// track types. The expander combines them into tracks.
				final int fileArrayResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titleArrayResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionArrayResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypeArrayResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				// Saving happens only when the filename is not empty and the extra asks for it. A
				// missing filename gets through this check, but savePlaylist then reports
				// ERROR_SAVING.
				final boolean save = ("".equals(filename) ? false : intent.getBooleanExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, incompletePlaylist.id);
					return;
				} else if (incompletePlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.title);
						if (expander != null) {
							final String[] fileArray = resources.getStringArray(fileArrayResId);
							final String[] titleArray = resources.getStringArray(titleArrayResId);
							final String[] descriptionArray = resources.getStringArray(descriptionArrayResId);
							final String[] trackTypeArray = resources.getStringArray(trackTypeArrayResId);
							// Copies the playlist's non-track details so the expanded playlist
							// keeps them.
							expander.creator = incompletePlaylist.creator;
							expander.info = incompletePlaylist.info;
							expander.location = incompletePlaylist.location;
							expander.image = incompletePlaylist.image;
							expander.path = incompletePlaylist.path;
							expandedPlaylist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the old, incomplete playlist. Then handleExpanded
					// replaces currentPlaylist with the expanded one.
					AudioService.onPlaylistExpanded(incompletePlaylist);
					handleExpanded(expandedPlaylist);
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113963.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the data is
	 * fresh enough. Otherwise it returns null, with status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left at LOADING after a failed or cancelled load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				// The time is taken before loading, so time spent reading the file is not counted
				// in the age.
				final long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					long age = now - fileStore.timestamp;
					// Example: with a limit of 86400000 and a timestamp 3600000 ms before now, the
					// age is 3600000 and the playlist is accepted. A timestamp later than now
					// gives a negative age and counts as STALE. A limit of 0 or less accepts any
					// age.
					if ((maxAgeMillis <= 0) || (age >= 0 && age <= maxAgeMillis)) {
						result = fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Success broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
	 * filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore != null) {
				try {
					fileStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio113963.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus called from elsewhere sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio113963.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Reads the status from preferences, so callers without a reference to the service can check
	 * it. The value carries over between service instances, and the result is UNKNOWN only if
	 * nothing has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio113963.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The max age is set to 0, so the stored file is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113963.PlaylistManager.action.LOAD", null, context, Audio113963_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);	// Loads any age
		return intent;
	}

	/**
	 * currentPlaylist is set before the broadcast goes out, so receivers that call
	 * getCurrentPlaylist get the new playlist.
	 */
	private void handleSuccess(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio113963.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
			broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}

	/**
	 * Like handleSuccess, it publishes the playlist before broadcasting. The broadcast carries
	 * only the id, with no filename.
	 */
	private void handleExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio113963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}

	/**
	 * Sends the status field as it is when called, so every caller sets the status first. A null
	 * filename or id is simply left out of the broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio113963.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Shared by the action and broadcast names, so receivers can build filters from it. The extra
	 * keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev3.englishaudiobible.Audio113963.PlaylistManager.";
	}
}
