package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared current playlist on one worker thread,
 * one intent at a time. Each outcome is reported by a local broadcast, and the status is mirrored
 * into shared preferences for other components.
 */
public class Podcast18297_PlaylistManager
	extends IntentService
{
	/**
	 * Every action and broadcast name starts with this prefix, so changing it changes the strings
	 * that senders and receivers must match. The EXTRA_ names use their own fixed prefix.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev3.englishaudiobible.Podcast18297.PlaylistManager.";
	}

	//---------------------------------------------------------------------------------------------
	// BEGIN - CONSTANTS
	//---------------------------------------------------------------------------------------------
	private static final String PREF_FILE_NAME = "com.dalvitix.dev3.englishaudiobible.Podcast18297.PlaylistManager";
	/**
	 * Status is stored here as the enum constant's name and parsed back with valueOf, so renaming
	 * a constant makes a previously stored value fail to parse.
	 */
	private static final String PREF_KEY_NAME = "STATUS";


	// actions you can use to send commands to PlaylistManager
	public static final String ACTION_LOAD = getActionPrefix() +"action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() +"action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() +"action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() +"action.CANCEL";

	// messages you can use to receive updates on what PlaylistManager has done
	public static final String BROADCAST_ERROR = getActionPrefix() +"broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() +"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() +"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() +"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() +"broadcast.PLAYLIST_SAVED";

	// data to include with commands to PlaylistManager
	public static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// data which is output in broadcast messages from PlaylistManager
	public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
	//---------------------------------------------------------------------------------------------
	// END - CONSTANTS
	//---------------------------------------------------------------------------------------------


	//---------------------------------------------------------------------------------------------
	// BEGIN - GLOBAL DATA
	//---------------------------------------------------------------------------------------------
	// Current status of the playlist, such as ERROR_LOADING, FRESH, STALE, EXPANDING, etc. Saved in
	// shared preferences so that multiple components can access.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Reference to playlistLoader, set if/when a playlist is being loaded or saved. Used to cancel.
	private volatile Playlist.PlaylistLoader playlistLoader;
	// Reference to playlistExpander, set if/when a playlist is being expanded. Used to cancel.
	private volatile Playlist.PlaylistExpander playlistExpander;
	// Flag to cancel. Set to true when a cancel action is received.
	private volatile boolean cancelled;
	// Used to communicate with Main Activity and other components
	private LocalBroadcastManager broadcastManager;
	// The currently active Playlist, may or may not be expanded.
	private static Playlist currentPlaylist;
	//---------------------------------------------------------------------------------------------
	// END - GLOBAL DATA
	//---------------------------------------------------------------------------------------------


	//--------------------------------------------------------------------------- BEGIN - CONSTRUCT
	public Podcast18297_PlaylistManager() {
		super("Podcast18297_PlaylistManager");
	}
	//------------------------------------------------------------------------ END - CONSTRUCT

	static void setCurrentPlaylist(Playlist p) {
		// Static so the playlist outlives this service instance; a later EXPAND or SAVE handled by
		// a new instance still finds the loaded playlist.
		currentPlaylist = p;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	//------------------------------------------------------------------- BEGIN - ONCREATE ONDESTROY
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// cancel the current playlist loading/expanding, if applicable.
		if (status != PlaylistStatus.SAVING) {
			// Skipped while status is SAVING, so a write in progress is not cancelled when the
			// service is destroyed; loads are.
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Expansion is cancelled whatever the status.
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}
	//------------------------------------------------------------- END - ONCREATE ONDESTROY


	//------------------------------------------------------------ BEGIN - ONSTARTCOMMAND CANCEL
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, so CANCEL takes effect while an
		// earlier intent is still being handled on the worker thread. The volatile fields let the
		// worker see the change.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing here clears the flag, so it stays set for the rest of this service
				// instance.
				cancelled = true;
				// mark the loader as cancelled.
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// shut down the intentservice.
				stopSelf();
			}
		}
		// CANCEL is still queued by super and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	//----------------------------------------------------------------- END - ONSTARTCOMMAND CANCEL


	//------------------------------------------------------------------ BEGIN - ONHANDLEINTENT LOAD
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename is checked, so getStatus shows the
				// request as started.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default value for EXTRA_MAX_AGE_MILLISECS is twenty four hours.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				Playlist loadedPlaylist = null;

				// A missing or empty filename ends with ERROR_LOADING. A null filename is left out
				// of the error broadcast.
				if (filename == null || "".equals(filename)) {
					// no filename given.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The cancel check comes after loading, and loadPlaylist may already have set
				// FRESH and handed the playlist to AudioService. Only the LOADED broadcast and the
				// currentPlaylist update are withheld.
				loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
				// Check to see if a cancel message has been received. If so, refuse the result.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled() )
				              || (playlistExpander!= null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (loadedPlaylist != null) {
					// broadcast the result to the main GUI Activity via intent.
					if (loadedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so receivers calling getCurrentPlaylist get the
						// new playlist.
						setCurrentPlaylist(loadedPlaylist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {	// loadedPlaylist == null
					// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING. It stays LOADING when the loader failed or was cancelled
					// without throwing.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}

			} //--------------------------------------------------------------------------- EXPAND
			else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on currentPlaylist. Without one the result is ERROR_EXPANDING
				// with no filename or id.
				setStatus(PlaylistStatus.EXPANDING);
				// for EXPANDING, will work on the current playlist;
				Playlist expandedPlaylist = null;
				Playlist playlistToExpand = getCurrentPlaylist();
				String playlistId = null;

				// We use a Playlist Expander not a Loader
				if (playlistToExpand != null) {
					// A missing resource id extra reads as 0, and getStringArray then throws
					// Resources.NotFoundException, which is not caught here.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					playlistId = playlistToExpand.id;
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Save after expanding only when the flag is true and the filename is not
					// empty. A null filename passes this test and savePlaylist turns it into
					// ERROR_SAVING.
					boolean saveAfter = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Produce the expanded playlist from the current playlist and the string arrays
					// given by resource id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						expandedPlaylist = null;
						return;
					}
					else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel this
							// expansion.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {

								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);

								playlistExpander.path = playlistToExpand.path;

								playlistExpander.activityClassName = playlistToExpand.activityClassName;
								playlistExpander.files = playlistToExpand.files;
								playlistExpander.titles = playlistToExpand.titles;
								playlistExpander.descriptions = playlistToExpand.descriptions;
								playlistExpander.trackTypes = playlistToExpand.trackTypes;

								expandedPlaylist = playlistExpander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}	// res != null
					}
					// After expanding, hand the playlist to the AudioService and notify listeners.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlistToExpand);
						// broadcast the result to the main GUI Activity via intent
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers see the expanded playlist.
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs on the same worker thread after the EXPANDED broadcast, so the
						// status moves on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			} //------------------------------------------------------------------------------ SAVE A PLAYLIST TO FILE
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. A null current playlist or a missing filename
				// ends in ERROR_SAVING and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			}
			//------------------------------------------------------------------------- CANCEL
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
			//-----------------------------------------------------------------------------
		}	// intent !=null
	}	// onHandleIntent
	//--------------------------------------------------------------- END - ONHANDLEINTENT LOAD


	//------------------------------------------------------------------- BEGIN - LOAD A PLAYLIST
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
	{
		// Returns a playlist only when the status ends FRESH. Stale, missing, failed or cancelled
		// reads all return null, with the status set to match.
		Playlist p = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the read, so time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// check file freshness using the date modified
					long modified = playlistLoader.timestamp;
					// With maxAge 86,400,000 (one day), a file modified 25 hours ago has age
					// 90,000,000 and is STALE. A modified time ahead of now gives a negative age,
					// which is also STALE unless maxAge is 0.
					long age = now - modified;
					// maxAgeMilliseconds == 0 means any value is acceptable, even a negative age.
					// Otherwise, we can only make use of ages from zero to maxAge.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						// just notify main activity that current file is stale. Leave up to caller.
						setStatus(PlaylistStatus.STALE);
					} else {
						p = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Runs before onHandleIntent checks for cancellation.
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException fnf) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	//--------------------------------------------------------------------------- END - LOAD PLAYLST

	//------------------------------------------------------------------- BEGIN - SAVE A PLAYLIST
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING. So does a
		// failed write, while success returns early without the error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Kept in the field so CANCEL can mark it, while onDestroy leaves it alone during
			// SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader
						.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;

			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	//--------------------------------------------------------------------- END - SAVE A PLAYLIST


	//--------------------------------------------------------------------- BEGIN - SET STATUS
	private void setStatus(PlaylistStatus st) {
		// The field is updated first because broadcasts read status.name() from it. commit()
		// writes synchronously, so the preference holds the value before the next broadcast.
		status = st;
		SharedPreferences sp = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if (sp != null ) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_NAME, st.name());
				editor.commit();
			}
		}
	}
	//------------------------------------------------------------------- END - SET STATUS

	//----------------------------------------------------------------------- BEGIN - GET STATUS

	static PlaylistStatus getStatus(ContextWrapper c) {
		// UNKNOWN when nothing has been written yet. valueOf throws IllegalArgumentException for a
		// stored name that is not a constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = c.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if (sp != null ) {
			if (sp.contains(PREF_KEY_NAME)) {
				String status_enum = sp.getString(PREF_KEY_NAME, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(status_enum);
			}
		}
		return status;
	}
	//----------------------------------------------------------------------- END - GET STATUS
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING; }
	/**
	 * These read the persisted value, so any component can call them without a running service;
	 * the answer is the last status written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	//------------------------------------------------------------------- BEGIN CREATELOADINTENT
	static Intent createLoadIntent(Context c, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, c, Podcast18297_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the freshness check, so any readable file loads as FRESH.
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return load;
	}
	//--------------------------------------------------------------- END CREATELOADINTENT

	//--------------------------------------------------------------------------- BEGIN - ERROR
	private void broadcastError(String filename, String playlistId)
	{
		// Always carries the current status. Filename and playlist id are added only when
		// non-null, so receivers must handle either being absent.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	//----------------------------------------------------------------------------- END - ERROR
}
