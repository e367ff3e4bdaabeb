/*
 * Runs playlist loading, expanding and saving as queued background requests and reports each
 * outcome as a local broadcast. Requests go through onHandleIntent one at a time on the worker
 * thread, while a cancel request is acted on at once in onStartCommand, which flags the service
 * and cancels the active loader or expander. The loaded or expanded playlist is kept in a static
 * field that later expand and save requests read, so a load must come before them. Every state
 * change goes through setStatus, which also stores it in shared preferences so the static status
 * queries can read it from any context.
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

public class Audio114168_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service and by the static accessors; replaced after a
	 * successful load or expand, and read as the input of expand and save.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The volatile fields are written by onStartCommand on the main thread while onHandleIntent
	 * reads them on the worker thread. This flag is set by a cancel request and checked after a
	 * load and before an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value given to setStatus; broadcastError and the not-loaded broadcast copy its name
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Hold the loader and expander of the request in progress so a cancel or onDestroy can stop
	 * them; savePlaylist also reuses playlistLoader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    public Audio114168_PlaylistManager() {
        super("Audio114168_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, and onCreate runs before any
        // request is delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// A running save is left to finish; loading and expanding are stopped
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
        super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because this runs on the main thread while a queued request may be
			// running on the worker thread; waiting in the queue would let that load or expand
			// finish first.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// The cancel intent is still passed to the superclass below and queued, where
				// onHandleIntent does nothing with it.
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
				// Defaults to one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, when the extra is
				// absent; createLoadIntent sends 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that finished
					// loading while a cancel came in is dropped and reported as CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING as
						// set by loadPlaylist, or still LOADING when the loader reported failure
						// without throwing.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast is sent, so a receiver that calls
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once so the whole expansion works on one playlist even if the static field
				// is replaced meanwhile.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final String currentPlaylistId = playlistToExpand.id;
					Playlist expandedPlaylist = null;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a filename other than the empty string; a
					// missing filename passes this test and is then refused by savePlaylist, which
					// reports ERROR_SAVING.
					final boolean save = !("".equals(filename)) && intent.getBooleanExtra(Audio114168_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						final Resources res = this.getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								final String[] filenames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Carries the original's author, category, publisher and version
								// over to the expanded playlist.
								playlistExpander.owner = playlistToExpand.owner;
								playlistExpander.category = playlistToExpand.category;
								playlistExpander.isAsset = playlistToExpand.isAsset;
								playlistExpander.version = playlistToExpand.version;
								playlistExpander.path = playlistToExpand.path;
								expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation wins over a result: if the expander was cancelled during
					// expand, any playlist it built is discarded and CANCELLED_EXPANDING is
					// reported.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the playlist as it was before expansion, before
						// currentPlaylist is replaced below.
						AudioService.onPlaylistExpanded(playlistToExpand);
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the expanded broadcast on the same worker thread, so the next
						// queued request waits for the file write.
						if (save)
							savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// Reached when nothing has been loaded or expanded yet, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever load or expand last stored; if neither has run, savePlaylist gets
				// null and reports ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Returns a playlist only when the loader finished without cancellation or failure and its
	 * timestamp is within maxAge; otherwise returns null with status STALE, NOT_FOUND,
	 * ERROR_LOADING, or left as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the load, so a timestamp later than this gives a negative age,
				// which is treated as stale unless maxAge is zero or less.
				final long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms before currentTime, age
					// is 90,000,000 and the playlist is STALE; at 3,600,000 ms it would be FRESH.
					final long age = currentTime - playlistLoader.timestamp;
					// A max age of zero or less accepts a playlist of any age
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be told apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Refuses a null playlist or a null or empty filename; every path that does not reach the
	 * SAVED broadcast ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so after a save, onDestroy and cancel act on this save loader
			// rather than the last load.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					// Set only after save returns, so an IOException from it leads to the error
					// branch below.
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Must run before broadcastError, which sends the name stored here. commit writes
	 * synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Reads the persisted value, so it works when no service instance is running and returns the
	 * last stored state, or UNKNOWN if none was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the playlist whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio114168_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Filename and id are added only when given, so receivers must allow either extra to be
	 * absent.
	 */
	private void broadcastError(String filename, String id) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(broadcast);
	}

	private static final String PACKAGE_NAME = "com.dalvitix.dev3.englishaudiobible";
	private static final String PREFS_NAME = PACKAGE_NAME + ".Audio114168.PlaylistManager";

	/**
	 * Actions and broadcasts share the prefix built from PREFS_NAME, while the extras below use a
	 * separate package-based prefix.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}
}
