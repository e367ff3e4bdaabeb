/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome both as a local broadcast and as a status name kept in private shared
 * preferences. A load reads a file through a Playlist.PlaylistLoader and, if it is fresh enough,
 * keeps the result in the static last playlist. An expand builds a new playlist from that last
 * playlist plus four string-array resources, replaces it, and can chain into a save. Cancel
 * requests are caught in onStartCommand on the main thread, so they can flag the worker and the
 * running loader or expander mid-request, while the static status helpers let other components
 * poll progress.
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

public class Audio34183_PlaylistManager extends IntentService {
  
  private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio34183.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  private static final String EXTRA_PREFIX = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.";

  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  
  // Private preferences for state; only the status is tracked
  private static final String PREFERENCE_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio34183.PlaylistManager";
  private static final String PREFERENCE_STATUS = "STATUS";
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and read or act on this
   * while onHandleIntent writes it on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Written on the worker thread and read on the main thread, where cancel requests and onDestroy
   * use them to stop the work in progress.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  
  /**
   * Static so the playlist outlives this service instance, which ends once its queue is empty;
   * later expand and save requests start from whatever was stored here last.
   */
  private static Playlist lastPlaylist = null;
  
  /**
   * Stays true for the rest of this instance, so an expand handled afterwards on it ends as
   * cancelled, and so does a load.
   */
  private volatile boolean cancelled = false; // set when a cancel request arrives
  private LocalBroadcastManager broadcaster = null;
  
  public Audio34183_PlaylistManager() { 
    super("Audio34183_PlaylistManager");
  }
  
  public static String getActionPrefix() { return ACTION_PREFIX; }
  
  static void setLastPlaylist(Playlist playlist) { lastPlaylist = playlist; }
  static Playlist getLastPlaylist() { return lastPlaylist; }
  
