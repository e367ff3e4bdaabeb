/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * choosing the work from the Intent action, and reports each outcome through local broadcasts. A
 * load reads a playlist file through a PlaylistLoader, rejects it when its timestamp is older than
 * the allowed age, and stores the result as the shared current playlist. An expand builds a fuller
 * playlist from that current one plus four string-array resources, and can save it afterwards.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can query progress through the static helpers. Cancel requests are acted on in
 * onStartCommand, on the main thread, before they reach the worker queue.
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

public class Audio113950_PlaylistManager extends IntentService {
	/**
	 * Actions this service accepts, all built on the getPrefix() prefix; ACTION_CANCEL is acted on
	 * in onStartCommand rather than in onHandleIntent.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD",
			ACTION_EXPAND = getPrefix() + "action.EXPAND",
			ACTION_SAVE = getPrefix() + "action.SAVE",
			ACTION_CANCEL = getPrefix()+ "action.CANCEL";
	
	/**
	 * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app process
	 * get them; each is sent with CATEGORY_DEFAULT.
	 */
	public static final String PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED",
		PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
		PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED",
		PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED",
		ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * Preferences file and key holding the name of the last status, read back by getStatus.
	 */
	private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio113950.PlaylistManager",
			PREFS_KEY_STATUS = "STATUS";
	public static final String EXTRA_FILES_RES_ID
			= "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID
			= "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID
			= "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID
			= "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_FILENAME
			= "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS
			= "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_STATUS
			= "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS",
		EXTRA_PLAYLIST_ID
			= "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_SAVE_AFTER_EXPANDING
			= "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written by the worker thread and read from onDestroy and broadcastError, hence volatile; the
	 * persisted copy in SharedPreferences is what the static helpers read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set only by a cancel request, and checked after a load and before an expand.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	// the playlist most recently loaded or expanded, shared with callers
	private static Playlist currentPlaylist;

