/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued request at a
 * time. Each result is reported as a local broadcast, and progress is kept as a PlaylistStatus in
 * SharedPreferences. ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE are dispatched in onHandleIntent.
 * A successful load or expand replaces the static currentPlaylist, which expand and save later
 * read. ACTION_CANCEL is handled in onStartCommand on the main thread, so it can flag and cancel
 * the running loader or expander while the worker is busy; the volatile fields carry that state
 * between the two threads. The static status helpers read the stored value, so they work while the
 * service is stopped.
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

/**
 * Manages loading and saving of playlist information in a background thread.
 * IMPORTANT: This must be declared in the AndroidManifest.xml.
 */
public class Audio34189_PlaylistManager extends IntentService {
  /**
   * Every action and broadcast name starts with the getActionPrefix string; that static method
   * runs during class initialization, before any instance exists.
   */
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  
  private static final String EXTRA_PREFIX = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  /**
   * Carries a PlaylistStatus constant's name, which receivers can turn back into the enum with
   * valueOf.
   */
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  /**
   * Status lives under the key STATUS in its own private preferences file, so getStatus can read
   * it from any ContextWrapper.
   */
  private static final String PLAYLIST_MANAGER_PREFS_FILE = "com.dalvitix.dev3.englishaudiobible.Audio34189.PlaylistManager";
  private static final String STATUS_PREF_NAME = "STATUS";

  /**
   * Static, so it outlives a stopped service; it is written after a successful load or expand and
   * read by expand and save.
   */
  private static Playlist currentPlaylist;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * Written by loadPlaylist and savePlaylist on the worker thread, and cancelled from
   * onStartCommand or onDestroy on the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistFileTask;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by ACTION_CANCEL and never cleared, so after a cancel every later load or expand handled
   * by the same instance ends as cancelled.
   */
  private volatile boolean cancelRequested;

