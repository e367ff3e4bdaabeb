/*
 * Runs playlist work on the IntentService worker thread: load intents read a saved playlist file
 * and accept it only if its timestamp is within a maximum age, expand intents build a new playlist
 * from the current one plus string-array resources named in the intent, and save intents write the
 * current playlist to a file. Results reach listeners as local broadcasts, and the static
 * currentPlaylist is set before each success broadcast so receivers can read it. Each step records
 * a PlaylistStatus in a volatile field and in private SharedPreferences, which the static status
 * helpers read from other components. Cancel intents are handled on the main thread in
 * onStartCommand, setting flags that onHandleIntent checks after loading and before and after
 * expanding.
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

public class Audio113408_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives service instances; written by setCurrentPlaylist and after a
	 * successful load or expand, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy and cancelLoading run on the main thread and mark these objects
	 * while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;

	/**
	 * Mirrored to SharedPreferences by setStatus; its name is sent as EXTRA_STATUS in error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Name of the preference file that holds the "STATUS" key read by getStatus.
	 */
	private final static String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio113408.PlaylistManager";


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio113408_PlaylistManager() {
		super("Audio113408_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is not cancelled while status is SAVING, so a file being written is not cut off;
	 * the expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// Interrupt any loading, unless currently saving (in the middle of
		// writing to the file)
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Interrupt any expanding
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier intent is still in onHandleIntent; the cancel intent is still passed to super,
	 * reaches onHandleIntent later and matches no action there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelLoading(intent);
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sets the shared flag and marks both workers cancelled, then stops the service, which also
	 * triggers onDestroy.
	 */
	private void cancelLoading(Intent intent) {
		cancelled = true;

		if (loader != null)
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null)
			expander.cancel();

		stopSelf();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms; createLoadIntent passes 0,
				// which disables the age check in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								24 * 60 * 60 * 1000); // 1 day

				// A null or empty filename skips loading and reports ERROR_LOADING with
				// BROADCAST_ERROR.
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename,
									maxAgeMillis);

					// Cancellation is checked three ways after loading returns; any one of them
					// sends BROADCAST_ERROR with status CANCELLED_LOADING and the filename, and a
					// playlist that did load is dropped.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						Intent cancelledIntent = createErrorBroadcastIntent(
										filename, null);
						broadcastManager.sendBroadcast(cancelledIntent);
						return;

					} else if (loader != null && loader.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						Intent cancelledIntent = createErrorBroadcastIntent(
										filename, null);
						broadcastManager.sendBroadcast(cancelledIntent);
						return;

					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						Intent cancelledIntent = createErrorBroadcastIntent(
										filename, null);
						broadcastManager.sendBroadcast(cancelledIntent);
						return;
					}

					// A null result covers a stale file (STALE), a missing file (NOT_FOUND), an
					// I/O error (ERROR_LOADING) or a loader failure without an exception (status
					// still LOADING); the status name tells the receiver which.
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
											.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
											.addCategory(Intent.CATEGORY_DEFAULT);

							// Set the current playlist before broadcasting,
							// since the receiver may try to get it
							currentPlaylist = loadedPlaylist;

							// Add extras
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
											loadedPlaylist.id);

							// Broadcast that we've successfully loaded the
							// loadedPlaylist
							broadcastManager.sendBroadcast(broadcastIntent);
						}

					} else {
						// If playlist was not found or couldn't be loaded, then
						// inform listeners about the failure
						Intent broadcastIntent = new Intent();
						broadcastIntent
										.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Add extras
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						// Broadcast that we were unsuccessful in loading
						// the loadedPlaylist
						broadcastManager.sendBroadcast(broadcastIntent);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					Intent errorIntent = createErrorBroadcastIntent(filename,
									null);
					broadcastManager.sendBroadcast(errorIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local so the whole expansion works on one playlist even if
				// currentPlaylist is replaced meanwhile.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					Playlist expandedPlaylist = null;
					String expandedPlaylistID = playlistToExpand.id;
					// Each resource id defaults to 0 when its extra is absent, so callers must
					// supply all four ids for getStringArray to find the arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
									0);
					int descriptionsResId = intent.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces no save; a null filename keeps the extra's value,
					// and savePlaylist then rejects it and broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) ? false
									: intent
													.getBooleanExtra(
																	EXTRA_SAVE_AFTER_EXPANDING,
																	false));

					// Cancelled before expansion starts: reports CANCELLED_EXPANDING with the
					// playlist id and no filename.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						Intent cancelledIntent = createErrorBroadcastIntent(
										null, playlistToExpand.id);
						broadcastManager.sendBroadcast(cancelledIntent);
						return;

					} else {
						if (playlistToExpand != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								// The constructor takes the id and title; the remaining metadata
								// is copied field by field below so the expanded playlist keeps
								// it.
								expander = new Playlist.PlaylistExpander(
												playlistToExpand.id,
												playlistToExpand.title);

								if (expander != null) {
									String[] titles;
									String[] descriptions = null;
									String[] trackTypes;

									expander.description = playlistToExpand.description;
									expander.artwork = playlistToExpand.artwork;
									expander.creator = playlistToExpand.creator;
									expander.category = playlistToExpand.category;
									expander.path = playlistToExpand.path;

									String[] filenames = resources
													.getStringArray(filesResId);
									titles = resources
													.getStringArray(titlesResId);
									descriptions = resources
													.getStringArray(descriptionsResId);
									trackTypes = resources
													.getStringArray(trackTypesResId);

									// The four parallel arrays feed expand, and build produces the
									// new playlist assigned here.
									expandedPlaylist = expander.expand(filenames, titles, descriptions,
													trackTypes).build();
								}
							}
						}
					}

					// Checked after expansion so a cancel that arrived mid-expansion discards the
					// result instead of broadcasting it.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						Intent cancelledIntent = createErrorBroadcastIntent(
										null, expandedPlaylistID);
						broadcastManager.sendBroadcast(cancelledIntent);
						return;

					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							// Broadcast that we've successfully expanded the
							// playlist, before saving it

							AudioService.onPlaylistExpanded(playlistToExpand);

							Intent broadcastIntent = new Intent();
							broadcastIntent
											.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
											.addCategory(Intent.CATEGORY_DEFAULT);

							// Set the current playlist (we must do it here
							// since the Receiver will try to get the
							// current playlist)
							currentPlaylist = expandedPlaylist;

							// Add Extras
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
											expandedPlaylist.id);

							// Broadcast it
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Save this playlist to disk, if requested
						if (saveAfterExpanding) {
							// Saving runs after the EXPANDED broadcast, so receivers see that
							// before any SAVED or error broadcast from savePlaylist.
							savePlaylist(expandedPlaylist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						Intent errorIntent = createErrorBroadcastIntent(null,
										expandedPlaylistID);
						broadcastManager.sendBroadcast(errorIntent);
					}

				} else {
					// With no current playlist there is neither a filename nor an id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					Intent errorIntent = createErrorBroadcastIntent(null, null);
					broadcastManager.sendBroadcast(errorIntent);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null current playlist or missing filename ends
				// in an ERROR_SAVING broadcast.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlistToSave, filename);
			}
		}
	}

	/**
	 * Returns the playlist only when loading succeeded and the file is fresh; every other outcome
	 * returns null and leaves its reason in status for onHandleIntent to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;

		try {
			// Taken before loading, so the age is measured from when the load started.
			long currentTimeMillis = System.currentTimeMillis();

			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {

				// A non-positive maxAgeMillis accepts a playlist of any age
				long timeElapsed = (currentTimeMillis - loader.timestamp);
				// Example: saved 3,600,000 ms ago with the default 86,400,000 ms limit is fresh; a
				// timestamp in the future gives a negative elapsed time and counts as stale unless
				// maxAgeMillis is 0 or less.
				if (maxAgeMillis <= 0
								|| (timeElapsed >= 0 && timeElapsed <= maxAgeMillis)) {
					// At this point we know it is a fresh loadedPlaylist

					loadedPlaylist = loader.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					// AudioService is told only about fresh playlists, not stale ones.
					AudioService.onPlaylistLoaded(loadedPlaylist);

				} else {
					// The saved playlist is stale

					setStatus(PlaylistStatus.STALE);
				}
			}

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			// The failure is broadcast by onHandleIntent()

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			// The failure is broadcast by onHandleIntent()
		}

		return loadedPlaylist;
	}

	/**
	 * Replaces the loader field with one wrapping the playlist, so onDestroy sees this loader
	 * while status is SAVING and leaves it alone.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null)
				return;

			try {
				// Only a completed save returns early; an IOException falls through to the shared
				// error path below.
				loader.save(this, filename);

				// Broadcast it
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Add extras
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(broadcastIntent);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		// If we've reached here, then an error has occurred
		setStatus(PlaylistStatus.ERROR_SAVING);

		Intent errorIntent = createErrorBroadcastIntent(filename, null);
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component right after sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted value rather than the field, so it works without a service instance; a
	 * missing key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
						Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus
							.valueOf(settings.getString("STATUS",
											PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * The 0L age makes loadPlaylist take its maxAgeMillis <= 0 branch, accepting a saved playlist
	 * of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
						Audio113408_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // force it to
		// always load
		return loadIntent;
	}

	/**
	 * Failures and cancellations share one action and are told apart by EXTRA_STATUS, so callers
	 * call setStatus before building this intent.
	 */
	private Intent createErrorBroadcastIntent(String filename,
					String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

		return broadcastIntent;
	}

	// /////////////////
	// CONSTANTS /////
	// /////////////////

	static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio113408.PlaylistManager.";

	/**
	 * Matched against the intent action in onStartCommand (cancel) and onHandleIntent (load,
	 * expand, save).
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX
					+ "broadcast.";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in the same process get
	 * them.
	 */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
					+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
					+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
					+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
					+ "PLAYLIST_SAVED";

	/**
	 * Extra keys use their own prefix, distinct from ACTION_PREFIX.
	 */
	public static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Exposes the package-private ACTION_PREFIX to public callers.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
