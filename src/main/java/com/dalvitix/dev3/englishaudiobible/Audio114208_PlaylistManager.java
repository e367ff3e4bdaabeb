/*
 * Runs playlist work on the IntentService's single worker thread: LOAD reads a saved playlist file
 * and checks its age, EXPAND builds a larger playlist from the in-memory current playlist plus
 * four string-array resources, and SAVE writes the current playlist to a file. Results go out as
 * local broadcasts. Each status change is also written to private shared preferences, so static
 * helpers can report progress to other components. The static current playlist is shared by all
 * actions, so EXPAND and SAVE only succeed after a LOAD or setCurrentPlaylist has filled it.
 * CANCEL is caught on the main thread in onStartCommand, so it can reach the loader or expander
 * while queued work is still running.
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
 * An {@link IntentService} subclass for managing audio playlists. Other activities and services can start this service with intents that
 * cause it to load, expand and save playlists in the background.
 */

public class Audio114208_PlaylistManager extends IntentService
{
  /**
   * Actions handled by onHandleIntent; CANCEL is also checked earlier, in onStartCommand.
   */
  private static final String LOAD = "com.dalvitix.dev3.englishaudiobible.Audio114208.PlaylistManager.action.LOAD";
  private static final String EXPAND = "com.dalvitix.dev3.englishaudiobible.Audio114208.PlaylistManager.action.EXPAND";
  private static final String SAVE = "com.dalvitix.dev3.englishaudiobible.Audio114208.PlaylistManager.action.SAVE";
  private static final String CANCEL = "com.dalvitix.dev3.englishaudiobible.Audio114208.PlaylistManager.action.CANCEL";

  /**
   * Actions of the local broadcasts sent back to listeners; ERROR and PLAYLIST_NOT_LOADED carry
   * the status name in EXTRA_STATUS.
   */
  private static final String PLAYLIST_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio114208.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio114208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_EXPANDED = "com.dalvitix.dev3.englishaudiobible.Audio114208.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_SAVED = "com.dalvitix.dev3.englishaudiobible.Audio114208.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ERROR = "com.dalvitix.dev3.englishaudiobible.Audio114208.PlaylistManager.broadcast.ERROR";

  /**
   * Extra keys use a shorter prefix than the actions, so the string from getActionPrefix matches
   * the actions and broadcasts but not these keys.
   */
  private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Preferences file where setStatus stores the last status under PREF_STATUS and getStatus reads
   * it back.
   */
  private static final String PREFS = "com.dalvitix.dev3.englishaudiobible.Audio114208.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on the
   * main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL intent on the main thread; LOAD checks it after loading, and EXPAND checks it
   * before expanding.
   */
  private volatile boolean cancelled;

  /**
   * The most recent loader and expander; loadPlaylist and savePlaylist both replace the loader, so
   * cancellation reaches whichever one is current.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so it outlives this service instance between intents and is shared with other
   * components through the accessors below, without synchronization.
   */
  private static Playlist currentPlaylist;

