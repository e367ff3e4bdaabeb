/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. A LOAD reads a stored playlist and keeps it in the static
 * loaded playlist only if it is young enough. An EXPAND builds a larger playlist from four
 * string-array resources and may save it, and a SAVE writes the in-memory playlist to a named
 * file. Each step records a PlaylistStatus both in a volatile field and in shared preferences, so
 * other components can poll it through the static helpers. A CANCEL intent is acted on in
 * onStartCommand, on the main thread, instead of waiting behind the worker queue.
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
 * One loaded playlist is shared across service instances: a successful LOAD or EXPAND replaces it,
 * and SAVE and EXPAND read it.
 */
public class Audio34188_PlaylistManager extends IntentService {

	/**
	 * Static so that it outlives each service instance, which IntentService stops once its queue
	 * is empty; other classes in the package read or replace it through the accessors below.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because the worker thread writes these and onStartCommand and onDestroy read or
	 * cancel them on the main thread. loadTask is also reused by savePlaylist, so it can hold
	 * either a load or a save job.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set by a CANCEL request and not cleared anywhere here, so any later LOAD or EXPAND handled
	 * by the same instance also ends as cancelled.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Holds the last value passed to setStatus; broadcastError reads it, so a status must be set
	 * before any error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio34188_PlaylistManager() {
		super("Audio34188_PlaylistManager");
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null) {
				if (loadTask.isPending() || loadTask.isRunning()) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// A pending or running expand is cancelled whatever the status is.
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// onHandleIntent may be busy on the worker while this runs, so setting the flags here
			// lets the worker see the cancel when it next checks. The intent is still passed to
			// super and queued, where onHandleIntent does nothing with it.
			if ("com.dalvitix.dev3.englishaudiobible.Audio34188.PlaylistManager.action.CANCEL".equals(action)) {

				cancelled = true;

				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename;

			if ("com.dalvitix.dev3.englishaudiobible.Audio34188.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				// The default age limit of 86,400,000 ms is 24 hours.
				long maxAgeMillis = intent.getLongExtra(
					"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);

				// A missing or empty filename fails before any task is created; the ERROR
				// broadcast then carries status ERROR_LOADING and no filename extra when the name
				// is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Checked after loadPlaylist returns because the flags may be set from the main
				// thread while it runs; any of them discards the result without storing it.
				if (cancelled ||
					(loadTask != null && loadTask.isCancelled()) ||
					expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					// All it takes is a broadcast for Intent(s) to be sent to the registered BroadcastReceiver(s)
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio34188.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast is sent, so a
						// receiver calling getLoadedPlaylist finds the new one.
						loadedPlaylist = playlist;
						broadcast.putExtra(
							"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
							filename);
						broadcast.putExtra(
							"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// The status extra tells receivers why nothing loaded, such as STALE,
					// NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
					Intent broadcast = new Intent();
					broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio34188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra(
						"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
						filename);
					broadcastManager.sendBroadcast(broadcast);
				}

			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34188.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from whatever playlist an earlier LOAD left in memory; with
				// none, the request ends at ERROR_EXPANDING with neither filename nor id.
				Playlist playlist = loadedPlaylist;
				String playlistId = null;

				if (playlist != null) {
					playlistId = playlist.id;

					// Each of the four resource ids is 0 when its extra is absent.
					int filesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");

					boolean saveAfterExpanding = false;

					// Only an empty string turns saving off. A null filename still reads the flag,
					// and savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
							"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
					}

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the chunk and table-of-contents settings from the
							// loaded playlist, then expands the files, titles, descriptions and
							// track types arrays and builds the result.
							expandTask = new Playlist.PlaylistExpander(
									playlist.id,
									playlist.title);
							if (expandTask != null) {
								expandTask.chunkSize = playlist.chunkSize; //TilelistChunkSize
								expandTask.chunkUrlFormat = playlist.chunkUrlFormat; //ChunkUrlFormatString
								expandTask.tocDirectory = playlist.tocDirectory; //TocDirectory
								expandTask.tocFilename = playlist.tocFilename;
								expandTask.path = playlist.path;
								expandedPlaylist = expandTask.expand(
										resources.getStringArray(filesResId),	//PlaylistFiles
										resources.getStringArray(titlesResId),	//PlaylistTitles
										resources.getStringArray(descriptionsResId),	//PlaylistDescriptions;
										resources.getStringArray(trackTypesResId))	//PlaylistTrackTypes
										.build();
							}
						}
					}

					// Cancellation takes priority over a non-null result, so a cancelled expand
					// never replaces the loaded playlist.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist object as it was before expansion;
						// the expanded one replaces the static playlist just below.
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
							// All it takes is a broadcast for Intent(s) to be sent to the registered BroadcastReceiver(s)
							Intent broadcast = new Intent();
							broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio34188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							broadcast.putExtra(
								"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Saving runs after the EXPANDED broadcast, so receivers hear of the
						// expansion first and of the save or its error afterwards.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}

			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34188.PlaylistManager.action.SAVE".equals(action)) {
				// Save the playlist held in memory to permanent storage

				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is in memory when this request is handled, which is null
				// if nothing has been loaded.
				Playlist playlist = loadedPlaylist;
				filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);

			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34188.PlaylistManager.action.CANCEL".equals(action)) {

				// Cancellation is handled in onStartCommand.

			}
		}
	}

	/**
	 * Returns the stored playlist only when it was read without failure and is within the age
	 * limit; otherwise it returns null, with the status set to explain why. With a limit of
	 * 86,400,000 and a timestamp one hour back, the age is 3,600,000 and the result is FRESH. An
	 * age of 90,000,000 gives STALE. A timestamp after now gives a negative age, which is STALE
	 * unless the limit is zero or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		loadTask = new Playlist.PlaylistLoader();

		if (loadTask == null) {
			return null;
		}

		try {
			// Taken before loading, so time spent reading the file does not count toward the age.
			long now = System.currentTimeMillis();

			loadTask.load(
				this,
				filename);

			// A cancelled or failed load returns null without touching the status, which stays
			// LOADING.
			if (loadTask.isCancelled() || loadTask.hasFailed()) {
				return null;
			}

			// Use the stored playlist only if it is not older than the maximum age;
			// a non-positive maximum age accepts any age
			long age = now - loadTask.timestamp;
			if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
				playlist = loadTask.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}

		} catch (FileNotFoundException ex)	{
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename before anything is written. On success
	 * it broadcasts PLAYLIST_SAVED with the filename; on IOException it broadcasts ERROR with
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			// With SAVING set, onDestroy leaves loadTask alone, and loadTask now holds this save
			// instead of any earlier load.
			setStatus(PlaylistStatus.SAVING);

			loadTask = new Playlist.PlaylistLoader(playlist);

			if (loadTask == null) {
				return;
			}

			try {
				loadTask.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// All it takes is a broadcast for Intent(s) to be sent to the registered BroadcastReceiver(s)
				Intent broadcast = new Intent();
				broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio34188.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(
					"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
					filename);
				broadcastManager.sendBroadcast(broadcast);

			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so the stored value is in place before the caller goes on to
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is also persisted so that getStatus() can read it
		this.status = status;
		SharedPreferences prefs =
			this.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio34188.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf needs the stored string to be a
	 * PlaylistStatus constant name, which is what setStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio34188.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers read the persisted status, not a live instance, so they report the last status
	 * written even while no service is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING ||
			playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING ||
			playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as accepting a
	 * stored playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			"com.dalvitix.dev3.englishaudiobible.Audio34188.PlaylistManager.action.LOAD",
			null,
			context,
			Audio34188_PlaylistManager.class);

		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);

		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * The broadcast always carries the current status name, and adds the filename and playlist id
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio34188.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra(
				"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
				filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(
				"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Matches the start of the action and broadcast names above but not the extra keys, which use
	 * a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev3.englishaudiobible.Audio34188.PlaylistManager.";
	}

}
