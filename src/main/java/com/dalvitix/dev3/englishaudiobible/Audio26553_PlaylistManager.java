/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. A finished load or expand puts its
 * result in a static playlist; a later expand or save reads that playlist back, so an expand only
 * works after a successful load. Each step is written to private SharedPreferences through
 * setStatus, so other components can query the state through the static helpers without binding to
 * the service. A cancel intent is handled on the main thread in onStartCommand. There it sets
 * flags and cancels the running loader or expander, so a job in progress on the worker sees the
 * cancel and stops early.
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

public class Audio26553_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives each service instance; it is written after a successful load or
	 * expand, and read by expand and save.
	 */
	private static Playlist sPlaylist = null;
	/**
	 * Volatile because it is written on the worker thread and read on the main thread in onDestroy
	 * and by the broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on the worker thread by each load and save, and cancelled from the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio26553.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.";
	/**
	 * The preference file shared by setStatus and the static getStatus; it is the only link
	 * between status writers and readers in other components.
	 */
	private static final String PREF_FILE_NAME = "com.dalvitix.dev3.englishaudiobible.Audio26553.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	private static final String ACTION_LOAD_OK = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_LOAD_FAIL = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_EXPAND_OK = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_SAVE_OK = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
		
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public Audio26553_PlaylistManager() {
		super("Audio26553_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setPlaylist(Playlist playlist)
	{
		sPlaylist = playlist;
	}
	
	static Playlist getPlaylist()
	{
		return sPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the loader wrapping the playlist being written, and
		// this condition leaves that one untouched.
		if(status != PlaylistStatus.SAVING && (loader!= null && (loader.isPending() || loader.isRunning()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		
		String action = intent.getAction();

		if(ACTION_CANCEL.equals(action))
		{
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and it reaches onHandleIntent, where
		// its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		Playlist playlist;
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is 86400000 ms, which is 24 hours. createLoadIntent
			// always sends 0, which turns the age check in loadPlaylist off.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if(filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}	
			
			// Load the playlist from file.
			playlist = loadPlaylist(filename, maxAge);
			
			// Any cancel flag ends the load as CANCELLED_LOADING, even if a playlist was read. The
			// static playlist is then not replaced.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Called upon successful playlist loading.
			if (playlist != null) {
				Intent intentBroadcast = new Intent();
				intentBroadcast.setAction(ACTION_LOAD_OK);
				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
				setPlaylist(playlist);
				
				intentBroadcast.putExtra(EXTRA_FILENAME, filename);
				intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(intentBroadcast);
			}
			
			// Called upon unsuccessful playlist loading.
			else {
				Intent intentBroadcast = new Intent();
				intentBroadcast.setAction(ACTION_LOAD_FAIL);
				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Carries whatever loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
				// If the loader reported failure without throwing, this is still LOADING.
				intentBroadcast.putExtra(EXTRA_STATUS, status.name());
				intentBroadcast.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(intentBroadcast);
			}
		}	

		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Retrieve the incomplete playlist object.
			Playlist currentPlaylist = getPlaylist();

			String playlistId;
			int filesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			String filename;
			boolean saveAfterExpanding = false;
			
			if(currentPlaylist != null) {
				playlistId = currentPlaylist.id;
				// A missing resource-id extra comes back as 0.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so saveAfterExpanding can be true with no
				// filename. savePlaylist then reports ERROR_SAVING.
				if(!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist != null) {
				Resources resources = getResources();
				if(resources != null){

					// Expand the playlist.
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

					if(expander != null) {

						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// These metadata fields are copied from the loaded playlist so that the
						// expanded playlist built below keeps them.
						expander.author = currentPlaylist.author;
						expander.imageName = currentPlaylist.imageName;
						expander.description = currentPlaylist.description;
						expander.language = currentPlaylist.language;

						// Get the expanded playlist object.
						expander.path = currentPlaylist.path;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Called if the expanding of the playlist was cancelled.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// Called upon successful playlist expansion.
			if(playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService receives the playlist from before expansion; the static field is
				// swapped to the expanded one only afterwards.
				AudioService.onPlaylistExpanded(currentPlaylist);

				if (playlist != null) {
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(ACTION_EXPAND_OK);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

					setPlaylist(playlist);

					intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intentBroadcast);
				}
				// The save runs on the same worker thread after the EXPANDED broadcast, so
				// receivers learn of the expansion before the file write finishes.
				if(saveAfterExpanding){
					savePlaylist(playlist, filename);
				}
			}

			// Called upon unsuccessful playlist expansion.
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Retrieve the current playlist object.
			playlist = getPlaylist();

			// The filename may be null or empty; savePlaylist turns that into ERROR_SAVING.
			savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if(ACTION_CANCEL.equals(action)) {

		}

		return;
	}


	/**
	 * Returns the playlist only when it was read and is within maxAge; otherwise returns null,
	 * with the reason left in status. Example: with maxAge 86400000 and a stored timestamp
	 * 90000000 ms old, the age is over the limit, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		long expirationDate, currentTimestamp;

		// Load playlist from file.
		loader = new Playlist.PlaylistLoader();
		if(loader != null) 
		{
			try {
				// The time is taken before load, so the time spent reading the file does not count
				// towards the playlist's age.
				currentTimestamp = System.currentTimeMillis();
				loader.load(this, filename);

				if(loader.isCancelled() || loader.hasFailed())
				{
					return playlist;
				}

				// Despite its name this holds the age in milliseconds. A negative value means the
				// stored timestamp is in the future, and that is also treated as stale.
				expirationDate = currentTimestamp - loader.timestamp;

				// A maxAge of 0 or less skips the age test entirely.
				if(maxAge > 0 && (expirationDate < 0 || expirationDate > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = loader.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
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

	/**
	 * Replaces the loader field with one wrapping the given playlist. The SAVING status set here
	 * also keeps onDestroy from cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if(playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}

		try {
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			// Notify of playlist saving on disk.
			Intent intentBroadcast = new Intent();
			intentBroadcast.setAction(ACTION_SAVE_OK);
			intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intentBroadcast);

		} catch (IOException e) {

			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		}
	}

	/**
	 * commit writes synchronously, so getStatus called from another component right after this
	 * call already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences pref = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if(pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if(editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been written. It reads the preference file, not the
	 * field, so it works without a service instance.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = contextWrapper.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if(pref != null && pref.contains(PREF_STATUS))
		{
			stat = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return stat;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Max age 0 makes loadPlaylist accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio26553_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		

		return intent;
	}
	
	/**
	 * The current status is included so that receivers can tell which phase failed from a single
	 * error action.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(ACTION_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		intentBroadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intentBroadcast);
	}
	
}
