/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Each path records progress through setStatus, which keeps the status
 * in memory and in SharedPreferences so the static readStatus helpers can report it to other
 * components. Results go out as local broadcasts, and successful loads and expansions replace the
 * static current playlist. EXPAND and SAVE work on that current playlist, so it must first be set
 * by a LOAD or by setCurrentPlaylist. CANCEL is handled on the main thread in onStartCommand by
 * flagging the active loader and expander.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio114164_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and by callers through the static accessors; replaced after a
   * successful load or expand, and read by EXPAND and SAVE.
   */
  private static Playlist				currentPlaylist;
  /**
   * Written by onStartCommand on the main thread and used on the worker thread; savePlaylist also
   * reassigns it, so it may hold a loader that is saving rather than loading.
   */
  private volatile Playlist.PlaylistLoader		loader;
  private volatile Playlist.PlaylistExpander		expander;
  /**
   * Set only by the CANCEL path and never cleared, so later intents handled by this instance also
   * report cancellation.
   */
  private volatile boolean				cancelled;
  private LocalBroadcastManager				broadcaster;
  /**
   * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send its
   * name as the STATUS extra.
   */
  private volatile PlaylistStatus			status;

  public Audio114164_PlaylistManager()
  {
    super("Audio114164_PlaylistManager");
    
    // Set only in memory; the persisted status keeps its old value until the first setStatus call.
    status = PlaylistStatus.UNKNOWN;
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
  public void onCreate()
  {
    super.onCreate();

    // Must be set before any intent is handled, because every result and error broadcast goes
    // through it.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader used for saving is not cancelled while the status is SAVING; only loading work and
    // expansion are stopped here.
    if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if((expander != null) && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }
    
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so cancellation reaches a loader or
    // expander that is still busy on the worker thread; the CANCEL intent is still queued and then
    // ignored in onHandleIntent.
    if((intent != null) && "com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
      cancelled = true;
      
      if(loader != null)
      {
	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      
      if(expander != null)
      {
	expander.cancel();
      }

      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if(intent != null)
    {
      final String action = intent.getAction();
      if("com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.action.LOAD".equals(action))
      {
	setStatus(PlaylistStatus.LOADING);

	Playlist playlist = null;
	final String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
	// The 24-hour default (86400000 ms) applies only when the extra is absent; createLoadIntent
	// passes 0, which turns off the age check.
	final long maxAgeMillis = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	if(filename != null && !"".equals(filename))
	{
	  playlist = loadPlaylist(filename, maxAgeMillis);
	}
	else
	{
	  setStatus(PlaylistStatus.ERROR_LOADING);
	  // A null filename is left out of the error broadcast; an empty one is sent as is.
	  broadcastError(filename, null);
	  return;
	}
	
	// Checked after loading returns, because a cancel may arrive while the loader is still
	// running.
	if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
	{
	  setStatus(PlaylistStatus.CANCELLED_LOADING);
	  broadcastError(filename, null);
	  return;
	}
	
	if(playlist != null)
	{
	  if(playlist != null)
	  {
	    final Intent broadcast = new Intent();
	    broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    currentPlaylist = playlist;
	    broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
	    broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	    broadcaster.sendBroadcast(broadcast);
	  }
	}
	else
	{
	  final Intent broadcast = new Intent();
	  broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	  broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
	  broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
	  broadcaster.sendBroadcast(broadcast);
	}
      }
      else if("com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.action.EXPAND".equals(action))
      {
	setStatus(PlaylistStatus.EXPANDING);
	
	// Takes a snapshot so a concurrent setCurrentPlaylist cannot change the source in the middle
	// of an expansion.
	final Playlist unexpandedPlaylist = currentPlaylist;
	Playlist playlist = null;
	if(unexpandedPlaylist != null)
	{
	  final String playlistId = unexpandedPlaylist.id;
	  // The caller must supply all four array resource ids; each one defaults to 0.
	  final int filesResId		= intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
	  final int titlesResId		= intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
	  final int descriptionsResId	= intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	  final int trackTypesResId	= intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	  final String filename		= intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
	  // An empty filename turns off saving. A null filename keeps the flag, and savePlaylist then
	  // rejects it and broadcasts ERROR_SAVING.
	  final boolean saveAfterExpanding = "".equals(filename)? false : intent.getBooleanExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	  
	  if(cancelled)
	  {
	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    broadcastError((String)null, unexpandedPlaylist.id);
	    return;
	  }
	  else if(unexpandedPlaylist != null)
	  {
	    final Resources res = getResources();
	    if(res != null)
	    {
	      // The constructor takes only the id and title; the other metadata is copied from the
	      // source playlist before expand runs.
	      expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

	      if(expander != null)
	      {
		final String[] files		= res.getStringArray(filesResId);
		final String[] titles		= res.getStringArray(titlesResId);
		final String[] descriptions	= res.getStringArray(descriptionsResId);
		final String[] trackTypes	= res.getStringArray(trackTypesResId);
		expander.description = unexpandedPlaylist.description;
		expander.artist = unexpandedPlaylist.artist;
		expander.album = unexpandedPlaylist.album;
		expander.artwork = unexpandedPlaylist.artwork;
		expander.path = unexpandedPlaylist.path;
		playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	      }
	    }
	  }
	  
	  // Cancellation is checked only after expand returns.
	  if(expander != null && expander.isCancelled())
	  {
	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    broadcastError((String)null, playlistId);
	    return;
	  }
	  
	  if(playlist != null)
	  {
	    setStatus(PlaylistStatus.EXPANDED);
	    
	    // AudioService is given the unexpanded playlist before currentPlaylist is swapped for the
	    // expanded one below.
	    AudioService.onPlaylistExpanded(unexpandedPlaylist);
	    
	    if(playlist != null)
	    {
	      final Intent broadcast = new Intent();
	      broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	      currentPlaylist = playlist;
	      broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	      broadcaster.sendBroadcast(broadcast);
	    }
	    
	    // Saving follows the expanded broadcast, so listeners receive PLAYLIST_EXPANDED first and
	    // then PLAYLIST_SAVED or ERROR.
	    if(saveAfterExpanding)
	    {
	      savePlaylist(playlist, filename);
	    }
	  }
	  else
	  {
	    setStatus(PlaylistStatus.ERROR_EXPANDING);
	    broadcastError((String)null, playlistId);
	  }
	}
	else
	{
	  // With no current playlist the error broadcast carries neither a filename nor a playlist id.
	  setStatus(PlaylistStatus.ERROR_EXPANDING);
	  broadcastError((String)null, (String)null);
	  return;
	}
      }
      else if("com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.action.SAVE".equals(action))
      {
	setStatus(PlaylistStatus.SAVING);
	
	final Playlist playlist = currentPlaylist;
	final String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
	// A null current playlist or an empty filename ends in ERROR_SAVING.
	savePlaylist(playlist, filename);
      }
      else if("com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.action.CANCEL".equals(action))
      {
	// Cancelling is handled in onStartCommand.
      }
    }
  }
  
  /**
   * Returns a playlist only when the loader finishes without being cancelled or failing, and the
   * file is fresh enough; otherwise it returns null, and the status shows why.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
  {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if(loader != null)
    {
      try
      {
	// The time is read before loading, so time spent reading the file does not count toward its
	// age.
	final long nowInMillis = System.currentTimeMillis();
	loader.load(this, filename);

	if(!loader.isCancelled() && !loader.hasFailed())
	{
	  final long ageMillis = nowInMillis - loader.timestamp;
	  // With maxAgeMillis 86400000 and a timestamp 90000000 ms old, the age exceeds the limit and
	  // the result is STALE; a timestamp in the future also counts as stale, and a maxAgeMillis of
	  // zero or less skips the check.
	  if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
	  {
	    setStatus(PlaylistStatus.STALE);
	  }
	  else
	  {
	    playlist = loader.getPlaylist(this);
	    setStatus(PlaylistStatus.FRESH);
	    
	    AudioService.onPlaylistLoaded(playlist);
	  }
	}
      }
      catch (final FileNotFoundException e)
      {
	setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException e)
      {
	e.printStackTrace();
	setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }
  
  /**
   * On success it broadcasts PLAYLIST_SAVED and returns early; every other path falls through to
   * ERROR_SAVING.
   */
  private void savePlaylist(final Playlist playlist, final String filename)
  {
    if((playlist != null) && (filename != null && !"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
	
      // Replaces the loader with one built from the playlist; onDestroy leaves it running while
      // the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if(loader != null)
      {
	try
	{
	  loader.save(this, filename);
	  setStatus(PlaylistStatus.SAVED);
	  
	  final Intent broadcast = new Intent();
	  broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.broadcast.PLAYLIST_SAVED");
	  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	  broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
	  broadcaster.sendBroadcast(broadcast);
	  return;
	}
	catch (final IOException e)
	{
	  e.printStackTrace();
	}
      }
    }
    
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * commit writes synchronously, so readStatus called elsewhere sees the new value as soon as this
   * returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;

    final SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager", Context.MODE_PRIVATE);
    if(prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if(editor != null)
      {
	editor.putString("STATUS", status.name());
	editor.commit();
      }
    }
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
   * stored string is not a constant name.
   */
  static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager", Context.MODE_PRIVATE);
    if(prefs != null && prefs.contains("STATUS"))
    {
      final String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusString);
    }
    
    return status;
  }
  
  static boolean isExpanding(final ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Like the helpers above, this reflects only the persisted status, which can lag behind the
   * in-memory field of a running instance.
   */
  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Sets the max age to 0, so a playlist loaded through this intent is never judged stale.
   */
  static Intent createLoadIntent(final Context context, final String filename)
  {
    final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.action.LOAD", null, context, Audio114164_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Reads the status field, so callers set the status before calling this.
   */
  private void broadcastError(final String filename, final String playlistId)
  {
    final Intent broadcast = new Intent();
    broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
    if(filename != null)
    {
      broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
    }
    if(playlistId != null)
    {
      broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(broadcast);
  }
  
  /* Intent actions.
   */
  public static String getActionPrefix()
  {
    // Shared by the action and broadcast strings; the extra keys use a different prefix without
    // this segment.
    return "com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.";
  }
}
