/*
 * Loads, expands and saves a single shared playlist on the IntentService worker thread, one queued
 * intent at a time, and announces each outcome as a local broadcast. A cancel request is acted on
 * at once in onStartCommand on the main thread. It sets the cancelled flag and stops the loader or
 * expander held in fields, so the running job can end early. A load stores its result in the
 * static currentPlaylist, an expand reads it and replaces it with the expanded playlist, and a
 * save writes it to a file. Every step is recorded through setStatus into SharedPreferences, so
 * other components can read progress with the static getStatus helpers.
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

public class Audio34172_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and is shared with callers; it is replaced
	 * after a successful load or expand and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus also mirrors it into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so onStartCommand and onDestroy, running on the main thread, can cancel the
	 * job that is running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Name of the preferences file that holds only the persisted status under PREF_STATUS.
	 */
	private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio34172.PlaylistManager";
	private static final String PKG_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio34172.PlaylistManager.";
	private static final String PREF_STATUS = "STATUS";
	private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLIS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
	private static final String ACTION_CANCEL = PKG_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = PKG_PREFIX + "action.SAVE";
	private static final String ACTION_LOAD = PKG_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PKG_PREFIX + "action.EXPAND";
	/**
	 * Receivers must register for these actions; getPrefix exposes PKG_PREFIX so they can build
	 * the same strings.
	 */
	private static final String BCST_PLAYLIST_NOT_LOADED = PKG_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCST_PLAYLIST_LOADED = PKG_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BCST_PLAYLIST_EXPANDED = PKG_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BCST_PLAYLIST_SAVED = PKG_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BCST_ERROR = PKG_PREFIX + "broadcast.ERROR";
	
	
	public Audio34172_PlaylistManager() {
		super("Audio34172_PlaylistManager");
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
	    // All broadcasts below go through this instance, so it must exist before any intent is
	    // handled.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // While saving, the loader wraps the playlist being written, so it is left running; an
        // expander is cancelled in every case.
        if (PlaylistStatus.SAVING != this.status) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
    	    	this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onHandleIntent only runs intents queued behind the
		// current job; setting the states here lets the running job notice. The intent still goes
		// to super and is queued, and onHandleIntent then ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist loadedPlaylist;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (24 × 60 × 60 × 1000 = 86400000 ms) when the extra is
				// absent; loadIntent passes 0, which accepts any age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadFile(filename, maxAgeMillis);
					// Cancellation is checked after loadFile returns, so a cancelled load is
					// reported as an error with status CANCELLED_LOADING even if a playlist came
					// back.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist == null) {
						Intent notLoadedBCast = new Intent();
						notLoadedBCast.setAction(BCST_PLAYLIST_NOT_LOADED);
						notLoadedBCast.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedBCast.putExtra(EXTRA_STATUS, status.name());
						notLoadedBCast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedBCast);
					}
					else if (loadedPlaylist != null) {
						Intent loadedBCast = new Intent();
						loadedBCast.setAction(BCST_PLAYLIST_LOADED);
						loadedBCast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so that receivers reading getCurrentPlaylist see
						// the new playlist.
						Audio34172_PlaylistManager.currentPlaylist = loadedPlaylist;
						loadedBCast.putExtra(EXTRA_FILENAME, filename);
						loadedBCast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(loadedBCast);
					}
				}
				else {
					// A null or empty filename is rejected without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever an earlier load or expand left here, so it needs one
				// of them first.
				Playlist baseToExpand = Audio34172_PlaylistManager.currentPlaylist;
				if (baseToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String expandedId = baseToExpand.id;
					final int filesId = intent.getIntExtra(EXTRA_FILES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
					final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveExpanded = !"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					// Checked before reading resources so that a cancel received earlier skips the
					// expansion work.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseToExpand.id);
						return;
					}
					else {
						Resources res;
						if (baseToExpand != null && (res = getResources()) != null) {
							// The expander copies its metadata from the base playlist; only the
							// track lists come from the four string-array resources named in the
							// extras.
							this.expander = new Playlist.PlaylistExpander(baseToExpand.id, baseToExpand.title);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								this.expander.author = baseToExpand.author;
								this.expander.language = baseToExpand.language;
								this.expander.description = baseToExpand.description;
								this.expander.imageUrl = baseToExpand.imageUrl;
								this.expander.path = baseToExpand.path;
								expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes precedence, so a playlist built before the cancel took
					// effect is thrown away.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(baseToExpand);
						if (expanded != null) {
			                Intent expandedBCast = new Intent();
			                expandedBCast.setAction(BCST_PLAYLIST_EXPANDED);
			                expandedBCast.addCategory(Intent.CATEGORY_DEFAULT);
			                Audio34172_PlaylistManager.currentPlaylist = expanded;
			                expandedBCast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			                broadcastManager.sendBroadcast(expandedBCast);
						}
						// The save runs after the expanded broadcast, so receivers then get a
						// second broadcast, either saved or error.
						if (saveExpanded) {
							savePlaylist(expanded, expandedFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared current playlist; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Audio34172_PlaylistManager.currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load succeeds and the file is fresh enough; in every other
	 * case it returns null with the reason left in status.
	 */
	private Playlist loadFile(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
    		try {
        		// The time is taken before loading, so age is measured from the start of the
        		// request. Example: with timestamp = now − 3600000 and a maximum of 86400000, age
        		// is 3600000, so the playlist is FRESH; a timestamp in the future gives a negative
        		// age, which is STALE whenever the maximum is positive.
        		long now = System.currentTimeMillis();
        		this.loader.load(this, filename);
        		if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
        			long age = now - this.loader.timestamp;
        			// a non-positive maximum age accepts a playlist of any age
        			if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
    					loadedPlaylist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
        			}
        			else {
    					setStatus(PlaylistStatus.STALE);
        			}
        		}
    		}
    		catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
    		catch (IOException e) {
    			e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		}
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader with one that wraps the playlist is why onDestroy leaves it
			// alone while status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlistToSave);
			if (this.loader != null) {
		        try {
		        	this.loader.save(this, filename);
		        	setStatus(PlaylistStatus.SAVED);
					Intent savedBCast = new Intent();
		            savedBCast.setAction(BCST_PLAYLIST_SAVED);
		            savedBCast.addCategory(Intent.CATEGORY_DEFAULT);
		            savedBCast.putExtra(EXTRA_FILENAME, filename);
		            broadcastManager.sendBroadcast(savedBCast);
		            // Returning here skips the shared error path below, which is reached only when
		            // save throws.
		            return;
		    	}
		        catch (IOException e) {
	    			e.printStackTrace();
	    		}
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call from another component right after this
	 * returns already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A maximum age of 0 makes loadFile accept a saved playlist of any age.
	 */
	static Intent loadIntent(Context context, String filename) {
    	Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio34172_PlaylistManager.class);
    	loadIntent.putExtra(EXTRA_FILENAME, filename);
    	loadIntent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
    	return loadIntent;
	}

	/**
	 * Carries the status current at send time; the filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBCast = new Intent();
        errorBCast.setAction(BCST_ERROR);
        errorBCast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBCast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	errorBCast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	errorBCast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBCast);
	}
	

	public static String getPrefix() {
		return PKG_PREFIX;
	}

}