  public Audio114208_PlaylistManager() {
    super("Audio114208_PlaylistManager");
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
    // While saving, the loader is the object writing the file, so it is left to finish; an active
    // expander is cancelled in every case.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning()
        || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {
      String action = intent.getAction();

      // onStartCommand runs on the main thread before super queues the intent, so CANCEL can take
      // effect while an earlier intent is still inside onHandleIntent; the queued CANCEL then
      // reaches onHandleIntent and does nothing there.
      if (CANCEL.equals(action)) {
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

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      final String action = intent.getAction();

      if (LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        // If loading a playlist, load it from the saved playlist file

        final String baseFileName = intent.getStringExtra(EXTRA_FILENAME);
        // The default of 86400000 ms is one day (24 × 60 × 60 × 1000); createLoadIntent passes 0,
        // which turns off the age check in loadPlaylist.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

        if (baseFileName != null && !"".equals(baseFileName)) {
          Playlist playlist = loadPlaylist(baseFileName, maxAge);

          // Cancellation is checked only after loadPlaylist returns, so a playlist that loaded
          // fully is dropped, even though loadPlaylist has already set FRESH and notified
          // AudioService.
          if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(baseFileName, null);
          } else {

            // Loaded successfully
            if (playlist != null) {
              if (playlist != null) {
                Intent i = new Intent();
                i.setAction(PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced before the broadcast is sent, so receivers can
                // read it at once through getCurrentPlaylist.
                Audio114208_PlaylistManager.setCurrentPlaylist(playlist);
                i.putExtra(EXTRA_FILENAME, baseFileName);
                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(i);
              }
            }

            // Couldn't load; send a broadcast that the playlist wasn't
            // loaded
            else {
              Intent i = new Intent();
              i.setAction(PLAYLIST_NOT_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
              // or still LOADING when the loader reported failure.
              i.putExtra(EXTRA_STATUS, status.name());
              i.putExtra(EXTRA_FILENAME, baseFileName);
              broadcastManager.sendBroadcast(i);
            }
          }
        }

        // Bad base filename
        else {
          // Reached for a null or empty filename.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(baseFileName, null);
        }
      } else if (EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // If expanding, make sure that playlist data has been loaded
        Playlist base = currentPlaylist;

        if (base == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          Playlist expanded = null;
          String playlistId = base.id;

          // A missing extra reads as 0, which is not a valid resource id, so all four ids must be
          // supplied for getStringArray to succeed.
          final int playlistDataRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String baseFileName = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs both the flag and a filename that is not empty; a null filename passes
          // this test, but savePlaylist then rejects it and reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(baseFileName)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // If cancelled, send message that cancelled
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, base.id);
            return;
          }

          // If the playlist is loaded in memory, expand it
          else

            // Expand base playlist
            if (base != null) {
              Resources res = getResources();

              if (res != null) {
                expander = new Playlist.PlaylistExpander(base.id, base.title);

                if (expander != null) {
                  // Prepare playlist data for expanding
                  String chapterStrings[] = res.getStringArray(playlistDataRes);
                  String descriptionStrings[] = res.getStringArray(titlesRes);
                  String mediaFeatureStrings[] = res.getStringArray(descRes);
                  String trackTypeStrings[] = res.getStringArray(trackTypesRes);
                  // Copies the base metadata that the constructor does not take.
                  expander.path = (base).path;
                  expander.artist = (base).artist;
                  expander.artworkUrl = (base).artworkUrl;
                  expander.description = (base).description;
                  expander.language = (base).language;

                  expanded = expander
                      .expand(
                          chapterStrings,
                          descriptionStrings,
                          mediaFeatureStrings, trackTypeStrings).build();
                }
              }
            }

            // The expansion request has been cancelled
          if (this.expander != null && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }

          // Expanded successfully
          else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService receives the base playlist, before the current playlist is replaced by
            // the expanded one.
            AudioService.onPlaylistExpanded(base);

            if (expanded != null) {

              // Send a broadcast notifying any listeners that
              // playlist information can now be retrieved
              Intent i = new Intent();
              i.setAction(PLAYLIST_EXPANDED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              Audio114208_PlaylistManager.setCurrentPlaylist(expanded);
              i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

              broadcastManager.sendBroadcast(i);
            }

            // Save expanded playlist if so specified
            if (saveAfterExpanding) {
              // Saving moves the status on to SAVING and then to SAVED or ERROR_SAVING, so
              // EXPANDED does not stay the stored status.
              savePlaylist(expanded, baseFileName);
            }
          }

          // Couldn't expand
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else if (SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        // Saves whatever playlist is current; if it is null, savePlaylist reports ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String baseFileName = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, baseFileName);
      } else if (CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  private Playlist loadPlaylist(String baseFileName, long maxAge)
  {
    // Stored in the field so that onDestroy and CANCEL can reach this load.
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;

    if (loader != null) {
      try {
        // The time is taken before loading, so the age is measured to the moment the load started.
        long time = System.currentTimeMillis();
        loader.load(this, baseFileName);

        // If loading was cancelled or failed, there's no playlist to return
        if (loader.isCancelled() || loader.hasFailed()) {
          // Leave the playlist null
        } else {
          // Determine the age of the saved data in milliseconds and if too
          // old, needs to be loaded from scratch
          final long age = time - loader.timestamp;

          // If a maximum saved data age has been specified and
          // the saved data is either in the future or too old,
          // the playlist will need to be loaded from scratch
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          }

          // Otherwise create the playlist from the saved playlist's data
          else {
            // Only the fresh path builds a playlist, and AudioService is notified here, before the
            // caller checks for cancellation.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }

      // File wasn't found for loading
      catch (FileNotFoundException e) {
        // This catch must come before the IOException catch because FileNotFoundException is a
        // subclass; in the other order, NOT_FOUND would never be set.
        setStatus(PlaylistStatus.NOT_FOUND);
      }

      // Some other I/O error happened
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String baseFileName)
  {
    boolean savedXml = false;

    // A null playlist or a null or empty name skips saving and falls through to the error
    // broadcast.
    if (playlist != null && baseFileName != null && !"".equals(baseFileName)) {
      setStatus(PlaylistStatus.SAVING);
      // The playlist is wrapped in a new loader stored in the field; because the status is SAVING,
      // onDestroy leaves this loader running.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader == null) {
        return;
      }

      try {
        loader.save(this, baseFileName);
        setStatus(PlaylistStatus.SAVED);
        // Set only after save returns without an exception; an IOException leaves it false and
        // leads to ERROR_SAVING.
        savedXml = true;

        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, baseFileName);
        broadcastManager.sendBroadcast(i);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Couldn't save
    if (!savedXml) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(baseFileName, null);
    }
  }

  /**
   * Updates the field and the preference together; commit writes synchronously, so a getStatus
   * call made right afterwards sees the new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;

    // Save last status in a shared preference
    final SharedPreferences pref = getSharedPreferences(PREFS, MODE_PRIVATE);

    if (pref != null) {
      final SharedPreferences.Editor editor = pref.edit();

      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences pref = context.getSharedPreferences(PREFS,
        MODE_PRIVATE);

    // If a preference exists, use it to set the status
    if (pref != null && pref.contains(PREF_STATUS)) {
      // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
      // constant.
      status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS,
          PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    final PlaylistStatus playlistStatus = getStatus(context);
    return playlistStatus == PlaylistStatus.LOADING
        || playlistStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    final PlaylistStatus playlistStatus = getStatus(context);
    return playlistStatus == PlaylistStatus.SAVING
        || playlistStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * A max age of 0 makes loadPlaylist accept a saved file of any age.
   */
  static Intent createLoadIntent(Context context, String xmlBaseFilename)
  {
    Intent intent = new Intent(Audio114208_PlaylistManager.LOAD, null, context,
        Audio114208_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, xmlBaseFilename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * The status is read when the broadcast is sent, so receivers get the reason that was set just
   * before the call.
   */
  private void broadcastError(String xmlBaseFilename, String playlistId)
  {
    Intent i = new Intent();
    i.setAction(ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS, status.name());

    // Only send certain extras if they aren't null
    if (xmlBaseFilename != null) {
      i.putExtra(EXTRA_FILENAME, xmlBaseFilename);
    }

    if (playlistId != null) {
      i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(i);
  }

  /**
   * The prefix shared by the action and broadcast strings, useful for matching them in receivers.
   */
  public static String getActionPrefix()
  {
    return "com.dalvitix.dev3.englishaudiobible.Audio114208.PlaylistManager.";
  }
}