  @Override public void onCreate() {
    super.onCreate();
    // Set before any intent is handled; every broadcast below goes through it.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override public void onDestroy() {
    // The loader field is reused for saving, so skipping it while SAVING lets an in-progress save
    // finish instead of being marked cancelled.
    if ((status != PlaylistStatus.SAVING) 
        && (loader != null) && (loader.isRunning() || loader.isPending()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((expander != null) && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as soon as the intent arrives, even while the worker is busy, which
    // is why cancellation happens here and not in the queue; the intent is still passed to super
    // and reaches onHandleIntent, where it does nothing.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
      
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillisecs = 
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24));
        Playlist loadedPlaylist = null;
        if ((filename != null) && (!"".equals(filename))) {
          loadedPlaylist = 
              loadPlaylist(filename, maxAgeMillisecs);
        } else {
          // A null or empty filename fails at once, and a null one adds no filename extra to the
          // error broadcast.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        // Checked after the load returns, so a load that completed just before a cancel is still
        // reported as cancelled and lastPlaylist is left untouched.
        if (cancelled || (loader != null && loader.isCancelled()) 
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else {
          if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // lastPlaylist changes only on a successful, uncancelled load.
              lastPlaylist = loadedPlaylist;       
              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
              broadcaster.sendBroadcast(loadedIntent);
            }
          } else {
            // notify receivers that no playlist was loaded
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why nothing was loaded, for example STALE when the file
            // is older than the maximum age, NOT_FOUND, or ERROR_LOADING.
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(notLoadedIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
         setStatus(PlaylistStatus.EXPANDING);
         Playlist expandedPlaylist = null;
         // Read once into a local so the whole expand works on one snapshot even if
         // setLastPlaylist replaces the static meanwhile.
         Playlist playlist = lastPlaylist; // just a quick reference
         if (playlist != null) {
           String playlistId = playlist.id;
           int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
           int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
           int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
           int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
           String filename = intent.getStringExtra(EXTRA_FILENAME);
           // An empty filename turns off the chained save even when the flag is set.
           boolean shouldSaveAfterExpanding = 
               ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
           if (cancelled) {
             setStatus(PlaylistStatus.CANCELLED_EXPANDING);
             broadcastError(null, playlist.id);
             return;
           } else {
             if (playlist != null) {
               Resources resources = getResources();
               if (resources != null) {
                 // Stored in the field so a cancel request or onDestroy can stop it mid-expand;
                 // the header fields are copied from the source playlist.
                 expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                 if (expander != null) {
                   String[] files = resources.getStringArray(filesResId);
                   String[] titles = resources.getStringArray(titlesResId);
                   String[] descriptions = resources.getStringArray(descriptionsResId);
                   String[] trackTypes = resources.getStringArray(trackTypesResId);
                   expander.title = playlist.title; 
                   expander.author = playlist.author; 
                   expander.description = playlist.description; 
                   expander.imageUrl = playlist.imageUrl; 
                   expander.path = playlist.path;
                   // files, titles, descriptions and trackTypes are passed in that order to
                   // expand, and build returns the new playlist.
                   expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                 }
               }
             }
           }
           // Cancellation is tested before success, so a cancelled expander reports
           // CANCELLED_EXPANDING even if it produced a playlist.
           if ((expander != null) && (expander.isCancelled())) {
             setStatus(PlaylistStatus.CANCELLED_EXPANDING);
             broadcastError(null, playlistId);
           } else if (expandedPlaylist != null) {
             setStatus(PlaylistStatus.EXPANDED);
             // Notified with the source playlist, before lastPlaylist is replaced and before
             // receivers hear of the expansion.
             AudioService.onPlaylistExpanded(playlist);
             if (expandedPlaylist != null) {
               Intent expandedIntent = new Intent();
               expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
               expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               lastPlaylist = expandedPlaylist;
               expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
               broadcaster.sendBroadcast(expandedIntent);
             }
             // Runs on the same worker thread right away, and its status (SAVED or ERROR_SAVING)
             // replaces EXPANDED.
             if (shouldSaveAfterExpanding)
               savePlaylist(expandedPlaylist, filename);
           } else { // a problem occurred
             setStatus(PlaylistStatus.ERROR_EXPANDING);
             broadcastError(null, playlistId);
           }
         } else {
           setStatus(PlaylistStatus.ERROR_EXPANDING);
           // With no last playlist the error carries neither a filename nor a playlist id.
           broadcastError(null, (String)null);
         }
       } else if (ACTION_SAVE.equals(action)) {
         setStatus(PlaylistStatus.SAVING);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // Saves whatever was last loaded or expanded; if nothing was, savePlaylist reports
         // ERROR_SAVING.
         Playlist playlist = lastPlaylist;
         savePlaylist(playlist, filename);
       } else if (ACTION_CANCEL.equals(action)) {
         // cancelling is handled in onStartCommand
       }
    }
  }
  
  /**
   * Returns null on every outcome except a fresh playlist, with the status telling why; a
   * cancelled or failed load leaves the status at LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {
      try {
        // Taken before loading, so age is measured from when the request started.
        long currentTimestamp = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed()) {
          // nothing to load
        } else {
          long playlistAge = currentTimestamp - loader.timestamp;
          // A max age of 0 or less accepts any age; a negative age counts as stale. Example: max
          // age 86,400,000 and a file written 90,000,000 ms earlier gives STALE and a null result.
          if ((maxAgeMillisecs <= 0) || ((playlistAge >= 0) 
              && (playlistAge <= maxAgeMillisecs))) { // not stale
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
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
  
  /**
   * Every failure, whether a null playlist, a null or empty filename, or an IOException, falls
   * through to the single unsaved branch, which sets ERROR_SAVING and broadcasts an error.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;
    
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, which is why onDestroy leaves it alone while the status is
      // SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        saved = true;
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    
    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * Keeps both the in-memory copy and a persisted one; commit writes synchronously, so getStatus
   * sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    SharedPreferences prefs = getSharedPreferences(PREFERENCE_PREFIX, Context.MODE_PRIVATE);
      
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFERENCE_STATUS, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored yet; otherwise the last status written, which
   * remains after the service has stopped, for example SAVED.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_PREFIX, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(PREFERENCE_STATUS)) {
      status = 
          PlaylistStatus.valueOf(
              prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name())
          );
    }
    
    return status;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  /**
   * True while either a load or an expand was the last status set.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * True while either a save or an expand was the last status set.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Builds an explicit intent for this service with only a filename and max age; the resource and
   * save-after extras are used only by expand.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio34183_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); // 0 disables the staleness check
    return loadIntent;
  }
  
  /**
   * Carries the current status, so receivers can tell a cancel from an error; the filename and
   * playlist id are added only when not null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(errorIntent);
  }
}
