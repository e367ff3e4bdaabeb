/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a larger playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. The finished playlist is kept in a static field that
 * other classes read, and each outcome goes out as a local broadcast carrying a filename, playlist
 * id or status. Each step records its status both in a field and in private shared preferences, so
 * other components can poll it through the static helpers. A CANCEL action is seen in
 * onStartCommand on the main thread, ahead of the queue, and flags the running loader or expander.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving Playlists.
 * Each task is chosen by the Intent action.
 * Results are broadcast locally as Intents with CATEGORY_DEFAULT.
 */
public class Audio113962_PlaylistManager extends IntentService {
	/**
	 * Broadcast actions sent on completion; like the request actions this service accepts, they
	 * start with the prefix returned by getActionPrefix.
	 */
	private static final String ACTION_PLAYLIST_LOADED =
		"com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
		"com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
		"com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
		"com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
		"com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys omit the Audio113962 segment, so they do not start with getActionPrefix.
	 */
	private static final String EXTRA_FILENAME =
		"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
		"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID =
		"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Key under which setStatus stores the status name and getStatus reads it back.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; loader and expander hold the job in progress so a cancel can
	 * reach it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, it stays set for this service instance, so a later EXPAND handled by the same
	 * instance ends at once as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives the service instance; LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Constructor used by Android system.
	 */
	public Audio113962_PlaylistManager() {
		super("Audio113962_PlaylistManager");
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
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader field also holds the saver during SAVING, so it is left alone then and a save
		// in progress is not marked cancelled; the expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) &&
				(loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here rather than in onHandleIntent so it takes effect while a queued
		// job is still running; it is then passed to super and queued, where no branch matches it.
		if ((intent != null) &&
			"com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
			if (expander != null) { expander.cancel(); }
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcast;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86,400,000 ms (24 hours); createLoadIntent passes
				// 0, which turns the age check off.
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist = null;
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMS);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just before a cancel is discarded.
					if (cancelled ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// Reached with status NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist,
						// or still LOADING when the loader reported failure without an exception.
						broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copy of the static field, so a replacement made elsewhere during the job does
				// not change which playlist is expanded.
				final Playlist backUp = currentPlaylist;
				if (backUp != null) {
					final String backupID = backUp.id;
					// Missing extras default to 0, which is not a valid resource id, so callers
					// must supply all four array ids.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename gives true here when the flag is set, since "".equals(null)
					// is false; savePlaylist then rejects it and reports ERROR_SAVING.
					boolean afterExpand =
						(!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, backUp.id);
						return;
					} else if (backUp != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(backUp.id, backUp.title);
							if (expander != null) {
								// Metadata is copied from the backup so the expanded playlist
								// keeps it alongside the new tracks.
								String[] filenames = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								expander.description = backUp.description;
								expander.image = backUp.image;
								expander.author = backUp.author;
								expander.source = backUp.source;
								expander.path = backUp.path;
								playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked before the result so a cancelled expansion never replaces the
					// current playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, backupID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, before
						// the static field is replaced below.
						AudioService.onPlaylistExpanded(backUp);

						if (playlist != null) {
							// Update static variable with updated Playlist.
							broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}

						// Saving comes after the EXPANDED broadcast, so status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (afterExpand) { savePlaylist(playlist, filename); }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, backupID);
					}
				} else {
					// No current playlist to expand, so the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist backUp = currentPlaylist;
				// A null current playlist or a null or empty filename ends in ERROR_SAVING.
				savePlaylist(backUp, filename);
			}
		}
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and its age is within
	 * the limit; otherwise null, with status NOT_FOUND, STALE or ERROR_LOADING, or unchanged after
	 * cancel or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		// Create new object just to load playlist
		loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before loading so load time is not counted as age; with the 86,400,000 ms
				// default, a file stamped 90,000,000 ms before this is STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// The load was cancelled or failed; nothing to return.
				} else {
					// Check age, if desired
					long age = now - loader.timestamp;
					// A non-positive limit accepts any age; otherwise a timestamp later than now
					// gives a negative age and counts as STALE.
					if ((maxAgeMS <= 0) || ((age >= 0) && (age <= maxAgeMS))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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

		return playlist;
	}

	/**
	 * The only success path returns early; every other path falls through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent broadcast;
		if ((playlist != null) &&
			(filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Stored in the shared loader field, which onDestroy leaves running while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call elsewhere sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager",
				android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted value rather than the instance field, so it works without a service
	 * reference and reflects the last status written by any instance; absent key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Default to UNKNOWN
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager",
				android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Based on the persisted status, so it stays true if a process ended during expansion before a
	 * later status was written.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		result = (getStatus(context) == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		result = ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		result = ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
		return result;
	}



	/**
	 * Creates an Intent that makes this service load the given playlist file,
	 * whatever its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A maximum age of 0 makes loadPlaylist skip the age check.
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager.action.LOAD", null, context, Audio113962_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The status extra is read from the field, so callers set the status before calling; filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistID != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistID); }
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns the common prefix of this service's actions.
	 */
	public static String getActionPrefix() { return "com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager."; }
}
