/*
 * Runs as an IntentService that loads, expands and saves one process-wide current playlist,
 * handling queued intents one at a time on a worker thread and reporting each outcome as a local
 * broadcast. LOAD reads a playlist file through a PlaylistLoader and keeps it only if its
 * timestamp is recent enough. EXPAND builds a new playlist from the current one plus four
 * string-array resources, and can then save it. SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus in a volatile field and in private SharedPreferences, which the
 * static is* helpers read; CANCEL is acted on from onStartCommand on the main thread.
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

public class Audio26562_PlaylistManager extends IntentService {
  /**
   * Holds the last value passed to updateStatus; volatile because onDestroy reads it on the main
   * thread while onHandleIntent writes it on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static so the playlist outlives any one service instance; inside this service it is replaced
   * only after a successful load or expansion.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the worker thread and cancelled from the main thread; savePlaylist also stores its
   * save-mode loader here.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander builder;
  /**
   * Set only by a CANCEL intent and never reset, so later LOAD and EXPAND intents on this instance
   * also end as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  public static String getActionPrefix() {
    return "com.dalvitix.dev3.englishaudiobible.Audio26562.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader is left running while a save is under way.
    if (status != PlaylistStatus.SAVING) {
      // The field may hold a save-mode loader, so cancelling here is skipped while status is
      // SAVING.
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (builder != null && (builder.isRunning() || builder.isPending())) {
      builder.cancel();
    }
    super.onDestroy();
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches a
      // loader or expander that the worker is still running.
      if ("com.dalvitix.dev3.englishaudiobible.Audio26562.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) {
          // forces cancellation if currently in progress
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null) {
          builder.cancel();
        }
        // Stopping the service leads to onDestroy, which again cancels any loader or expander that
        // is still pending or running.
        stopSelf();
      }
    }
    // The super call queues every intent, CANCEL included, for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  public Audio26562_PlaylistManager() {
    super("Audio26562_PlaylistManager");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.dalvitix.dev3.englishaudiobible.Audio26562.PlaylistManager.action.LOAD".equals(action)) {
        updateStatus(PlaylistStatus.LOADING);
        final String inputFileName = intent.getStringExtra(
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
        // When the extra is absent, the maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000
        // ms.
        final long maxAgeMillis = intent.getLongExtra(
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

        Playlist loadedPlaylist = null;
        // A null or empty filename ends the request as ERROR_LOADING without creating a loader.
        if (inputFileName != null && !"".equals(inputFileName)) {
          loadedPlaylist = loadPlaylist(inputFileName, maxAgeMillis);
        } else {
          // can't load with an invalid filename
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(inputFileName, null);
          return;
        }
        // Checked after loadPlaylist returns, so a cancel that arrives mid-load is reported as
        // CANCELLED_LOADING even if a playlist was read. The builder check also catches an
        // expansion cancelled earlier, because the field is never cleared.
        if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
          updateStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(inputFileName, null);
          return;
        }

        if (loadedPlaylist != null) {
          if (loadedPlaylist != null) {
            Intent notification = new Intent();
            notification.setAction(
                "com.dalvitix.dev3.englishaudiobible.Audio26562.PlaylistManager.broadcast.PLAYLIST_LOADED");
            notification.addCategory("android.intent.category.DEFAULT");
            // The shared playlist is swapped before the broadcast, so receivers that call
            // getCurrentPlaylist see the new one.
            currentPlaylist = loadedPlaylist;
            notification.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                inputFileName);
            notification.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID",
                loadedPlaylist.id);
            broadcastManager.sendBroadcast(notification);
          }
        } else {
          // A null result here means stale, not found or an I/O error, and the STATUS extra names
          // which. If the loader reported failure without throwing, the status is still LOADING.
          Intent notification = new Intent();
          notification.setAction(
              "com.dalvitix.dev3.englishaudiobible.Audio26562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notification.addCategory("android.intent.category.DEFAULT");
          notification.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS",
              status.name());
          notification.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
              inputFileName);
          broadcastManager.sendBroadcast(notification);
        }
      } else if ("com.dalvitix.dev3.englishaudiobible.Audio26562.PlaylistManager.action.EXPAND".equals(action)) {
        updateStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = Audio26562_PlaylistManager.currentPlaylist;
        if (playlist == null) {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlist.id;
        // Missing resource ids default to 0 and are passed unchanged to getStringArray.
        final int filesResId = intent.getIntExtra(
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
        final int titlesResId = intent.getIntExtra(
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int descriptionsResId = intent.getIntExtra(
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int trackTypesResId = intent.getIntExtra(
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        final String saveFileName = intent.getStringExtra(
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
        // Needs the flag to be true and a non-empty filename. A null filename passes this test;
        // savePlaylist then rejects it and broadcasts ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(saveFileName)
            && intent.getBooleanExtra(
                "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        Playlist expandedPlaylist = null;
        if (cancelled) {
          updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else if (playlist != null) {
          Resources res = getResources();
          if (res != null) {
            // Kept in a field so that CANCEL can reach it. It is seeded with the id and title, and
            // the remaining metadata is copied below.
            builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (builder != null) {
              final String[] fileArray = res.getStringArray(filesResId);
              final String[] titleArray = res.getStringArray(titlesResId);
              final String[] descArray = res.getStringArray(descriptionsResId);
              final String[] trackTypesArray = res.getStringArray(trackTypesResId);
              builder.title = playlist.title;
              builder.author = playlist.author;
              builder.description = playlist.description;
              builder.artwork = playlist.artwork;
              builder.path = playlist.path;
              expandedPlaylist =
                  builder.expand(fileArray, titleArray, descArray, trackTypesArray).build();
            }
          }
        }
        // Cancellation takes priority over a built result; the current playlist is left unchanged.
        if (builder != null && builder.isCancelled()) {
          updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } else if (expandedPlaylist != null) {
          updateStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          if (expandedPlaylist != null) {
            Intent notification = new Intent();
            notification.setAction(
                "com.dalvitix.dev3.englishaudiobible.Audio26562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            notification.addCategory("android.intent.category.DEFAULT");
            // Replaced before the broadcast, so the PLAYLIST_ID extra and getCurrentPlaylist
            // agree.
            currentPlaylist = expandedPlaylist;
            notification.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID",
                currentPlaylist.id);
            broadcastManager.sendBroadcast(notification);
          }
          // The save runs only after the expanded playlist is already current and announced, so a
          // failed save leaves the expansion in place.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, saveFileName);
          }
        } else {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if ("com.dalvitix.dev3.englishaudiobible.Audio26562.PlaylistManager.action.SAVE".equals(action)) {
        updateStatus(PlaylistStatus.SAVING);
        // Saves whatever the static field holds; if it is null, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist,
            intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME"));
      } else if ("com.dalvitix.dev3.englishaudiobible.Audio26562.PlaylistManager.action.CANCEL".equals(action)) {
        // handled above
      }
    }
  }

  /**
   * Returns the playlist only when it loaded without cancellation or failure and passed the age
   * test. Otherwise it returns null, setting STALE, NOT_FOUND or ERROR_LOADING, or leaving the
   * status unchanged.
   */
  private Playlist loadPlaylist(String inputFileName, long maxAgeMillis) {
    Playlist loadedPlaylist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before the load, so the time spent reading does not count toward the
        // age.
        long now = System.currentTimeMillis();
        loader.load(this, inputFileName);
        if (loader.isCancelled() || loader.hasFailed()) {
          return null;
        }
        long age = now - loader.timestamp;
        // A maxAgeMillis of 0 or less disables the check. Example: with a limit of 86,400,000 and
        // a timestamp two hours old, age is 7,200,000, so the result is FRESH. A timestamp in the
        // future gives a negative age, which is STALE.
        if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
          loadedPlaylist = loader.getPlaylist(this);
          updateStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(loadedPlaylist);
        } else {
          updateStatus(PlaylistStatus.STALE);
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to map to
        // NOT_FOUND.
        updateStatus(PlaylistStatus.NOT_FOUND);
        // return null playlist
      } catch (IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loadedPlaylist;
  }

  private void savePlaylist(Playlist playlist, String returnFile) {
    boolean success = false;
    if (playlist != null && returnFile != null && !"".equals(returnFile)) {
      updateStatus(PlaylistStatus.SAVING);
      // The playlist is wrapped in a save-mode loader and stored in the shared field, where
      // onDestroy leaves it alone while SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, returnFile);
          success = true;
        } catch (IOException e) {
          e.printStackTrace();
          // fall through to error handling below
        }
      } else {
        return;
      }
    }
    // success stays false when the playlist is null, the filename is null or empty, or the write
    // throws; each of these ends as ERROR_SAVING.
    if (success) {
      updateStatus(PlaylistStatus.SAVED);
      Intent notification = new Intent();
      notification.setAction(
          "com.dalvitix.dev3.englishaudiobible.Audio26562.PlaylistManager.broadcast.PLAYLIST_SAVED");
      notification.addCategory("android.intent.category.DEFAULT");
      notification.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", returnFile);
      broadcastManager.sendBroadcast(notification);
    } else {
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(returnFile, null);
    }
  }

  /**
   * commit writes synchronously, so getStoredStatus called from another component sees the new
   * value as soon as this returns. The preferences name must match the one used by
   * getStoredStatus.
   */
  private void updateStatus(PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(
        "com.dalvitix.dev3.englishaudiobible.Audio26562.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("STATUS", status.name());
        edit.commit();
      }
    }
  }

  static PlaylistStatus getStoredStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(
        "com.dalvitix.dev3.englishaudiobible.Audio26562.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
      status = PlaylistStatus.valueOf(
          prefs.getString("STATUS",
              PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStoredStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper context) {
    final PlaylistStatus status = getStoredStatus(context);
    // LOADING or EXPANDING counts as loading; isBusy below counts SAVING or EXPANDING but not
    // LOADING.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isBusy(ContextWrapper context) {
    final PlaylistStatus status = getStoredStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context context, String defaultInputFileName) {
    Intent loadIntent = new Intent(
        "com.dalvitix.dev3.englishaudiobible.Audio26562.PlaylistManager.action.LOAD", null, context,
        Audio26562_PlaylistManager.class);
    loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
        defaultInputFileName);
    // A maximum age of 0 makes loadPlaylist accept a file of any age.
    loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }

  private void broadcastError(String filename, String playlistId) {
    Intent notification = new Intent();
    notification.setAction("com.dalvitix.dev3.englishaudiobible.Audio26562.PlaylistManager.broadcast.ERROR");
    notification.addCategory("android.intent.category.DEFAULT");
    // Sends the current status field, so each caller sets the status before calling.
    notification.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      notification.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      notification.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID",
          playlistId);
    }
    broadcastManager.sendBroadcast(notification);
  }

}
