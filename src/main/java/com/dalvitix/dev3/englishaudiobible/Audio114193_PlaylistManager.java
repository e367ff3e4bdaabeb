/*
 * A background service that handles three kinds of request, one at a time on its worker thread. It
 * loads a playlist from a named file, with an optional age limit. It expands the shared current
 * playlist with track data read from four string-array resources. It saves a playlist to a file.
 * Each step records its progress both in a volatile field and in private SharedPreferences, so the
 * static query helpers can read it from any Activity, and it reports results as local broadcasts.
 * A cancel request is caught on the main thread and marks the loader and expander in use, and the
 * worker checks those marks after each long step.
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
 * An {@link IntentService} that loads, expands and saves the shared {@link Playlist}
 * on a separate handler thread and reports the results through local broadcasts.
 * The current status is also kept in SharedPreferences so Activities can query it.
 */
public class Audio114193_PlaylistManager extends IntentService {
	/**
	 * Also names the SharedPreferences file that holds the status; getActionPrefix returns it with
	 * a trailing dot.
	 */
	public static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio114193.PlaylistManager";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
	
	// load
	public static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
	 * absent, onHandleIntent uses one day (24*60*60*1000 = 86,400,000 ms).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// expand
	public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Takes effect only when the same expand intent also carries EXTRA_FILENAME, which becomes the
	 * save target.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	
	// for broadcasts
	public static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
	/**
	 * EXTRA_STATUS carries a PlaylistStatus name, and EXTRA_PLAYLIST_ID carries the id of the
	 * playlist concerned.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	
	// status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	// stuff for Activities to share
	private static Playlist currentPlaylist;

	/**
	 * Static, so it is shared by every component in the process rather than held per service
	 * instance; the service overwrites it after a successful load or expansion.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Holds the loader from the latest load or save, so onDestroy and a cancel request on the main
	 * thread can mark it CANCELLED while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * It is never reset, so once it is set, any later LOAD or EXPAND handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled; // set when a CANCEL request arrives

	
  
	public Audio114193_PlaylistManager() {
		// The name passed to super names the worker thread.
		super("Audio114193_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// create local broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not flagged, so the file write may finish; a load or expansion
		// that is running or pending is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null &&
				(playlistStore.isRunning() || playlistStore.isPending()))
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// handle CANCEL here; onHandleIntent() ignores it
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread while onHandleIntent may be busy on the worker; these
				// lines only mark state, which the worker inspects after loadPlaylist or expand
				// returns.
				cancelled = true;
				
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				stopSelf();
			}
		}
		// The CANCEL intent is still handed to super, which queues it; onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// NOTE: the CANCEL action is handled in onStartCommand()
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				// A missing or empty name fails at once with ERROR_LOADING; broadcastError leaves
				// out the filename extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// If we were cancelled during loadPlaylist(), report the cancellation instead of the result
				if (cancelled
						|| (playlistStore != null && playlistStore.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					// Cancellation wins over the result, so even a loaded playlist is dropped and
					// currentPlaylist is left unchanged.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING when the loader reported failure without
					// throwing.
					if (playlist == null)  {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
						return;
					}
					
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status stays FRESH, as set in loadPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Works on a snapshot, so a setCurrentPlaylist call made during the expansion does
				// not change the input.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					
					// Each id should name a string-array resource; 0 is used when an extra is
					// absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Saving needs the flag set and a filename other than the empty string; a
					// missing filename passes this test, but savePlaylist then rejects the null
					// and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(intent.getStringExtra(EXTRA_FILENAME)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					
					Playlist expandedPlaylist = null;
					
					// cancelled before expanding started
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// load the files array
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// copy some carryover attributes from previous Playlist
								playlistExpander.sortOrder = playlist.sortOrder;
								playlistExpander.flags = playlist.flags;
								playlistExpander.hasImages = playlist.hasImages;
								playlistExpander.version = playlist.version;
								playlistExpander.path = playlist.path;
								
								// Runs on the worker thread and can take a while; a cancel
								// arriving meanwhile marks the expander, which is checked just
								// below.
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					
					// if expanding was cancelled
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
	
						return;
					}
					
					
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the pre-expansion snapshot; the shared playlist is
						// swapped to the expanded one only below.
						AudioService.onPlaylistExpanded(playlist);
						
						// broadcast a notification to anybody listening
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast is sent, so receivers that call
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						// The save runs on the same thread after the expanded broadcast, so the
						// status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, playlistId is still null, so the error broadcast
					// carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing or empty filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// NOTE: CANCEL is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns a playlist only when loading was neither cancelled nor failed and the file is fresh
	 * enough; otherwise it returns null with the status set to explain why.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// load playlist
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The clock is read before the load, so time spent loading does not count toward
				// the file's age.
				final long currentTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				
				// did we get an error?
				if (playlistStore.isCancelled() || playlistStore.hasFailed())
					return null;
				else {
					// if playlist is stale, don't use it
					final long age = currentTimeMillis - playlistStore.timestamp;
					// With a one-day limit, a file stamped 25 hours earlier has age 90,000,000 ms,
					// which exceeds 86,400,000, so it is STALE; a timestamp in the future gives a
					// negative age and is STALE too.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				
				Playlist playlist = playlistStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService hears only about fresh, successful loads.
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// reports NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Wraps the playlist in a new loader and stores it in playlistStore, so onDestroy sees it with
	 * status SAVING and does not cancel it; every failure path ends at the error broadcast below.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {	
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Reached for a null playlist, a null or empty filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Callers set the status before broadcastError, because that method reads this field for
	 * EXTRA_STATUS; commit writes the preference synchronously before returning.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// also save to persistent storage
		SharedPreferences sp = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}
	
	/**
	 * Reads what setStatus committed, so it works from any context in the app, and returns UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = contextWrapper.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS"))
				ps = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return ps;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
		
	/**
	 * Targets this service explicitly, so the intent can be passed straight to startService.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// load playlist
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio114193_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// A max age of 0 disables the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Sends the current value of the status field, so callers update it first; null arguments
	 * simply leave out their extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		// broadcast a notification to anybody listening
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The prefix plus a dot is the common start of every action name defined above.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}
}