  public Audio34189_PlaylistManager() {
    super("Audio34189_PlaylistManager");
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
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is not cancelled here; a load that is still pending or running is marked
    // cancelled by setting its state directly.
    if ((status != PlaylistStatus.SAVING) && (playlistFileTask != null) &&
        (playlistFileTask.isRunning() || playlistFileTask.isPending())) {
      playlistFileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelRequested = true;
        if (playlistFileTask != null) {
          playlistFileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // After this stop request, onDestroy again cancels any loader or expander still pending or
        // running.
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
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the filename is checked, so an empty or null name goes from
        // LOADING to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default limit is 24 hours (86,400,000 ms); createLoadIntent sends 0, which
        // loadPlaylist treats as no limit.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        playlist = loadPlaylist(filename, maxAge);
        // Checked after loading returns, because a cancel may arrive during the load; a fully
        // loaded playlist is then dropped and not broadcast.
        if (cancelRequested || (playlistFileTask != null && playlistFileTask.isCancelled()) ||
            (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }


        if (playlist != null) { // Broadcast that the playlist is loaded

        if (playlist != null) {
          final Intent newIntent = new Intent();
          newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          newIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // Keep the playlist in memory so it needn't be loaded from storage again
          setCurrentPlaylist(playlist);
          newIntent.putExtra(EXTRA_FILENAME, filename);
          newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

          broadcastManager.sendBroadcast(newIntent);
        }

        }
        else { // Not loaded
          // Reached when loadPlaylist returned null, with status holding the reason: STALE,
          // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported failure without
          // throwing.
          Intent newIntent = new Intent();
          newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          newIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // Include the status so clients can tell why the playlist wasn't loaded
          newIntent.putExtra(EXTRA_STATUS, status.name());
          newIntent.putExtra(EXTRA_FILENAME, filename);

          broadcastManager.sendBroadcast(newIntent);
        }
      }

      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist expandedPlaylist = null;

        // Expand the playlist that is currently in memory
        Playlist sourcePlaylist = currentPlaylist;

        // currentPlaylist is read once into a local, so a later setCurrentPlaylist does not change
        // what is expanded; its id is kept for error broadcasts.
        String currentPlaylistId = null;

        if (sourcePlaylist != null) {
          currentPlaylistId = sourcePlaylist.id;

          // A resource id that is missing from the intent reads as 0.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          // Saving needs EXTRA_SAVE_AFTER_EXPANDING set to true and a filename that is not empty.
          // A null filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // NOTE: boolean Intent extras default to FALSE
          boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // A cancel that arrived before this point skips reading the resource arrays entirely.
          if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // The expander takes the source playlist's id, title, URLs, path and language, is
              // given the four resource string arrays, and build() produces the new Playlist.
              playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (playlistExpander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                playlistExpander.baseUrl = sourcePlaylist.baseUrl;
                playlistExpander.thumbUrl = sourcePlaylist.thumbUrl;
                playlistExpander.path = sourcePlaylist.path;
                playlistExpander.language = sourcePlaylist.language;

                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // If the expander was cancelled while it ran, the result is treated as cancelled and any
          // playlist that was built is discarded.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, currentPlaylistId);
            return;
          }

          // The expanded playlist replaces currentPlaylist before the broadcast, so receivers
          // calling getCurrentPlaylist see it. The optional save runs afterwards, so EXPANDED is
          // followed by SAVING and then SAVED or ERROR_SAVING.
          if (expandedPlaylist !=  null) {
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(sourcePlaylist);

            if (expandedPlaylist !=  null) {
              final Intent newIntent = new Intent();
              newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              newIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Keep the playlist in memory so it needn't be loaded from storage again
              setCurrentPlaylist(expandedPlaylist);
              newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

              broadcastManager.sendBroadcast(newIntent);
            }

            if (save) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else { // Error expanding
            // Reached when getResources returned null or build() gave no playlist.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String)null, currentPlaylistId);
          }
        }
        else { // Playlist to expand is NULL
          // With no playlist in memory, the error broadcast carries neither a filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null, null);
        }
      } // End else if ACTION_EXPAND.equals(action)


      else if (ACTION_SAVE.equals(action)) {
        // Save the current playlist
        setStatus(PlaylistStatus.SAVING);
        // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside savePlaylist.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }

      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand()
      }
    }
  }

  /**
   * Returns the playlist only if the file loads, the loader is neither cancelled nor failed, and
   * the data is fresh; otherwise it returns null with status set to the reason. playlistFileTask
   * is replaced first, so a cancel can reach this load.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;

    playlistFileTask = new Playlist.PlaylistLoader();
    if (playlistFileTask != null) {
      try {
        // Get the current time right before opening the file,
        // to make the difference as small as possible
        long now = System.currentTimeMillis();
        playlistFileTask.load(this, filename);
        if (playlistFileTask.isCancelled() || playlistFileTask.hasFailed()) {
          return playlist;
        }

        // Stale check
        long age = now - playlistFileTask.timestamp;
        // Add maxAge > 0 condition, in case caller wants to ignore it and load the file anyway
        if (maxAge > 0 && (age < 0 || age > maxAge)) { // Age not within acceptable range
          // Example: with maxAge 86,400,000, a file stamped 25 hours earlier has age 90,000,000
          // and is STALE. A timestamp in the future gives a negative age and is also stale.
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = playlistFileTask.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);

        // AudioService hears of the playlist here, before the caller's cancel check and broadcast.
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Saves through a PlaylistLoader that wraps the playlist. A null playlist, an empty or null
   * filename, or an IOException misses the early return, so each ends in ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      playlistFileTask = new Playlist.PlaylistLoader(playlist);
      if (playlistFileTask == null) {
        return;
      }
      try {
        playlistFileTask.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

        return;
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously on the calling thread, so another component calling getStatus sees
   * the new value once this returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    // State is also kept in SharedPreferences
    // That way even if the service is stopped, it's persisted
    status = newStatus;

    final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS_PREF_NAME, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
   * constant would make valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_PREF_NAME)) {
      result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
    }

    return result;
  }

  /**
   * These checks read the stored status, so they reflect the last step reached even after the
   * service stops. A process killed mid-operation leaves LOADING, SAVING or EXPANDING stored.
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(Context context, String filename) {
    // Builds an explicit intent for this service class, with ACTION_LOAD as its action.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio34189_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Always load regardless of staleness
    return intent;
  }

  /**
   * Error broadcasts always carry the current status name; filename and playlist id are added only
   * when they are not null, so receivers must allow either to be missing.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }

    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Receivers outside the class can use this prefix to build the same action strings for their
   * intent filters.
   */
  public static String getActionPrefix() {
    return "com.dalvitix.dev3.englishaudiobible.Audio34189.PlaylistManager.";
  }
}
