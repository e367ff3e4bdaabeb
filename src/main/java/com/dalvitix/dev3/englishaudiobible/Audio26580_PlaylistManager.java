/*
 * Runs the app's playlist jobs on the IntentService worker thread: it loads a saved playlist from
 * a file, expands the current playlist from string-array resources, and saves a playlist to a
 * file. Each job records its progress as a PlaylistStatus, held in a field and also written to
 * shared preferences, so other components can query it through the static is-helpers without
 * binding to the service. Results go out only as local broadcasts (loaded, not loaded, expanded,
 * saved or error), carrying the filename, playlist id or status name as extras. A loaded or
 * expanded playlist is stored in a static field that the expand and save actions read. Cancel
 * requests are handled in onStartCommand, on the calling thread, so they can flag loader and
 * expander work that is already running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio26580_PlaylistManager extends IntentService {
	/**
	 * Shared-preferences file where setStatus writes the status under the key "STATUS"; loadStatus
	 * reads the same file, so both depend on this name.
	 */
	private static final String PREFS_FILENAME = "com.dalvitix.dev3.englishaudiobible.Audio26580.PlaylistManager";

	// IntentService can perform the following tasks:

	public static final String ACTION_LOAD =
			"com.dalvitix.dev3.englishaudiobible.Audio26580.PlaylistManager.action.LOAD";
	public static final String EXTRA_FILENAME =
			"com.dalvitix.dev3.englishaudiobible." +
					"PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.dalvitix.dev3.englishaudiobible" +
					".PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * One day in milliseconds: 24*60*60*1000 = 86,400,000. It fits in an int and is widened to
	 * long as the getLongExtra default.
	 */
	public static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Loader for the latest load or save. It is volatile because onStartCommand and onDestroy read
	 * it on the main thread while onHandleIntent replaces it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	public static final String ACTION_EXPAND =
			"com.dalvitix.dev3.englishaudiobible.Audio26580.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILES_RES_ID =
			"com.dalvitix.dev3.englishaudiobible" +
					".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.dalvitix.dev3.englishaudiobible" +
					".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dalvitix.dev3.englishaudiobible" +
					".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dalvitix.dev3.englishaudiobible" +
					".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dalvitix.dev3.englishaudiobible" +
					".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Expander for the latest expand job, volatile for the same cross-thread reads as loader.
	 */
	private volatile Playlist.PlaylistExpander expander;

	public static final String ACTION_SAVE =
			"com.dalvitix.dev3.englishaudiobible.Audio26580.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL =
			"com.dalvitix.dev3.englishaudiobible.Audio26580.PlaylistManager.action.CANCEL";


	// Broadcasts:

	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.dalvitix.dev3.englishaudiobible.Audio26580.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String EXTRA_PLAYLIST_ID =
			"com.dalvitix.dev3.englishaudiobible" +
					".PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.dalvitix.dev3.englishaudiobible.Audio26580.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.dalvitix.dev3.englishaudiobible.Audio26580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_STATUS =
			"com.dalvitix.dev3.englishaudiobible" +
					".PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.dalvitix.dev3.englishaudiobible.Audio26580.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR =
			"com.dalvitix.dev3.englishaudiobible.Audio26580.PlaylistManager.broadcast.ERROR";

	/**
	 * Static so it outlives any single service instance: it is set after a successful load or
	 * expand, and the expand and save actions operate on it.
	 */
	private static Playlist currentPlaylist;


	/**
	 * Set in onCreate. Every result is sent through it, so broadcasts stay inside the app's own
	 * process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Set by a cancel request and not reset anywhere here, so LOAD and EXPAND intents handled
	 * later by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Most recent value given to setStatus; it is copied into EXTRA_STATUS of not-loaded and error
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio26580_PlaylistManager() {
		super("Audio26580_PlaylistManager");
	}

	/**
	 * ACTION_EXPAND and ACTION_SAVE act on whatever playlist is stored here when their intent is
	 * handled.
	 */
	static void setCurrentPlaylist(Playlist cp) {
		Audio26580_PlaylistManager.currentPlaylist = cp;
	}

	static Playlist getCurrentPlaylist() {
		return Audio26580_PlaylistManager.currentPlaylist;
	}

	//////////////////////////////////////////////////////////////////////////////////
	// Service
	//////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress keeps its loader untouched, while an active expander is cancelled
		// whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// If possible, stop background tasks that are currently in progress:
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day; buildLoadIntent passes 0, which turns off the age check in
				// loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null filename yields an error broadcast with no filename extra; an empty one
				// adds the empty string as the extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The cancel flag, loader and expander are checked only after loading, so a
				// playlist loaded during a cancel is dropped and currentPlaylist keeps its old
				// value.
				final Playlist playlist = loadPlaylist(filename, maxAge);

				// Make sure we haven't been cancelled while loading.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status stays FRESH as set by loadPlaylist.
							Audio26580_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// EXTRA_STATUS tells why nothing was loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported failure.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				boolean save = false;
				Playlist playlist = null;
				// A local copy keeps the source fixed even if setCurrentPlaylist is called during
				// expansion.
				final Playlist cp = currentPlaylist;
				if (cp == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = cp.id;
				// Callers must supply all four ids. A missing extra gives 0, and getStringArray(0)
				// below throws Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a non-empty filename. A null filename passes this
				// test, and savePlaylist then rejects it with ERROR_SAVING.
				save = "".equals(filename)
						? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Make sure we haven't been cancelled before starting:
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, cp.id);
					return;
				} else {
					final Resources r = getResources();
					if (r != null) {
						// Seeded with the current id and title, with the remaining metadata copied
						// below, so the built playlist keeps them.
						expander = new Playlist.PlaylistExpander(cp.id, cp.title);
						if (expander != null) {
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);

							expander.description = cp.description;
							expander.category = cp.category;
							expander.author = cp.author;
							expander.language = cp.language;
							expander.path = cp.path;

							// The four arrays are passed in this order.
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Make sure we haven't been cancelled again after expanding is done.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Receives cp, the playlist as it was before expansion, before the
						// broadcast and before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(cp);

						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio26580_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						if (save) {
							// The save runs on the same worker thread, so status goes EXPANDED,
							// SAVING, then SAVED or ERROR_SAVING before the next intent is
							// handled.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves the shared playlist. A null playlist or a missing or empty filename ends
				// in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////
	// Internal helper methods
	//////////////////////////////////////////////////////////////////////////////////

	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns a playlist only when the load was neither cancelled nor failed and the file is
		// fresh enough; otherwise it returns null, and the status records the cause.
		Playlist playlist = null;

		// Load the playlist from the given file
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the time spent loading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				// Cancelled or failed loads return null and leave the status at LOADING.
				if (loader.isCancelled()) {
					// Playlist loading was cancelled
				} else if (loader.hasFailed()) {
					// Playlist loading was interrupted
				} else {
					final long age = now - loader.timestamp;
					// With maxAge 86,400,000, a file stamped 90,000,000 ms ago is STALE. A future
					// timestamp gives a negative age and is also STALE. A maxAge of 0 or less
					// accepts any age.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Called only for a fresh playlist, before onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				// FileNotFoundException extends IOException, so this catch must stay ahead of the
				// general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves through a PlaylistLoader wrapping the playlist and broadcasts SAVED. Bad arguments or
	 * an IOException fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		final boolean goodParameters = (
				(playlist != null) && (filename != null) && (!"".equals(filename)));
		if (goodParameters) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader makes this saver the one that cancel and onDestroy look at.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				// Returning here skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus s) {
		// Updates the field before persisting, since broadcastError reads status right after the
		// call.
		status = s;
		final SharedPreferences sp =
				getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", s.name());
				// commit() writes synchronously, so a loadStatus call from another component right
				// after sees the new value.
				e.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever written. The stored name goes through valueOf, which
	 * throws IllegalArgumentException for any name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp =
				context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			final String key = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			s = PlaylistStatus.valueOf(key);
		}
		return s;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (loadStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the persisted status once so both comparisons test the same value.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = loadStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = loadStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds an explicit LOAD intent for this service. A max age of 0L disables the staleness
	 * check, so a file of any age is accepted.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(
				Audio26580_PlaylistManager.ACTION_LOAD, null, context,
				Audio26580_PlaylistManager.class);
		intent.putExtra(Audio26580_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio26580_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Filename and id extras are added only when non-null. The status extra is the current field,
	 * so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// Static helpers for getting action Strings specific to this class.
	///////////////////////////////////////////////////////////////////////////////////////

	public static String getActionPrefix() {
		// Shared prefix of the ACTION_ and BROADCAST_ strings. The EXTRA_ keys use a prefix
		// without "Audio26580", so it does not match them.
		return "com.dalvitix.dev3.englishaudiobible.Audio26580.PlaylistManager.";
	}
}
