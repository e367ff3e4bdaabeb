/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. A load reads a file through a PlaylistLoader, rejects it if it
 * is too old and stores the result in the static currentPlaylist. An expand takes that current
 * playlist and four string-array resource IDs, builds a new playlist with a PlaylistExpander and
 * can then save it. A save writes currentPlaylist to a file. Each step records a PlaylistStatus in
 * shared preferences, so other components can query progress through the static helpers. A cancel
 * request arrives on the main thread and flags the worker objects, which are held in volatile
 * fields.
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

public class Audio114199_PlaylistManager extends IntentService
{
	public static final String action=getActionPrefix()+"action.";
	public static final String broadcast=getActionPrefix()+"broadcast.";
	// Extras use a shorter prefix than actions and broadcasts
	private static final String extra="com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.";
	
	/**
	 * The last status is kept in this preferences file, so it outlives the service instance and
	 * can be read without binding.
	 */
	private static final String PREFS_NAME="com.dalvitix.dev3.englishaudiobible.Audio114199.PlaylistManager";
	private static final String PREF_STATUS="STATUS";
	
	public static final String ACTION_LOAD=action+"LOAD";
	public static final String ACTION_EXPAND=action+"EXPAND";
	public static final String ACTION_SAVE=action+"SAVE";
	public static final String ACTION_CANCEL=action+"CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED=broadcast+"PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED=broadcast+"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED=broadcast+"PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED=broadcast+"PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR=broadcast+"ERROR";
	
