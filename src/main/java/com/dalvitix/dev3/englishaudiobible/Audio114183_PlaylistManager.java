/*
 * Runs playlist loading, expanding and saving as an IntentService, so each queued LOAD, EXPAND or
 * SAVE intent is handled one at a time on a worker thread, while CANCEL is acted on at once in
 * onStartCommand. The playlist in use lives in a static field that LOAD and EXPAND replace and
 * SAVE writes out through a Playlist.PlaylistLoader. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can read progress through the static
 * getStatus helpers. Outcomes are announced as local broadcasts carrying the filename, playlist id
 * or status.
 */
package com.dalvitix.dev3.englishaudiobible;

import static com.dalvitix.dev3.englishaudiobible.PlaylistStatus.*;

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
 * A single instance processes intents in arrival order, so a SAVE queued after an EXPAND sees the
 * expanded playlist.
 */
public class Audio114183_PlaylistManager extends IntentService {

	/**
	 * Action names that clients put on intents sent to this service.
	 */
	private static final String LOAD = "com.dalvitix.dev3.englishaudiobible.Audio114183.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.dalvitix.dev3.englishaudiobible.Audio114183.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.dalvitix.dev3.englishaudiobible.Audio114183.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.dalvitix.dev3.englishaudiobible.Audio114183.PlaylistManager.action.CANCEL";

	/**
	 * Actions of the local broadcasts this service sends back; receivers read FILENAME,
	 * PLAYLIST_ID or STATUS extras from them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio114183.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio114183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev3.englishaudiobible.Audio114183.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev3.englishaudiobible.Audio114183.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dalvitix.dev3.englishaudiobible.Audio114183.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the actions and broadcasts, without the Audio114183
	 * segment.
	 */
	private static final String FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
	private static final String FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file holding only the last status name under PREF_STATUS.
	 */
	private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio114183.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it is shared with every other class in the package and outlives a single service
	 * instance.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set on the main thread by CANCEL and read on the worker thread; nothing in this class clears
	 * it again.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio114183_PlaylistManager() {
		super("Audio114183_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The loader field also holds the one made by savePlaylist, so a loader is left alone
		// while the status is SAVING and an ongoing save is not interrupted.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onStartCommand(android.content.Intent,
	 * int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A CANCEL intent is handled here, before it is queued, because the worker thread may be
		// busy with a long load or expand that a queued cancel would only reach afterwards.
		if (intent != null && CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (LOAD.equals(action)) {
				setStatus(LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// Without this extra the maximum age defaults to one day, 86,400,000 ms.
				long loadNewerThanMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist newPlaylist = loadPlaylist(filename, loadNewerThanMillis);

					// A cancel that arrives during loadPlaylist shows up either through the flag
					// or through a cancelled helper, and it wins even if a playlist was returned.
					if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
							|| (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							resultIntent.putExtra(FILENAME, filename);
							resultIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
					}
					else {
						// fire not playlist loaded broadcast
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status names why nothing was loaded, for example STALE, NOT_FOUND or
						// ERROR_LOADING as set in loadPlaylist.
						resultIntent.putExtra(STATUS, status.name());
						resultIntent.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
			}
			else if (EXPAND.equals(action)) {
				setStatus(EXPANDING);
				Playlist expandedPlaylist = null;

				Playlist playlistToExpand = getCurrentPlaylist();

				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					// All four resource ids are needed; a missing one defaults to 0, which
					// Resources.getStringArray rejects with a NotFoundException.
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String filenameForSaving = intent.getStringExtra(FILENAME);
					// A null filename passes the empty check, so saving can be requested with
					// null; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filenameForSaving)
							&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null) {
						final Resources res = getResources();

						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,
									playlistToExpand.title);

							if (playlistExpander != null) {
								final String[] fileNames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								// Copying index, modes, position and path keeps playback state
								// across the expansion, so the new playlist resumes where the old
								// one was.
								playlistExpander.currentIndex = playlistToExpand.getCurrentIndex();
								playlistExpander.repeatMode = playlistToExpand.repeatMode;
								playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
								playlistExpander.currentPosition = playlistToExpand.currentPosition;
								playlistExpander.path = playlistToExpand.path;

								expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// The expander may have been cancelled from the main thread during expand, in
					// which case its result is discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(EXPANDED);
						AudioService.onPlaylistExpanded(playlistToExpand);

						if (expandedPlaylist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							resultIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}

						// Saving happens in the same intent after the EXPANDED broadcast, so the
						// status moves on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filenameForSaving);
						}
					}
					else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE.equals(action)) {
				setStatus(SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(FILENAME));
			}
			else if (CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long loadNewerThanMillis) {
		playlistLoader = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age measures how old the saved
				// timestamp was when the load started.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// With the one-day default and a playlist saved two hours earlier, age is
					// 7,200,000, which is in range, so the result is FRESH; a timestamp later than
					// now gives a negative age and STALE unless the maximum is non-positive.
					long age = now - playlistLoader.timestamp;

					// a non-positive maximum age accepts a saved playlist of any age
					if (loadNewerThanMillis <= 0 || (age >= 0 && age <= loadNewerThanMillis)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlistToSave, final String filenameForSaving) {
		// Both a playlist and a non-empty filename are required; otherwise nothing is written.
		if (playlistToSave != null && filenameForSaving != null && !"".equals(filenameForSaving)) {
			setStatus(SAVING);

			// Storing the saving loader in the shared field lets onDestroy recognise it through
			// the SAVING status.
			this.playlistLoader = new Playlist.PlaylistLoader(playlistToSave);

			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filenameForSaving);
					setStatus(SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(FILENAME, filenameForSaving);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(ERROR_SAVING);
					broadcastError(filenameForSaving, null);
				}
			}
		}
		else {
			setStatus(ERROR_SAVING);
			broadcastError(filenameForSaving, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
			final String statusAsString = prefs.getString(PREF_STATUS, UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusAsString);
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == EXPANDING;
	}

	/**
	 * Reads the persisted status, so it reflects the last step recorded even after the service has
	 * stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == SAVING || status == EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Audio114183_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept a saved playlist however old it is.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The current status is always attached so receivers can tell a cancellation from a failure;
	 * filename and id are added only when not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(STATUS, status.name());

		if (filename != null) {
			resultIntent.putExtra(FILENAME, filename);
		}

		if (playlistId != null) {
			resultIntent.putExtra(PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(resultIntent);
	}

	/**
	 * Shared prefix of the action and broadcast names, which clients can use to match them; the
	 * extra keys do not start with it.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev3.englishaudiobible.Audio114183.PlaylistManager.";
	}
}
