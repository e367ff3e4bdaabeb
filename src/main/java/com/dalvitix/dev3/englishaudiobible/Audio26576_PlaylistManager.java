/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeps the result
 * in a static current-playlist slot and reports each outcome as a local broadcast. onHandleIntent
 * dispatches on the action: LOAD reads a file through PlaylistLoader and checks its age, EXPAND
 * builds a new playlist from four string-array resources through PlaylistExpander and may then
 * save it, and SAVE writes the current playlist. Each step records its status both in a volatile
 * field and in shared preferences, so other components can poll it through the static getStatus
 * helpers. CANCEL is acted on in onStartCommand on the main thread, which flags the active loader
 * and expander so the worker reports a cancelled status.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvitix.dev3.englishaudiobible.Playlist.PlaylistExpander;
import com.dalvitix.dev3.englishaudiobible.Playlist.PlaylistLoader;
import com.dalvitix.dev3.englishaudiobible.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio26576_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate, which the service runs before any intent reaches onHandleIntent, so every
	 * broadcast below has a manager to use.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Static so it outlives one service instance; successful LOAD and EXPAND replace it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio26576_PlaylistManager() {
		super("Audio26576_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is allowed to finish; other operations are
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		// playlistStore holds whichever PlaylistLoader ran last, for a load or a save, so the
		// status is what tells the two apart.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.action.CANCEL".equals(action)) {
				// Never reset, so for the rest of this instance's life any LOAD or EXPAND still
				// queued reports a cancelled status.
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued; onHandleIntent treats CANCEL as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * IntentService invokes this from a background worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		boolean loadNeeded = false;
		String filename, action = intent.getAction();
		long maxAgeMillisecs;
		Playlist loadedPlaylist = null, expandedPlaylist = null;
		int filesResId, namesResId, descriptionsResId, trackTypesResId;
		Intent playlistMessageIntent;

		if ("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
			// With no extra the limit is 86400000 ms, one day; createLoadIntent passes 0, which
			// turns the age check off.
			maxAgeMillisecs = intent.getLongExtra(
					"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			// A missing filename gives an ERROR broadcast with no FILENAME extra, because
			// broadcastError skips null values.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

				// Cancellation is checked after the load returns, so a playlist read just before a
				// cancel is dropped and currentPlaylist is left as it was.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						playlistMessageIntent = new Intent();
						playlistMessageIntent.setAction(
								"com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before sending, so receivers that call getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = loadedPlaylist;
						playlistMessageIntent.putExtra(
								"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
						playlistMessageIntent.putExtra(
								"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID",
								loadedPlaylist.id);
						broadcastManager.sendBroadcast(playlistMessageIntent);
					}
				} else { // playlist not found, stale or unreadable
					playlistMessageIntent = new Intent();
					playlistMessageIntent.setAction(
							"com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					playlistMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS carries whatever loadPlaylist left: NOT_FOUND, STALE or
					// ERROR_LOADING, or still LOADING when the loader failed without throwing.
					playlistMessageIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS",
							status.name());
					playlistMessageIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(playlistMessageIntent);
				}
			}
		} else if ("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			String playlistId = null;

			if (playlist != null) {
				playlistId = playlist.id;
				// All four IDs must be supplied; the default 0 is not a valid resource ID, and
				// getStringArray throws for it.
				filesResId = intent.getIntExtra(
						"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
				namesResId = intent.getIntExtra(
						"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra(
						"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra(
						"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist then rejects it and broadcasts
				// ERROR_SAVING.
				loadNeeded = !"".equals(filename) && intent.getBooleanExtra(
						"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				boolean abort = false;
				if (cancelled) {
					abort = true;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}

				if (!abort && playlist != null) {
					Resources resources = getResources();
					abort = resources == null;
					if (!abort) {
						// The expander gets the id and title here and the other fields copied from
						// the current playlist, so the built playlist keeps them.
						this.playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
						if (this.playlistExpander != null) {
							String[] playlistFiles = resources.getStringArray(filesResId);
							String[] names = resources.getStringArray(namesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							this.playlistExpander.author = playlist.author;
							this.playlistExpander.category = playlist.category;
							this.playlistExpander.description = playlist.description;
							this.playlistExpander.imageUrl = playlist.imageUrl;
							this.playlistExpander.path = playlist.path;
							expandedPlaylist = this.playlistExpander.expand(playlistFiles, names, descriptions, trackTypes)
									.build();
						}
					}
				}
				// Replaces any earlier value of abort, so only a cancel seen on the expander after
				// expand returns counts here.
				abort = this.playlistExpander != null && this.playlistExpander.isCancelled();
				if (abort) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the playlist that was current before expansion,
						// not expandedPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							playlistMessageIntent = new Intent();
							playlistMessageIntent.setAction(
									"com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							playlistMessageIntent.putExtra(
									"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistMessageIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers get that first
						// and then SAVED or ERROR.
						if (loadNeeded) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
					}
				}
			} else {
				// With no current playlist there is nothing to expand, and the ERROR broadcast
				// carries neither filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist or filename ends in ERROR_SAVING inside savePlaylist.
			savePlaylist(currentPlaylist,
					intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME"));
		} else if ("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.action.CANCEL".equals(action)) {
			; // do nothing - everything has been stopped by onStartCommand
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		long fileEpochMillisecs, nowEpochMillisecs;

		// Kept in the field while load runs, so onStartCommand and onDestroy can cancel it.
		this.playlistStore = new PlaylistLoader();

		if (this.playlistStore != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward its age.
				nowEpochMillisecs = System.currentTimeMillis();
				this.playlistStore.load(this, filename);

				// Skip the file if the load was cancelled or failed.
				if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
					fileEpochMillisecs = this.playlistStore.timestamp;
					long ageMillisecs = nowEpochMillisecs - fileEpochMillisecs;
					// maxAge <= 0 accepts any age. With maxAge 86400000 and a file written 3600000
					// ms ago, age 3600000 lies in range and gives FRESH; a timestamp in the future
					// gives a negative age and STALE.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						loadedPlaylist = this.playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException notfound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field while the status is SAVING, which is what makes onDestroy let
			// the save finish.
			this.playlistStore = new PlaylistLoader(playlist);
			if (this.playlistStore == null)
				return;
			try {
				this.playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistMessageIntent = new Intent();
				playlistMessageIntent.setAction(
						"com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistMessageIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
						filename);
				this.broadcastManager.sendBroadcast(playlistMessageIntent);
				// Returning here skips the error report below, which is reached only when the
				// arguments are rejected or save throws.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcasts and onDestroy; the preference copy is what the static
		// getStatus reads. commit writes synchronously, so the value is stored before the next
		// step.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status saved in shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN when no status has ever been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf needs the stored string to name a PlaylistStatus constant; setStatus
				// only writes such names.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		// Matches the start of every action and broadcast name used here, but not the extra keys,
		// which start differently.
		return "com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.action.LOAD",
				null, context, Audio26576_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 makes loadPlaylist accept the file however old it is.
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorMessageIntent;
		errorMessageIntent = new Intent();
		errorMessageIntent.setAction("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.ERROR");
		errorMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS is read from the field, so callers set the status before calling this.
		errorMessageIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorMessageIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorMessageIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		this.broadcastManager.sendBroadcast(errorMessageIntent);	
	}
}
