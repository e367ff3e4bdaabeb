/*
 * Runs as an IntentService that loads, expands and saves a playlist on one worker thread, one
 * queued intent at a time, and reports each outcome as a local broadcast. The static
 * currentPlaylist is shared state: successful load and expand broadcasts set it, and EXPAND and
 * SAVE read it. Each step records a PlaylistStatus both in a field and in shared preferences, so
 * other components can poll it through the static getStatus helpers. CANCEL is handled on the main
 * thread in onStartCommand, which marks the flag, loader and expander that the worker checks after
 * its call returns.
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

public class Audio113409_PlaylistManager extends IntentService
{
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread. Nothing here sets it back to false, so once a CANCEL arrives, later
	 * LOAD and EXPAND intents handled by this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader from the latest load or save, replaced on each call, so that cancel and
	 * onDestroy can mark it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Holds the expander from the latest EXPAND, so that cancel and onDestroy can stop it.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Mirrors the last value given to setStatus; broadcastError sends its name, and a failed LOAD
	 * reports it through broadcastPlaylistNotLoaded.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE act on whatever was stored
	 * here last.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		Audio113409_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return Audio113409_PlaylistManager.currentPlaylist;
	}
	
	public Audio113409_PlaylistManager()
	{
		super("Audio113409_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must run before any broadcast helper, since they all dereference this field.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is left alone while saving, so a save in progress can finish writing; otherwise
		// a running or pending loader and expander are cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) playlistBuilder.cancel();
        super.onDestroy();
	}
	
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while onHandleIntent is still busy with an earlier intent.
        if (intent != null)
        {
        	final String action = intent.getAction();
        	if (Audio113409_PlaylistManager.ACTION_CANCEL.equals(action))
        	{
        		cancelled = true;
    			if (playlistStore  != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if (playlistBuilder != null) playlistBuilder.cancel();
        		stopSelf();
        	}
        }
        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
        	if (Audio113409_PlaylistManager.ACTION_LOAD.equals(action))
        	{
        		setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra(Audio113409_PlaylistManager.EXTRA_FILENAME);
        		// When the extra is absent the age limit is one day; createLoadIntent passes 0,
        		// which turns the age check in loadPlaylist off.
        		final long timeoutMillis = intent.getLongExtra(Audio113409_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
        		if (filename == null || "".equals(filename))
        		{
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
        		final Playlist playlist = loadPlaylist(filename, timeoutMillis);
        		// Cancellation is checked after the load returns, so a cancelled load reports
        		// CANCELLED_LOADING even if a playlist came back.
        		if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || 
        				(playlistBuilder != null && playlistBuilder.isCancelled()))
        		{
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
        		if (playlist != null)
        		{
        			broadcastPlaylistLoaded(playlist, filename);
        			return;
        		}
        		// The status passed here is whatever loadPlaylist left: STALE, NOT_FOUND or
        		// ERROR_LOADING, or still LOADING if the loader reported failure without throwing.
        		broadcastPlaylistNotLoaded(status, filename);
        	}
        	else if (Audio113409_PlaylistManager.ACTION_EXPAND.equals(action))
        	{
        		setStatus(PlaylistStatus.EXPANDING);
        		final Playlist playlist = Audio113409_PlaylistManager.getCurrentPlaylist();
        		if (playlist == null)
        		{
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
        		Playlist expandedPlaylist = null;
        		final String playlistId = playlist.id;
        		final String filename = intent.getStringExtra(Audio113409_PlaylistManager.EXTRA_FILENAME);
        		// Each array ID defaults to 0 when absent; 0 is not a valid resource ID, so
        		// callers must supply all four for getStringArray to succeed.
        		final int filesResId = intent.getIntExtra(Audio113409_PlaylistManager.EXTRA_FILES_RES_ID, 0);
        		final int titlesResId = intent.getIntExtra(Audio113409_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
        		final int descsResId = intent.getIntExtra(Audio113409_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
        		final int typesResId = intent.getIntExtra(Audio113409_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
        		// A null filename passes this test: if the extra is true, savePlaylist then
        		// rejects the null name and broadcasts ERROR_SAVING.
        		final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(Audio113409_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
        		if (cancelled)
            	{
        			expandedPlaylist = null;
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlist.id);
        			return;
            	}
            	else if (playlist != null)
        		{
            		final Resources resources = this.getResources();
            		if (resources != null)
            		{
            			playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        				if (playlistBuilder != null)
        				{
        					playlistBuilder.description = playlist.description;
        					playlistBuilder.author = playlist.author;
        					playlistBuilder.category = playlist.category;
        					playlistBuilder.date = playlist.date;
        					playlistBuilder.path = playlist.path;
        					// Metadata is copied onto the expander first, and expand(...) returns
        					// the builder, so build() produces the expanded playlist in one chain.
        					expandedPlaylist = playlistBuilder.expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descsResId), resources.getStringArray(typesResId)).build();
        				}
            		}
        		}
        		// A cancel from onStartCommand or onDestroy wins over a result that was already
        		// built.
        		if (playlistBuilder != null && playlistBuilder.isCancelled())
        		{
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
        		}
        		else if (expandedPlaylist != null)
            	{
        			setStatus(PlaylistStatus.EXPANDED);
        			// AudioService receives the playlist that was expanded from, while the
        			// broadcast below carries the expanded one.
        			AudioService.onPlaylistExpanded(playlist);
        			if (expandedPlaylist != null)
        			{
        				// This also replaces currentPlaylist with the expanded playlist, so a
        				// later SAVE writes the expanded version.
        				broadcastPlaylistExpanded(expandedPlaylist);
        			}
        			// Saving follows the EXPANDED broadcast, so receivers see that first and then
        			// SAVED or an error.
        			if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
            	}
        		else 
        		{
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
        		}
        	}
        	else if (Audio113409_PlaylistManager.ACTION_SAVE.equals(action))
        	{
        		setStatus(PlaylistStatus.SAVING);
        		// A null current playlist or filename is not checked here; savePlaylist turns
        		// either into ERROR_SAVING.
        		final Playlist playlist = Audio113409_PlaylistManager.getCurrentPlaylist();
        		final String filename = intent.getStringExtra(Audio113409_PlaylistManager.EXTRA_FILENAME);
        		savePlaylist(playlist, filename);
        	}
        	else if (Audio113409_PlaylistManager.ACTION_CANCEL.equals(action))
        	{
        		// cancelling is handled in onStartCommand
        	}
        }
    }
    
    /////////////////////////////////////////////////////////////////////////
    private Playlist loadPlaylist(final String filename, final long timeoutMillis)
    {
		Playlist loadedPlaylist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				// The time is taken before loading, so the time spent reading does not add to the
				// playlist's age.
				final long nowMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					// Age is measured against the timestamp recorded by the loader.
					final long playlistAgeMillis = nowMillis - playlistStore.timestamp;
					// Worked example: with the one-day default of 86400000 and a playlist saved
					// two days ago, the age is 172800000, greater than the limit, so the status is
					// STALE and null is returned. A negative age, meaning a timestamp in the
					// future, is also stale, and a limit of 0 or less skips the check.
					if (timeoutMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > timeoutMillis))
						setStatus(PlaylistStatus.STALE);
					else
					{
						// The Playlist is built only when it is fresh, and AudioService is told
						// only in that case.
						loadedPlaylist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is a subclass of it, so
				// a missing file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null on stale, missing, failed, cancelled or error results; only the FRESH path returns
		// a playlist.
		return loadedPlaylist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename)
    {
    	if (playlist != null && filename != null && !"".equals(filename))
    	{
    		setStatus(PlaylistStatus.SAVING);
    		// Replacing the loader while the status is SAVING keeps onDestroy from cancelling this
    		// save.
    		playlistStore = new Playlist.PlaylistLoader(playlist);
    		if (playlistStore == null) return;
    		try
    		{
    			playlistStore.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			broadcastPlaylistSaved(filename);
    			return;
    		}
    		catch (IOException e) { e.printStackTrace(); }
    	}
    	// Reached for a null playlist, a null or empty filename, or an IOException during the
    	// write.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    /////////////////////////////////////////////////////////////////////////
    //Status
    /////////////////////////////////////////////////////////////////////////
	private void setStatus(final PlaylistStatus status)
	{
		// The field is set first, then persisted; commit() writes synchronously, so a reader
		// calling getStatus right afterwards sees the new value.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(Audio113409_PlaylistManager.TAG, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) { editor.putString("STATUS", status.name()); editor.commit(); }
		}
	}
	
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio113409_PlaylistManager.TAG, Context.MODE_PRIVATE);
		// valueOf throws on an unknown name; values are stored only through status.name(), so they
		// match as long as the enum constants keep their names.
		if (prefs != null && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		// Reads the persisted status, so it works from any component, not only from inside this
		// service.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
    /////////////////////////////////////////////////////////////////////////
	//Broadcasts
    /////////////////////////////////////////////////////////////////////////
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent resultIntent = new Intent();
		resultIntent.setAction(Audio113409_PlaylistManager.BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is the field's value at the moment of the call, set by the caller just
		// before.
		resultIntent.putExtra(Audio113409_PlaylistManager.EXTRA_STATUS, status.name());
		// Each id extra is added only when non-null, so receivers must handle both being absent.
		if (filename != null) resultIntent.putExtra(Audio113409_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null) resultIntent.putExtra(Audio113409_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(resultIntent);
	}
	
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename)
    {
    	if (playlist != null)
    	{
    		final Intent resultIntent = new Intent();
    		resultIntent.setAction(Audio113409_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		// currentPlaylist is set before sending, so receivers can fetch the playlist with
    		// getCurrentPlaylist; the intent carries only its id and filename.
    		currentPlaylist = playlist;
    		resultIntent.putExtra(Audio113409_PlaylistManager.EXTRA_FILENAME, filename);
    		resultIntent.putExtra(Audio113409_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
    		localBroadcastManager.sendBroadcast(resultIntent);
    	}
    }
    
    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
    	if (playlist != null)
    	{
    		final Intent resultIntent = new Intent();
    		resultIntent.setAction(Audio113409_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		// As with loading, the playlist travels through the static field and the intent
    		// carries only the id.
    		currentPlaylist = playlist;
    		resultIntent.putExtra(Audio113409_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
    		localBroadcastManager.sendBroadcast(resultIntent);
    	}
    }
    
    private void broadcastPlaylistSaved(final String filename)
	{
        final Intent resultIntent = new Intent();
        resultIntent.setAction(Audio113409_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(Audio113409_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(resultIntent);
	}
    
    private void broadcastPlaylistNotLoaded(final PlaylistStatus status, final String filename)
    {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(Audio113409_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status passed in rather than the field; both hold the same value when called
        // from LOAD.
        resultIntent.putExtra(Audio113409_PlaylistManager.EXTRA_STATUS, status.name());
        resultIntent.putExtra(Audio113409_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(resultIntent);
    }
    
    static Intent createLoadIntent(final Context context, final String filename)
    {
		// Setting the max age to 0 makes the load accept a playlist of any age.
		final Intent initPlaylistIntent = new Intent(Audio113409_PlaylistManager.ACTION_LOAD, null, context, Audio113409_PlaylistManager.class);
		initPlaylistIntent.putExtra(Audio113409_PlaylistManager.EXTRA_FILENAME, filename);
		initPlaylistIntent.putExtra(Audio113409_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return initPlaylistIntent;
    }
    /////////////////////////////////////////////////////////////////////////
	//Actions
    /////////////////////////////////////////////////////////////////////////
	private static final String TAG = "com.dalvitix.dev3.englishaudiobible.Audio113409.PlaylistManager";
	/**
	 * Actions and broadcasts are prefixed with TAG, while extras use their own separate prefix
	 * string.
	 */
	public static final String ACTION_PREFIX = TAG + ".";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_PREFIX = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /////////////////////////////////////////////////////////////////////////
	//Broadcasts
    /////////////////////////////////////////////////////////////////////////
	private static final String BROADCAST_PREFIX = TAG + ".broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /////////////////////////////////////////////////////////////////////////
	public static String getActionPrefix() { return Audio113409_PlaylistManager.ACTION_PREFIX; }
	
}
