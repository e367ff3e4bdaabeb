/*
 * Shows one fixed audio playlist with a control strip and a seek bar, and turns user actions into
 * intents for a bound playback service and a bound cache service. onStart binds both services and
 * registers three local receivers; the playback service's state, position and title broadcasts
 * drive the controls. The playlist manager's loaded and expanded broadcasts replace
 * currentPlaylist, pass it to the service and redraw the list. A background task matches each
 * track's cache entry against files on disk and the playback state. Shuffle and repeat modes are
 * kept in shared preferences and applied to each new playlist.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Class to hold the track list
 *
 */
public class Audio113955 extends AndromoActivity implements
      View.OnClickListener,
      PlaylistAdapter.TrackClickListener,
      PlaylistAdapter.TrackMenuListener,
      ContextMenuHelper.ContextMenuListener,
      ContextMenuHelper.ContextItemCallback {
   /* Persist this for the life of the process */
   private static boolean firstRun = true;
   /**
    * Static, so it outlives each activity instance; only isHelperEnabled uses it, passing this
    * activity and the fixed key "none".
    */
   private static AndromoActivity.ActivityHelper adState = new AndromoActivity.ActivityHelper();
   /* Keys for bundle or intent data */
   private static final String TRACK_TITLE_KEY = "StatusText";
   /**
    * Holds the parcelable item whose info was still loading, not a flag; onCreate treats a
    * non-null value as "a track-info load was in progress".
    */
   private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
   private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
   private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
   /**
    * Carries lastInvalidInfoUrl across recreation, so a stream URI that matches it is still
    * skipped by isNewTrackInfoUrl afterwards.
    */
   private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
   private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
   private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
   private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
   private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
   private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
   private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
   private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
   /**
    * Written only while the info dialog is showing and its scroll view exists; when it is absent,
    * onCreate falls back to 0.
    */
   private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
   /**
    * Carries startProgressWhenReady across recreation, because the refresh menu item may not exist
    * yet when an expansion is still running.
    */
   private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
   /* Dialog ids */
   private static final int DIALOG_SHOW_TRACK_INFO = 2;
   /**
    * Both ids go through showDialog, onCreateDialog and onPrepareDialog. Preparing the progress
    * dialog is what starts a loader, and preparing the info dialog fills its views.
    */
   private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
   /* Request code for the write settings screen */
   private static final int REQUEST_WRITE_SETTINGS = 50;
   /* Recycler view */
   protected RecyclerView recyclerView;
   /**
    * Its first fully visible position is saved as listIndex in onPause and restored by
    * updatePlaylistView.
    */
   protected LinearLayoutManager layoutManager;
   /* Toolbar colors */
   private int controlsBackgroundColor;
   /* State of track title/status text */
   private String statusText;
   /* Refresh progress state */
   private boolean startProgressWhenReady;
   /**
    * Read in onCreateOptionsMenu to decide whether the refresh item stays in the menu; it is set
    * whenever the playlist is expandable.
    */
   private boolean needRefreshAction;
   /* Playlist state */
   private Playlist currentPlaylist;
   /**
    * When true, the playlist comes from the playlist manager through its load, expand and save
    * broadcasts. When false, onCreate builds it synchronously from resource arrays.
    */
   private boolean playlistExpandable;
   /**
    * Null until cacheConnection delivers the service from the binder.
    */
   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   /**
    * Null until playlistConnection connects, and set back to null in onDestroy.
    */
   private AudioService audioService;
   /**
    * Compared in isNewTrackInfoUrl, where a stream URI equal to it skips the metadata download;
    * volatile makes a write from one thread visible to reads on another.
    */
   volatile String lastInvalidInfoUrl;
   private TrackInfoLoader metadataTask;

   private SetRingtoneReceiver ringtoneReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * At most one scan runs at a time, because startPlaylistCacheTask cancels the previous task
    * before starting a new one; onStop cancels it as well.
    */
   private CacheStateTask cacheStateTask;
   /* Refresh menu item (from options menu), used to display progress */
   private MenuItem refreshMenuItem;
   /* Colors */
   private int accentColor = -536870913;
   /**
    * Tint for inactive mode indicators. applyColorTheme derives it from accentColor through the
    * toolbar theme when one is set.
    */
   private int iconColor = -536870913;
   /* Auto play track after loading playlist? */
   private boolean autoPlayPending;
   /**
    * Passed to TrackLabels.getLabel when the share text would otherwise be empty.
    */
   int activeIndex = -1;

   /* Current player type */
   private PlayerType playerType = PlayerType.STREAM;

   /* Toast (reusable) */
   private Toast toast = null;

   /* Whether service is bound */
   private boolean serviceBound = false;
   /**
    * Set when bindService is requested and cleared in onStop. Together with serviceBound it stops
    * onStart from binding a second time before the connection callback arrives.
    */
   private boolean serviceBinding = false;

   /* Context menu options */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareMenuVisible = true;

   /* Retaining instance? */
   private boolean retainingInstance;

   /* Blinker */
   private boolean blinkState = false;

   /* Handler */
   private final Handler handler = new Handler();
   private int displayRotation = -1;

   /**
    * Taken from the launching intent's AutoPlayTrack extra. A non-negative index is acted on once,
    * by whichever of onServiceConnected and updatePlaylistView first sees both a playlist and a
    * service, and is then reset to -1.
    */
   private int autoPlayTrackIndex = -1;

   /**
    * onServiceConnected does the first sync between this screen and the service. It has to cope
    * with currentPlaylist still being null while the playlist manager is loading.
    */
   private ServiceConnection playlistConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // We've bound to the service, cast the IBinder and get the service instance
         ServiceBinder binder = (ServiceBinder) service;
         // The service comes from the binder's serviceRef, and the code below still checks the
         // result for null before using it.
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;

         // Redraws the seek bar, times, title and buttons now that the service state can be read.
         updatePlayerState();

         // If the service is paused on this same playlist, the blinking current-time label that
         // marks the pause is restarted.
         if (audioService != null && isPlaylistActive()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
               if (titleBlinker != null) {
                  titleBlinker.start();
               }
            }
         }

         /* Sync playlist with the service */
         if (currentPlaylist != null && audioService != null) {
            // If the service has no playlist or an empty one, this screen's playlist is handed
            // over. If it already holds an equivalent playlist (isSameAs), the service's instance
            // is adopted, so both sides share one object with its current index and state. If it
            // holds a different playlist, that playlist is left untouched.
            Playlist tmp = audioService.getPlaylist();
            if (tmp == null || tmp.size() == 0) {
               audioService.setPlaylist(currentPlaylist);
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
            } else {
               if (currentPlaylist.isSameAs(tmp)) {
                  currentPlaylist = tmp;
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);

                  // The adapter is switched to the adopted instance so that the list marks the
                  // service's current track.
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(tmp);
                  }
               }
            }
            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // so a session of this playlist is not restarted. Example: launching with
            // AutoPlayTrack=3 while the service is stopped plays index 3. The index is reset in
            // every case, so it fires once.
            if (autoPlayTrackIndex >= 0) {
               if (audioService.isStopped() ||
                     (audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist()))) {
                  playTrack(autoPlayTrackIndex);
               }
               autoPlayTrackIndex = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               // This branch plays index 0 without the idle check that the autoPlayTrackIndex
               // branch applies.
               playTrack(0);
               autoPlayPending = false;
            }
         }

         // The icons are redrawn from the stored preferences, which take precedence over the
         // playlist's own modes.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         serviceBound = false;
      }
   };

   /**
    * The cache scan needs this service bound. On connection the shared cache file is selected,
    * this screen's own cache file is merged into it, and then the scan starts.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // We've bound to the service, cast the IBinder and get the service instance
         ServiceBinder binder = (ServiceBinder) service;
         audioCacheService = (AudioCacheService) binder.serviceRef.get();
         cacheBound = true;

         // The order matters: the cache store is selected and merged before startPlaylistCacheTask
         // reads entries from it.
         audioCacheService.selectCache("audio_cache.dat");
         audioCacheService.loadForMerge("Audio113955_cache.dat");
         startPlaylistCacheTask();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         cacheBound = false;
         metadataTask = null;
      }
   };

   /****************************************************************************************
    *                                 Abstract Methods
    ****************************************************************************************/
   @Override
   protected final boolean isHelperEnabled() {
      // Asks the static helper with this activity and the fixed key "none", so the answer depends
      // only on adState.
      return adState.isEnabled(this, "none");
   }
   @Override
   public final String[] getActivityClasses() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   @Override
   protected final String getActivityTitle() {
      return getString(R.string.Audio113955_activity_title);
   }
   @Override
   protected final void setContentLayout() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Builds the controls and the list, restores dialog and refresh state, reads the autoplay
    * index, then either asks the playlist manager for the expandable playlist or builds the fixed
    * one from resource arrays. State is restored before the playlist decision because the allowed
    * load age depends on whether a track-info dialog was open.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      /* Set up broadcast manager */
      broadcastManager = LocalBroadcastManager.getInstance(this);
      /* Set title */
      setActivityTitle(R.string.Audio113955_activity_title);
      /* Inflate music controls stub */
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      // The controls are a ViewStub that is inflated once. With NO_ID, the inflated root keeps
      // whatever id its own layout gives it.
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(android.view.View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            // If inflation gives nothing, the stub is hidden; the button lookups below then return
            // null, and their null checks skip the listener setup.
            stub.setVisibility(RecyclerView.GONE);
         }
      }
      /* Initialize buttons */
      if (playButton == null) {
         // Play and pause are kept in fields so updatePlayPauseButtons can swap their visibility.
         // Prev, next, shuffle and repeat only need listeners, so they stay local.
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }
      /* Initialize recycler */
      /* Use this setting to improve performance if you know that changes
      * in content do not change the layout size of the RecyclerView */
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      /* Use a linear layout manager */
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      /* Restore things */
      boolean gettingTrackInfo = false;
      // Saved state exists only after recreation. A non-null pending item sets gettingTrackInfo,
      // which later changes the maximum age passed to loadPlaylist.
      if (savedInstanceState != null) {
         /* Saved data is available. */
         showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
         lastInvalidInfoUrl = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
         // getParcelable returns null when onSaveInstanceState did not write the key, which
         // happens when no info load was pending.
         pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
         if (pendingTrackItem != null) {
            gettingTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
         trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
         trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
         trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
         trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
         trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
         trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
         /* Status text */
         statusText = savedInstanceState.getString(TRACK_TITLE_KEY);
         if (statusText != null) {
            // setTrackTitle also writes the text back into statusText and caches the title view,
            // because the controls were inflated above.
            setTrackTitle(statusText);
         }
         /* Start refresh progress in option menu? */
         startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
         /* Show refresh action? */
         needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
         /* Playlist is expandable? */
         playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
      }

      /* Process intent after restoring state */
      Intent intent = getIntent();
      // AutoPlayTrack defaults to -1, which means no autoplay.
      if (intent != null) {
         /* To determine whether we need to auto play */
         autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

         /* Were we started from a notification contentIntent? */
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;
      // If the manager is already loading or expanding, its broadcast will deliver the playlist.
      // This screen then only sets the refresh flags and shows progress while an expansion runs.
      if (!Audio113955_PlaylistManager.isLoadingOrExpanding(Audio113955.this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio113955_track_types, R.array.Audio113955_track_files);
         if (playlistExpandable) {
            needRefreshAction = true; // refresh action should be visible
            // The maximum age is normally 24*60*60*1000 = 86,400,000 ms, one day. It is 0 when a
            // track-info dialog was showing or loading before recreation.
            loadPlaylist(!(showingTrackInfo || gettingTrackInfo) ? 24*60*60*1000 : 0);
         } else {
            // The non-expandable path builds the playlist directly from four parallel resource
            // arrays (files, titles, descriptions, types) and shows it at once, with no manager
            // broadcast involved.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio113955.this);
            builder.path = "Audio113955/playlist_254216_214224_113955";
            Playlist.PlaylistExpander expander = builder.addTracks(Audio113955.this, R.array.Audio113955_track_files, R.array.Audio113955_track_titles, R.array.Audio113955_track_descriptions, R.array.Audio113955_track_types);
            expander.loadMode = Playlist.LoadMode.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            // The class name becomes the playlist id, the same id that expandPlaylist gives its
            // shell, so playlists built either way share one id.
            expander.id = getClass().getName();
            currentPlaylist = expander.build();
            updatePlaylistView();
         }
      } else {
         /* Playlist manager is working on the playlist */
         if (savedInstanceState == null) {
            // The expandable flags are computed here only on a fresh start; after recreation the
            // restored values are kept.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio113955_track_types, R.array.Audio113955_track_files);
            needRefreshAction = playlistExpandable; // refresh action should be visible
         }
         // While the manager is still expanding, the refresh item shows progress. If the menu does
         // not exist yet, requestRefreshAction records the request in startProgressWhenReady.
         if (Audio113955_PlaylistManager.isExpanding(Audio113955.this)) {
            requestRefreshAction();
         }
      }
      // While this screen is in front, the hardware volume keys adjust the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      /* Ad layout */
      AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      /* Get display rotation */
      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }
      /* Apply color theme */
      applyColorTheme(-1);
   }
   /**
    * Sets accentColor from the argument, or from the toolbar theme's text color when color is -1;
    * the previous value is kept if there is no toolbar theme. iconColor is then derived from it.
    * Play, pause, prev, next and the title and time texts get the accent. The shuffle and repeat
    * indicators get iconColor until updateShuffleIcon or updateRepeatIcon tints them for an active
    * mode.
    */
   private void applyColorTheme(int color) {
      /* Determine accent color */
      if (color == -1) {
         int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (themeId != 0) {
            accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
         }
      } else {
         accentColor = color;
      }
      /* Determine icon color(s). */
      iconColor = accentColor;
      // iconColor stays equal to the accent when no toolbar theme is found.
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
         iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
      }
      /* Apply colors to control widgets */
      ImageView tmpBtn = (ImageView) findViewById(R.id.play);
      if (tmpBtn != null) {
         tmpBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      tmpBtn = (ImageView) findViewById(R.id.pause);
      if (tmpBtn != null) {
         tmpBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView tx = (TextView) findViewById(R.id.track_title);
      if (tx != null) {
         tx.setTextColor(this.accentColor);
      }
      tx = (TextView) findViewById(R.id.time_current);
      if (tx != null) {
         tx.setTextColor(this.accentColor);
      }
      tmpBtn = (ImageView) findViewById(R.id.prev);
      if (tmpBtn != null) {
         tmpBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      tmpBtn = (ImageView) findViewById(R.id.next);
      if (tmpBtn != null) {
         tmpBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      tmpBtn = (ImageView) findViewById(R.id.indicator_shuffle);
      if (tmpBtn != null) {
         tmpBtn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      tmpBtn = (ImageView) findViewById(R.id.indicator_repeat);
      if (tmpBtn != null) {
         tmpBtn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      tx = (TextView) findViewById(R.id.time_total);
      if (tx != null) {
         tx.setTextColor(this.accentColor);
      }
   }
   /**
    * A background of -1 leaves the control strip's background as it is. The accent goes straight
    * to applyColorTheme, so an accent of -1 there selects the theme-derived accent.
    */
   @Override
   protected final void applyColors(int controlsBackgroundColor, int accentColor) {
      if (controlsBackgroundColor != -1) {
         this.controlsBackgroundColor = controlsBackgroundColor;
         LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
         if (ll != null) {
            ll.setBackgroundColor(this.controlsBackgroundColor);
         }
      }
      applyColorTheme(accentColor);
   }
   /**
    * Always returns "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Binds the playback service once, starts and binds the cache service, and registers three
    * local receivers. Each receiver is created only when its field is null, and onStop unregisters
    * it and sets the field back to null, so start and stop stay paired.
    */
   @Override
   protected void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getDefaultPlayMode(this);
      /* Start or bind service */
      if (!serviceBound && !serviceBinding) {
         // serviceBinding covers the gap between bindService and onServiceConnected, so another
         // onStart in that gap does not bind again.
         serviceBinding = true;
         Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
         bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service is started as well as bound, so a download goes on after onStop
      // unbinds it.
      Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(cacheIntent);
      bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
      if (audioServiceReceiver == null) {
         // Only these five playback actions reach AudioServiceReceiver. Because
         // LocalBroadcastManager is used, only senders in this process are heard.
         IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
         filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
         filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
         filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistManagerReceiver == null) {
         // These manager actions carry this screen's own prefix, so events from another screen's
         // playlist manager are not received here.
         IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113955.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113955.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113955.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }
      /* Set up UI */
      updatePlayerState();
   }
   /**
    * When the activity comes back from stopped, an expandable playlist is refreshed according to
    * the manager's status. EXPANDED starts a new expansion, SAVED reloads the saved file with a
    * one-day (86,400,000 ms) maximum age, and any other status does nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      /* Reload playlist */
      if (playlistExpandable) {

         AdManager.refresh();

         PlaylistStatus status = Audio113955_PlaylistManager.getStatus(Audio113955.this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(24 * 60 * 60 * 1000);
         }
      }
   }
   @Override
   protected void onResume() {
      super.onResume();
   }
   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Saving the list position and current track in onPause means they are written whether the
    * activity is later stopped or destroyed.
    */
   @Override
   protected void onPause() {
      super.onPause();
      /* Save playlist position */
      savePlaylistPrefs();
      /* Reset flag */
      retainingInstance = false;
   }
   @Override
   public final void refreshAds() {
      super.refreshAds();
      AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }
   /**
    * The playlist is saved only when the manager is neither saving nor expanding. After that the
    * cache scan is cancelled, both services are unbound, the receivers are unregistered, and the
    * cached title and seek bar views are dropped.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (playlistExpandable) {
         /* If we're saving or expanding, don't save */
         if (!Audio113955_PlaylistManager.isSavingOrExpanding(Audio113955.this)) {
            savePlaylist();
         }
      }
      /* Stop updating cache state */
      if (cacheStateTask != null) {
         cacheStateTask.cancel(true);
         cacheStateTask = null;
      }
      /* Unbind service */
      if (serviceBound || serviceBinding) {
         unbindService(playlistConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      // onStart binds the cache service on every call, so onStop unbinds it on every call to
      // match.
      unbindService(cacheConnection);
      cacheBound = false;
      /* Unregister receivers */
      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Dropping these references makes setTrackTitle and updatePlayerState look the views up
      // again after a restart; a null trackTitleView also lets updatePlayerState reset the title.
      trackTitleView = null;
      seekBar = null;

      // Collapses the refresh progress and clears startProgressWhenReady, so the next menu
      // creation does not bring back a spinner.
      cancelRefreshAction();
   }
   /**
    * Cancels any running track-info loader, whose listener was given this activity, and drops the
    * pending item and the service reference. It also stops the blinker so its runnable no longer
    * toggles the time view.
    */
   @Override
   protected void onDestroy() {
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackItem = null;
      audioService = null;
      if (titleBlinker != null) {
         titleBlinker.stop();
      }
      super.onDestroy();
   }
   /**
    * Marks the instance as retained across a configuration change; the next onPause clears the
    * flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   /**
    * Saves everything onCreate reads back. The dialog's scroll offset is read live only while the
    * dialog is shown; otherwise the key is not written and onCreate uses 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Saving the pending item lets onCreate see that a load was under way. If the progress
      // dialog is restored, its prepare step can start the load again from this item.
      if (pendingTrackItem != null) {
         outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
      }
      outState.putString(LAST_BAD_7_HTML_KEY, lastInvalidInfoUrl);
      outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View sv = trackInfoView.findViewById(R.id.scrollview);
         if (sv != null) {
            trackInfoScrollY = sv.getScrollY();
            outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
         }
      }
      outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
      outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
      outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressWhenReady);
      outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
      outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
      outState.putString(TRACK_TITLE_KEY, statusText);
   }
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }
   /****************************************************************************************
    *                             Service or local player control
    ****************************************************************************************/
   private void expandPlaylist() {
      // Gives the manager an empty playlist shell carrying this screen's path, modes and id, then
      // sends an EXPAND intent with the four resource array ids, the JSON file name and
      // SAVE_AFTER_EXPANDING set to true. The receiver's PLAYLIST_EXPANDED branch and its
      // ERROR_EXPANDING status are what collapse the progress started here.
      Intent expandIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113955.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio113955_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio113955.this);
      expander.path = "Audio113955/playlist_254216_214224_113955";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.id = getClass().getName();
      // The shell is stored before the intent is sent, so it is already in place when the manager
      // handles the request.
      Audio113955_PlaylistManager.setCurrentPlaylist(expander.build());

      expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113955_track_files);
      expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113955_track_titles);
      expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113955_track_descriptions);
      expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113955_track_types);
      expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113955_playlist.json");
      expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(expandIntent);

      requestRefreshAction();
   }
   /****************************************************************************************
    *                                  Playlist view
    ****************************************************************************************/
   private void updatePlaylistView() {
      // Creates the adapter on the first call and otherwise swaps its playlist. It then restarts
      // the cache scan for the new tracks and scrolls to the saved listIndex. Pending autoplay is
      // handled last, so that playTrack finds the adapter already holding the new playlist.
      if (recyclerView == null) {
         return;
      }
      /* If there is an adapter, we probably just updated the playlist */
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio113955));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(currentPlaylist);
         }
      }
      startPlaylistCacheTask();
      /* Restore last visible item offset */
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         // listIndex defaults to 0, the top of the list, when savePlaylistPrefs has not stored
         // one.
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
      /* In case of autoplay, this needs to be at the end */
      if (currentPlaylist != null && audioService != null) {
         // Uses the same idle rule as onServiceConnected. With AutoPlayTrack=2 and a stopped
         // service, track 2 plays. If the service is paused on this same playlist nothing starts,
         // but the index is still cleared.
         if (autoPlayTrackIndex >= 0) {
            Playlist tmp = audioService.getPlaylist();
            boolean playlistIsCurrent = currentPlaylist.isSameAs(tmp);
            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
               playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            autoPlayPending = false;
         } else if (autoPlayPending) {
            Playlist tmp = audioService.getPlaylist();
            boolean playlistIsCurrent = currentPlaylist.isSameAs(tmp);
            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
               playTrack(0);
            }
            autoPlayPending = false;
         }
      }
   }
   /****************************************************************************************
    *                            RecyclerView track click listener
    ****************************************************************************************/
   @Override
   public final void onTrackClicked(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
      if (position < 0) {
         return;
      }
      playTrack(position);
      /* Send tracking info */
      getEventName();
      getString(R.string.Audio113955_activity_title);
      // Every accepted click reports a Play event under this screen's label.
      Analytics.trackEvent("Audio", "Play", "Audio113955");
   }
   private void playTrack(int index) {
      // Marks the index as current on this playlist. If the adapter has an item there and the
      // service is known, the whole playlist is given to the service and a play intent with the
      // index is sent. Without a service nothing is sent, so a click before binding only moves the
      // current index.
      if (currentPlaylist != null) {
         currentPlaylist.setCurrentIndex(index);
      }
      AudioItem track = null;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
         track = adapter.getItem(index);
      }
      if (track != null && audioService != null) {
         // The playlist is set on the service object before the intent is sent, so the TRACK_INDEX
         // extra refers to this playlist.
         audioService.setPlaylist(currentPlaylist);
         audioService.startPosition = 0;
         audioService.setAutoResume(false);
         /* Start audioService */
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
         startService(intent);
         /* Bind to service */
         trackTitleView = null;
         // After a disconnect, binding again lets onServiceConnected redraw the controls. When the
         // service is still bound, they are redrawn at once.
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
         } else {
            updatePlayerState();
         }
      }
   }
   /****************************************************************************************
    *                              MediaController implementation
    ****************************************************************************************/
   private SharedPreferences getPrefs() {
      // Shuffle and repeat modes live in this named preferences file. List position and current
      // track are kept separately, in the activity's own preferences.
      return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
   }
   /**
    * Applies the mode to the service, to this playlist, to the icon and to the preferences, in
    * that order, and shows result as a toast when it is non-empty. The options menu passes null,
    * so changes from the menu show no toast, while the repeat button passes a message.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String result) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (currentPlaylist != null) {
         currentPlaylist.repeatMode = repeatMode;
      }
      /* Update icon and text */
      updateRepeatIcon(repeatMode);
      /* Save preference */
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            // commit writes the change to disk before returning.
            editor.commit();
         }
      }
      /* Show message */
      if (result != null && result.length() > 0) {
         showToast(result);
      }
   }
   /**
    * Shuffling on reorders this playlist first. The service's playlist is also shuffled when its
    * order differs from this one's, or when there is no local playlist to compare with. With
    * SEQUENTIAL, only the mode fields, icon and preference change here.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String result) {
      if (currentPlaylist != null) {
         currentPlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            currentPlaylist.shuffle();
         }
      }
      // The service's playlist may be a different object from currentPlaylist, so its mode is set
      // separately.
      Playlist tmp = audioService != null ? audioService.getPlaylist() : null;
      if (tmp != null) {
         tmp.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !tmp.hasSameOrder(currentPlaylist) : true)) {
            /* The service's playlist may be a separate instance, so shuffle it too. */
            tmp.shuffle();
         }
      }
      /* Update icon and text */
      updateShuffleIcon(shuffleMode);
      /* Save preference */
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      /* Show message */
      if (result != null && result.length() > 0) {
         showToast(result);
      }
   }
   /**
    * Preferences take precedence. When a preferences object exists, the stored name is used, or
    * OFF if none is stored. The playlist and service fallbacks apply only when getPrefs returns
    * null. A stored name that matches no constant makes valueOf throw IllegalArgumentException.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeat = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (repeat == null) {
         if (currentPlaylist != null) {
            repeat = currentPlaylist.repeatMode;
         } else if (audioService != null) {
            repeat = audioService.getRepeatMode();
         } else {
            repeat = Playlist.RepeatMode.OFF;
         }
      }
      return repeat;
   }
   /**
    * Same precedence as getRepeatMode, with SEQUENTIAL as the default name.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffle = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
               Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (shuffle == null) {
         if (currentPlaylist != null) {
            shuffle = currentPlaylist.shuffleMode;
         } else if (audioService != null) {
            shuffle = audioService.getShuffleMode();
         } else {
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffle;
   }
   /**
    * Stores the first fully visible row, or 0 for NO_POSITION, together with the playlist's
    * playback state name and current index, in the activity's own preferences. Nothing is written
    * if there is no layout manager.
    */
   private void savePlaylistPrefs() {
      if (layoutManager != null) {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION) {
            index = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);
               if (currentPlaylist != null) {
                  editor.putString("playerState", currentPlaylist.playbackState.name());
                  editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }
   /****************************************************************************************
    *                            Options menu; pause, play, stop
    ****************************************************************************************/
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Shapes the inflated menu from flags. The share item is either pinned as an always-visible
      // icon or removed. The refresh item is kept and remembered only when needRefreshAction is
      // set, and a progress request made before the menu existed is replayed now that
      // refreshMenuItem is known.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareMenuVisible) {
         MenuItem tmp = menu.findItem(R.id.share);
         if (tmp != null) {
            tmp.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (tmp != null) {
               tmp.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               tmp.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            requestRefreshAction();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      // The base class's createOptionsMenu decides the return value.
      return super.createOptionsMenu(inflater, menu);
   }
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Each time the menu opens, the submenu entry that matches the stored mode is checked. For
      // repeat, OFF maps to repeat_mode_off, ONE_TRACK to repeat_mode_single and ALL_TRACKS to
      // repeat_mode_all.
      MenuItem tmp = menu.findItem(R.id.shuffle_mode);
      if (tmp != null) {
         SubMenu subMenu = tmp.getSubMenu();
         if (subMenu != null) {
            tmp = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                  R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (tmp != null) {
               tmp.setChecked(true);
            }
         }
      }
      tmp = menu.findItem(R.id.repeat_mode);
      if (tmp != null) {
         SubMenu subMenu = tmp.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode rm = getRepeatMode();
            int id = R.id.repeat_mode_off;
            switch (rm) {
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            tmp = subMenu.findItem(id);
            if (tmp != null) {
               tmp.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean consumed;
      // Items that leave consumed false are passed on to the base class at the end.
      switch (item.getItemId()) {
         // This item always shows the no-current-track message.
         case R.id.goto_current_track:
            Toast.makeText(Audio113955.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
         // The scroll position is saved first so that the rebuilt list can scroll back to it
         // through listIndex; then a new expansion starts.
         case R.id.refresh:
            /* Save current list position */
            savePlaylistPrefs();
            /* Reload the playlist */
            expandPlaylist();
            /* Send tracking info */
            getEventName();
            getString(R.string.Audio113955_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio113955");
            Analytics.trackEvent("Audio", "Refresh", null);
            consumed = true;
            break;
         // The repeat items need a playlist. Without one they report false and go on to the base
         // class.
         case R.id.repeat_mode_all:
            if (currentPlaylist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               consumed = true;
               break;
            }
            consumed = false;
            break;
         case R.id.repeat_mode_off:
            if (currentPlaylist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               consumed = true;
               break;
            }
            consumed = false;
            break;
         case R.id.repeat_mode_single:
            if (currentPlaylist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               consumed = true;
               break;
            }
            consumed = false;
            break;
         // The share text prefers the service: its now-playing text, unless it is the no-track
         // placeholder, then a space and the URI of a remote item. Without a service track, the
         // current item of this playlist goes through buildShareText. If neither gives text, the
         // label for activeIndex is used. Example: now playing "Track A" from a remote item gives
         // the listening_to text for "Track A", a space, then the item's URI.
         case R.id.share: {
            String result = "";
            if (audioService != null && audioService.hasTrack()) {
               String s = audioService.getNowPlayingText();
               if (s != null && s.length() > 0 &&
                     !s.equals(getString(R.string.no_track))) {
                  result = getString(R.string.listening_to, s);
               }
               AudioItem playing = audioService.getCurrentItem();
               if (playing != null && playing.isRemote()) {
                  if (result.length() > 0) {
                     result += " ";
                  }
                  result += playing.uri;
               }
            } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
               result = buildShareText(currentPlaylist.getCurrentItem());
            }
            if (result.length() == 0) {
               result = getString(R.string.listening_to, TrackLabels.getLabel(this, activeIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, result);
            startActivity(intent);
            consumed = true;
            break;
         }
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            consumed = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            consumed = false;
            break;
         // Sends the stop action when the service is known; the item counts as handled in either
         // case.
         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            consumed = true;
            break;
         default:
            consumed = false;
            break;
      }
      // consumed short-circuits the expression, so the base class only sees items not handled
      // above.
      return consumed || super.onOptionsItemSelected(item);
   }
   /**
    * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
    * service is bound.
    */
   private void startPlaylistCacheTask() {
      if (audioCacheService != null) {
         // cancel(true) may interrupt the old task. Its loop also checks isCancelled, and a
         // cancelled task gets onCancelled instead of onPostExecute, so it never redraws the list.
         if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
         }
         cacheStateTask = new CacheStateTask();
         cacheStateTask.execute();
      }
   }
   /**
    * True only when the service is known and holds a playlist equivalent (isSameAs) to this one;
    * the receivers, buttons and seek bar all depend on this check.
    */
   private boolean isPlaylistActive() {
      return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
   }
   /****************************************************************************************
    *                                 Track context menu
    ****************************************************************************************/
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
      // Each item's id is the track position and its group is the action: 6 info, 1 ringtone, 2
      // notification, 3 alarm, 4 share, with cache actions added by PlaylistAdapter.
      // onContextItemSelected dispatches on the group. An invalid position adds no items.
      if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
         AudioItem track = currentPlaylist.getItem(position);
         if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         /* Don't show set ringtone option for wi-fi only devices */
         if (ringtoneEnabled) {
            // hasPhoneService is false only when a TelephonyManager reports PHONE_TYPE_NONE.
            if (hasPhoneService()) {
               menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
         }
         if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         // The last argument is true only when this row is the current track of the playlist that
         // the service holds.
         PlaylistAdapter.addCacheMenuItems(menu, position, track, audioCacheService, audioService, isPlaylistActive() && currentPlaylist.isCurrentIndex(position));
         if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id is the track position; -1 marks an item this menu did not create, and it goes
      // to the base class. The groups match onCreateTrackContextMenu's groups 1 to 4 and 6, plus
      // the cache groups 11 to 19.
      int position = item.getItemId();
      if (position == -1) {
         return super.onContextItemSelected(item);
      }
      int group = item.getGroupId();
      if (group == 6) {
         /* Track info */
         if (currentPlaylist != null) {
            AudioItem track = currentPlaylist.getItem(position);
            if (track != null) {
               track.type.isLiveStream();
               // The item is kept in pendingTrackItem and the progress dialog is shown;
               // onPrepareDialog then picks the item up and starts the matching loader.
               pendingTrackItem = track;
               showDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
         }
         return true;
      }
      switch (group) {
         // Setting a sound needs two grants in order, write-settings first and then storage. The
         // group number is later used as the runtime permission request code.
         case 1: /* Ringtone */
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermission(1, position);
               } else {
                  requestWriteSettingsPermission(1, position);
               }
            }
            break;
         case 2: /* Notification sound */
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermission(2, position);
               } else {
                  requestWriteSettingsPermission(2, position);
               }
            }
            break;
         case 3: /* Alarm sound */
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermission(3, position);
               } else {
                  requestWriteSettingsPermission(3, position);
               }
            }
            break;
         case 4: /* Share */
            if (shareEnabled) {
               Intent share = null;
               if (currentPlaylist != null) {
                  AudioItem track = currentPlaylist.getItem(position);
                  if (track != null) {
                     String result = buildShareText(track);
                     if (result.length() == 0) {
                        result = getString(R.string.listening_to, TrackLabels.getLabel(this, activeIndex));
                     }
                     share = new Intent(android.content.Intent.ACTION_SEND);
                     share.setType("text/plain");
                     share.putExtra(android.content.Intent.EXTRA_TEXT, result);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (share != null) {
                  startActivity(share);
               }
            }
            break;
         // Builds an immutable PendingIntent that plays this position on the playback service. It
         // carries the playlist id, the manager prefix, the title and a nested PendingIntent that
         // reloads the saved playlist file. It is handed over with the download request, either
         // directly to the bound cache service or, when that is not bound, as a DOWNLOAD intent
         // with autoplay extras.
         case 11: /* Download and play */
            if (currentPlaylist != null) {
               AudioItem track = currentPlaylist.getItem(position);
               if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                  // Each PendingIntent gets its own request code from RequestCodes.next(). With
                  // the same code, an equal intent would map to an existing PendingIntent and keep
                  // its old extras, since FLAG_IMMUTABLE is the only flag.
                  int requestCode = RequestCodes.next();
                  Playlist playlist = currentPlaylist;
                  String name = track.title;
                  Intent play = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                  play.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
                  play.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                  if (playlist != null) {
                     play.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
                  }
                  play.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio113955_PlaylistManager.getActionPrefix());
                  if (name != null && !name.isEmpty()) {
                     play.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", name);
                  }
                  Intent loadIntent = Audio113955_PlaylistManager.createLoadIntent(this, "Audio113955_playlist.json");
                  play.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                  PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, play, PendingIntent.FLAG_IMMUTABLE);
                  if (pendingIntent != null) {
                     if (audioCacheService != null) {
                        audioCacheService.startDownload(track.uri, false, true, pendingIntent);
                     } else {
                        Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", track.uri);
                        i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                        i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(i);
                     }
                     /* Send tracking info */
                     getEventName();
                     getString(R.string.Audio113955_activity_title);
                     Analytics.trackEvent("Audio", "Play", "Audio113955");
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         // A plain download uses the same eligibility rule as group 11 (downloadable and not a
         // live stream) but sends no autoplay intent.
         case 12: /* Download */
            if (currentPlaylist != null) {
               AudioItem track = currentPlaylist.getItem(position);
               if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.download(track.uri, false);
                  } else {
                     Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", track.uri);
                     i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                     startService(i);
                  }
               }
            }
            break;
         // Cancelling needs the bound cache service; unlike download and delete, there is no
         // intent fallback.
         case 13: /* Cancel download */
            if (currentPlaylist != null && audioCacheService != null) {
               AudioItem track = currentPlaylist.getItem(position);
               if (track != null) {
                  audioCacheService.cancelDownload(track.uri);
               }
            }
            break;
         // Play and Resume both go through playTrack and report the same Play event.
         case 14: /* Play */
            playTrack(position);
            /* Send tracking info */
            getEventName();
            getString(R.string.Audio113955_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio113955");
            break;
         case 15: /* Resume */
            playTrack(position);
            /* Send tracking info */
            getEventName();
            getString(R.string.Audio113955_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio113955");
            break;
         // Pause and stop act only on the row that is the current track of the service's playlist;
         // for any other row they do nothing.
         case 16: /* Pause */
            if (audioService != null && currentPlaylist != null
                  && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
         case 17: /* Stop */
            if (audioService != null && currentPlaylist != null
                  && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
         // For the playing row, the service seeks to 0 and the stored progress is reset. For any
         // other row, only the cached progress is reset, which needs the cache service. The list
         // is redrawn only when one of these happened.
         case 18: /* Start from the beginning */
            if (audioService != null && currentPlaylist != null) {
               boolean handled = false;
               if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                  }
                  handled = true;
               } else if (audioCacheService != null) {
                  audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                  handled = true;
               }
               if (handled) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         // The delete goes to the bound cache service, or as a DELETE intent when the service is
         // not bound.
         case 19: /* Delete download */
            if (currentPlaylist != null) {
               AudioItem track = currentPlaylist.getItem(position);
               if (track != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteCachedFile(track.uri);
                  } else {
                     Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", track.uri);
                     startService(i);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
      }
      return true;
   }
   /**
    * Keep the context-menu group and track position across the asynchronous permission steps; -1
    * means nothing is pending.
    */
   private int pendingPermissionGroup = -1;
   private int pendingPermissionId = -1;
   /**
    * If storage write is already granted, the sound is applied at once and the pending pair is
    * cleared. Otherwise a rationale dialog is shown when the platform asks for one, or the
    * permission is requested directly. The result arrives in onRequestPermissionsResult with the
    * group as request code, and pendingPermissionId supplies the track.
    */
   private void requestStoragePermission(int group, int id) {
      pendingPermissionGroup = group;
      pendingPermissionId = id;
      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Audio113955.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionGroup);
                              break;
                           case DialogInterface.BUTTON_NEGATIVE:
                           default:
                              pendingPermissionGroup = -1;
                              pendingPermissionId = -1;
                              break;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionId = -1;
                     }
                  });
         } else {
            ActivityCompat.requestPermissions(Audio113955.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  group);
         }
      } else {
         switch (group) {
            case 1:
               setSoundFromTrack(id, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setSoundFromTrack(id, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setSoundFromTrack(id, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingPermissionGroup = -1;
         pendingPermissionId = -1;
      }
   }
   private void showPermissionDialog(String message,
                                     DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener) {
      // Both buttons share one listener that tells them apart by which. A back press or outside
      // touch calls cancelListener instead.
      new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }
   /**
    * A denied or empty result, which can happen when the request is interrupted, only resets the
    * pending pair. Request codes other than 1 to 3 go to the base class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, @android.support.annotation.NonNull String[] permissions, @android.support.annotation.NonNull int[] grantResults) {
      /* Request codes are the context menu groups */
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSoundFromTrack(pendingPermissionId, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSoundFromTrack(pendingPermissionId, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSoundFromTrack(pendingPermissionId, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingPermissionGroup = -1;
      pendingPermissionId = -1;
   }
   /**
    * Write-settings has no runtime prompt, so the positive button opens the system screen for this
    * package. onActivityResult with REQUEST_WRITE_SETTINGS then checks again and, if access was
    * granted, continues to the storage step with the saved pair.
    */
   private void requestWriteSettingsPermission(final int group, final int id) {
      pendingPermissionGroup = group;
      pendingPermissionId = id;
      showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingPermissionGroup = -1;
                        pendingPermissionId = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingPermissionGroup = -1;
                  pendingPermissionId = -1;
               }
            });
   }
   /**
    * Below API level M this access does not exist, so the answer is true.
    */
   private boolean canWriteSettings() {
      boolean canWrite = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      }
      return canWrite;
   }
   /**
    * Final step of every track-info path, including failures, which pass ShoutcastMetadata.empty().
    * Task and pending item are cleared at once, so a recreation after this point does not restart
    * the load.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
      trackInfoTask = null;
      pendingTrackItem = null;
      if (handler != null) {
         // The dialog work is posted to the handler created with the activity, so it runs on that
         // thread even if a loader calls back from another one.
         handler.post(new Runnable() {
            @Override
            public void run() {
               Audio113955.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
               // Checked by identity against the empty sentinel, so only real metadata adds the
               // song title and the listener and bitrate block. Example: item title "Radio" with
               // song title "Hymn" gives "Radio", two line separators, then "Hymn"; an empty song
               // title leaves just "Radio".
               if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                  String nl = System.getProperty("line.separator");
                  if (metadata.getSongTitle().length() > 0) {
                     trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }
                  // A status of 0 selects the offline text; any other value selects the online
                  // text.
                  trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                        getString(R.string.metadata_bitrate, metadata.bitrate);
               } else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               // Artist, album and year are blanked on this path, so onPrepareDialog hides those
               // sections.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               Audio113955.this.showDialog(DIALOG_SHOW_TRACK_INFO);
               // The analytics label depends on whether the URI differs from the last failed URL;
               // a null URI counts as not new.
               if (isNewTrackInfoUrl(item.uri)) {
                  Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
               } else {
                  Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
               }
            }
         });
      }
   }
   /**
    * True for any non-null URL that differs from lastInvalidInfoUrl; while lastInvalidInfoUrl is
    * null, every non-null URL counts as new.
    */
   private boolean isNewTrackInfoUrl(String url) {
      return url != null && !url.equals(lastInvalidInfoUrl);
   }
   /**
    * Managed dialogs are created once per id and then reused. The info dialog keeps its inflated
    * view in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach its fields
    * and scroll position. Closing it with OK or by cancelling clears showingTrackInfo.
    */
   @SuppressWarnings("deprecation")
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dlg;
      switch (id) {
         case DIALOG_SHOW_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(Audio113955.this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dlg = new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
            break;
         case DIALOG_TRACK_INFO_PROGRESS:
            ProgressDialog pd = new ProgressDialog(this);
            dlg = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling stops the running loader, forgets the item and removes the dialog, so a
            // later recreation does not restart the load. With no loader running, the cancel only
            // closes the dialog.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                  }
               }
            });
            break;
         default:
            dlg = super.onCreateDialog(id);
            break;
      }
      return dlg;
   }
   /**
    * Runs before each showing. For the info dialog it fills the title and shows each of the
    * artist, album, year, stream and description sections only when its text is non-empty. For the
    * progress dialog it starts the loader: live streams try a metadata fetch unless the URI
    * already failed, assets are opened under the playlist folder, and other items go to a remote
    * loader.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      if (id == DIALOG_SHOW_TRACK_INFO) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView tv;
            /* Main title */
            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
               // An empty or null title shows the track_has_no_title text instead.
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  tv.setText(trackInfoTitle);
               } else {
                  tv.setText(getString(R.string.track_has_no_title));
               }
            }
            /* Artist (only show when we have data) */
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // The heading, divider and text of each section change visibility together.
            // RecyclerView.VISIBLE and GONE are View's constants, reached through a subclass.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeadingView != null) {
                  artistHeadingView.setVisibility(RecyclerView.VISIBLE);
               }
               if (artistLineView != null) {
                  artistLineView.setVisibility(RecyclerView.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoArtist);
                  tv.setVisibility(RecyclerView.VISIBLE);
               }
            } else {
               if (artistHeadingView != null) {
                  artistHeadingView.setVisibility(RecyclerView.GONE);
               }
               if (artistLineView != null) {
                  artistLineView.setVisibility(RecyclerView.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(RecyclerView.GONE);
               }
            }
            /* Album (only show when we have data) */
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeadingView != null) {
                  albumHeadingView.setVisibility(RecyclerView.VISIBLE);
               }
               if (albumLineView != null) {
                  albumLineView.setVisibility(RecyclerView.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoAlbum);
                  tv.setVisibility(RecyclerView.VISIBLE);
               }
            } else {
               if (albumHeadingView != null) {
                  albumHeadingView.setVisibility(RecyclerView.GONE);
               }
               if (albumLineView != null) {
                  albumLineView.setVisibility(RecyclerView.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(RecyclerView.GONE);
               }
            }
            /* Year (only show when we have data) */
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeadingView != null) {
                  yearHeadingView.setVisibility(RecyclerView.VISIBLE);
               }
               if (yearLineView != null) {
                  yearLineView.setVisibility(RecyclerView.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoYear);
                  tv.setVisibility(RecyclerView.VISIBLE);
               }
            } else {
               if (yearHeadingView != null) {
                  yearHeadingView.setVisibility(RecyclerView.GONE);
               }
               if (yearLineView != null) {
                  yearLineView.setVisibility(RecyclerView.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(RecyclerView.GONE);
               }
            }
            /* Shoutcast (only show when we have data) */
            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeadingView != null) {
                  shoutcastHeadingView.setVisibility(RecyclerView.VISIBLE);
               }
               if (shoutcastLineView != null) {
                  shoutcastLineView.setVisibility(RecyclerView.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoShoutcast);
                  tv.setVisibility(RecyclerView.VISIBLE);
               }
            } else {
               if (shoutcastHeadingView != null) {
                  shoutcastHeadingView.setVisibility(RecyclerView.GONE);
               }
               if (shoutcastLineView != null) {
                  shoutcastLineView.setVisibility(RecyclerView.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(RecyclerView.GONE);
               }
            }
            /* Description (only show when we have data) */
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeadingView != null) {
                  descriptionHeadingView.setVisibility(RecyclerView.VISIBLE);
               }
               if (descriptionLineView != null) {
                  descriptionLineView.setVisibility(RecyclerView.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoDescription);
                  tv.setVisibility(RecyclerView.VISIBLE);
                  /* Restore scroll position */
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // The scroll is posted so that it runs after layout has measured the new
                     // text; if it ran at once, the offset could be clamped against the old
                     // content height.
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (descriptionHeadingView != null) {
                  descriptionHeadingView.setVisibility(RecyclerView.GONE);
               }
               if (descriptionLineView != null) {
                  descriptionLineView.setVisibility(RecyclerView.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(RecyclerView.GONE);
               }
            }
         }
      } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
         // A null pending item, for example a dialog restored after the load had already finished,
         // posts the failure task and logs an error event instead.
         final AudioItem item = pendingTrackItem;
         if (item != null) {
            if (item.type.isLiveStream()) {
               /* Try to download metadata */
               if (isNewTrackInfoUrl(item.uri)) {
                  // Setting the same item again keeps it saved for recreation while the fetch
                  // runs.
                  pendingTrackItem = item;
                  TrackInfoLoader.ResultListener metadataListener = new Audio113955TrackDownloadListener(this, item);
                  MetadataFetchTask shoutcastInfoTask = new MetadataFetchTask(metadataListener);
                  trackInfoTask = shoutcastInfoTask;
                  shoutcastInfoTask.execute(item.uri);
                  return;
               }
               /* This URL already failed; show what we have */
               showTrackInfo(item, ShoutcastMetadata.empty());
               return;
            }
            pendingTrackItem = item;
            MetadataCallback taskListener = new Audio113955TrackInfoCallback(this, item);
            if (item.isAsset()) {
               AssetInfoTask assetInfoTask = new AssetInfoTask(taskListener);
               trackInfoTask = assetInfoTask;
               try {
                  String filename = item.uri;
                  // Asset paths are relative to the playlist folder when one is set: folder
                  // "audio" and uri "a.mp3" open "audio/a.mp3". A null or empty folder uses the
                  // uri as it is.
                  String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                  if (folder != null && !"".equals(folder)) {
                     filename = folder + "/" + filename;
                  }
                  // openFd throws IOException for a missing asset, and also for a compressed one,
                  // because only uncompressed assets have a file descriptor.
                  assetInfoTask.execute(getAssets().openFd(filename));
               } catch (IOException ex) {
                  /* Report it and exit */
                  ex.printStackTrace();
                  // On failure the task and item are cleared before the post, so the info dialog
                  // still appears, showing only the item's own title and description.
                  trackInfoTask = null;
                  pendingTrackItem = null;
                  if (handler != null) {
                     handler.post(new Runnable() {
                        @Override
                        public void run() {
                           showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                     });
                  }
               }
               return;
            }
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(taskListener);
            trackInfoTask = remoteInfoTask;
            remoteInfoTask.execute(item.uri);
            return;
         }
         if (handler != null) {
            handler.post(new Audio113955TrackInfoFailedTask(this));
         }
         Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
      }
   }
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // The settings screen gives no useful result code, so write access is checked again
      // directly.
      if (requestCode == REQUEST_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingPermissionGroup != -1 && pendingPermissionId != -1) {
               requestStoragePermission(pendingPermissionGroup, pendingPermissionId);
            }
         } else {
            pendingPermissionGroup = -1;
            pendingPermissionId = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }
   /**
    * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives false.
    */
   private boolean hasPhoneService() {
      TelephonyManager telephonyManager = (TelephonyManager) Audio113955.this.getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }
   /**
    * Checks, in order, that external storage is mounted, a playlist exists, the track is valid, it
    * is not a live stream and, for ringtones, that there is a phone service. If all pass, the
    * track, its folder and the RingtoneManager type go to SetRingtoneService. Each failed check
    * shows its own toast.
    */
   private void setSoundFromTrack(int id, int type) {
      String extStorageState = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
         if (currentPlaylist != null) {
            AudioItem track = null;
            if (currentPlaylist.isValidIndex(id)) {
               track = currentPlaylist.getItem(id);
            }
            if (track != null) {
               if (track.type.isLiveStream()) {
                  Toast.makeText(Audio113955.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
               } else {
                  if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                     Intent setSoundIntent = new Intent(Audio113955.this, SetRingtoneService.class);
                     setSoundIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", track);
                     setSoundIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                     setSoundIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                     Audio113955.this.startService(setSoundIntent);
                  } else {
                     Toast.makeText(Audio113955.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               }
            } else {
               Toast.makeText(Audio113955.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(Audio113955.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(Audio113955.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
      }
   }
   /**
    * Only the three RingtoneManager types used here have labels; any other value throws, so
    * callers must pass one of these three.
    */
   private String getTypeLabel(int type) {
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
         case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
   }
   /**
    * Without a title, the URI is used. With a title, any non-empty album, artist and year are
    * appended in parentheses in that order, separated by commas, and a remote track also gets a
    * space and its URI. Example: title "T", album "A", artist "R" gives "T (A, R)". The result is
    * wrapped in listening_to; a null track gives an empty title.
    */
   private String buildShareText(AudioItem track) {
      String title = "";
      if (track != null) {
         title = track.title;
         if (title == null || title.length() <= 0) {
            title = track.uri;
            if (title != null && title.length() > 0) {
               title = track.uri;
            } else {
               title = "";
            }
         } else {
            String album = track.album;
            String artist = track.artist;
            String year = track.year;
            final boolean hasAlb = album != null && album.length() > 0;
            final boolean hasArt = artist != null && artist.length() > 0;
            final boolean hasYea = year != null && year.length() > 0;
            if (hasAlb || hasArt || hasYea) {
               title += " (";
               if (hasAlb) {
                  title += album;
                  if (hasArt) {
                     title += ", " + artist;
                     if (hasYea) {
                        title += ", " + year;
                     }
                  } else if (hasYea) {
                     title += ", " + year;
                  }
               } else if (hasArt) {
                  title += artist;
                  if (hasYea) {
                     title += ", " + year;
                  }
               } else if (hasYea) {
                  title += year;
               }
               title += ")";
            }
            if (track.isRemote()) {
               if (title != null && title.length() > 0) {
                  title += " ";
               }
               title += track.uri;
            }
         }
      }
      return getString(R.string.listening_to, title);
   }
   @Override
   public void onClick(View v) {
      /* Play, pause, stop, prev, next, shuffle, repeat */
      if (v == null) {
         return;
      }
      int id = v.getId();
      if (id == R.id.play) {
         // Play gives the playlist to the service and starts from the playlist's current index, or
         // from 0 when there is no playlist.
         if (audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            startService(intent);
            /* Send tracking info */
            getEventName();
            getString(R.string.Audio113955_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio113955");
         }
      } else if (id == R.id.pause) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      } else if (id == R.id.stop) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      } else if (id == R.id.prev) {
         // Prev and next go to the service only when it is playing this playlist. Otherwise they
         // just move this playlist's current index and redraw the list, without starting playback.
         if (isPlaylistActive()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
         } else if (currentPlaylist != null) {
            currentPlaylist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(Audio113955.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.next) {
         if (isPlaylistActive()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         } else if (currentPlaylist != null) {
            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(Audio113955.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.indicator_shuffle) {
         // The shuffle button switches between the two modes and shows a toast saying which one is
         // now on.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat) {
         // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
         // each step.
         Playlist.RepeatMode rm = getRepeatMode();
         switch (rm) {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }
   /**
    * Expanding the refresh item's action view shows progress. If the options menu has not been
    * created yet, the request is remembered and onCreateOptionsMenu replays it.
    */
   private void requestRefreshAction() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
   }
   /**
    * Collapses the item if it exists and clears the deferred request in either case.
    */
   private void cancelRefreshAction() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }
   /* Text labels */
   private TextView trackTitleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   /* Seek bar */
   private SeekBar seekBar;
   /****************************************************************************************
    *                                    General UI
    ****************************************************************************************/
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * With this playlist active, enables the seek bar, sets its max to the duration, shows position
    * and total (0:00 when either is -1), and starts the one-second progress loop while playing.
    * Otherwise it resets the strip to the idle no-track look and stops the blink. A new seek
    * listener is installed on every call.
    */
   private void updatePlayerState() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlaylistActive()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());
               // The now-playing text replaces the title only when no title view is cached, no
               // text is stored, or the no-track placeholder is showing. So an error message from
               // the receiver stays while the view remains cached.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int pos = audioService.getCurrentPosition();
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  setCurrentTime(TimeFormatter.format(pos));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int dur = audioService.getDuration();
               if (dur != -1) {
                  setTotalTime(TimeFormatter.format(dur));
               } else {
                  setTotalTime("0:00");
               }
               if (audioService.isPlaying()) {
                  // The runnable reposts itself every second for as long as the service reports
                  // playing.
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onStartTrackingTouch(SeekBar s) {
               }
               @Override
               public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                  // Only changes made by the user seek; setProgress calls from the progress loop
                  // arrive with fromUser false, so they do not feed back into seekTo.
                  if (fromUser && audioService != null) {
                     if (isPlaylistActive()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }
               @Override
               public void onStopTrackingTouch(SeekBar s) {
               }
            });
            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
   /**
    * Asks the manager to load the saved JSON file with the given maximum age. The receiver adopts
    * the playlist on PLAYLIST_LOADED and starts an expansion on PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent loadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113955.PlaylistManager.action.LOAD", null,
            Audio113955.this, Audio113955_PlaylistManager.class);
      loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113955_playlist.json");
      loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(loadIntent);
   }
   /**
    * The playlist reaches the manager through its static current playlist, which is set before the
    * SAVE intent is sent; the intent itself only names the file.
    */
   private void savePlaylist() {
      Intent saveIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113955.PlaylistManager.action.SAVE", null,
            Audio113955.this, Audio113955_PlaylistManager.class);
      saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113955_playlist.json");
      Audio113955_PlaylistManager.setCurrentPlaylist(currentPlaylist);
      startService(saveIntent);
   }
   private void updatePlayPauseButtons(boolean isPlaying) {
      // Pause shows only while the service is playing this screen's playlist; while another
      // playlist plays, this screen shows play.
      boolean playing = isPlaying && isPlaylistActive();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playing) {
            playButton.setVisibility(RecyclerView.GONE);
         } else {
            playButton.setVisibility(RecyclerView.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playing) {
            pauseButton.setVisibility(RecyclerView.VISIBLE);
         } else {
            pauseButton.setVisibility(RecyclerView.GONE);
         }
      }
   }
   /**
    * Active shuffle is tinted with accentColor, and the drawable is left as it is. Sequential and
    * any other mode get the default shuffle icon tinted with iconColor.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (indicator != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }
   /**
    * ONE_TRACK switches to the repeat-one icon in accentColor, ALL_TRACKS keeps the normal icon in
    * accentColor, and OFF uses the normal icon in iconColor.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (indicator != null) {
         switch (repeatMode) {
            case OFF:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }
   /**
    * One Toast is reused, so quick repeated toggles replace the text of the toast already shown
    * instead of queueing a new toast each time.
    */
   private void showToast(String result) {
      if (result != null && result.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(Audio113955.this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(result);
            toast.show();
         }
      }
   }
   private void setTotalTime(String text) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }
   private void setCurrentTime(String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }
   /**
    * Always records the text in statusText, even when the view cannot be found, so the saved state
    * and later placeholder comparisons see it.
    */
   private void setTrackTitle(String text) {
      statusText = text;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }
   /**
    * Acts only once currentTimeView has been looked up; it makes the time visible again so the
    * blink does not stop while the time is hidden.
    */
   private void stopTitleBlink() {
      if (titleBlinker != null && currentTimeView != null) {
         titleBlinker.stop();
         currentTimeView.setVisibility(RecyclerView.VISIBLE);
      }
   }
   /* Whether a cached file exists for the given cache file name */
   private boolean isCachedFileAvailable(String fileName) {
      // Resolves the cache service's path for the name and checks that the file exists. Returns
      // false when the service is not bound or the name is null or empty; the callers pass the
      // track URI as the name.
      return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getPath(fileName)).exists();
   }
   /* Hand the new playlist to the service, keeping its current track where possible */
   private void syncServicePlaylist(Playlist playlist) {
      // If the service holds a playlist that differs from this one (matches) but is a different
      // playlist (not isSameAs), it returns without changing anything. Otherwise the new playlist
      // takes the service's current track index, when valid, and its playback state. In every
      // other case the new playlist then replaces the service's playlist and startPosition is set
      // to 0.
      if (audioService != null && playlist != null) {
         Playlist adtmp = audioService.getPlaylist();
         if (adtmp != null) {
            /* Fix invalid states */
            Playlist.prepare();
            if (!adtmp.matches(currentPlaylist)) {
               if (!adtmp.isSameAs(playlist)) {
                  return;
               }
               /* It's still the same playlist, so keep the current track. If we can't find
                * the same track by index, look it up in the new playlist.
                */
               int index = adtmp.getCurrentIndex();
               // Example: the service is on item X at index 4 of the old list, and the new list
               // has X at index 6. Index 4 now holds another item, so indexOf finds 6, or
               // indexOfUri does if equality fails, and the new list's current index becomes 6.
               if (index == -1 || !AudioItem.areSame(adtmp.getItem(index), audioService.getCurrentItem())) {
                  AudioItem current = audioService.getCurrentItem();
                  if (current != null) {
                     index = playlist.indexOf(current);
                     if (index == -1) {
                        index = playlist.indexOfUri(current.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (playlist.isValidIndex(index)) {
                  playlist.setCurrentIndex(index);
               }
            }
            playlist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
      }
   }
   @Override
   protected final boolean isRootActivity() {
      return false;
   }
   @Override
   protected final String getActivityType() {
      return "Audio";
   }
   @Override
   protected void onUserLeaveHint() {
   }
   /****************************************************************************************
    *                                     Receivers
    ****************************************************************************************/
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            /* Nothing to do */
         } else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
            /* Nothing to do */
         }
      }
   }
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }
   /**
    * STATE_CHANGED maps the service state to buttons, title, seek bar and blinking.
    * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR
    * puts the message in the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Every broadcast is ignored unless the service is playing this screen's playlist, so
         // playback of another playlist never changes these controls.
         if (!isPlaylistActive()) {
            return;
         }
         if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
            String sType = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
            intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            // valueOf throws NullPointerException when the STATE extra is missing, and
            // IllegalArgumentException when it is not a PlaybackState name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sType);
            switch (state) {
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  stopTitleBlink();
                  // On stop, a real title is blanked, while the no-track placeholder is kept.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopTitleBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               case Playing:
                  updatePlayerState();
                  updatePlayPauseButtons(true);
                  stopTitleBlink();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  // Paused starts the blinking time; Playing, Preparing and Stopped stop it.
                  if (titleBlinker != null) {
                     titleBlinker.start();
                  }
                  break;
               default:
                  break;
            }
            /* Update track text to show current play status */
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               int pos = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
               seekBar.setProgress(pos);
               setCurrentTime(TimeFormatter.format(pos));
            }
         } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String s = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
            // Empty text shows the no-track placeholder. While the service is stopped, a real
            // title on screen is replaced with an empty string instead of the new text.
            if (s == null || s.length() == 0) {
               s = getString(R.string.no_track);
            } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
               /* Reset to "Stopped" */
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  s = "";
               }
            }
            setTrackTitle(s);
         } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            /* Nothing to do */
         } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
            /* The error message will appear in place of the title */
            String s = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
            if (s != null) {
               setTrackTitle(s);
            }
         }
      }
   }
   /**
    * LOADED and EXPANDED both adopt the manager's playlist while keeping the stored repeat and
    * shuffle modes, sync it into the service and redraw the list. LOADED also saves the playlist
    * and redraws the controls, while EXPANDED ends the refresh progress. NOT_LOADED falls back to
    * an expansion, and an ERROR_EXPANDING status also ends the progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.dalvitix.dev3.englishaudiobible.Audio113955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            /* Do this before we replace the playlist reference */
            boolean playlistIsCurrent = audioService != null
                  && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
            /* Save repeat mode */
            Playlist.RepeatMode repeat = getRepeatMode();
            /* Save shuffle mode */
            Playlist.ShuffleMode shuffle = getShuffleMode();
            /* Get the new playlist */
            Playlist tmp = Audio113955_PlaylistManager.getCurrentPlaylist();
            // playlistIsCurrent was computed before currentPlaylist is replaced. It is true when
            // the service has no playlist or one equivalent to the old list, and in that case the
            // service is pointed at the new list further down.
            if (tmp != null) {
               currentPlaylist = tmp;
               /* Set repeat and shuffle modes */
               currentPlaylist.repeatMode = repeat;
               currentPlaylist.shuffleMode = shuffle;
               syncServicePlaylist(currentPlaylist);
               /* Refresh ui */
               updatePlaylistView();
               /* Update any icons that may have changed */
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               /* Save the playlist */
               savePlaylist();
               if (playlistIsCurrent) {
                  audioService.setPlaylist(currentPlaylist);
                  audioService.startPosition = 0;
               }
               /* Refresh playback display and totals, status text and seek bar */
               updatePlayerState();
               if (audioService != null && isPlaylistActive()) {
                  if (audioService.getState() == AudioService.PlaybackState.Paused) {
                     if (titleBlinker != null) {
                        titleBlinker.start();
                     }
                  }
               }
            }
         } else if ("com.dalvitix.dev3.englishaudiobible.Audio113955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When the saved playlist could not be loaded, a full expansion from the resource
            // arrays starts.
            expandPlaylist();
         } else if ("com.dalvitix.dev3.englishaudiobible.Audio113955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            /* Do this before we replace the playlist reference */
            boolean playlistIsCurrent = audioService != null
                  && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
            /* Save repeat mode */
            Playlist.RepeatMode repeat = getRepeatMode();
            /* Save shuffle mode */
            Playlist.ShuffleMode shuffle = getShuffleMode();
            /* Get the new playlist */
            Playlist tmp = Audio113955_PlaylistManager.getCurrentPlaylist();
            if (tmp != null) {
               currentPlaylist = tmp;
               /* Set repeat and shuffle modes */
               currentPlaylist.repeatMode = repeat;
               currentPlaylist.shuffleMode = shuffle;
               syncServicePlaylist(currentPlaylist);
               /* Refresh ui */
               updatePlaylistView();
               /* Update any icons that may have changed */
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               if (playlistIsCurrent) {
                  audioService.setPlaylist(currentPlaylist);
                  audioService.startPosition = 0;
               }
            }
            cancelRefreshAction();
         } else if ("com.dalvitix.dev3.englishaudiobible.Audio113955.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            /* Nothing to do */
         } else if ("com.dalvitix.dev3.englishaudiobible.Audio113955.PlaylistManager.broadcast.ERROR".equals(action)) {
            String sStatus = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
            if (sStatus != null) {
               // valueOf throws on an unknown status name; of the listed statuses, only
               // ERROR_EXPANDING changes anything.
               PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
               switch (status) {
                  case ERROR_LOADING:
                     break;
                  case ERROR_SAVING:
                     break;
                  case ERROR_EXPANDING:
                     cancelRefreshAction();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }
   /**
    * Reads the service position once a second and stops rescheduling as soon as isPlaying is
    * false. A position of -1 is passed to the seek bar, which clamps it to 0, and the time shows
    * 0:00.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int pos = audioService.getCurrentPosition();
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  setCurrentTime(TimeFormatter.format(pos));
               } else {
                  seekBar.setProgress(pos);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            }
         }
      }
   };
   /**
    * Each run toggles the current-time view between visible and invisible, and blinkState records
    * which comes next. Runs before the view has been looked up do nothing.
    */
   private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            if (blinkState) {
               currentTimeView.setVisibility(RecyclerView.VISIBLE);
            } else {
               currentTimeView.setVisibility(RecyclerView.INVISIBLE);
            }
            blinkState = !blinkState;
         }
      }
   });
   /****************************************************************************************
    *                                   Track info dialog
    ****************************************************************************************/
   boolean showingTrackInfo;
   /**
    * The running loader, if any. It is cleared when its result is shown, when the progress dialog
    * is cancelled, and in onDestroy.
    */
   TrackInfoTask trackInfoTask;
   /* Dialog views */
   private View trackInfoView;
   /* Dialog scroll position */
   int trackInfoScrollY;
   /* Current data */
   String trackInfoTitle;
   /**
    * These strings outlive the dialog: showTrackInfo sets them, onPrepareDialog shows them, and
    * the instance state bundle carries them across recreation.
    */
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /* Item whose track info is being loaded */
   AudioItem pendingTrackItem;
   /****************************************************************************************
    *                                  Cache state update
    ****************************************************************************************/
   final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
      /**
       * onPostExecute runs on the main thread and redraws the list only when the scan reports a
       * change and the task was not cancelled.
       */
      @Override
      protected final void onPostExecute(Boolean result) {
         if (!isCancelled() && result && recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final Boolean doInBackground(Void... params) {
         // Runs off the main thread, matching each track's cache entry against the files on disk
         // and, when a service is known, against the playback state. The loop stops early once the
         // task is cancelled.
         Playlist playlist = currentPlaylist;
         boolean changed = false;
         if (playlist != null && audioCacheService != null) {
            // With caching disabled, every file counts as absent, so each cached flag is cleared.
            // The auto-download setting decides whether queued entries are restarted.
            boolean storageAvailable = CacheSettings.isCacheEnabled();
            boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
            if (audioService != null) {
               boolean playlistActive = currentPlaylist.isSameAs(audioService.getPlaylist());
               // When the service is playing another playlist, current is the empty item, so no
               // row is treated as current.
               AudioItem current = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();
               int count = currentPlaylist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem track = currentPlaylist.getItem(i);
                  if (track != null) {
                     String uri = track.uri;
                     boolean isCurrent = track.isSameAs(current);
                     if (audioCacheService.hasEntry(uri)) {
                        CacheItem cacheItem = audioCacheService.getItem(uri);
                        // A downloaded flag whose file is missing, or while caching is
                        // off, is cleared. A DOWNLOADED state without the flag is fixed
                        // from the file: flag set if present, state reset to NONE if not.
                        if (cacheItem.cached) {
                           if (!(storageAvailable && isCachedFileAvailable(uri))) {
                              audioCacheService.setInCache(uri, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (storageAvailable && isCachedFileAvailable(uri)) {
                              audioCacheService.setInCache(uri, true);
                           } else {
                              audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued downloads restart only when auto-download is on and the
                        // track can be downloaded.
                        if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                           if (track.isDownloadable() && !track.type.isLiveStream()) {
                              audioCacheService.download(track.uri, false);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                              && (!playlistActive || !isCurrent)) {
                           // A PLAYING or STREAMING mark left on a row that is not the service's
                           // current track becomes STOPPED.
                           audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The current row then gets the live state: STREAMING or PLAYING while
                     // playing, PAUSED while paused, and nothing when stopped. Example: a PLAYING
                     // mark on track 2 after the service moved to track 5 becomes STOPPED, and
                     // track 5 becomes PLAYING. changed is set on every scan while something
                     // plays, so the list is redrawn each time.
                     if (playlistActive && isCurrent) {
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                           } else {
                              audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                           }
                           changed = true;
                        } else if (audioService.isPaused()) {
                           audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without a service, only the file checks run, and playback marks are left as they
               // are.
               int count = currentPlaylist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem track = currentPlaylist.getItem(i);
                  if (track != null) {
                     String uri = track.uri;
                     if (audioCacheService.hasEntry(uri)) {
                        CacheItem cacheItem = audioCacheService.getItem(uri);
                        if (cacheItem.cached) {
                           if (!(storageAvailable && isCachedFileAvailable(uri))) {
                              audioCacheService.setInCache(uri, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (storageAvailable && isCachedFileAvailable(uri)) {
                              audioCacheService.setInCache(uri, true);
                           } else {
                              audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                     }
                  }
               }
            }
         } else if (currentPlaylist != null) {
            AudioCacheService service = audioCacheService;
         }
         return changed;
      }

      /**
       * Nothing is undone on cancel; entries already updated by the scan stay updated.
       */
      @Override
      protected final void onCancelled() {
      }
   }
}
