/*
 * Runs playlist work on a background worker thread: loading a playlist file, expanding the current
 * playlist from string-array resources, or saving it. Each job is requested by an intent action
 * and answered with a local broadcast. The last loaded or expanded playlist is kept in a static
 * field shared with the rest of the process. Every status change is written to shared preferences,
 * so the static getStatus helpers can read it without a service instance. A cancel intent is seen
 * on the main thread in onStartCommand and flags the running loader or expander, while queued
 * intents run one at a time in onHandleIntent.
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

public class Audio113939_PlaylistManager extends IntentService {
	/**
	 * Process-wide playlist, replaced after a successful load or expansion and read by the expand
	 * and save actions.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
	 * these objects while the worker thread is using them. fileLoader is reused for both loading
	 * and saving.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a cancel intent and never reset, so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the latest status, which setStatus also persists; broadcastError reports
	 * this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;

	public Audio113939_PlaylistManager() {
		super("Audio113939_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Broadcasts sent through this manager stay inside the app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left running. Otherwise a load that is still running or pending is
		// marked cancelled, and a running or pending expansion is cancelled, before the service
		// goes away.
		if (status != PlaylistStatus.SAVING && fileLoader != null &&
			(fileLoader.isRunning() || fileLoader.isPending()))
		{
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
			(expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			// Handled here rather than in onHandleIntent, which runs queued intents one at a time,
			// so a cancel there would wait behind the work it should stop. The intent still
			// reaches the queue below and is ignored there.
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (fileLoader != null)
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; zero or a negative value turns off
				// the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(
						"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority over a result, so even a loaded playlist is
					// reported as CANCELLED_LOADING and not published.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast so receivers can fetch it with
								// getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// The status extra carries the reason set by loadPlaylist, such as
							// STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcast = new Intent();
							broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				return;
			}
			if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// This local shadows the static field, which is why the field is later assigned
				// through the class name.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Kept so cancellation and error broadcasts can still name the source playlist.
				String currentPlaylistId = currentPlaylist.id;
				Resources resources;
				// Resource ids of the string arrays for files, titles, descriptions and track
				// types, each 0 when the extra is absent.
				int filesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off. A null filename with the flag set still
				// reaches savePlaylist, which then reports ERROR_SAVING.
				boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(
						"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist newPlaylist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null &&
					(resources = getResources()) != null)
				{
					expander = new Playlist.PlaylistExpander(currentPlaylist.id,
						currentPlaylist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// The new playlist takes the source playlist's path and directory
						// settings.
						expander.path = currentPlaylist.path;
						expander.descriptionDir = currentPlaylist.descriptionDir;
						expander.titleDir = currentPlaylist.titleDir;
						expander.trackTypeDir = currentPlaylist.trackTypeDir;
						
						newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, currentPlaylistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// This receives the old playlist, because the static field is replaced only
					// below.
					AudioService.onPlaylistExpanded(currentPlaylist);
					
					if (newPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio113939_PlaylistManager.currentPlaylist = newPlaylist;
						broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					
					// Saving runs on this same worker thread after the expanded broadcast, so
					// listeners hear of the expansion before the save result.
					if (savePlaylist) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, currentPlaylistId);
				}
				return;
			}
			if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at this point, which an earlier load or
				// expand in the queue may have set.
				savePlaylist(getCurrentPlaylist(), intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME"));
				return;
			}
			// Already acted on in onStartCommand, so there is nothing left to do.
			if (CANCEL_ACTION.equals(action)) {
				return;
			}
		}
	}

	/**
	 * 
	 * @param filename
	 * @param maxAgeMillis
	 * @return the Playlist, if it could be found, is fresh enough and could be loaded, otherwise null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader == null) {
			return null;
		}
		try {
			// Taken before loading, so the age is measured from the start of this request.
			long now = System.currentTimeMillis();
			
			fileLoader.load(this, filename);
			if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
				return null;
			}
			// Time since file was last modified
			long age = now - fileLoader.timestamp;
			// Example: now 10,000 and timestamp 4,000 give an age of 6,000, so with maxAgeMillis
			// 5,000 the file is STALE and its contents are dropped. A timestamp later than now
			// gives a negative age and is also treated as stale.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = fileLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// Caught before IOException, of which it is a subclass, so a missing file gets
			// NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent intent;
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field so onDestroy sees it, and onDestroy leaves it alone because status
		// is SAVING.
		fileLoader = new Playlist.PlaylistLoader(playlist);
		if (fileLoader == null) {
			return;
		}
		try {
			fileLoader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			intent = new Intent();
			intent.setAction("com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a getStatus call made right after this sees the new
		// value.
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager",
			MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper ctxt) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxt.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager",
			MODE_PRIVATE);
		if (prefs != null &&
			prefs.contains("STATUS"))
		{
			// valueOf accepts only the exact name of a PlaylistStatus constant; when the key is
			// absent the result stays UNKNOWN.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = getStatus(ctxt);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper ctxt) {
		PlaylistStatus status = getStatus(ctxt);
		// Expanding counts as loading here, and isSaving also counts it as saving.
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper ctxt) {
		PlaylistStatus status = getStatus(ctxt);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context ctxt, String filename) {
		Intent loadPlaylistIntent = new Intent(LOAD_ACTION, null, ctxt,
			Audio113939_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the freshness check, so intents built here load a file of any
		// age.
		loadPlaylistIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L);
		return loadPlaylistIntent;
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so callers set the specific error status before calling.
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	//  Intent constants
	private static final String LOAD_ACTION = "com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager.action.LOAD";
	private static final String SAVE_ACTION = "com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager.action.CANCEL";
	private static final String EXPAND_ACTION = "com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager.action.EXPAND";

	/**
	 * This string begins every action and broadcast action name defined in this class.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev3.englishaudiobible.Audio113939.PlaylistManager.";
	}
}
