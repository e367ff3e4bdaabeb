/*
 * Runs as an IntentService that loads, expands and saves playlists one intent at a time on its
 * worker thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on
 * the action: LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a
 * fuller playlist from string-array resources on top of the loaded one, and SAVE writes the loaded
 * playlist. The static loadedPlaylist is shared state that broadcastLoaded and broadcastExpanded
 * set and that EXPAND and SAVE read, so those two need an earlier successful LOAD or a
 * setLoadedPlaylist call. Each step records a PlaylistStatus in shared preferences, which other
 * components read through getStatus and the is… helpers.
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

public class Podcast18302_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX =
		"com.dalvitix.dev3.englishaudiobible.Podcast18302.PlaylistManager.";
	public static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	public static final String PLAYLIST_LOADED_ACTION =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String ERROR_ACTION =
		ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the action names, so receivers must use these
	 * constants rather than build keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX =
		"com.dalvitix.dev3.englishaudiobible.PlaylistManager.";
	public static final String EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * When LOAD omits this, the default is one day (86,400,000 ms); zero or a negative value turns
	 * the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_NAME =
		"com.dalvitix.dev3.englishaudiobible.Podcast18302.PlaylistManager";
	
	/**
	 * Volatile because onStartCommand on the main thread and onDestroy touch these while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, so it stays set for the life of this service instance and makes any
	 * later LOAD or EXPAND report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and can be read or seeded by other classes
	 * in the package.
	 */
	private static Playlist loadedPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager
		broadcastManager;
	
	public Podcast18302_PlaylistManager() {
		super("Podcast18302_PlaylistManager");
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager =
			LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An active load is cancelled here, but not while SAVING, so a save in progress can
		// finish; an active expander is cancelled in every case.
		if(status != PlaylistStatus.SAVING)
			// will finish saving if it's in SAVING state
		{
			if(playlistStore != null && (playlistStore.isPending()
				|| playlistStore.isRunning()))
			{
				playlistStore.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(playlistExpander != null && (playlistExpander.isPending()
			|| playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches the running loader or
	 * expander at once; the intent still goes to super and later reaches onHandleIntent, where no
	 * branch matches it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistStore != null) {
					playlistStore.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) { // LOAD
				setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs =
					intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if(filename == null || "".equals(filename)) { // JIC
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename);
					return;
				}
				// This local shadows the static field; the field changes only when broadcastLoaded
				// stores the result.
				Playlist loadedPlaylist =
					loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation from any source counts, including a CANCEL that arrived during an
				// earlier EXPAND.
				final boolean cancelledLoading = 
					cancelled
					|| (playlistStore != null && playlistStore.isCancelled())
					|| (playlistExpander != null
						&& playlistExpander.isCancelled());
				if(cancelledLoading) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename);
					return;
				}
				// A null result without cancellation means loadPlaylist set NOT_FOUND, STALE or
				// ERROR_LOADING, which broadcastNotLoaded sends as EXTRA_STATUS.
				if(loadedPlaylist == null) {
					broadcastNotLoaded(filename);
					return;
				}
				broadcastLoaded(filename, loadedPlaylist);
			} else if (ACTION_EXPAND.equals(action)) { // EXPAND
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist basePlaylist = loadedPlaylist;
				if(basePlaylist == null) { // JIC
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null);
					return;
				}
				final String playlistId = basePlaylist.id;
				// A missing extra leaves the id at 0, which getStringArray cannot resolve, and it
				// throws Resources.NotFoundException.
				final int fileUrisResId =
					intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
					intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
					intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
					intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, so with the flag set the expanded playlist is
				// broadcast and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding =
					!"".equals(filename)
					&& intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null,
						basePlaylist != null ?
						basePlaylist.id : null);
						return;
				} else if(basePlaylist != null) {
					final Resources res = getResources();
					final String[] fileUrisArray, titlesArray,
						descriptionsArray, trackTypesArray;
					if(res != null) {
						playlistExpander =
							new Playlist.PlaylistExpander(
								basePlaylist.id,
								basePlaylist.title);
						if(playlistExpander != null) {
							fileUrisArray =
								res.getStringArray(
									fileUrisResId);
							titlesArray =
								res.getStringArray(
									titlesResId);
							descriptionsArray =
								res.getStringArray(
									descriptionsResId);
							trackTypesArray =
								res.getStringArray(
									trackTypesResId);
							// The expander copies the base playlist's metadata so the expanded
							// result keeps it.
							playlistExpander.path =
								basePlaylist.path;
							playlistExpander.activityClassName = basePlaylist.activityClassName;
							playlistExpander.author =
								basePlaylist.author;
							playlistExpander.language =
								basePlaylist.language;
							playlistExpander.publisher =
								basePlaylist.publisher;
							expandedPlaylist =
								playlistExpander.expand(fileUrisArray,
									titlesArray, descriptionsArray,
									trackTypesArray).build();
						}
					}
				}
				final boolean cancelledExpanding = 
					playlistExpander != null
					&& playlistExpander.isCancelled();
				if(cancelledExpanding) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistId);
					return;
				}
				if(expandedPlaylist == null) { // error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
					return;
				}
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the base playlist, while broadcastExpanded makes the
				// expanded one the new loadedPlaylist.
				AudioService.onPlaylistExpanded(basePlaylist);
				broadcastExpanded(expandedPlaylist);
				// Saving runs after the EXPANDED broadcast, so listeners see that first and then
				// SAVED or an error.
				if(saveAfterExpanding) {
					// save expanded playlist for next time
					savePlaylist(expandedPlaylist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) { // SAVE
				setStatus(PlaylistStatus.SAVING);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// Saves whichever playlist is currently in the static field, whether it came from
				// LOAD or EXPAND.
				final Playlist playlist = loadedPlaylist;
				savePlaylist(playlist, filename);
			}
		}
	}
	
	private Playlist loadPlaylist(final String filename,
		final long maxAgeMillisecs)
	{
		// A fresh loader each time replaces the field, so CANCEL and onDestroy act on the current
		// job.
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(playlistStore != null) {
			try {
				// Captured before loading, so age is measured from when this load began.
				final long currentTimeMillisecs =
					System.currentTimeMillis();
				playlistStore.load(this, filename);
				if(playlistStore.isCancelled() // cancelled
					|| playlistStore.hasFailed()) // error
				{
					// nothing to do;
					// playlistStore.isCancelled() is checked for
					// in onHandleIntent()
				} else {
					// For example, with the one-day default and a stored timestamp 100,000,000 ms
					// before now, age exceeds 86,400,000 and the result is STALE with a null
					// playlist; a negative age means the stored time lies in the future.
					final long age =
						currentTimeMillisecs - playlistStore.timestamp;
					if(maxAgeMillisecs > 0L &&
						(age < 0L || age > maxAgeMillisecs))
					{ // too old, or too new (system clock changed)
						setStatus(PlaylistStatus.STALE);
					} else { // found
						playlist =
							playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about a fresh playlist; stale, missing or
						// failed loads return null.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist,
		final String filename)
	{
		if(playlist == null || filename == null
			|| "".equals(filename)) // error
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Reusing playlistStore lets onDestroy see the save and, with status SAVING, leave it
		// running.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if(playlistStore == null) return;
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Send status to anyone else
			Intent i = new Intent();
			i.setAction(PLAYLIST_SAVED_ACTION);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename);
		}
	}
	
	/**
	 * commit writes synchronously, so getStatus in another component sees the new value once this
	 * returns, and the value survives a service restart.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences uiState =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(uiState != null) {
			final SharedPreferences.Editor editor = uiState.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing was stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences uiState =
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(uiState != null) {
			if(uiState.contains("STATUS")) {
				status = 
					PlaylistStatus.valueOf(uiState.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status.equals(PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Each helper re-reads preferences on every call rather than using the service's own status
	 * field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status.equals(PlaylistStatus.LOADING)
			|| status.equals(PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status.equals(PlaylistStatus.SAVING)
			|| status.equals(PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of 0 disables the age check, so a playlist loads however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context,
			Podcast18302_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	private void broadcastLoaded(final String filename,
		final Playlist playlist)
	{
		Intent i = new Intent();
		i.setAction(PLAYLIST_LOADED_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending so a receiver that calls getLoadedPlaylist on the broadcast finds
		// the new playlist.
		setLoadedPlaylist(playlist);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastNotLoaded(final String filename) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_NOT_LOADED_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum name, which receivers can turn back with
		// PlaylistStatus.valueOf.
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastExpanded(final Playlist playlist) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_EXPANDED_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		setLoadedPlaylist(playlist);
		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastError(final String filename) {
		broadcastError(filename, null);
	}
	
	private void broadcastError(final String filename,
		final String playlistId)
	{
		Intent i = new Intent();
		i.setAction(ERROR_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		// Null values are left out, so receivers must allow for missing filename and playlist id
		// extras.
		if(filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