	public static final String EXTRA_FILE_RESOURCE_ID=extra+"FILES_RES_ID";
	public static final String EXTRA_TITLE_RESOURCE_ID=extra+"TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTION_RESOURCE_ID=extra+"DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPE_RESOURCE_ID=extra+"TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME=extra+"FILENAME";
	public static final String EXTRA_PLAYLIST_ID=extra+"PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING=extra+"SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS=extra+"MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS=extra+"STATUS";
  
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel work in progress. A save reuses it for the writer.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Only ever set to true. Once a cancel has arrived, later load and expand requests handled by
	 * this instance report cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared across service instances. Load and expand replace it; expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist=null;
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist=playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	public Audio114199_PlaylistManager()
	{
		super("Audio114199_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster=LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, playlistStore holds the writer, so it is not marked cancelled. Otherwise a
		// running or pending load is cancelled.
		if(status != PlaylistStatus.SAVING)
		{
			if(playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
				playlistStore.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
			playlistBuilder.cancel();
			
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action=intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent runs requests one
			// at a time. A queued cancel would only run after the long load it should stop. super
			// still queues the intent, but the matching branch in onHandleIntent does nothing.
			if(ACTION_CANCEL.equals(action))
			{
				cancelled=true;
				
				if(playlistStore != null)
					playlistStore.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if(playlistBuilder != null)
					playlistBuilder.cancel();
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action=intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 86400000 ms, which is 24 hours.
				// createLoadIntent passes 0, which turns the age check off.
				long maxAgeMillisecs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if(filename != null && !"".equals(filename))
				{
					Playlist playlist=loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked before the result. A cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if(cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
					  	(playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null)
					{
						if(playlist != null)
						{
							Intent intentBroadcast=new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist=playlist;
							intentBroadcast.putExtra(EXTRA_FILENAME, filename);
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intentBroadcast);
						}
					}
					else
					{
						// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING. It stays LOADING if the loader failed without throwing.
						Intent intentBroadcast=new Intent();
						intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						intentBroadcast.putExtra(EXTRA_STATUS, status.name());
						intentBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intentBroadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				String playlistId=null;
				int filesResId=0;
				int titlesResId=0;
				int descriptionsResId;
				int trackTypesResId;
				Playlist playlist=null;
        String filename="";
        boolean saveAfterExpanding;
				
				// Expanding needs a playlist from an earlier load or expand. Without one the
				// request ends with ERROR_EXPANDING.
				Playlist savedPlaylist=currentPlaylist;
				if(savedPlaylist != null)
				{
					playlistId=savedPlaylist.id;
					
					// All four IDs must be supplied. A missing extra yields 0, and getStringArray
					// rejects that with Resources.NotFoundException.
					filesResId=intent.getIntExtra(EXTRA_FILE_RESOURCE_ID, 0);
					titlesResId=intent.getIntExtra(EXTRA_TITLE_RESOURCE_ID, 0);
					descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTION_RESOURCE_ID, 0);
					trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPE_RESOURCE_ID, 0);
					
					filename=intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename extra leaves filename null, so this can be true.
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					saveAfterExpanding=(!"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, savedPlaylist.id);
						return;
					}
					else if(savedPlaylist != null)
					{
						Resources res=getResources();
						if(res != null)
						{
							// The expander copies the id, title, path and the source fields from
							// the current playlist, so the expanded playlist keeps them.
							playlistBuilder=new Playlist.PlaylistExpander(savedPlaylist.id, savedPlaylist.title);
							if(playlistBuilder != null)
							{
								String[] filesList=res.getStringArray(filesResId);
								String[] titlesList=res.getStringArray(titlesResId);
								String[] descriptionsList=res.getStringArray(descriptionsResId);
								String[] trackTypeList=res.getStringArray(trackTypesResId);
								
								playlistBuilder.path=savedPlaylist.path;
								playlistBuilder.filesSource=savedPlaylist.filesSource;
                playlistBuilder.titlesSource=savedPlaylist.titlesSource;
                playlistBuilder.descriptionsSource=savedPlaylist.descriptionsSource;
                playlistBuilder.typesSource=savedPlaylist.typesSource;
                
								playlist=playlistBuilder.expand(filesList, titlesList, descriptionsList, trackTypeList).build();
							}
						}
					}
				}
	    	else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
					return;
				}
				
				if((playlistBuilder != null && playlistBuilder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlistId);
				}
				else if(playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist as it was before expansion, because
					// currentPlaylist is only replaced below.
					AudioService.onPlaylistExpanded(savedPlaylist);
					
					if(playlist != null)
					{
						Intent intentBroadcast=new Intent();
						intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist=playlist;
						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(intentBroadcast);
					}
					
					// The save runs on the same worker thread. The status then moves from EXPANDED
					// to SAVING, and on to SAVED or ERROR_SAVING.
					if(saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, playlistId);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// This saves whatever the static currentPlaylist holds. A null playlist or an
				// empty filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{}
		}
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh. Otherwise it returns null, having
	 * set a status for most failures. AudioService is told about a fresh playlist before the
	 * caller broadcasts.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		playlistStore=new Playlist.PlaylistLoader();

		if(playlistStore != null)
		{
			try
			{
				// The time is taken before loading, so the load's own duration does not count
				// toward the age.
				long currentTime=System.currentTimeMillis();
				playlistStore.load(this, filename);
				if(!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					long age=currentTime-playlistStore.timestamp;
					
					// Example with max 86400000: a timestamp 90000000 ms old gives an age above
					// the max, so the status is STALE and null is returned. A timestamp in the
					// future gives a negative age and is also stale.
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else
					{
						Playlist playlist=playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
						
						return playlist;
					}
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The writer is stored in playlistStore, which is why onDestroy skips cancelling it
			// while the status is SAVING.
			playlistStore=new Playlist.PlaylistLoader(playlist);
			
			if(playlistStore == null)
				return;
			
			try
			{
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent=new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Reached on an invalid playlist or filename, or after an IOException from the save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The status name is always included. The filename and playlist id are added only when
	 * non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent=new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
  
	private void setStatus(PlaylistStatus status)
	{
		this.status=status;
		
		// commit writes synchronously, so getStatus in another component sees the new value as
		// soon as this returns.
		SharedPreferences prefs=getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor=prefs.edit();
			if(editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException for
	 * a stored name that is not in the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs=
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS))
		{
			String statusStr=prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status=PlaylistStatus.valueOf(statusStr);
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return(getStatus(context)==PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status=getStatus(context);
		return(status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status=getStatus(context);
		return(status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix()
	{
		return "com.dalvitix.dev3.englishaudiobible.Audio114199.PlaylistManager.";
	}
	
	/**
	 * A maximum age of 0 fails the maxAgeMillisecs > 0 test in loadPlaylist, so a stored playlist
	 * of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent=
			new Intent(
				Audio114199_PlaylistManager.ACTION_LOAD, null, context, Audio114199_PlaylistManager.class);
		intent.putExtra(Audio114199_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
}
