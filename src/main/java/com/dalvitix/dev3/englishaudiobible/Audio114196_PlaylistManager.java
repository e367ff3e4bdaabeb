/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the action name, built from
 * getActionPrefix plus LOAD, EXPAND or SAVE. Loading and saving go through a
 * Playlist.PlaylistLoader; expanding goes through a Playlist.PlaylistExpander fed from
 * string-array resources. The static currentPlaylist is set by a successful load or expand and is
 * read by EXPAND and SAVE, so EXPAND needs a prior load or setCurrentPlaylist. Each status change
 * is also persisted to private SharedPreferences, where the static query helpers read it.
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

public class Audio114196_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance and by callers of the static accessors; broadcastPlaylistLoaded and
	 * a successful EXPAND replace it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the persisted status. It feeds the STATUS extra of broadcasts and lets
	 * onDestroy tell a save from a load.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Reused for both loading and saving, so its current role is known only from status.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Initializes a new instance of the {@link Audio114196_PlaylistManager}
	 * class.
	 */
	public Audio114196_PlaylistManager() {		
		super("Audio114196_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager. onCreate runs before any intent reaches
		// onHandleIntent, so it is set by then.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An unfinished load is cancelled by setting the loader state directly, but not while
		// SAVING, so that an in-progress save can finish.
		if ((this.status != PlaylistStatus.SAVING)
				&& (this.loader != null)
				&& (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null)
				&& (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {			
				final String action = intent.getAction();
				// CANCEL must be acted on here, on the main thread, because onHandleIntent would
				// only see it after the running job finished.
				if ((getActionPrefix() + "action.CANCEL").equals(action)) {
					this.cancelled = true;
						if (this.loader != null) {
							this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
						}
						if (this.expander != null) {
							this.expander.cancel();
						}
						this.stopSelf();
				}
		}
		// The CANCEL intent is still queued by super; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// Persisted first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(
						"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms (24 hours) when absent; createLoadIntent passes 0, which
				// turns off the age check.
				final long maxAgeMillis = intent.getLongExtra(
						"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation wins over the load result: status becomes CANCELLED_LOADING even if
				// loadPlaylist had set FRESH.
				if ((this.cancelled == true || (this.loader != null && this.loader.isCancelled())) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					// A null result without cancellation leaves STALE, NOT_FOUND, ERROR_LOADING,
					// or LOADING if the loader failed, so STATUS tells receivers why.
					final Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(
							Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(
							"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra(
							"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(broadcast);
				}
			} else if ((getActionPrefix() + "action.EXPAND")
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// We expect the currentPlaylist to have been set
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// The single-argument overload passes a null id, so this error broadcast
					// carries only STATUS.
					broadcastError(null);
					return;
				}
				final String playlistId = originalPlaylist.id;
				
				// Callers must supply all four ids; the default 0 is not a valid resource id, and
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(
						"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(
						"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
						"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				final String filename = intent.getStringExtra(
						"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off. A null filename with the flag set reaches
				// savePlaylist, which answers with ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filename)) ? false :
					intent.getBooleanExtra(
						"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				Playlist expandedPlaylist = null;
				// A cancel that arrived before the work started skips the expansion.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(playlistId);
					return;
				} else if (originalPlaylist != null) {
					final Resources res = this.getResources();
					if (res != null) {
						this.expander = new Playlist.PlaylistExpander(
								originalPlaylist.id,
								originalPlaylist.title);
						if (this.expander != null) {
							final String[] files = res
									.getStringArray(filesResId);
							final String[] titles = res
									.getStringArray(titlesResId);
							final String[] descriptions = res
									.getStringArray(descriptionsResId);
							final String[] trackTypes = res
									.getStringArray(trackTypesResId);
							// Copies the original metadata so that the built playlist keeps it.
							this.expander.title = originalPlaylist.title;
							this.expander.path = originalPlaylist.path;
							this.expander.author = originalPlaylist.author;
							this.expander.description = originalPlaylist.description;
							this.expander.imageUrl = originalPlaylist.imageUrl;
							// The expander can be cancelled from the main thread while expand
							// runs.
							expandedPlaylist = expander.expand(files,
									titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Tested before the result, so a cancelled expansion reports CANCELLED_EXPANDING
				// even when build returned a playlist.
				if ((this.expander != null) && (this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);					
					// Receives the original playlist; currentPlaylist is replaced only afterwards.
					AudioService.onPlaylistExpanded(originalPlaylist);
					if (expandedPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(
								getActionPrefix()
								+ "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(
								Intent.CATEGORY_DEFAULT);
						// Assigned before sending, so receivers calling getCurrentPlaylist see the
						// expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(
								"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcast);
					}
					// Saving moves the status on to SAVING, then SAVED or ERROR_SAVING, so
					// EXPANDED does not remain the final status.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(playlistId);
				}
			} else if ((getActionPrefix() + "action.SAVE")
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever is current; null leads to ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(
						"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Returns the playlist only when loading succeeded and the stored timestamp is within
	 * maxAgeMillis; otherwise it returns null with status describing why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist returnValue = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Read before load, so the age is measured from the start of the request.
				final long now = System.currentTimeMillis();
				
				this.loader.load(this, filename);

				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					return returnValue;
				}
				final long age = now - this.loader.timestamp;				
				// With maxAgeMillis 86400000 and a timestamp two hours old, age is 7200000, so the
				// playlist is FRESH. A timestamp in the future gives a negative age, which is
				// STALE. A value of 0 or less skips the check.
				if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
					returnValue = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);					
					AudioService.onPlaylistLoaded(returnValue);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before IOException because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return returnValue;
	}
	
	/**
	 * Writes the playlist through a loader that wraps it, and broadcasts PLAYLIST_SAVED. A null
	 * playlist, a null or empty filename, or an IOException all end in an ERROR_SAVING broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if ((playlistToSave != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces any loading loader; onDestroy leaves it alone while status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlistToSave);
			if (this.loader == null) {
				// Not reached: a constructor never returns null.
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix()
						+ "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager
						.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only by falling through: invalid arguments or a failed save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the field, then commits the value to preferences synchronously. The call is made on the
	 * worker thread, so blocking is acceptable, and other components can read the new value at
	 * once.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences preferences = this.getSharedPreferences(
				"com.dalvitix.dev3.englishaudiobible.Audio114196.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS",
						newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * setStatus stores enum names, so valueOf turns the stored text back into the same constant;
	 * without the key, the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
				"com.dalvitix.dev3.englishaudiobible.Audio114196.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			returnValue = PlaylistStatus.valueOf(preferences.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return returnValue;
	}
	
	/**
	 * These helpers read the persisted status, so they report the last recorded state even when no
	 * service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of 0 means any stored playlist is accepted, however old.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD",
				null, context, Audio114196_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * STATUS comes from the status field, so setStatus must be called before this method.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix()
				+ "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(
				"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra(
					"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(
					"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String playlistId) {
		broadcastError(null, playlistId);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction(getActionPrefix()
					+ "broadcast.PLAYLIST_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Published before the broadcast, so receivers see the loaded playlist.
			currentPlaylist = playlist;
			broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
			broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			this.broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	/**
	 * Only action names use this prefix; the extra keys are separate literals with a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev3.englishaudiobible.Audio114196.PlaylistManager.";
	}
}
