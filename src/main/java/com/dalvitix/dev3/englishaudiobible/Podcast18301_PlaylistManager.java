/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. The playlist produced by a successful load
 * or expand is kept in a static field. Later expand and save requests read that field, so they
 * depend on an earlier load, expand or setCurrentPlaylist call. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, and the static status queries read
 * the preferences from any context. A cancel intent is handled on the main thread in
 * onStartCommand, where it sets flags that the worker checks after loading or expanding.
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

public class Podcast18301_PlaylistManager extends IntentService {
	
	/**
	 * Last status passed to setStatus; broadcastError and the not-loaded broadcast send its name,
	 * and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus	status	= PlaylistStatus.UNKNOWN;
	private volatile boolean		cancelled;
	/**
	 * Replaced by each loadPlaylist and savePlaylist call, so it refers to whichever of the two
	 * ran last; cancellation sets its state directly.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;
	private android.support.v4.content.LocalBroadcastManager		broadcastManager;

	/**
	 * Static, so it outlives a single service instance; ACTION_EXPAND and ACTION_SAVE act on
	 * whatever it holds when their intent is handled.
	 */
	private static Playlist	currentPlaylist;
	
	static final void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast18301_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is not cancelled while status is SAVING, so a save in progress runs on; a
		// running or pending expander is always cancelled.
		if (
				status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isRunning() || loader.isPending())
		)
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (
				expander != null &&
				(expander.isRunning() || expander.isPending())
		)
			expander.cancel();
		
		super.onDestroy();
	}
	
	public Podcast18301_PlaylistManager() {
		super("Podcast18301_PlaylistManager");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action =
					intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
				// createLoadIntent passes 0 instead, which turns the age check off in
				// loadPlaylist.
				final long maxAgeMillisecs =
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								24 *
								60 *
								60 *
								1000
						);
				if (
						filename == null ||
						"".equals(filename)
				) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist =
							loadPlaylist(
									filename,
									maxAgeMillisecs
							);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (
							cancelled
							||
							(loader != null && loader.isCancelled())
							||
							(expander != null && expander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent loadNotIntent =
								new Intent();
						loadNotIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						loadNotIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadNotIntent.putExtra(
								EXTRA_STATUS,
								status.name()
						);
						loadNotIntent.putExtra(
								EXTRA_FILENAME,
								filename
						);
						broadcastManager.sendBroadcast(loadNotIntent);
					} else {
						if (playlist != null) {
							final Intent loadedIntent =
									new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so a receiver that calls
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(
									EXTRA_FILENAME,
									filename
							);
							loadedIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id
							);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist =
						currentPlaylist;
				Playlist expandedPlaylist =
						null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					// Each id defaults to 0 when its extra is absent and is later passed to
					// Resources.getStringArray, so callers supply all four string-array ids.
					final int filesResId =
							intent.getIntExtra(
									EXTRA_FILES_RES_ID,
									0
							);
					final int titlesResId =
							intent.getIntExtra(
									EXTRA_TITLES_RES_ID,
									0
							);
					final int descriptionsResId =
							intent.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID,
									0
							);
					final int trackTypesResId =
							intent.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID,
									0
							);
					final String saveFilename =
							intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both a non-empty filename and the boolean extra
					// set to true.
					final boolean saveAfterExpanding =
							!"".equals(saveFilename) &&
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false
							);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.id,
									playlist.title
							);
							// The volatile field is read once into this local, and the rest of the
							// block uses it.
							final Playlist.PlaylistExpander expander = Podcast18301_PlaylistManager.this.expander;
							if (expander != null) {
								final String[] files =
									resources.getStringArray(filesResId);
								final String[] titles =
										resources.getStringArray(titlesResId);
								final String[] descriptions =
										resources.getStringArray(descriptionsResId);
								final String[] trackTypes =
										resources.getStringArray(trackTypesResId);
								// Descriptive fields are copied from the source playlist so the
								// expanded playlist keeps them; expand receives the arrays in the
								// order files, titles, descriptions, track types.
								expander.description = playlist.description;
								expander.link = playlist.link;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.path = playlist.path;
								expander.activityClassName = playlist.activityClassName;
								expandedPlaylist =
										expander
										.expand(
												files,
												titles,
												descriptions,
												trackTypes
										)
										.build();
							}
						}
					}
					// Cancellation is checked before the null result, so a cancelled expand
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the playlist as it was before expansion; the
						// expanded one replaces currentPlaylist just below.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							final Intent expandedIntent =
									new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									expandedPlaylist.id
							);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Runs on the same worker thread after the broadcast, so status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(
									expandedPlaylist,
									saveFilename
							);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist =
						currentPlaylist;
				// A null current playlist or a missing filename is turned into ERROR_SAVING and an
				// error broadcast inside savePlaylist.
				savePlaylist(playlist, filename);
			}
		}
	}
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the playlist
	 * is within the age limit; otherwise it returns null with the status set. For example, with a
	 * limit of 86,400,000 and a loader timestamp 90,000,000 ms before now, the age exceeds the
	 * limit and the result is STALE and null.
	 */
	private final Playlist loadPlaylist(
			String filename,
			long maxAgeMillisecs
	) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load runs, so the time spent loading is not counted in the
				// playlist's age.
				final long now =
						System.currentTimeMillis();
				loader.load(this, filename);
				if (
						loader.isCancelled()
						||
						loader.hasFailed()
				) {
					// cancelled or failed, nothing is returned
				} else {
					final long playlistAge =
							now - loader.timestamp;
					// A limit of 0 or less skips the check; a negative age, meaning the timestamp
					// is later than now, also counts as stale.
					if (
							maxAgeMillisecs > 0 &&
							(
									playlistAge < 0 ||
									playlistAge > maxAgeMillisecs
							)
					) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a new loader that replaces the field; the SAVING status set first
	 * keeps onDestroy from cancelling this save.
	 */
	private void savePlaylist(
			Playlist playlist,
			String filename
	) {
		if (
				playlist == null ||
				filename == null ||
				"".equals(filename)
		) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent savedIntent =
							new Intent();
					savedIntent.setAction(ACTION_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(
							EXTRA_FILENAME,
							filename
					);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	
	/**
	 * commit writes synchronously, so once this returns, getStatus called from another component
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sharedPreferences =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor =
					sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted status, which keeps its last value after the service stops; it returns
	 * UNKNOWN when no status was ever written.
	 */
	static final PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status =
				PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (
				sharedPreferences != null &&
				sharedPreferences.contains(PREF_STATUS)
		) {
			status = PlaylistStatus.valueOf(
					sharedPreferences.getString(
							PREF_STATUS,
							PlaylistStatus.UNKNOWN.name()
					)
			);
		}
		return status;
	}
	
	static final boolean isExpanding(
			ContextWrapper context
	) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static final boolean isLoadingOrExpanding(
			ContextWrapper context
	) {
		final PlaylistStatus status =
				getStatus(context); 
		return
				status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static final boolean isSavingOrExpanding(
			ContextWrapper context
	) {
		final PlaylistStatus status =
				getStatus(context); 
		return
				status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Max age 0 means loads started from this intent are never reported STALE.
	 */
	static final Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast18301_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The error always carries the current status name; the filename and playlist id are added
	 * only when they are non-null.
	 */
	private final void broadcastError(
			String filename,
			String playlistId
	) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(
				EXTRA_STATUS,
				status.name());
		if (filename != null)
			errorIntent.putExtra(
					EXTRA_FILENAME,
					filename
			);
		if (playlistId != null)
			errorIntent.putExtra(
					EXTRA_PLAYLIST_ID,
					playlistId
			);
		broadcastManager.sendBroadcast(errorIntent);
	}
		
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a job the worker is
	 * already running. The cancel intent is still passed to super, and onHandleIntent matches no
	 * action for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (
				intent != null &&
				ACTION_CANCEL.equals(intent.getAction())
		) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Podcast18301.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Prefix for the four request actions and the five result broadcasts; the extras use their own
	 * separate prefix.
	 */
	public static final String getActionPrefix() {
		return
				"com.dalvitix.dev3.englishaudiobible.Podcast18301.PlaylistManager.";
	}
	static final public String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";
	static final public String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";
	static final public String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";
	static final public String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";
	
	static final public String ACTION_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final public String ACTION_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final public String ACTION_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final public String ACTION_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final public String ACTION_ERROR =
			getActionPrefix() + "broadcast.ERROR";
	
	static final public String EXTRA_FILENAME =
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	static final public String EXTRA_FILES_RES_ID =
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	static final public String EXTRA_TITLES_RES_ID =
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	static final public String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final public String EXTRA_TRACK_TYPES_RES_ID =
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final public String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final public String EXTRA_PLAYLIST_ID =
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	static final public String EXTRA_MAX_AGE_MILLISECS =
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final public String EXTRA_STATUS =
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
}
