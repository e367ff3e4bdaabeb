/*
 * Runs playlist work on the background worker thread of an IntentService: loading a saved playlist
 * from a file, expanding a compact playlist into full tracks from string-array resources, and
 * saving the current playlist. Each request is an intent whose action is getActionPrefix plus a
 * suffix, and onHandleIntent handles these one at a time, while onStartCommand sees CANCEL on the
 * main thread at once and flags the running loader or expander. Each step records a PlaylistStatus
 * both in a volatile field and in SharedPreferences, so other components can query it through
 * getStatus and the is helpers. Results go out as local broadcasts. The static currentPlaylist
 * passes playlists between requests: the load and expand broadcasts set it, and EXPAND and SAVE
 * read it.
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
import java.util.concurrent.TimeUnit;

public class Audio34181_PlaylistManager extends IntentService {
	/**
	 * Read by onDestroy on the main thread and copied into the STATUS extra of every error and
	 * not-loaded broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save; it is volatile because the main thread reads it to
	 * cancel while the worker thread writes it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so it affects every later LOAD or EXPAND
	 * that this instance handles.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance and holds the last loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio34181_PlaylistManager() {
		super("Audio34181_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running loader is left alone while SAVING, so destroying the service does not cut off
		// a save in progress; loads are stopped by setting the state field directly.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			// This runs before the intent is queued, so a CANCEL reaches a worker that is busy
			// with an earlier intent; the intent is still queued afterwards, and onHandleIntent
			// then ignores it.
			if ((Audio34181_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {	
		String action;
		if (intent != null) {
			action = intent.getAction();
			boolean savePlaylistAfterExpand;
			if ((Audio34181_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				// If the extra is absent, saved playlists older than one day count as stale;
				// createLoadIntent passes 0 instead, which accepts any age.
				final long maxAgeMillisecs = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", TimeUnit.DAYS.toMillis(1));
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even when a playlist came back.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) { // success
						broadcastSuccess(playlist, filename);
					} else { // problem getting fresh data
						// Status here is what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING if the loader failed or cancelled itself.
						broadcastNotLoaded(filename);
					}
				}
			} else if ((Audio34181_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Takes a snapshot of the static field, so a broadcast that replaces
				// currentPlaylist during expansion does not change this request.
				Playlist compactPlaylist = currentPlaylist;
				String playlistId = null;
				if (compactPlaylist != null)
					playlistId = compactPlaylist.id;
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
					return;
				}
				// Callers must supply all four ids; a missing extra gives 0, which is never a
				// valid resource id, so getStringArray would throw.
				int filesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				// A null filename passes this check; in that case savePlaylist rejects it and
				// reports ERROR_SAVING.
				savePlaylistAfterExpand = (!"".equals(filename)) ? intent.getBooleanExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlistId);
					return;
				} else if (compactPlaylist != null) {
					Resources rr = getResources();
					if (rr != null) {
						// Assigned to the field before the arrays are read, so a CANCEL or
						// onDestroy during expansion can reach it.
						playlistExpander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.title);
						if (playlistExpander != null) {
							String[] filenames = rr.getStringArray(filesResId);
							String[] trackTitles = rr.getStringArray(titlesResId);
							String[] trackDescriptions = rr.getStringArray(descriptionsResId);
							String[] trackTypes = rr.getStringArray(trackTypesResId);
							playlistExpander.author = compactPlaylist.author;
							playlistExpander.imageUrl = compactPlaylist.imageUrl;
							playlistExpander.description = compactPlaylist.description;
							playlistExpander.language = compactPlaylist.language;
							playlistExpander.path = compactPlaylist.path;
							playlist = playlistExpander.expand(filenames, trackTitles, trackDescriptions, trackTypes).build();
						}
					}
				}
				// Cancellation of the expander takes precedence over a built playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, compactPlaylist.id);
				} else if (playlist != null) { // success
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the compact playlist, while broadcastExpanded stores
					// and publishes the expanded one.
					AudioService.onPlaylistExpanded(compactPlaylist);
					if (playlist != null) {
						broadcastExpanded(playlist);
					}
					// Saving follows the broadcast, so status moves EXPANDED, then SAVING, then
					// SAVED or ERROR_SAVING.
					if (savePlaylistAfterExpand) {
						savePlaylist(playlist, filename);
					}
				} else { // expansion failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, compactPlaylist.id);
				}
			} else if ((Audio34181_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static holds; if nothing was loaded or expanded yet,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME"));
			} else if ((Audio34181_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistStore != null) {
			try {
				// Taken before the load, so the time spent reading the file does not count toward
				// the playlist's age.
				final long timeLoadingStart = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// If the loader was cancelled or failed, status stays LOADING and null is
				// returned.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// With a start time of 10,000 and a timestamp of 4,000, age is 6,000 and
					// passes a one-day limit of 86,400,000; a timestamp later than the start gives
					// a negative age, which counts as stale unless maxAgeMillisecs is 0 or less.
					final long age = timeLoadingStart - playlistStore.timestamp;
					// a non-positive max age accepts a saved playlist of any age
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader wraps the given playlist; onDestroy skips cancelling it because status is
		// SAVING.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) return;
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// PLAYLIST_SAVED is sent only after save returns without throwing.
			final Intent intent = new Intent();
			intent.setAction(Audio34181_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so once this returns, getStatus called from another component
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio34181.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null) {
	    		editor.putString("STATUS", status.name());
	    		editor.commit();
	    	}
		}
	}

	/**
	 * Falls back to UNKNOWN when nothing is stored; valueOf would throw on a name that is not a
	 * constant, and only setStatus writes this key, always with name().
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = c.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio34181.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper c) {
		if (getStatus(c) == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Any status other than these two, including UNKNOWN, gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		switch (getStatus(c)) {
		case LOADING: case EXPANDING: return true;
		}
		return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		switch (getStatus(c)) {
		case SAVING: case EXPANDING: return true;
		}
		return false;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(Audio34181_PlaylistManager.getActionPrefix() + "action.LOAD", null, c, Audio34181_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * The STATUS extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
	 */
	private void broadcastNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(Audio34181_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must allow for either
	 * being missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audio34181_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * currentPlaylist is stored before the broadcast is sent, so receivers that call
	 * getCurrentPlaylist get the playlist just loaded.
	 */
	private void broadcastSuccess(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(Audio34181_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(Audio34181_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Action and broadcast names are this prefix plus a suffix, for example the prefix followed by
	 * action.LOAD; extra keys use a separate fixed prefix.
	 */
	public static String getActionPrefix() { return "com.dalvitix.dev3.englishaudiobible.Audio34181.PlaylistManager."; }

}
