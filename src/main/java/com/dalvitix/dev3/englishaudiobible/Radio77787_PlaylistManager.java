/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a saved playlist from
 * app storage and rejects it when too old. An EXPAND intent rebuilds the current playlist from
 * four string-array resources and may then save it. A SAVE intent writes the current playlist to a
 * file. Each step records progress with setStatus, which keeps a volatile field and also persists
 * the status so other components can read it through getStatus. Results go out as local
 * broadcasts, and successful loads and expansions replace the static current playlist.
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

public class Radio77787_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread; the same holds for the loader, expander and
	 * cancelled fields below.
	 */
	private volatile PlaylistStatus status         = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader	 loader;
	private volatile Playlist.PlaylistExpander 	 expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so once set, every later LOAD or EXPAND
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean 		 cancelled;
	private          android.support.v4.content.LocalBroadcastManager	 broadcaster;
	/**
	 * Shared by every caller in the process: replaced by broadcastPlaylistLoaded and
	 * broadcastPlaylistExpanded, and read as the input of EXPAND and SAVE.
	 */
	private static Playlist  currentPlaylist;
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
 
	// These strings are to be used in Intent Filters to tell this Service what to do and how.
	private static final String ACTION_PREFIX = getActionPrefix(); 
        public static String getActionPrefix() { return "com.dalvitix.dev3.englishaudiobible.Radio77787.PlaylistManager."; }
	/**
	 * Static fields are initialized in source order, so ACTION_PREFIX must stay above every
	 * constant built from it.
	 */
	public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// These strings are to be used in intent.addExtra() to pass an Intent 
	// to this Service, or broadcast information about it elsewhere.
	public static final String EXTRA_PREFIX           = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME         = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS           = EXTRA_PREFIX + "STATUS";
	/**
	 * Read as a long; a value of zero or less turns the age check in loadPlaylist off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID     = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID     = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
        public static final String EXTRA_PLAYLIST_ID       = EXTRA_PREFIX + "PLAYLIST_ID";
	
	// These Strings are to be used in an IntentFilter to tell an Activity 
	// what Intents (sent through LocalBroadcastManager) it should receive from this Service.
	public static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Carries the status name, so a receiver can tell NOT_FOUND, STALE and ERROR_LOADING apart.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR         = ACTION_PREFIX + "broadcast.ERROR";

	// Name of the preferences file and key under which the current status is stored.
	private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Radio77787.PlaylistManager";
	/**
	 * The stored value is an enum constant name, read back by getStatus with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";

	public Radio77787_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio77787_PlaylistManager");
	}
        
        public void onCreate() {
		super.onCreate();
		// The broadcaster must exist before any broadcast helper runs; onCreate comes before any
		// intent is handled.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy() {

		// Cancel any in-progress tasks.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Expansion is cancelled whatever the status.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
       
        /**
         * If the Intent contains an action to cancel this Service, this method
         * will set a flag called cancelled to true, cancel the running tasks
         * so that they can finish immediately too, and stop the Service.
         */
        @Override public int onStartCommand(Intent intent, int flags, int startId) {
        	// Runs on the main thread before the intent is queued, so a cancel takes effect while
        	// onHandleIntent is still busy with an earlier intent; the worker then sees the flag
        	// and the loader and expander states.
        	if (intent != null) {
        		if (Radio77787_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
        			cancelled = true;
        			if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
        			if (expander != null) { expander.cancel(); }
        			stopSelf();
        		}
        	}
        	// The CANCEL intent is still passed on and queued; onHandleIntent does nothing with
        	// it.
        	return super.onStartCommand(intent, flags, startId);
        }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
		final String action = intent.getAction();
		if (Radio77787_PlaylistManager.ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(Radio77787_PlaylistManager.EXTRA_FILENAME);
			// Default age limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, used when the
			// extra is absent.
			final long maxAgeMillisecs = intent.getLongExtra(Radio77787_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
			// A missing or empty name fails at once with ERROR_LOADING; the error broadcast
			// includes the filename only when it is non-null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loading so a cancel that arrived during the load wins over any
				// result; the status becomes CANCELLED_LOADING even if loadPlaylist had set FRESH.
				if (cancelled || (loader != null && loader.isCancelled() || (expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The NOT_LOADED broadcast carries whichever status loadPlaylist left behind.
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else { 
					broadcastPlaylistNotLoaded(filename);
				}
			}
		} else if (Radio77787_PlaylistManager.ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Expansion builds on the shared current playlist, so a load must have succeeded
			// earlier in the process; without one the step fails with ERROR_EXPANDING and an error
			// broadcast with neither extra.
			Playlist oldPlaylist = getCurrentPlaylist();
                        String oldPlaylistId = null;
                        if (oldPlaylist != null) { oldPlaylistId = oldPlaylist.id; }
                        else {
                          setStatus(PlaylistStatus.ERROR_EXPANDING);
                          broadcastError((String)null, (String)null);
                          return;
                        }
			final int filesResId        = intent.getIntExtra(Radio77787_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			final int titlesResId       = intent.getIntExtra(Radio77787_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(Radio77787_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId   = intent.getIntExtra(Radio77787_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename       = intent.getStringExtra(Radio77787_PlaylistManager.EXTRA_FILENAME);
			// An empty filename forces save off, but a null one still reads the flag; savePlaylist
			// then rejects the null name, so a null filename with the flag true gives an expanded
			// broadcast followed by an error broadcast.
			final boolean save = "".equals(filename) ? false : intent.getBooleanExtra(Radio77787_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, oldPlaylistId);
				return;
			} else if (oldPlaylist != null) {
                          Resources resources = getResources();
				if (resources != null) {
					// The expander starts from the old id and title, and the lines below copy
					// description, path, image and extras, so the result keeps the old metadata
					// while its tracks come from the four arrays.
					expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
					if (expander != null) {
						String[] filesArr        = resources.getStringArray(filesResId);
						String[] titlesArr       = resources.getStringArray(titlesResId);
						String[] descriptionsArr = resources.getStringArray(descriptionsResId);
						String[] trackTypesArr   = resources.getStringArray(trackTypesResId);
						expander.description = oldPlaylist.description;
						expander.path = oldPlaylist.path;
						expander.image = oldPlaylist.image;
						expander.extras = oldPlaylist.extras;
						playlist = expander.expand(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
					}
				}
			}
			// Checked before the result so a cancel during expansion reports CANCELLED_EXPANDING
			// even when a playlist was built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, oldPlaylistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
                                // AudioService gets the old playlist, and is told before
                                // broadcastPlaylistExpanded makes the new one current.
                                AudioService.onPlaylistExpanded(oldPlaylist);
				broadcastPlaylistExpanded(playlist);
				// Saving follows the broadcast, so the status moves on from EXPANDED to SAVING and
				// then SAVED or ERROR_SAVING.
				if (save) { savePlaylist(playlist, filename); }
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, oldPlaylistId);
			}
		} else if (Radio77787_PlaylistManager.ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(Radio77787_PlaylistManager.EXTRA_FILENAME);
			// Saves whatever is current; a null current playlist or a missing filename ends in
			// ERROR_SAVING.
			savePlaylist(Radio77787_PlaylistManager.getCurrentPlaylist(), filename);
		} else if (Radio77787_PlaylistManager.ACTION_CANCEL.equals(action)) {

		}
	}

	/**
	 * This is a synchronous method that creates a Playlist object from a file in internal storage
	 * (in this app's data directory).
	 * 
	 * @param filename
	 * @param maxAgeMillisecs If positive and the file is more than this many milliseconds old, this method will return null.
	 * @return Playlist object or null if failure (if loading the file failed, or it was out of date).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field rather than a local so onStartCommand and onDestroy can mark it
		// cancelled from the main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The start time is taken before loading so a slow load does not add to the file's
				// age.
				long loadingStartMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
				} else {
					// Example: a start of 10,000 and a timestamp of 4,000 give an age of 6,000 ms,
					// which with a 5,000 ms limit sets STALE and returns null.
					long millisecsOfAge = loadingStartMillisecs - loader.timestamp;
					// A negative age, meaning a timestamp later than the start, is also stale; a
					// limit of 0 or less, as createLoadIntent sends, accepts any age.
					if (maxAgeMillisecs > 0 && (millisecsOfAge < 0 || millisecsOfAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                                                // AudioService is notified before
                                                // broadcastPlaylistLoaded makes this playlist
                                                // current.
                                                AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay above the IOException one, since FileNotFoundException is
				// its subclass; a missing file becomes NOT_FOUND and other read errors
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist, a null name and an empty name all skip the write and fall through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving, so a CANCEL intent can mark it too, while
			// onDestroy leaves it alone when the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) { return; }
			try {
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				saved = false;
				e.printStackTrace();
			}
		}
		// saved turns true only after save returns, so an IOException also ends here with
		// ERROR_SAVING and an error broadcast.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		return;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisting with commit blocks until written, so getStatus called from another component
		// right afterwards reads the new value; this runs on the worker thread.
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	
	
	/**
	 * Reads the persisted status, not the field, so it works from any component without a
	 * reference to the service. With no stored key it returns UNKNOWN, and valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus p = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREF_STATUS)) {
				p = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return p;
	}

	static boolean isExpanding(ContextWrapper context) {
        	return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus p = getStatus(context);
		return (p == PlaylistStatus.LOADING || p == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as busy saving too, since an expansion may end by saving.
	 */
	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus p = getStatus(context);
		return (p == PlaylistStatus.SAVING || p == PlaylistStatus.EXPANDING);
	}
	
        static Intent createLoadIntent(android.content.Context context, String filename) {
          Intent intent = new Intent(ACTION_LOAD, null, context, Radio77787_PlaylistManager.class);
          intent.putExtra(EXTRA_FILENAME, filename);
          // An age limit of 0 disables the staleness check, so this intent loads the file however
          // old it is.
          intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
          return intent;
        }
        
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is made current before the broadcast is sent, so receivers calling
			// getCurrentPlaylist see it.
			setCurrentPlaylist(playlist);
			intent.putExtra(Radio77787_PlaylistManager.EXTRA_FILENAME, filename);
                        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
                        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status setStatus last stored.
		intent.putExtra(Radio77787_PlaylistManager.EXTRA_STATUS, status.name());
		intent.putExtra(Radio77787_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio77787_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * If the Playlist Manager fails in loading, expanding, or saving, we can use this
	 * method to tell the Activity through LocalBroadcastManager, along with the current status.
	 *
	 * @param filename if != null, added to the broadcast.
     * @param playlistId if != null, the id of the playlist that was being expanded.
	 */
        private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included; filename and playlist id are added only when non-null.
		intent.putExtra(Radio77787_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Radio77787_PlaylistManager.EXTRA_FILENAME, filename);
		}
                if (playlistId != null)
                  intent.putExtra(Radio77787_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);

	}
}
