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
 * An IntentService that loads, expands and saves the playlist and reports the
 * results (LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR) as local broadcasts.
 * The current status is also kept in shared preferences.
 */
public class Audio34202_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives this service instance and is shared with callers; it is
	 * replaced by setPlaylist and by the loaded and expanded broadcasts.
	 */
	private static Playlist playlist; // current playlist
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader; // for loading from and saving to disk
	private volatile Playlist.PlaylistExpander expander; // for expanding from resources
	/**
	 * Once true, it stays true for this instance, so later LOAD or EXPAND work in the same
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled; // set by the cancel action

	private LocalBroadcastManager broadcaster;

	public Audio34202_PlaylistManager() {
		super("Audio34202_PlaylistManager");
	}

	static void setPlaylist(Playlist p) {
		Audio34202_PlaylistManager.playlist = p;
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Called when the service is created. Gets the LocalBroadcastManager used
	 * to send the results.
	 */
	@Override
	public void onCreate() {
		// The broadcast methods use broadcaster without a null check, so it must be set before any
		// intent is handled.
		super.onCreate();

		// Get an instance of the support library local broadcastmanager to use
		// when broadcasting to Audio.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the service is destroyed. If we're loading or expanding, tell
	 * the worker to abort.
	 */
	@Override
	public void onDestroy() {
		// A running save is not interrupted
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// An expander left from an earlier EXPAND is cancelled here too, whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		// Stop the service
		super.onDestroy();
	}

	/**
	 * Handles the cancel action right away, before the queued work reaches
	 * onHandleIntent.
	 * 
	 * @param intent
	 *            The intent containing the command.
	 * @param flags
	 * @param startId
	 * @return An appropriate return code
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL can flag a load or
		// expansion that is already running on the worker.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which repeats the cancel on any pending
				// or running worker.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * handle other commands, usually sent as Intents.
	 * 
	 * @param intent
	 *            Describes the desired action
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist result = null;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.action.LOAD"
					.equals(action)) {
				// On the 'load playlist' intent, load from the file
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 h, used only when the extra is absent; createLoadIntent sends
				// 0, which skips the age check.
				long maxReferenceAge = intent
						.getLongExtra(
								"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L); // default to 1 day
				// A null or empty name is reported as ERROR_LOADING without touching storage.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Cancellation is checked after the load returns and wins over any result,
					// even a loaded playlist.
					result = loadPlaylist(filename, maxReferenceAge);
					// Broadcast the results of this loading operation
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						// A null result covers STALE, NOT_FOUND and ERROR_LOADING, and a cancelled
						// or failed load; the NOT_LOADED broadcast carries the status so receivers
						// can tell them apart.
						broadcastPlaylistLoaded(filename, result);
					} else
						broadcastPlaylistNotLoaded(filename);
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.action.EXPAND"
					.equals(action)) {
				// On the 'expand playlist' intent, expand
				setStatus(PlaylistStatus.EXPANDING);
				// Work from a local copy so a setPlaylist call made during expansion does not
				// change what is expanded.
				Playlist original = playlist;
				if (original != null) {
					// Kept so error broadcasts can name the playlist even when expansion fails.
					String newId = original.id;
					int filesResId = intent.getIntExtra(
							"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
							.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					Playlist expandedPlaylist = null;
					// If cancelled before expansion, we return a null result
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					}
					// If there is an original playlist, expand it
					else if (original != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(original.id,
									original.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);

								expander.author = original.author;
								expander.language = original.language;
								expander.version = original.version;
								expander.publisher = original.publisher;
								expander.path = original.path;
								expandedPlaylist = expander
										.expand(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}
					// If we did indeed get a successful result, notify Audio, then
					// save if necessary
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the original playlist; the static playlist becomes the
						// expanded one only in the broadcast that follows.
						AudioService.onPlaylistExpanded(original);
						// Broadcast that the playlist was successfully expanded
						if (expandedPlaylist != null)
							broadcastPlaylistExpanded(expandedPlaylist);
						// Save the expanded playlist, if instructed to do so;
						// this will also broadcast that the playlist has been
						// saved
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					// If the result is null, expanding failed
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, newId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.action.SAVE"
					.equals(action)) {
				// On the 'save playlist' intent, do what's necessary to save
				// the playlist
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever the static playlist holds; if it is null, the result is
				// ERROR_SAVING.
				Playlist toSave = playlist;
				String filename = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				savePlaylist(toSave, filename);
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only if the load was neither cancelled nor failed and passed the age
	 * check. Otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with LOADING
	 * left in place when the load was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxReferenceAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				final long now = System.currentTimeMillis();
				boolean freshEnough = true;

				loader.load(this, filename);
				// For the loading to succeed, we must not be cancelled and
				// must not have failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// If we want to check ages...
					if (maxReferenceAge > 0) {
						// The playlist is fresh enough if its timestamp lies
						// between maxReferenceAge milliseconds ago and now
						long deltaInMI = now - loader.timestamp;
						// Example: with a limit of 86400000 and a timestamp 3600000 ms old, delta
						// is 3600000, so the playlist is fresh; a timestamp in the future gives a
						// negative delta and counts as stale.
						if (deltaInMI >= 0 && deltaInMI <= maxReferenceAge)
							freshEnough = true;
						else
							freshEnough = false;
					}
					if (freshEnough) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Called before the broadcast makes result the static playlist.
						AudioService.onPlaylistLoaded(result);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}

		return result;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast; success returns early.
	 */
	private void savePlaylist(Playlist toSave, String filename) {
		if (toSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(toSave);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first so the following broadcasts carry the new status; commit writes
	 * synchronously, so getStatus callers see the change right away.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		final String STATUS = "STATUS";
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted value, so the status survives the service's destruction; UNKNOWN if
	 * nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		final String STATUS = "STATUS";
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(
				"com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy for both loading and saving because an EXPAND may save afterwards.
	 */
	static boolean isBusyLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context c, String filename) {
		Intent toLoad = new Intent(
				"com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.action.LOAD",
				null, c, Audio34202_PlaylistManager.class);
		toLoad.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
				filename);
		// pass 0 to cause the service to skip the staleness test and assume the
		// playlist is fresh
		toLoad.putExtra(
				"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return toLoad;
	}

	private void broadcastPlaylistLoaded(String filename, Playlist toSend) {
		Intent ok = new Intent();
		ok.setAction("com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.broadcast.PLAYLIST_LOADED");
		ok.addCategory(Intent.CATEGORY_DEFAULT);
		// Nothing is broadcast for a null playlist.
		if (toSend != null) {
			// Keep the loaded playlist as the current one
			Audio34202_PlaylistManager.playlist = toSend;
			ok.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
					filename);
			ok.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID",
					toSend.id);
			broadcaster.sendBroadcast(ok);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent ok = new Intent();
		ok.setAction("com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		ok.addCategory(Intent.CATEGORY_DEFAULT);
		// Status lets receivers tell why nothing was loaded.
		ok.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS",
				status.name());
		ok.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
				filename);
		broadcaster.sendBroadcast(ok);
	}

	private void broadcastPlaylistExpanded(Playlist expanded) {
		Intent ok = new Intent();
		ok.setAction("com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		ok.addCategory(Intent.CATEGORY_DEFAULT);
		if (expanded != null) {
			Audio34202_PlaylistManager.playlist = expanded;
			ok.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID",
					expanded.id);
			broadcaster.sendBroadcast(ok);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent ok = new Intent();
		ok.setAction("com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.broadcast.PLAYLIST_SAVED");
		ok.addCategory(Intent.CATEGORY_DEFAULT);
		ok.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
				filename);
		broadcaster.sendBroadcast(ok);
	}

	/**
	 * Filename and id are added only when non-null, so receivers must allow for either being
	 * absent.
	 */
	private void broadcastError(String filename, String id) {
		Intent ok = new Intent();
		ok.setAction("com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.broadcast.ERROR");
		ok.addCategory(Intent.CATEGORY_DEFAULT);
		ok.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			ok.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
					filename);
		if (id != null)
			ok.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID",
					id);
		broadcaster.sendBroadcast(ok);
	}

	/**
	 * Matches the action and broadcast names; the extra keys use a different prefix.
	 */
	public static String getActionPrefix() {
		final String prefix = "com.dalvitix.dev3.englishaudiobible.Audio34202.PlaylistManager.";
		return prefix;
	}

}
