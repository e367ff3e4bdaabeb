/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through a
 * Playlist.PlaylistLoader, checks its age and on success makes it the static current playlist. An
 * expand builds a new playlist from four string-array resources on top of the current one and can
 * then save it, while a save writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so other components can poll it
 * through the static status queries. A cancel intent is acted on in onStartCommand, flagging the
 * running loader or expander before queued work checks it.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio34211_PlaylistManager extends IntentService {
	
	/**
	 * Common start of every action and broadcast string below, though not of the extra keys;
	 * handed out by getActionPrefix so callers can match these actions.
	 */
	private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio34211.PlaylistManager.";
	private static final String ACTION_LOAD = "com.dalvitix.dev3.englishaudiobible.Audio34211.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalvitix.dev3.englishaudiobible.Audio34211.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalvitix.dev3.englishaudiobible.Audio34211.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalvitix.dev3.englishaudiobible.Audio34211.PlaylistManager.action.CANCEL";
	
	private static final String PLAYLIST_LOADED_BROADCAST = "com.dalvitix.dev3.englishaudiobible.Audio34211.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.dalvitix.dev3.englishaudiobible.Audio34211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = "com.dalvitix.dev3.englishaudiobible.Audio34211.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = "com.dalvitix.dev3.englishaudiobible.Audio34211.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = "com.dalvitix.dev3.englishaudiobible.Audio34211.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio34211.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * One day, 24 * 60 * 60 * 1000 ms, used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * The worker thread writes these fields while onStartCommand and onDestroy read them on the
	 * main thread, hence volatile; the loader field is reused for both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel intent and checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives this service instance and can be read by other components
	 * through the accessors below.
	 */
	private static Playlist currentPlaylist;
	
	public Audio34211_PlaylistManager() {
		super("Audio34211_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone on destroy; only a pending or running load is cancelled, by
		// setting the loader state directly.
		if(this.status != PlaylistStatus.SAVING && this.fileHandler != null && (this.fileHandler.isPending() || this.fileHandler.isRunning())){
			this.fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(this.builder != null && (this.builder.isPending() || this.builder.isRunning())){
			this.builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread before the intent is queued, so a cancel reaches the job in
		// progress at once instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(this.fileHandler != null){
				this.fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(this.builder != null){
				this.builder.cancel();
			}
			stopSelf();
		}
		
		// A cancel intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Gets called after onStartCommand.
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist loadedPlaylist = null;
				// A missing or empty name fails with ERROR_LOADING before any loader is created.
				if(fileName == null || "".equals(fileName)){
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
					return;
				}
				else{
					boolean deserializingFailed = false;
					loadedPlaylist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked after loading returns and overrides whatever status
					// the load left, so receivers see CANCELLED_LOADING.
					if(this.cancelled || this.fileHandler != null && this.fileHandler.isCancelled() || this.builder != null && this.builder.isCancelled()){
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
						return;
					}
					if(loadedPlaylist == null){
						deserializingFailed = true;
					}
					// The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING as
					// set by loadPlaylist, or still LOADING if the loader reported failure.
					if(deserializingFailed){
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else{
						if(loadedPlaylist != null){
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before broadcasting, so receivers
							// calling getCurrentPlaylist see the loaded one; status is already
							// FRESH.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				// All four resource ids must be supplied; an absent one defaults to 0, which is
				// not a valid resource id, so getStringArray would throw.
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a non-empty name; a null name passes this test, but
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if(playlist == null){
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				playlistId = playlist.id;
				
				Playlist buildedPlaylist = null;
				if(this.cancelled){
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					return;
				}
				else{
					Resources res = getResources();
					if(res != null){
						// The expander is seeded with the id and title, and the schedule fields
						// are copied from the current playlist so the built playlist keeps them.
						this.builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if(this.builder != null){
							String[] files = res.getStringArray(filesResID);
							String[] titles = res.getStringArray(titlesResID);
							String[] descriptions = res.getStringArray(descriptionsResID);
							String[] trackTypes = res.getStringArray(typesResID);
							builder.begin = playlist.begin;
							builder.frequencyDays = playlist.frequencyDays;
							builder.durationDays = playlist.durationDays;
							builder.numberOfFiles = playlist.numberOfFiles;
							builder.path = playlist.path;
							buildedPlaylist = builder.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// A cancel arriving through onStartCommand during expand() is caught here, after
				// building.
				if(this.builder != null && this.builder.isCancelled()){
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				if(buildedPlaylist != null){
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					
					if(buildedPlaylist != null){
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is swapped for the expanded one before the
						// broadcast so receivers read the new one.
						currentPlaylist = buildedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, buildedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs on the same worker thread, moving status from EXPANDED to SAVING
					// and then SAVED or ERROR_SAVING.
					if(saveAfterExpanding){
						this.savePlaylist(buildedPlaylist, fileName);
					}
				}
				else{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
			} else if(ACTION_SAVE.equals(action)){
				// Status goes to SAVING before validation, so a missing file name passes from
				// SAVING straight to ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)){
				
			}
		}
	}


	/**
	 * @param fileName
	 * @param maxAge maximum age in milliseconds; 0 or less accepts any age
	 * @return the loaded Playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		// A new loader per load, kept in the field so a cancel or onDestroy can reach it.
		this.fileHandler = new Playlist.PlaylistLoader();
		if(fileHandler == null){
		}
		else{
			try{
				// Age is measured from before the load, so time spent reading does not count
				// toward it.
				long now = System.currentTimeMillis();
				this.fileHandler.load(this, fileName);
				// No status is set here; it stays LOADING and the caller decides between cancelled
				// and not loaded.
				if(this.fileHandler.isCancelled() || this.fileHandler.hasFailed()){
					return null;
				}
				long playlistAge = now - this.fileHandler.timestamp;
				// With maxAge 86400000 and a timestamp two hours old, age is 7200000, within
				// range, so the playlist is fresh; a future timestamp gives a negative age and is
				// stale unless maxAge is 0 or less.
				if(maxAge <= 0 || playlistAge >= 0 && playlistAge <= maxAge){
					Playlist playlist = this.fileHandler.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				this.setStatus(PlaylistStatus.STALE);
				return null;
			} catch(FileNotFoundException fnfe){
				this.setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Needs a playlist and a non-empty file name; otherwise it reports ERROR_SAVING with whatever
	 * name it was given.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName){
		if(playlist == null || fileName == null || "".equals(fileName)){
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		
		// Replaces any load loader in the field; while status is SAVING, onDestroy does not cancel
		// it.
		this.fileHandler = new Playlist.PlaylistLoader(playlist);
		
		if(this.fileHandler == null){
			return;
		} else{
			try {
				fileHandler.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent2 = new Intent();
				broadcastIntent2.setAction(PLAYLIST_SAVED_BROADCAST);
				broadcastIntent2.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent2.putExtra(EXTRA_FILENAME, fileName);
				
				broadcastManager.sendBroadcast(broadcastIntent2);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached only when the save threw an IOException, because the success path returns early.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	/**
	 * Sets specified status in the SharedPreferences.
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus){
		// The field is set first so broadcastError reports the new status; commit writes
		// synchronously, so readers using getStatus see it as soon as this returns.
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString(PREF_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * @return the current status stored in SharedPreferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context){
		// UNKNOWN is returned when no status was ever written; a stored name that is not a
		// PlaylistStatus constant would make valueOf throw.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null){
			if(prefs.contains(PREF_KEY_STATUS)){
				status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * @param context
	 * @return true if a playlist is being expanded at the moment
	 */
	static boolean isExpanding(ContextWrapper context){
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context
	 * @return true if a playlist is either being loaded or being expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context
	 * @return true if a playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age.
	 */
	static Intent createLoadIntent(final Context context, final String fileName){
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio34211_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
	
	/**
	 * @param fileName
	 * @param playlistId
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		// The status extra is whatever the field holds, so callers must call setStatus before
		// this.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null){
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId != null){
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
