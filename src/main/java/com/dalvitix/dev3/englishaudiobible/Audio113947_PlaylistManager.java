/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread. It reports each outcome through local broadcasts and records a status string in shared
 * preferences so other components can query progress through the static helpers. The loaded or
 * expanded playlist is kept in a static field shared across the process. EXPAND and SAVE read that
 * field, so a load or a setCurrentPlaylist call must come first. Cancel intents are acted on from
 * onStartCommand on the main thread, which flags the active loader or expander; onHandleIntent
 * checks those flags after the blocking work returns.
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

public class Audio113947_PlaylistManager extends IntentService
{
  /**
   * Every ACTION_ constant starts with this prefix, but the EXTRA_ keys use a different one, so
   * the prefix cannot be used to match extras.
   */
  private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio113947.PlaylistManager.";
  private static final String ACTION_LOAD = "com.dalvitix.dev3.englishaudiobible.Audio113947.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.dalvitix.dev3.englishaudiobible.Audio113947.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.dalvitix.dev3.englishaudiobible.Audio113947.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.dalvitix.dev3.englishaudiobible.Audio113947.PlaylistManager.action.CANCEL";
  private static final String ACTION_PLAYLIST_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio113947.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio113947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = "com.dalvitix.dev3.englishaudiobible.Audio113947.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = "com.dalvitix.dev3.englishaudiobible.Audio113947.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = "com.dalvitix.dev3.englishaudiobible.Audio113947.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String PLAYLISTMANAGER_PREFERENCES = "com.dalvitix.dev3.englishaudiobible.Audio113947.PlaylistManager";
  private static final String STATUS_PREFERENCES_KEY = "STATUS";

  // One day.
  private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

  /**
   * Set in onCreate; broadcasts sent through it reach only receivers registered in this app's
   * process.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * In-memory copy of the status; setStatus also persists it so that getStatus can read it without
   * a service instance.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelRequested;

  /**
   * Static, so it outlives any one service instance and is visible to callers that never bind to
   * the service.
   */
  private static Playlist currentPlaylist;

