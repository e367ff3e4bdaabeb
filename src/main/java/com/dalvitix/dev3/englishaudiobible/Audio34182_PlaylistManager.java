/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread, and
 * reports each outcome through local broadcasts. Loading reads a file through a loader and checks
 * its age. Expanding builds a fuller playlist from four string-array resources and can then save
 * it. Saving writes the current playlist, which is held in a static field shared with other
 * classes. Each operation records its progress both in a volatile field and in shared preferences,
 * so callers can query it through the static helpers. Cancel requests are acted on in
 * onStartCommand on the main thread, where they flag the service and cancel any loader or expander
 * that the worker checks afterwards.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.AlarmManager;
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
public class Audio34182_PlaylistManager extends IntentService {
	/**
	 * Common prefix for the request actions and broadcast actions; getActionPrefix exposes it to
	 * other classes.
	 */
	private static final String ACTION_PREFIX =
			"com.dalvitix.dev3.englishaudiobible.Audio34182.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

	public static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	public static final String EVENT_PLAYLIST_ERROR = ACTION_PREFIX+"broadcast.ERROR";


	/**
	 * Preferences file and key that setStatus writes and getStoredStatus reads.
	 */
	public static final String SHARED_PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio34182.PlaylistManager";

	public static final String SHARED_PREF_STATUS = "STATUS";


	/**
	 * Process-wide playlist, replaced by successful loads and expands and read by expand and save;
	 * it is shared across service instances through the static accessors.
	 */
	private static Playlist currentPlaylist;



	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader the last load or save created, so that cancel and onDestroy can reach
	 * it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true here, so once a cancel arrives, later requests handled by the same
	 * instance report as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;



	public Audio34182_PlaylistManager() {
		super("Audio34182_PlaylistManager");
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
		// A loader running a save is left alone, so a write in progress is not marked cancelled;
		// an active expander is always cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent, which would queue the cancel behind the
			// request it is meant to stop.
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

		// The cancel intent is still queued by the superclass; onHandleIntent then ignores it.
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
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the maximum age is one day; loadIntent passes 0, which
				// turns the age check off in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over any result, so a playlist loaded just before a cancel
					// is discarded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is updated before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status in this broadcast is whatever loadPlaylist left: STALE,
						// NOT_FOUND or ERROR_LOADING, or still LOADING if the loader failed
						// without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// A local snapshot, so the whole expansion works on one playlist even if the
				// static field is replaced meanwhile.
				final Playlist tempPlaylist = currentPlaylist;
				String playlistId = null;
				if (tempPlaylist != null) {
					playlistId = tempPlaylist.id;
					// Each resource id defaults to 0, so callers must supply all four ids for
					// getStringArray to find the arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is skipped for an empty filename; a missing one still gets through
					// here, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand =
							(("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tempPlaylist.id);
						return;
					} else if (tempPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expanding, so a cancel or onDestroy can
							// stop it part-way; the metadata is copied from the source playlist.
							expander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] tracktypes = resources.getStringArray(trackTypesResId);
								expander.description = tempPlaylist.description;
								expander.category = tempPlaylist.category;
								expander.author = tempPlaylist.author;
								expander.language = tempPlaylist.language;
								expander.path = tempPlaylist.path;
								expandedPlaylist = expander.expand(files, titles, descriptions, tracktypes).build();
							}
						}
					}
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, not the
						// expanded one.
						AudioService.onPlaylistExpanded(tempPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// When it runs, the save overwrites the EXPANDED status with SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or an empty filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads the playlist from the given file. Returns null if it could not be
	 * read or is older than the given maximum age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		final Playlist.PlaylistLoader loader = this.loader;
		if (loader != null) {
			try {
				// The age is measured from when this request started. With the default one day, a
				// file stamped 25 hours earlier is STALE, and a timestamp in the future gives a
				// negative age, which is also STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					// A maximum age of zero or less accepts a file of any age.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces the field, so onDestroy finds it while the status is SAVING
			// and does not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when an input is null or empty, or when the write throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// The status is also persisted so other components can query it
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so getStoredStatus in another component sees the new value
		// as soon as this returns, at the cost of blocking the worker thread.
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(SHARED_PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains(SHARED_PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * These checks read the last persisted status, which stays as written until the next setStatus
	 * call, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Builds a load request with a maximum age of 0, so a file of any age is accepted.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio34182_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The error broadcast always carries the current status; the filename and playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(EVENT_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