	/**
	 * Static, so the playlist outlives this service instance, which an IntentService stops once
	 * its queue is empty.
	 */
	static final void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	final static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio113950_PlaylistManager() {
		super("Audio113950_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread while the worker may still be busy, so it only flags the loader and
	 * expander to stop.
	 */
	@Override
	public void onDestroy() {
		// cancel a running load unless a save is in progress
		if ((status != PlaylistStatus.SAVING) && this.loader != null 
				&& (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// A running or pending expander is cancelled whatever the status, unlike the loader, which
		// is spared while saving.
		if (builder != null && (builder.isRunning() || builder.isPending()))
			builder.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// if incoming request is to cancel ...
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onHandleIntent takes intents one by one and would not see the
			// cancel until the current job had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null)
					builder.cancel();
				// stop the service
				stopSelf();
			}
		}
		// Every intent, the cancel one included, still goes to the superclass for queueing; in
		// onHandleIntent the cancel action matches no branch and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Load
			setStatus(PlaylistStatus.LOADING);

			// read the request from the Intent extras
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day (86400000 ms) when the extra is absent; 0 or less turns off the
			// age check in loadPlaylist.
			final long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							86400000L);
			// A null or empty filename fails at once with ERROR_LOADING; the ERROR broadcast
			// carries no filename extra when it is null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				// send error message
				broadcastError(filename, null);
			} else {
				// spawn a loader
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// if got cancelled ...
				if (cancelled || (loader != null && loader.isCancelled())
						|| (builder != null && builder.isCancelled())) {
					// Cancellation overrides any result, so a playlist loaded just before the
					// cancel is discarded and not made current.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// send error message
					this.broadcastError(filename, null);
					return;
				}

				// sanity check
				if (playlist == null) {
					// Error loading
					// Broadcast error message
					final Intent i = new Intent();
					i.setAction(PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist set last, e.g. STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					i.putExtra(EXTRA_STATUS, this.status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
				} else {
					// Broadcast the loaded playlist

					if (playlist != null) {
						final Intent i = new Intent();
						i.setAction(PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

						// Published before the broadcast, so receivers can fetch it with
						// getCurrentPlaylist using the id in the extra.
						setCurrentPlaylist(playlist);
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(i);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expand
			setStatus(PlaylistStatus.EXPANDING);

			// read the request from the Intent extras
			final Playlist playlistSkel = getCurrentPlaylist();
			// Expanding needs a playlist from an earlier load; without one the request fails with
			// ERROR_EXPANDING and an ERROR broadcast carrying no ids.
			if (playlistSkel != null) {
				final String playlistId = playlistSkel.id;
				// Callers must pass all four array ids: a missing extra yields id 0, which is not
				// a valid resource id for getStringArray.
				final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptipnsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs an explicit request and a filename; an empty filename turns it off
				// here, and a null one is rejected later by savePlaylist.
				final boolean shouldSave =
						"".equals(filename) ? false : intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist newPlaylist = null;
				// A cancel that came before this job started stops it before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// send error message
					this.broadcastError(null, playlistSkel.id);
					return;
				} else if (playlistSkel != null) {
					final Resources resources = getResources();
					if (resources != null) {
						this.builder = new Playlist.PlaylistExpander(
								playlistSkel.id, playlistSkel.title);
						if (this.builder != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptipnsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// carry the skeleton's details over to the expanded playlist
							final Playlist.PlaylistExpander expander = this.builder;
							expander.description = playlistSkel.description;
							expander.author = playlistSkel.author;
							expander.path = playlistSkel.path;
							expander.category = playlistSkel.category;
							expander.artwork = playlistSkel.artwork;
							// A null result from build() falls through to ERROR_EXPANDING below.
							newPlaylist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// The expander can be cancelled from onDestroy or onStartCommand while expand()
				// runs, so this check comes before the result is used.
				if ((builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// send error message
					this.broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					// Broadcast expand is done
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the skeleton, not the expanded playlist, before the
					// new one replaces it as current.
					AudioService.onPlaylistExpanded(playlistSkel);
					if (newPlaylist != null) {
						final Intent i = new Intent();
						i.setAction(PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

						setCurrentPlaylist(newPlaylist);
						i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(i);
					}

					// Save
					if (shouldSave)
						this.savePlaylist(newPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// send error message
					this.broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// send error message
				this.broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Save
			setStatus(PlaylistStatus.SAVING);

			// read the request from the Intent extras
			final Playlist playlistSkel = getCurrentPlaylist();
			// Saves the current playlist; savePlaylist reports ERROR_SAVING if there is none or
			// the filename is null or empty.
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Save
			this.savePlaylist(playlistSkel, filename);
		}
	}

	/**
	 * Returns the playlist only when it is fresh, otherwise null with the status telling why:
	 * STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
			this.loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				try {
					// The clock is read before loading, so the age is measured from when the
					// request started.
					final long nowAgeMillis = System.currentTimeMillis();
					loader.load(this, filename);
					if (loader.isCancelled() || loader.hasFailed()) {
						// on error, return nothing
						newPlaylist = null;
					} else {
						// Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms
						// before the start, ageMillis is 90000000, so the file is stale; a
						// timestamp later than the start gives a negative age, also stale.
						final long ageMillis =
								nowAgeMillis - loader.timestamp;

						// if the file is older than allowed (or dated in the future) ...
						if (maxAgeMillis > 0
								&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
							newPlaylist = null;
						} else {
							// Only a fresh playlist is converted and announced to AudioService.
							newPlaylist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(newPlaylist);
						}
					}
				} catch (FileNotFoundException e) {
					// File is not found
					setStatus(PlaylistStatus.NOT_FOUND);
					newPlaylist = null;
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
					newPlaylist = null;
				}
			}
		return newPlaylist;
	}

	/**
	 * Used by SAVE and by EXPAND with save-after; a null playlist, a null or empty filename, or an
	 * IOException ends with ERROR_SAVING and an ERROR broadcast, while success sends
	 * PLAYLIST_SAVED and returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees this one, and with status SAVING it
			// leaves the loader running.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast playlist saved
				final Intent i = new Intent();
				i.setAction(PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// send error message
		this.broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously on the worker thread, so the stored status is current before
	 * any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		final SharedPreferences sp =
				this.getSharedPreferences(PREFS_NAME,
						ContextWrapper.MODE_PRIVATE);
		if (sp == null) {
			return;
		}
		final SharedPreferences.Editor spEdit = sp.edit();
		if (spEdit == null) {
			return;
		}
		spEdit.putString(PREFS_KEY_STATUS, newStatus.name());
		spEdit.commit();
	}

	/**
	 * Reads the persisted status, so it works from any component without a service instance;
	 * returns UNKNOWN when nothing has been stored.
	 */
	final static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp =
					context.getSharedPreferences(PREFS_NAME, 
							ContextWrapper.MODE_PRIVATE);
		if (sp != null && sp.contains(PREFS_KEY_STATUS)) {
			final String status =
					sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}

	final static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	final static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	final static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds a LOAD request with a maximum age of 0, which turns off the age check, so a file of
	 * any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filenameSrc) {
		final Intent i =
				new Intent(ACTION_LOAD, null, context,
						Audio113950_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filenameSrc);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * The status comes from the field, so callers set the failing status first; filename and
	 * playlist id extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error message
		final Intent i = new Intent();
		i.setAction(ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * Static, because the constant initialisers above call it while the class is being
	 * initialised.
	 */
	public static String getPrefix() {
		return "com.dalvitix.dev3.englishaudiobible.Audio113950.PlaylistManager.";
	}
}