  public Audio113947_PlaylistManager()
  {
    super("Audio113947_PlaylistManager");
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
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // The chained ifs without braces act as one condition. The loader is not cancelled while
    // saving, because savePlaylist reuses playlistLoader for the write. The expander is cancelled
    // whatever the status.
    if(status != PlaylistStatus.SAVING)
    if(playlistLoader != null)
    if(playlistLoader.isRunning() || playlistLoader.isPending())
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    if(playlistExpander != null)
    if(playlistExpander.isPending() || playlistExpander.isRunning())
      playlistExpander.cancel();

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // A cancel is handled here because onHandleIntent would only see it after the current job
    // finished.
    if(intent != null)
    if(ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelRequested = true;

      if(playlistLoader != null)
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

      if(playlistExpander != null)
        playlistExpander.cancel();

      stopSelf();
    }

    // The super call still queues the cancel intent, and the CANCEL branch of onHandleIntent then
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if(intent != null)
    {
      final String action = intent.getAction();
      if(ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day when the extra is absent; createLoadIntent passes 0, which turns the
        // age check off.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);

        if(filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // loadPlaylist leaves status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or keeps LOADING
        // if the loader was cancelled or failed.
        final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

        // Any cancel flag wins even if loading succeeded; the playlist is then dropped and
        // currentPlaylist is left unchanged.
        if(cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        else if(loadedPlaylist == null)
        {
          // This is reached for stale, missing or unreadable files; the status extra tells
          // receivers which case it was.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
          return;
        }
        else
        {
          if(loadedPlaylist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // currentPlaylist is set before sending, so receivers calling getCurrentPlaylist
            // already see the new playlist.
            setCurrentPlaylist(loadedPlaylist);

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if(ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Taking a local copy means a concurrent setCurrentPlaylist cannot change the playlist
        // partway through expansion.
        final Playlist unexpandedPlaylist = currentPlaylist;

        if(unexpandedPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        final String unexpandedPlaylistId = unexpandedPlaylist.id;
        // The resource IDs default to 0, which is never a valid ID, so getStringArray would throw
        // Resources.NotFoundException; callers must supply all four.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this check; savePlaylist then rejects it and reports
        // ERROR_SAVING.
        final boolean mustSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist expandedPlaylist = null;

        if(cancelRequested)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, unexpandedPlaylist.id);
          return;
        }
        else if(unexpandedPlaylist != null)
        {
          Resources res = getResources();

          if(res != null)
          {
            // The expander is seeded with the playlist's index, repeat and shuffle modes, position
            // and path, so the expanded playlist keeps its playback state.
            playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

            if(playlistExpander != null)
            {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);

              playlistExpander.currentIndex = unexpandedPlaylist.getCurrentIndex();
              playlistExpander.repeatMode = unexpandedPlaylist.repeatMode;
              playlistExpander.currentPosition = unexpandedPlaylist.currentPosition;
              playlistExpander.shuffleMode = unexpandedPlaylist.shuffleMode;
              playlistExpander.path = unexpandedPlaylist.path;

              // This call blocks; a cancel sent from the main thread during it makes isCancelled
              // true afterwards.
              expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // Cancellation is checked before the result, so a cancelled expansion is discarded even if
        // build returned a playlist.
        if(playlistExpander != null && playlistExpander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, unexpandedPlaylistId);
          return;
        }

        if(expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is given the unexpanded playlist, before currentPlaylist is replaced.
          AudioService.onPlaylistExpanded(unexpandedPlaylist);

          if(expandedPlaylist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(expandedPlaylist);

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
          }

          // Status then moves from EXPANDED to SAVING, and finally to SAVED or ERROR_SAVING.
          if(mustSave)
          {
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, unexpandedPlaylistId);
          return;
        }
      }
      else if(ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);

        // A null current playlist or an empty filename ends as ERROR_SAVING with an error
        // broadcast.
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if(ACTION_CANCEL.equals(action))
      {
        // Handled in onStartCommand.
      }
    }
  }

  /**
   * Returns a playlist only when it loaded and is fresh enough; otherwise it returns null and the
   * status records why.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
  {
    Playlist loadedPlaylist = null;

    playlistLoader = new Playlist.PlaylistLoader();
    if(playlistLoader != null)
    {
      try
      {
        // The time is taken before loading, so load time does not count toward the playlist's age.
        long currentTime = System.currentTimeMillis();
        playlistLoader.load(this, filename);

        if(playlistLoader.isCancelled() || playlistLoader.hasFailed())
        {
          // Cancelled.
        }
        else
        {
          long playlistAgeMillisecs = currentTime - playlistLoader.timestamp;

          // A maxAge of 0 or less skips the check. With the one-day default, an age of 90,000,000
          // ms is over 86,400,000 and marks the playlist STALE. A negative age, meaning a
          // timestamp in the future, is also treated as stale.
          if(maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // getPlaylist is only called for fresh data, so a stale file is never turned into a
            // Playlist.
            loadedPlaylist = playlistLoader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loadedPlaylist);
          }
        }
      }
      catch (FileNotFoundException fnfe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return loadedPlaylist;
  }

  private void savePlaylist(final Playlist playlist, final String filename)
  {
    if(playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);

      // Replacing playlistLoader here is why onDestroy skips cancelling the loader while status is
      // SAVING.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if(playlistLoader == null)
        return;

      try
      {
        playlistLoader.save(this, filename);

        setStatus(PlaylistStatus.SAVED);

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);

        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    // Reached both when the arguments are invalid and when save throws.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so a getStatus call from any context right after this returns
   * sees the new value.
   */
  private void setStatus(final PlaylistStatus newStatus)
  {
    status = newStatus;

    SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREFERENCES, MODE_PRIVATE);
    if(prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if(prefsEditor != null)
      {
        prefsEditor.putString(STATUS_PREFERENCES_KEY, newStatus.name());
        prefsEditor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
   * stored name matches no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper cw)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = cw.getSharedPreferences(PLAYLISTMANAGER_PREFERENCES, MODE_PRIVATE);
    if(prefs != null)
    {
      if(prefs.contains(STATUS_PREFERENCES_KEY))
      {
        String statusName = prefs.getString(STATUS_PREFERENCES_KEY, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusName);
      }
    }

    return status;
  }

  static boolean isExpanding(ContextWrapper cw)
  {
    return getStatus(cw) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper cw)
  {
    // EXPANDING counts as loading, so the caller also waits while the playlist is being expanded.
    final PlaylistStatus status = getStatus(cw);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper cw)
  {
    final PlaylistStatus status = getStatus(cw);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio113947_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // An age of 0 disables the staleness check, so a saved playlist is accepted no matter how old
    // it is.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * The status extra carries whatever setStatus last recorded; the filename and ID extras are
   * added only when they are not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent;
    broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());

    if(filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);

    if(playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

    broadcastManager.sendBroadcast(broadcastIntent);
  }
  public static String getActionPrefix(){ return ACTION_PREFIX; }
}
