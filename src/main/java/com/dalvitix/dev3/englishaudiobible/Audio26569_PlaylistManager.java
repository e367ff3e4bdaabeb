/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A LOAD reads a file through
 * Playlist.PlaylistLoader, checks its age and stores the result in the static current playlist. An
 * EXPAND builds a new playlist from four string-array resources plus that current playlist, and
 * can save it afterwards; a SAVE writes the current playlist to a file. Every step records a
 * PlaylistStatus both in the volatile field and in private shared preferences, which the static
 * query methods read. CANCEL is acted on in onStartCommand on the main thread, where it flags the
 * running loader or expander.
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
 * This is an {@link IntentService} subclass for handling asynchronous playlist tasks
 * (e.g., loading, expanding, and saving).
 */
public class Audio26569_PlaylistManager extends IntentService {
  // Last loaded or expanded playlist.
  private static Playlist currentPlaylist;

  /**
   * Written by the worker thread in loadPlaylist, savePlaylist and the EXPAND branch, and read
   * from the main thread in onStartCommand and onDestroy, hence volatile. Each new task replaces
   * the previous instance.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Mirror of the value persisted by setStatus. broadcastError and the NOT_LOADED broadcast send
   * its name, so it must be set before either is called.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent and not reset anywhere here, so once true every later LOAD and
   * EXPAND on the same service instance ends as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  /**
   * The playlist is static, so it outlives each service instance; the next EXPAND or SAVE works on
   * whatever the last successful LOAD or EXPAND stored.
   */
  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  public Audio26569_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio26569_PlaylistManager");
  }

  // Called before onStartCommand(), onHandleIntent(), or onDestroy()
  @Override
  public void onCreate() {
    super.onCreate();
    // Obtained here so that every broadcast sent later from onHandleIntent has a manager to go
    // through.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  // Called after all calls to onHandleIntent() have finished
  @Override
  public void onDestroy() {
    // While the status is SAVING, the loader wraps the playlist being written, so it is left
    // alone; otherwise a load that is still running or pending is marked cancelled, and a live
    // expander is cancelled too.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  // Called before onHandleIntent() is called
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // CANCEL is handled here because onStartCommand runs on the main thread as soon as the
      // intent arrives, while onHandleIntent would only see it after the current task finished.
      // The running loader is flagged, the expander is cancelled, and stopSelf asks the service to
      // stop.
      if ("com.dalvitix.dev3.englishaudiobible.Audio26569.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The intent is still passed on, so a CANCEL is also queued for onHandleIntent, where it does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    // Actions are matched by their full string, and an unrecognised action falls through without
    // any effect.
    final String action = intent.getAction();
    if ("com.dalvitix.dev3.englishaudiobible.Audio26569.PlaylistManager.action.LOAD".equals(action)) {
      setStatus(PlaylistStatus.LOADING);

      // The default of 86400000 ms is 24 × 60 × 60 × 1000. createLoadIntent always sends 0, which
      // turns off the age check in loadPlaylist.
      final String filename = intent.getStringExtra(
              "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
      // Defaults to one day
      long maxAgeMillisecs =
              intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                      86400000L);

      // A missing or empty name fails at once with ERROR_LOADING; when the name is null, the ERROR
      // broadcast carries no FILENAME extra.
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

      // Checked after loading, so a CANCEL that arrived mid-load wins even if a playlist was read.
      // The expander test also sees a cancel from an earlier EXPAND in the same service instance.
      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      if (playlist != null) {
        if (playlist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio26569.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The static playlist is replaced only on success, so a failed load leaves the previous
          // one in place.
          currentPlaylist = playlist;
          broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
          broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(broadcast);
        }
      } else {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.dalvitix.dev3.englishaudiobible.Audio26569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS says why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
        // or still LOADING when the loader reported failure without throwing.
        notLoadedIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
        notLoadedIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(notLoadedIntent);
      }
    } else if ("com.dalvitix.dev3.englishaudiobible.Audio26569.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);

      // Resource ids of the string arrays that describe the tracks
      int filesResId = intent.getIntExtra(
              "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra(
              "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descsResId =
              intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int typesResId =
              intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

      // Copied into a final local, so later changes to the static field do not affect this task;
      // its id is also kept for error broadcasts.
      Playlist playlist = Audio26569_PlaylistManager.currentPlaylist;

      final Playlist currentPlaylist = playlist;

      if (currentPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError((String) null, (String) null);
        return;
      }

      String filename = intent.getStringExtra(
              "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
      playlist = null;
      String expectedPlaylistId = currentPlaylist.id;

      // A null filename passes the empty check, so SAVE_AFTER_EXPANDING without FILENAME still
      // calls savePlaylist, which then reports ERROR_SAVING. An empty filename skips saving
      // without an error.
      boolean savingRequested =
              !"".equals(filename)
                      && intent.getBooleanExtra(
                              "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                              false);

      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError((String) null, currentPlaylist.id);
        return;
      } else {
        Resources res = getResources();
        if (res != null) {
          // The expander takes its id and title from the current playlist and copies the other
          // metadata fields. expand then combines the four arrays, and build produces the new
          // playlist.
          expander = new Playlist.PlaylistExpander(
              currentPlaylist.id, currentPlaylist.title);

          if (expander != null) {
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descs = res.getStringArray(descsResId);
            String[] types = res.getStringArray(typesResId);

            expander.author = currentPlaylist.author;
            expander.imageUrl = currentPlaylist.imageUrl;
            expander.description = currentPlaylist.description;
            expander.language = currentPlaylist.language;
            expander.path = currentPlaylist.path;
            playlist = expander.expand(files, titles, descs, types).build();
          }
        }
      }

      // Cancellation is tested before the result, so an expansion cancelled from onStartCommand is
      // reported as CANCELLED_EXPANDING even if build returned a playlist.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError((String) null, expectedPlaylistId);
        return;
      } else if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the playlist held before expansion; the static field switches to
        // the expanded playlist only below.
        AudioService.onPlaylistExpanded(currentPlaylist);

        if (playlist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio26569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          Audio26569_PlaylistManager.currentPlaylist = playlist;
          broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(broadcast);
        }

        // Only save the playlist if expansion was not cancelled
        if (savingRequested) {
          // savePlaylist moves the status on to SAVING and then SAVED or ERROR_SAVING, so EXPANDED
          // is not the final status when saving was requested.
          savePlaylist(playlist, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError((String) null, expectedPlaylistId);
      }
    } else if ("com.dalvitix.dev3.englishaudiobible.Audio26569.PlaylistManager.action.SAVE".equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves the static current playlist. When none has been loaded or expanded, or FILENAME is
      // missing, savePlaylist reports ERROR_SAVING.
      savePlaylist(currentPlaylist,
              intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME"));
    } else if ("com.dalvitix.dev3.englishaudiobible.Audio26569.PlaylistManager.action.CANCEL".equals(action)) {
      // Do nothing since onStartCommand(Intent,int,int) takes care of it
    }
  }

  // Returns the loaded playlist or null.
  private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
    // Stored in the field so that onStartCommand and onDestroy can cancel this load.
    loader = new Playlist.PlaylistLoader();

    Playlist playlist = null;

    if (loader != null) {
      try {
        // The time is taken before load, so the age is measured from the start of the request.
        final long systemTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          final long playlistAge = systemTime - loader.timestamp;

          // If zero (or negative) maxAgeMillisecs then ignore playlist expiration date
          if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Only a fresh playlist reaches AudioService and the caller; a stale one leaves the
            // result null.
            AudioService.onPlaylistLoaded(playlist);
          }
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

  // Saves the given playlist under the given file name
  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist, a null or empty filename, and an IOException all fall through to the
    // ERROR_SAVING path below; only success returns early.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // While this loader runs the status is SAVING, which onDestroy checks before leaving it
      // uncancelled.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio26569.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Else we must not have saved it
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so once setStatus returns, getStatus reads the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(
            "com.dalvitix.dev3.englishaudiobible.Audio26569.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN until a status has been stored. In this code only setStatus writes the key,
   * always from an enum constant's name, which valueOf turns back into the constant.
   */
  static PlaylistStatus getStatus(ContextWrapper c) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = c.getSharedPreferences(
            "com.dalvitix.dev3.englishaudiobible.Audio26569.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }

  /**
   * These helpers read the persisted status rather than a service instance, so they work from any
   * ContextWrapper, whether or not the service is running.
   */
  static boolean isExpanding(ContextWrapper c) {
    return getStatus(c) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper c) {
    PlaylistStatus ps = getStatus(c);
    return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper c) {
    PlaylistStatus ps = getStatus(c);
    return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
  }

  /**
   * Creates an intent that starts this service to load the playlist from the given file, with
   * no maximum age. If the service is already performing a task this action will be queued.
   *
   * @see IntentService
   */
  static Intent createLoadIntent(Context context, String filename) {
    // The action and FILENAME key match what onHandleIntent reads. A MAX_AGE of 0 skips the
    // staleness check, so any readable file loads as FRESH.
    Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26569.PlaylistManager.action.LOAD",
            null, context, Audio26569_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Handles error broadcasting to interested listeners. All the error conditions that this method
   * is called from assume that 'status' was set previously.
   */
  private void broadcastError(String filename, String playlistId) {
    // STATUS is always included, but FILENAME and PLAYLIST_ID only when non-null, so receivers
    // must treat both as optional.
    Intent broadcast = new Intent();
    broadcast.setAction("com.dalvitix.dev3.englishaudiobible.Audio26569.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  // Prefix shared by this service's actions and broadcasts.
  public static String getActionPrefix() {
    // Action and broadcast names start with this string, but extra keys use the shorter
    // "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra." form, so this prefix cannot
    // build them.
    return "com.dalvitix.dev3.englishaudiobible.Audio26569.PlaylistManager.";
  }
}
