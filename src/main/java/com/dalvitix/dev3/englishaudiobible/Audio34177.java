/*
 * Shows one fixed audio playlist as a scrolling list under a bar of player controls, and drives
 * playback through a bound AudioService and offline copies through a bound, started
 * AudioCacheService. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio34177_PlaylistManager. The manager
 * passes the result back through its static current playlist and a local broadcast. onStart binds
 * both services and registers three local-broadcast receivers, and onStop undoes all of it, so
 * every service callback and broadcast arrives between those two calls. Most UI updates go through
 * isCurrentPlaylistPlaying, so the controls follow the service only while the service holds this
 * activity's playlist. A per-track context menu adds a track-info dialog, sharing, setting a track
 * as a system sound (behind the write-settings and storage permission steps), and cache actions
 * such as download, delete and rewind.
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
import android.content.res.AssetFileDescriptor;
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
 * The activity is its own click, track-click, track-menu and context-menu listener, so the same
 * instance is passed three times to the PlaylistAdapter it creates, and every row event comes back
 * to the methods below.
 */
public class Audio34177 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
  /**
   * Name of the preference file that holds the repeat and shuffle modes. It is separate from the
   * getPreferences(MODE_PRIVATE) store that saveListPosition and refreshPlaylistAdapter use for
   * the scroll position.
   */
  private final static String AUDIO_SHARED_PREFERENCES = "com.dalvitix.dev3.englishaudiobible.AudioActivity";

  /**
   * Key under which setRepeatMode stores the RepeatMode enum name, which getRepeatMode reads back
   * with valueOf.
   */
  final static String REPEAT_MODE = "REPEAT_MODE";

  /**
   * Key for the ShuffleMode enum name. The key is named for playlist mode, but setShuffleMode and
   * getShuffleMode store and read only shuffle values under it.
   */
  final static String PLAYLIST_MODE = "PLAYLIST_MODE";

  /**
   * This and the next four actions make up the IntentFilter built in onStart for
   * AudioServiceReceiver, which branches on them.
   */
  final static String AUDIO_STATE_CHANGED = "com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED";

  final static String NOW_PLAYING_TEXT_CHANGED = "com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED";

  final static String POSITION_CHANGED = "com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED";

  final static String TRACK_CHANGED = "com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED";

  final static String ERROR = "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR";

  /**
   * Context-menu group ids. Groups 1 to 3 are also used as runtime-permission request codes, so
   * onRequestPermissionsResult can tell which system sound was asked for.
   */
  final static int CONTEXT_RINGTONE_OFFLINE = 1;

  final static int CONTEXT_NOTIFICATION_SOUND_OFFLINE = 2;

  final static int CONTEXT_ALARM_SOUND_OFFLINE = 3;

  final static int CONTEXT_SHARE = 4;

  /**
   * Group id for the track-info entry. Value 5 is skipped, and the cache groups 11 to 19 appear as
   * literals in onContextItemSelected.
   */
  final static int CONTEXT_TRACK_INFO = 6;

  /**
   * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
   */
  private final static int DIALOG_TRACK_INFO = 2;

  private final static int DIALOG_PROGRESS = 3;

  /**
   * Request code for the system write-settings screen, matched in onActivityResult to continue a
   * pending sound assignment.
   */
  private final static int REQUEST_WRITE_SETTINGS = 50;

  private static boolean isFirstRun = true;

  /**
   * Static, so one helper is shared by every instance of this activity and lasts across
   * recreation. isHelperEnabled asks it with the key "none".
   */
  private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

  /**
   * Background color for the music-controls layout, set by applyColors only when it receives a
   * value other than -1.
   */
  private int musicControlsColor;

  /**
   * Text last put in the track-title view by setTrackTitle. It is kept even when the view is
   * missing, so onSaveInstanceState can store it and updateMusicControls can test it against the
   * no_track string.
   */
  private String statusText;

  private AudioService audioService;

  private AudioServiceReceiver audioServiceReceiver;

  /**
   * True between the cache connection's onServiceConnected and either its disconnect or onStop.
   */
  private boolean cacheBound;

  private AudioCacheService audioCacheService;

  private SetRingtoneReceiver ringtoneReceiver;

  private PlaylistManagerReceiver playlistReceiver;

  private LocalBroadcastManager broadcastManager;

  /**
   * At most one cache scan is referenced here. startPlaylistCacheTask cancels the old one before
   * starting another, and onStop cancels and drops it.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
   * and onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;

  /**
   * Vertical scroll of the track-info text. It is saved in the bundle and reapplied by a posted
   * scrollTo in onPrepareDialog, and it is reset to 0 whenever fresh info arrives.
   */
  int trackInfoScrollY;

  /**
   * The trackInfo strings are the dialog's model. They are written by setTrackInfo or InfoCallback
   * and saved in the bundle so a recreated activity shows the same dialog contents.
   */
  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;

  /**
   * Track whose info is being fetched. It is non-null from the context-menu choice until a result,
   * error or cancel clears it. It is parcelled into the bundle, and a restored value makes
   * onCreate load the playlist with a zero maximum age.
   */
  AudioItem trackInfoItem;

  /**
   * Running info fetch. It is cancelled when the progress dialog is cancelled and in onDestroy,
   * and callbacks null it once they have a result.
   */
  TrackInfoTask trackInfoTask;

  /**
   * URL that hasNewStatusText compares against; a live stream with this URL gets empty metadata
   * without a network fetch. It is declared volatile so a write on one thread is seen by reads on
   * another. It is saved in the bundle under "LastBad7Html".
   */
  volatile String lastInvalidUrl;

  /**
   * Whether the playlist comes through the playlist manager instead of being built directly. It
   * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;

  /**
   * onCreate always clears this. When true, the service connection or refreshPlaylistAdapter
   * starts track 0 and then clears it again.
   */
  private boolean pendingPlaylistStart;

  /**
   * Set true when the activity hands over a non-configuration instance and false again in onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;

  protected LinearLayoutManager layoutManager;

  /**
   * The refresh item, whose expanded action view shows playlist progress. It is null until
   * onCreateOptionsMenu finds it, and always null when needRefreshAction is false.
   */
  private MenuItem refreshMenuItem;

  /**
   * Records a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
   * replay it. It is saved across recreation.
   */
  private boolean startProgressWhenReady;

  /**
   * Whether the options menu keeps the refresh item. It is true for expandable playlists and
   * survives recreation through the bundle.
   */
  private boolean needRefreshAction;

  /**
   * True while the track-info dialog is meant to be visible. The OK button and cancel clear it,
   * and onPrepareDialog leaves the view unfilled when it is false.
   */
  boolean showingTrackInfo;

  /**
   * This activity's playlist. It can be replaced by the service's own instance when the two are
   * the same list, or by the manager's result when a load or expansion finishes.
   */
  private Playlist playlist;

  /**
   * Cleared when the cache service disconnects.
   */
  private TrackInfoLoader cacheClient;

  private SeekBar seekBar;

  private TextView currentTimeView;

  private TextView totalTimeView;

  private TextView trackTitleView;

  private ImageButton playButton;

  private ImageButton pauseButton;

  /**
   * Index handed to TrackLabels.getLabel for the fallback share text when no better text is
   * available. It starts at -1.
   */
  int activeTrackIndex = -1;

  /**
   * Context group (1 to 3) of a sound assignment waiting on a permission step, or -1 for none.
   * Together with pendingPermissionTrack it carries the request through the dialogs, the settings
   * screen and the permission callbacks.
   */
  private int pendingPermissionRequest = -1;

  private int pendingPermissionTrack = -1;

  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One Toast is reused, so a new status message replaces the text of the one on screen instead of
   * queueing behind it.
   */
  private Toast statusToast = null;

  /**
   * Default tint used when no toolbar theme attribute is found. applyToolbarColors overwrites it
   * when it resolves a theme.
   */
  private int primaryColor = -536870913;

  /**
   * Tint for shuffle and repeat icons in their inactive state. It is derived from primaryColor in
   * applyToolbarColors.
   */
  private int secondaryColor = -536870913;

  /**
   * serviceBound and bindingInProgress keep onStart from binding twice. One of them being set is
   * what makes onStop call unbindService for the player.
   */
  private boolean serviceBound = false;

  private boolean bindingInProgress = false;

  /**
   * These flags decide which context-menu entries appear. As declared, the three system-sound
   * entries are off and sharing is on.
   */
  private boolean canSetRingtone = false;

  private boolean canSetNotificationSound = false;

  private boolean canSetAlarmSound = false;

  private boolean canShare = true;

  /**
   * Whether the share menu item is pinned to the action bar or removed in onCreateOptionsMenu.
   */
  private boolean showShareAction = true;

  /**
   * Visibility to apply on the next blink tick, flipped after each tick.
   */
  private boolean blinkVisible = false;

  /**
   * Created during construction, so it posts to the activity's UI thread. Track-info callbacks use
   * it to move dialog work off background threads.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation when the activity was created, or -1 if no display was returned.
   */
  private int lastRotation = -1;

  /**
   * Track to play once both the service and the playlist are ready, taken from the "AutoPlayTrack"
   * intent extra. The first code path to use it resets it to -1 so it plays only once.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * Player-service connection. It reconciles this activity's playlist with the one the service
   * already holds, then runs any pending auto-play or playlist start.
   */
  private final ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder carries a reference to the service instance. The checks below allow for get()
      // returning null, and the code uses the service directly instead of going through IPC.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      // Set before updateMusicControls so that code already sees the service as bound.
      serviceBound = true;
      updateMusicControls();

      // Playback can be paused while the activity is away; the time display resumes blinking if
      // the paused playlist is this one.
      if (audioService != null && isCurrentPlaylistPlaying()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // If the service already runs a non-empty list equal to ours, its instance is adopted so the
      // list rows and the service share one index and state. If the service's list is empty or
      // missing, ours is handed over. A different non-empty list in the service is left alone.
      if (playlist != null && audioService != null) {
        Playlist runningList = audioService.getPlaylist();
        if (runningList != null && runningList.size() != 0) {
          if (playlist.isSameAs(runningList)) {
            playlist = runningList;
            // startPosition and setAutoResume(false) are reset each time a playlist is given to
            // the service, so no earlier resume position carries over.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter parent = (PlaylistAdapter) recyclerView.getAdapter();
            if (parent != null) parent.setPlaylist(runningList);
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }

        // A requested track starts only if the service is stopped, or paused on another playlist.
        // For example, the service paused on this same playlist keeps its pause, while the service
        // paused on another list switches to track N.
        if (autoPlayTrackIndex >= 0) {
          if (audioService.isStopped() ||
              (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
            startTrackAt(autoPlayTrackIndex);
          }
          // Both flags are cleared whether or not playback started, so refreshPlaylistAdapter does
          // not start a track a second time.
          autoPlayTrackIndex = -1;
          pendingPlaylistStart = false;
        }
        else if (pendingPlaylistStart) {
          startTrackAt(0);
          pendingPlaylistStart = false;
        }
      }

      // Icons are refreshed last because getShuffleMode and getRepeatMode may fall back to the
      // service that has just connected.
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  /**
   * Cache-service connection. It opens the shared cache record, merges this activity's own record
   * into it, then runs the first cache scan.
   */
  private final ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      // The shared "audio_cache.dat" is selected before "Audio34177_cache.dat" is merged, and the
      // scan starts only after both, so it reads the combined entries.
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadForMerge("Audio34177_cache.dat");
      startPlaylistCacheTask();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // cacheClient is dropped together with the connection.
      cacheClient = null;
    }
  };

  // toggles the current time view while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    // Run by the BlinkTimer on each tick while playback is paused.
    @Override
    public final void run()
    {
      // Each tick applies blinkVisible and then flips it. For example, false hides the view and
      // true shows it on the next tick. It does nothing once onStop has not yet re-found the view
      // and currentTimeView is still unset.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Progress loop. Each run copies the service position to the seek bar and time label, then posts
   * itself again after 1000 ms. It stops when playback is not running, or when onStop has set
   * seekBar to null.
   */
  private final Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null) {
        if (seekBar != null) {
          int currProgress = audioService.getCurrentPosition();
          // A position of -1 means the service has none. The bar receives -1 and the label shows
          // "0:00" instead of a formatted time.
          if (currProgress != -1) {
            seekBar.setProgress(currProgress);
            setCurrentTime(formatTime(currProgress));
          } else {
            seekBar.setProgress(currProgress);
            setCurrentTime("0:00");
          }
          // Only a playing service reschedules the loop; a pause or stop ends it until
          // updateMusicControls posts it again.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }
  };

  @Override
  protected final boolean isHelperEnabled()
  {
    // Asks the shared helper with the fixed key "none".
    return sharedHelper.isEnabled(this, "none");
  }

  @Override
  public final String[] getActivityClasses()
  {
    // Class names come from the R.array.activity_000_classes resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio34177_activity_title);
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Builds the controls, restores saved state, and chooses how the playlist is produced. The
   * playlist is built directly from resources, loaded or expanded by the manager, or left for a
   * manager job already running to deliver.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio34177_activity_title);

    // The stub is swapped for the music_controls layout. With View.NO_ID the inflated root keeps
    // the id it has in its own layout instead of taking the stub's.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      View inflated = viewStub.inflate();
      if (inflated == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // The play and pause buttons are looked up lazily here and in setPlayButtonState, so whichever
    // runs first caches them.
    if (playButton == null) {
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

    // The layout must contain R.id.recycler, because this result is dereferenced without a check
    // and later code assumes recyclerView is set.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Set when a track-info fetch was pending before recreation. It forces the playlist load below
    // to ignore saved-playlist age.
    boolean haveOldTrack = false;
    // Each key read here must match the key written in onSaveInstanceState, or the value comes
    // back as its default.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastInvalidUrl = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) haveOldTrack = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Putting the saved title back before the service connects keeps the last text visible
      // instead of a blank bar.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // The "fromNotification" extra is read, but nothing is kept from it.
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingPlaylistStart = false;

    // When the manager is not busy, this activity starts the work itself. Otherwise a running load
    // or expansion will deliver the playlist through PlaylistManagerReceiver.
    if (!Audio34177_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio34177_track_types, R.array.Audio34177_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms. It is passed to the manager as the maximum age of a
        // saved playlist.
        long age = 24 * 60 * 60 * 1000; // one day
        if (showingTrackInfo || haveOldTrack) {
          // ignore the playlist age while track info is involved
          age = 0;
        }
        loadPlaylist(age);
      }
      else {
        // A non-expandable playlist is built at once from the file, title, description and type
        // arrays, with the stored modes. Its id is the class name, the same id startPlaylistExpand
        // uses.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio34177/playlist_254216_214224_34177";
        Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio34177_track_files,
            R.array.Audio34177_track_titles, R.array.Audio34177_track_descriptions, R.array.Audio34177_track_types);
        resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistAdapter();
      }
    }
    else {
      // On recreation the bundle already restored playlistExpandable and needRefreshAction, so
      // they are recomputed only on a fresh start.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio34177_track_types, R.array.Audio34177_track_files);
        needRefreshAction = playlistExpandable;
      }

      // An expansion already in progress gets the refresh progress indicator, deferred until the
      // menu exists if need be.
      if (Audio34177_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 takes the colors from the toolbar theme.
    applyToolbarColors(-1);
  }

  // -1 takes the colors from the toolbar theme
  private void applyToolbarColors(int toolbarColor)
  {
    if (toolbarColor == -1) {
      int toolbarThemeRid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      // A theme id of 0 means the attribute is not set, so primaryColor keeps its earlier value.
      if (toolbarThemeRid != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRid));
      }
    } else primaryColor = toolbarColor;

    // secondaryColor equals primaryColor unless a toolbar theme supplies an inactive variant.
    secondaryColor = primaryColor;
    int toolbarThemeRid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarThemeRid != 0) {
      secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeRid), primaryColor);
    }

    // SRC_IN keeps only the icon's shape and paints it entirely with the given color.
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    TextView trackTitleText = (TextView) findViewById(R.id.track_title);
    if (trackTitleText != null)  trackTitleText.setTextColor(primaryColor);

    TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
    if (timeCurrentText != null)  timeCurrentText.setTextColor(primaryColor);

    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    TextView timeTotalText = (TextView) findViewById(R.id.time_total);
    if (timeTotalText != null) timeTotalText.setTextColor(primaryColor);
  }

  /**
   * A controlsColor of -1 leaves the controls background as it is. toolbarColor is passed on,
   * where -1 again means use the theme.
   */
  @Override
  protected final void applyColors(int controlsColor, int toolbarColor)
  {
    if (controlsColor != -1) {
      musicControlsColor = controlsColor;
      LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlsLayout != null) {
        musicControlsLayout.setBackgroundColor(musicControlsColor);
      }
    }

    applyToolbarColors(toolbarColor);
  }

  private static String getEventName()
  {
    // Always returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Binds the player and cache services and registers the three receivers. Every step here has a
   * matching undo in onStop.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    // The play mode default is re-read on each start, so a change made elsewhere applies when the
    // user returns.
    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // bindingInProgress stays true until onStop, so a repeated onStart before the connection
    // arrives does not bind a second time.
    if (!serviceBound && !bindingInProgress) {
      bindingInProgress = true;
      // PLAYER_TYPE 0 is the value every play intent in this activity sends.
      Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
      playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
      bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is started as well as bound, so a download goes on after onStop unbinds
    // it.
    Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    // onStop always unbinds cacheConnection, so this bind must run on every start to keep the two
    // calls paired.
    startService(cacheIntent);
    bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

    // Each receiver is created and registered only when its field is null. onStop unregisters it
    // and nulls the field, so the next start registers a fresh one.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(AUDIO_STATE_CHANGED);
      filter.addAction(NOW_PLAYING_TEXT_CHANGED);
      filter.addAction(POSITION_CHANGED);
      filter.addAction(TRACK_CHANGED);
      filter.addAction(ERROR);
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

    // Listens for the manager's loaded, not-loaded, saved, expanded and error results, all handled
    // by PlaylistManagerReceiver.
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34177.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34177.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34177.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Controls are refreshed even before the service connects; with no service they fall back to
    // the idle "no track" state.
    updateMusicControls();
  }

  /**
   * On a return from the stopped state, an expandable playlist is brought up to date. An EXPANDED
   * status re-runs the expansion, and a SAVED status reloads the saved file with a one-day maximum
   * age. Any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Audio34177_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000); // one day
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * The scroll position is stored on every pause, so refreshPlaylistAdapter can restore it when
   * the list is next rebuilt.
   */
  @Override
  protected void onPause()
  {
    super.onPause();

    saveListPosition();

    retainingInstance = false;
  }

  @Override
  public final void refreshAds()
  {
    super.refreshAds();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Saves an expandable playlist, cancels the cache scan, unbinds both services, unregisters every
   * receiver and collapses the refresh progress, undoing onStart.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    // Saving is skipped while the manager is already saving or expanding, so two jobs do not write
    // the same file.
    if (playlistExpandable && !Audio34177_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // unbindService is called only when a bind was made, since unbinding a connection that was
    // never bound throws IllegalArgumentException.
    if (serviceBound || bindingInProgress) {
      unbindService(playerConnection);
      serviceBound = false;
      bindingInProgress = false;
    }
    unbindService(cacheConnection);
    cacheBound = false;
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Dropping these references makes the next updateMusicControls and setTrackTitle look the
    // views up again. Nulling seekBar also ends the progress loop on its next run.
    trackTitleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  @Override
  protected void onDestroy()
  {
    // A pending info fetch is cancelled so its callback cannot show a dialog on a destroyed
    // activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;

    // The blink timer is stopped so it no longer runs its Runnable against this activity's views.
    if (blinker != null) {
      blinker.stop();
    }
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that a configuration change is replacing this instance. onPause clears the mark.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track-info dialog model, the refresh flags and the title. Keys must stay in step
   * with the reads in onCreate.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastInvalidUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is captured only while the dialog is showing. Otherwise the value
    // already in trackInfoScrollY is not written.
    if (showingTrackInfo && trackInfoView != null) {
      View itemText = trackInfoView.findViewById(R.id.scrollview);
      if (itemText != null) {
        trackInfoScrollY = itemText.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Starts a manager expansion. A playlist shell with the path, modes and class-name id is placed
   * in the manager's static slot, and the resource array ids tell the manager which tracks to
   * build. The manager saves to Audio34177_playlist.json afterwards and reports through
   * PLAYLIST_EXPANDED or ERROR.
   */
  private void startPlaylistExpand()
  {
    Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34177.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio34177_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Audio34177/playlist_254216_214224_34177";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();

    // The shell must be set before startService, so the manager finds it when it handles the
    // EXPAND action.
    Audio34177_PlaylistManager.setCurrentPlaylist(builder.build());

    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio34177_track_files);
    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio34177_track_titles);
    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio34177_track_descriptions);
    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio34177_track_types);
    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34177_playlist.json");
    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playIntent);

    // Shows progress now, or defers it until the menu exists. PLAYLIST_EXPANDED or an
    // ERROR_EXPANDING status hides it again.
    showRefreshAction();
  }

  /**
   * Attaches the current playlist to the list, restores the saved scroll position and restarts the
   * cache scan. It then performs any pending auto-play or playlist start, with the same rules as
   * the service connection.
   */
  private void refreshPlaylistAdapter()
  {
    if (recyclerView == null) {
      return;
    }

    // The adapter is created once; later calls only swap in the new playlist, which keeps the
    // adapter's listeners.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio34177));
    }
    else {
      PlaylistAdapter parent = (PlaylistAdapter) recyclerView.getAdapter();
      if (parent != null) parent.setPlaylist(playlist);
    }
    // This does nothing until the cache service is bound; the cache connection starts the scan
    // once binding completes.
    startPlaylistCacheTask();
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      // "listIndex" is written by saveListPosition and defaults to the top row.
      int firstVisibleItem = preferences.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(firstVisibleItem);
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // The && binds tighter than ||, so playback starts when the service is stopped, or when it
        // is paused on a different playlist. A pause on this playlist is left alone.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          startTrackAt(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      }
      else {
        // With neither an auto-play index nor a pending start, the method returns here and leaves
        // pendingPlaylistStart untouched.
        if (!pendingPlaylistStart) {
          return;
        }
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          startTrackAt(0);
        }
      }
      pendingPlaylistStart = false;
    }
  }

  @Override
  public final void onTrackClicked(int listIndex)
  {
    // Negative indexes, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
    // ignored.
    if (listIndex < 0) return;

    startTrackAt(listIndex);
    getEventName();
    getString(R.string.Audio34177_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio34177");
  }

  /**
   * Moves the local cursor, hands the playlist to the service and asks the service to play
   * listIndex. The request is sent only when the adapter has an item at that index and the service
   * is connected.
   */
  private void startTrackAt(int listIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(listIndex);
    }
    // recyclerView must be set; onCreate assigns it before any click can arrive.
    PlaylistAdapter parent = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem contextAudioItem = parent != null ? parent.getItem(listIndex) : null;
    if (contextAudioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", listIndex);
      startService(playIntent);
      // Clearing trackTitleView makes updateMusicControls take the title from the service again
      // instead of keeping the old text.
      trackTitleView = null;
      // If the connection is gone, the service is bound again and the controls are refreshed later
      // by onServiceConnected.
      if (!serviceBound) {
        bindingInProgress = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateMusicControls();
    }
  }

  private SharedPreferences getPrefs()
  {
    return getSharedPreferences(AUDIO_SHARED_PREFERENCES, Context.MODE_PRIVATE);
  }

  /**
   * Applies a repeat mode to the service, the local playlist, the icon and the stored preference,
   * in that order, then shows a toast if a message was given. commit() writes the preference
   * synchronously.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE, mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Applies a shuffle mode to the local playlist and to the service's playlist, updates the icon
   * and stores the mode. Choosing SHUFFLE shuffles the lists again each time.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist player = audioService != null ? audioService.getPlaylist() : null;

    if (player != null) {
      player.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is shuffled only when it does not already match the local order. A
        // list that equals the freshly shuffled local one is therefore not shuffled a second time.
        if (playlist == null || !player.hasSameOrder(playlist)) {
          player.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The stored name wins. getString returns the OFF name when nothing is stored, and valueOf never
   * returns null, so the fallbacks below run only when getPrefs returns null. An unknown stored
   * name makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Works like getRepeatMode, with SEQUENTIAL as the default and the last fallback.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row, plus the playlist's playback state and current index when
   * a playlist exists.
   */
  private void saveListPosition()
  {
    if (layoutManager != null) {
      int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION (-1) occurs when no row is fully visible, and is stored as 0 so the restore
      // scrolls to the top.
      if (itemIndex == RecyclerView.NO_POSITION) itemIndex = 0;
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", itemIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Inflates the list menu, then keeps or removes the share and refresh items. A progress display
   * requested before the menu existed is replayed here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      // startProgressWhenReady was set by showRefreshAction while refreshMenuItem was still null.
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The shared menu setup of the superclass decides the returned value.
    return super.createOptionsMenu(menuInflater, menu);
  }

  /**
   * Runs before each display of the menu, so the checked shuffle and repeat choices always match
   * the stored modes.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        MenuItem subitem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (subitem != null) {
          subitem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int subitemId = R.id.repeat_mode_off;
        // ONE_TRACK and ALL_TRACKS map to their own items; OFF and any other value leave the "off"
        // item checked.
        switch (repeatMode) {
          case ONE_TRACK:
            subitemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            subitemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem subitem = submenu.findItem(subitemId);
        if (subitem != null) {
          subitem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Each case that acts sets unhandled to false. The shuffle cases leave it true, so after
   * setShuffleMode the item is also passed to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean unhandled = true;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        String text = getResources().getText(R.string.no_current_track).toString();
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        unhandled = false;
        break;

      case R.id.refresh:
        // The scroll position is saved first, so refreshPlaylistAdapter can return to it after the
        // expanded list arrives.
        saveListPosition();
        startPlaylistExpand();
        getEventName();
        getString(R.string.Audio34177_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio34177");
        Analytics.trackEvent("Audio", "Refresh", null);
        unhandled = false;
        break;

      // Without a playlist the repeat choices do nothing and fall through to the superclass.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          unhandled = false;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          unhandled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          unhandled = false;
        }
        break;

      // Share text comes from the first source that yields any text. First is the service's
      // now-playing text, with " " and the URI added for remote tracks. Next is the local current
      // track through buildShareText, and last the label for activeTrackIndex.
      case R.id.share: {
        String shareText = "";
        if (audioService != null && audioService.hasTrack()) {
          String track = audioService.getNowPlayingText();
          // The no_track placeholder is not shared as a title.
          if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, track);
          }
          AudioItem currentTrack = audioService.getCurrentItem();
          if (currentTrack != null && currentTrack.isRemote()) {
            if (shareText.length() > 0) shareText += " ";
            shareText += currentTrack.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildShareText(playlist.getCurrentItem());
        }

        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, activeTrackIndex));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        unhandled = false;
        break;
      }

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      // Stop is sent as a start command with the service's stop action. The item counts as handled
      // even when no service is connected.
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        unhandled = false;
        break;

      default:
        break;
    }

    return !unhandled || super.onOptionsItemSelected(item);
  }

  /**
   * True when the service holds this activity's playlist, whether it is playing, paused or
   * stopped. Most control updates depend on it.
   */
  private boolean isCurrentPlaylistPlaying()
  {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Builds the long-press menu for one row. The group id selects the action and the item id
   * carries the track index, which onContextItemSelected reads back. Invalid indexes produce an
   * empty menu.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index)
  {
    if (playlist != null && playlist.isValidIndex(index)) {

      AudioItem contextItem = playlist.getItem(index);
      if (contextItem != null) {
        menu.setHeaderTitle(contextItem.title);
        menu.add(CONTEXT_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also requires telephony, since setAsSound rejects ringtones on devices
      // without it.
      if (canSetRingtone && hasTelephony()) {
        menu.add(CONTEXT_RINGTONE_OFFLINE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (canSetNotificationSound) {
        menu.add(CONTEXT_NOTIFICATION_SOUND_OFFLINE, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (canSetAlarmSound) {
        menu.add(CONTEXT_ALARM_SOUND_OFFLINE, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      // The last argument is true only when the service is on this playlist and this row is its
      // current track.
      PlaylistAdapter.addCacheMenuItems(menu, index, contextItem, audioCacheService, audioService, isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index));
      if (canShare) {
        menu.add(CONTEXT_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Dispatches on the group id. The item id is the track index, and -1 goes straight to the
   * superclass. Groups 11 to 19 are the cache and playback entries.
   */
  @Override
  public boolean onContextItemSelected(MenuItem contextMenuItem)
  {
    int itemId = contextMenuItem.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(contextMenuItem);
    }
    switch (contextMenuItem.getGroupId()) {

      // Setting trackInfoItem and showing the progress dialog is enough. onPrepareDialog for
      // DIALOG_PROGRESS starts the actual fetch.
      case CONTEXT_TRACK_INFO:
        if (playlist != null) {
          AudioItem contextItem = playlist.getItem(itemId);
          if (contextItem != null) {
            contextItem.type.isLiveStream();
            trackInfoItem = contextItem;
            showDialog(DIALOG_PROGRESS);
          }
        }
        break;

      // Each system-sound entry needs two grants in order: write settings first, through the
      // system screen if missing, and then storage through requestStoragePermission.
      case CONTEXT_RINGTONE_OFFLINE:
        if (canSetRingtone) {
          if (canWriteSettings()) {
            requestStoragePermission(CONTEXT_RINGTONE_OFFLINE, itemId);
          }
          else requestWriteSettings(CONTEXT_RINGTONE_OFFLINE, itemId);
        }
        break;

      case CONTEXT_NOTIFICATION_SOUND_OFFLINE:
        if (canSetNotificationSound) {
          if (canWriteSettings()) {
            requestStoragePermission(CONTEXT_NOTIFICATION_SOUND_OFFLINE, itemId);
          }
          else requestWriteSettings(CONTEXT_NOTIFICATION_SOUND_OFFLINE, itemId);
        }
        break;

      case CONTEXT_ALARM_SOUND_OFFLINE:
        if (canSetAlarmSound) {
          if (canWriteSettings()) {
            requestStoragePermission(CONTEXT_ALARM_SOUND_OFFLINE, itemId);
          }
          else requestWriteSettings(CONTEXT_ALARM_SOUND_OFFLINE, itemId);
        }
        break;

      case CONTEXT_SHARE:
        if (canShare) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem contextItem = playlist.getItem(itemId);
            if (contextItem != null) {
              String shareText = buildShareText(contextItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, activeTrackIndex));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              String errorMessage = getResources().getText(R.string.error_could_not_get_selected_item).toString();
              Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
          } else {
            String errorMessage = getResources().getText(R.string.error_no_playlist).toString();
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
        break;

      // The download is queued with an immutable PendingIntent that later starts AudioService on
      // this track. It also carries a nested PendingIntent that loads Audio34177_playlist.json
      // through the manager, so the service can rebuild the playlist by itself.
      case 11: // download, then play
        if (playlist != null) {
          AudioItem contextItem = playlist.getItem(itemId);
          if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
            // Each PendingIntent gets its own request code from RequestCodes.next().
            // PendingIntents that differ only in extras would otherwise match and overwrite each
            // other.
            int requestCode = RequestCodes.next();
            Playlist musicList = playlist;
            String autoplayTitle = contextItem.title;
            Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            if (musicList != null) playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", musicList.id);
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio34177_PlaylistManager.getActionPrefix());
            if (autoplayTitle != null && !autoplayTitle.isEmpty()) playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", autoplayTitle);
            Intent playlistLoadIntent =
                    Audio34177_PlaylistManager.createLoadIntent(this, "Audio34177_playlist.json");
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.
                getService(this, RequestCodes.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE));
            PendingIntent requestPlay = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
            if (requestPlay != null) {
              // The bound service is called directly when connected; otherwise the same request
              // goes out as a DOWNLOAD intent with the autoplay extras.
              if (audioCacheService != null) {
                audioCacheService.startDownload(contextItem.uri, false, true, requestPlay);
              } else {
                Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", contextItem.uri);
                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", requestPlay);
                startService(downloadIntent);
              }
              getEventName();
              getString(R.string.Audio34177_activity_title);
              Analytics.trackEvent("Audio", "Play", "Audio34177");
            } else {
              String errorMessage = getResources().getText(R.string.error_unable_to_start_audio_service).toString();
              Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      // Same checks as above, but the download is queued without autoplay.
      case 12: // download only
        if (playlist != null) {
          AudioItem contextItem = playlist.getItem(itemId);
          if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(contextItem.uri, false);
            } else {
              Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", contextItem.uri);
              downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;

      // Cancels an active download. This needs a bound cache service, since no intent fallback is
      // sent.
      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem contextItem = playlist.getItem(itemId);
          if (contextItem != null) {
            audioCacheService.cancelDownload(contextItem.uri);
          }
        }
        break;

      // Both play entries simply start the chosen track.
      case 14:
      case 15:
        startTrackAt(itemId);
        getEventName();
        getString(R.string.Audio34177_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio34177");
        break;

      // Pause and stop act only on the track the service is currently playing from this playlist;
      // for any other row they do nothing.
      case 16: // pause
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case 17: // stop
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      // Rewinds the track. For the service's current track, playback seeks to 0 and the saved
      // progress resets. For any other track, only the saved progress resets. The rows are redrawn
      // if anything changed.
      case 18: // back to the start of the track
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(itemId), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter parent = recyclerView.getAdapter();
            if (parent != null) parent.notifyDataSetChanged();
          }
        }
        break;

      // Deletes the cached copy, directly or through a DELETE intent when the cache service is not
      // bound.
      case 19: // delete the cached file
        if (playlist != null) {
          AudioItem contextItem = playlist.getItem(itemId);
          if (contextItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(contextItem.uri);
            }
            else {
              Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", contextItem.uri);
              startService(deleteIntent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(contextMenuItem);
    }
    // Every group handled above reports the item as consumed, even when its checks stopped it from
    // acting.
    return true;
  }

  /**
   * Runs a system-sound assignment once storage may be written. With permission already granted,
   * it calls setAsSound at once. Otherwise it asks, showing a rationale first when the system
   * advises one. The group id is the request code so onRequestPermissionsResult can route the
   * answer.
   */
  private void requestStoragePermission(int permission, int listIndex)
  {
    // Stored before any dialog, since the dialog's listeners and onRequestPermissionsResult read
    // these fields instead of the arguments.
    pendingPermissionRequest = permission;
    pendingPermissionTrack = listIndex;

    int hasWriteStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // Only the positive button asks for the permission; negative, any other button and
            // cancel all forget the pending request.
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
              }
              break;

              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio34177.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionRequest);
                break;

              default: {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
              }
              break;
            }
          }
        },
                new DialogInterface.OnCancelListener()
                {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                  }
                }
        );
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permission);
      return;
    }

    // Maps the context group to its RingtoneManager type. Other values do nothing.
    switch (permission) {
      case CONTEXT_RINGTONE_OFFLINE:
        setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case CONTEXT_NOTIFICATION_SOUND_OFFLINE:
        setAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case CONTEXT_ALARM_SOUND_OFFLINE:
        setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
    }
    // The pending request is cleared here only on the immediate path; the asking paths clear it in
    // their callbacks.
    pendingPermissionRequest = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * One listener serves both buttons and tells them apart by `which`. Back or an outside tap goes
   * to the cancel listener.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener onPermissionReset,
                                    DialogInterface.OnCancelListener onPermissionCancel)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onPermissionReset).setNegativeButton(android.R.string.cancel, onPermissionReset)
        .setOnCancelListener(onPermissionCancel).create().show();
  }

  /**
   * Finishes the assignment after the permission answer, using the track stored in
   * pendingPermissionTrack. The pending fields are cleared for every request code, including codes
   * passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    switch (requestCode) {
      case CONTEXT_RINGTONE_OFFLINE:
        // An empty result array means the request was interrupted, and it is treated as a denial.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case CONTEXT_NOTIFICATION_SOUND_OFFLINE:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case CONTEXT_ALARM_SOUND_OFFLINE:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * Explains the need, then opens the system write-settings screen for this package.
   * onActivityResult picks the request up again.
   */
  private void requestWriteSettings(int permission, int listIndex)
  {
    pendingPermissionRequest = permission;
    pendingPermissionTrack = listIndex;

    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message,
            new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE: {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
          }
          break;

          case DialogInterface.BUTTON_POSITIVE: {
            Intent writeSettingsSetting = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            writeSettingsSetting.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
            startActivityForResult(writeSettingsSetting, REQUEST_WRITE_SETTINGS);
          }
          break;

          default: {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
          }
          break;
        }
      }
    },
            new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
              }
            }
    );
  }

  /**
   * Before Android 6.0 (API 23) no separate grant exists, so writing settings counts as allowed.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Receives live-stream metadata from a listener. The task fields are cleared at once, and the
   * dialog switch is posted to the handler so it runs on the UI thread. The analytics label
   * records whether the URL differed from lastInvalidUrl.
   */
  void updateTrackInfoTask(final AudioItem item, final ShoutcastMetadata metadata)
  {
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(DIALOG_PROGRESS);
          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          if (hasNewStatusText(item.uri)) {
            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
            return;
          }
          Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
        }
      });
    }
  }

  /**
   * False for a null URL and for the URL stored as lastInvalidUrl; any other URL counts as new.
   */
  private boolean hasNewStatusText(String serverUrl)
  {
    return serverUrl != null && !serverUrl.equals(lastInvalidUrl);
  }

  /**
   * Managed dialogs are created once per id and reused. onPrepareDialog runs before each display,
   * and removeDialog discards the cached instance.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id) {

      case DIALOG_TRACK_INFO:
        // Kept in a field because onPrepareDialog and onSaveInstanceState look up views inside it
        // later.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    // The OK button and cancel both clear showingTrackInfo, so a recreated
                    // activity does not reopen the dialog.
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                    showingTrackInfo = false;
                  }
                })
                .create();
        break;

      case DIALOG_PROGRESS:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling the progress dialog stops the fetch and discards the dialog, so the next
            // request creates a fresh one.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_PROGRESS);
            }
          }
        });
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * For DIALOG_TRACK_INFO, copies the trackInfo fields into the view. For DIALOG_PROGRESS, starts
   * the fetch for trackInfoItem, so each display of the progress dialog triggers a new fetch.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {

      // A restored dialog with no model to show is left as it is.
      if (!showingTrackInfo || trackInfoView == null) {
        return;
      }

      TextView textView;

      textView = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
        // A missing or empty title is replaced by the track_has_no_title text.
        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
          textView.setText(trackInfoTitle);
        }
        else textView.setText(getString(R.string.track_has_no_title));
      }

      View heading = trackInfoView.findViewById(R.id.artist_heading);
      View line = trackInfoView.findViewById(R.id.artist_line);
      textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
      // Each optional field shows or hides its heading, divider line and text together. An empty
      // value such as "" hides all three.
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) textView.setVisibility(View.GONE);
      }

      heading = trackInfoView.findViewById(R.id.album_heading);
      line = trackInfoView.findViewById(R.id.album_line);
      textView = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) textView.setVisibility(View.GONE);
      }

      heading = trackInfoView.findViewById(R.id.year_heading);
      line = trackInfoView.findViewById(R.id.year_line);
      textView = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) textView.setVisibility(View.GONE);
      }

      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      line = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) textView.setVisibility(View.GONE);
      }

      heading = trackInfoView.findViewById(R.id.description_heading);
      line = trackInfoView.findViewById(R.id.description_line);
      textView = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoDescription);
          textView.setVisibility(View.VISIBLE);
          // The scroll is posted so it runs after layout, when the text has a height to scroll;
          // scrolling earlier would be limited to 0.
          final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scroll != null) scroll.post(new Runnable()
          {
            @Override
            public void run()
            {
              scroll.scrollTo(0, trackInfoScrollY);
            }
          });
        }
      }
      else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) textView.setVisibility(View.GONE);
      }
    }
    else if (id == DIALOG_PROGRESS) {
      // A null item means nothing can be fetched, so the failure task is posted instead of running
      // now, since onPrepareDialog runs while the dialog is being shown.
      final AudioItem item = trackInfoItem;
      if (item == null) {
        if (handler != null) {
          handler.post(new Audio34177TrackInfoFailedTask(this));
        }
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        return;
      }

      // Live streams go through the metadata fetch for URLs that differ from lastInvalidUrl. A URL
      // equal to it gets empty metadata at once.
      if (item.type.isLiveStream()) {
        if (hasNewStatusText(item.uri)) {
          trackInfoItem = item;
          TrackInfoLoader.ResultListener callback = new Audio34177TrackDownloadListener(this, item);
          MetadataFetchTask remoteTask = new MetadataFetchTask(callback);
          trackInfoTask = remoteTask;

          remoteTask.execute(new String[]{item.uri});
        }
        else updateTrackInfoTask(item, ShoutcastMetadata.empty());
        return;
      }

      // Tracks that are not live streams are read either from app assets or from their remote URI,
      // and both report through InfoCallback.
      trackInfoItem = item;
      InfoCallback callback = new InfoCallback(item);
      if (item.isAsset()) {
        AssetInfoTask assetTask = new AssetInfoTask(callback);
        trackInfoTask = assetTask;
        try
        {
          String folder = playlist != null ? playlist.folder : null;
          // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or empty folder
          // uses the uri alone.
          String path = folder != null && !"".equals(folder) ?
                  folder + "/" + item.uri : item.uri;
          assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
        }
        catch (IOException e)
        {
          e.printStackTrace();
          trackInfoTask = null;
          trackInfoItem = null;
          if (handler != null) {
            handler.post(new Audio34177TrackInfoErrorTask(this, item));
          }
        }
        return;
      }

      RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
      trackInfoTask = remoteTask;

      remoteTask.execute(new String[]{item.uri});
    }
  }

  /**
   * After the system write-settings screen, an assignment still pending continues to the
   * storage-permission step if the grant now exists. Otherwise the pending request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
          requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
        }
      }
      else {
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * A missing TelephonyManager counts as telephony present; only a phone type of NONE counts as
   * absent.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Checks in order that external storage is mounted, that a playlist exists, that the index is
   * valid, that the track is not a live stream, and that telephony exists for ringtones. It then
   * hands the item, its folder and the type to SetRingtoneService. Each failed check shows a
   * toast.
   */
  private void setAsSound(int listIndex, int ringtoneType)
  {
    String storageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(storageState)) {
      if (playlist != null) {
        AudioItem contextItem = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
        if (contextItem != null) {
          if (contextItem.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
          }

          if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
          }

          Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
          setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", contextItem);
          setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(setRingtoneIntent);
        }
        else {
          String errorMessage = getResources().getText(R.string.error_could_not_get_selected_item).toString();
          Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
      else {
        String errorMessage = getResources().getText(R.string.error_no_playlist).toString();
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
      }
    } else {
      String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the alarm, ringtone and notification types are named; any other type throws
   * IllegalArgumentException. setAsSound receives only those three types from the callers here.
   */
  private String getTypeName(int type)
  {
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Builds "title (artist, album, year)" from the non-empty parts and adds the URI for remote
   * tracks. For example, title "Intro", artist "A", no album and year "1999" give "Intro (A,
   * 1999)". Without a title the URI alone is used. The result is always wrapped in the
   * listening_to string.
   */
  private String buildShareText(AudioItem contextTrack)
  {
    String shareText = "";
    String trackTitle;
    if (contextTrack != null
        && contextTrack.title != null && contextTrack.title.length() > 0) {
      String artist = contextTrack.artist;
      String album = contextTrack.album;
      String year = contextTrack.year;
      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasYear = year != null && year.length() > 0;
      trackTitle = contextTrack.title;
      // The parentheses appear only when at least one of artist, album or year is present, and
      // commas go only between parts that are present.
      if (hasArtist || hasAlbum || hasYear) {
        trackTitle = trackTitle + " (";
        if (hasArtist) {
          trackTitle = trackTitle + artist;
          if (hasAlbum) trackTitle = trackTitle + ", " + album;
          if (hasYear) trackTitle = trackTitle + ", " + year;
        } else if (hasAlbum) {
          trackTitle = trackTitle + album;
          if (hasYear) trackTitle = trackTitle + ", " + year;
        } else if (hasYear) {
          trackTitle = trackTitle + year;
        }
        trackTitle = trackTitle + ")";
      }
      shareText = trackTitle;
      if (contextTrack.isRemote()) {
        if (trackTitle.length() > 0) shareText = shareText + " ";
        shareText = shareText + contextTrack.uri;
      }
    }
    else if (contextTrack != null
        && contextTrack.uri != null && contextTrack.uri.length() > 0) {
      shareText = contextTrack.uri;
    }
    shareText = getString(R.string.listening_to, shareText);
    return shareText;
  }

  @Override
  public void onClick(View view)
  {
    if (view != null) {
      switch (view.getId()) {

        // The local playlist is handed to the service on every press, and playback starts at its
        // current index, or at 0 when there is no playlist.
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            startService(playIntent);
            getEventName();
            getString(R.string.Audio34177_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio34177");
          }
          break;

        case R.id.pause:
          if (audioService != null) {
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
          break;

        case R.id.stop:
          if (audioService != null) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
          break;

        // When the service holds this playlist, previous and next go to the service. Otherwise
        // only the local cursor moves and the rows are redrawn, with nothing played.
        case R.id.prev:
          if (isCurrentPlaylistPlaying()) {
            Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(prevIntent);
          }
          else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter parent = recyclerView.getAdapter();
            if (parent != null) parent.notifyDataSetChanged();
          } else {
            String errorMessage = getResources().getText(R.string.error_no_playlist).toString();
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
          }
          break;

        case R.id.next:
          if (isCurrentPlaylistPlaying()) {
            Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(nextIntent);
          }
          else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter parent = recyclerView.getAdapter();
            if (parent != null) parent.notifyDataSetChanged();
          } else {
            String errorMessage = getResources().getText(R.string.error_no_playlist).toString();
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
          }
          break;

        // Toggles between SEQUENTIAL and SHUFFLE and names the new state in a toast.
        case R.id.indicator_shuffle:
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;

        // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
        case R.id.indicator_repeat:
          Playlist.RepeatMode repeatMode = getRepeatMode();
          String message;
          switch (repeatMode) {
            case OFF:
              message = getString(R.string.repeating_current_song);
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
              break;

            case ONE_TRACK:
              message = getString(R.string.repeating_all_songs);
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
              break;

            case ALL_TRACKS:
              message = getString(R.string.repeat_is_off);
              setRepeatMode(Playlist.RepeatMode.OFF, message);
              break;

            default:
              break;
          }
          break;

        default:
          break;
      }
    }
  }

  /**
   * Expands the refresh item's action view as a progress display. Without a menu yet, it records
   * the request for onCreateOptionsMenu instead.
   */
  private void showRefreshAction()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else startProgressWhenReady = true;
  }

  /**
   * Also clears any deferred request, so a later menu creation does not show progress.
   */
  private void hideRefreshAction()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Synchronizes the seek bar, times, title and buttons with the service. The controls are live
   * only while the service holds this playlist; otherwise everything resets to zero and the
   * no_track title, and the rows are redrawn. The seek bar is looked up again on every call.
   */
  private void updateMusicControls()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // The duration becomes the seek bar maximum, so progress and the seek position are both
          // in milliseconds.
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service when the view was dropped, when nothing was shown
          // yet, or when it still shows the no_track text; otherwise the current text is kept.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int currProgress = audioService.getCurrentPosition();
          if (currProgress != -1) {
            seekBar.setProgress(currProgress);
            setCurrentTime(TimeFormatter.format(currProgress));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          // Starts the one-second progress loop. It is posted only while playing, and
          // progressRunnable stops itself once playback ends.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        // Only moves made by the user seek. Progress set by code arrives with fromUser false and
        // is ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null) {
              if (isCurrentPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(formatTime(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        setPlayButtonState(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      setPlayButtonState(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter parent = recyclerView.getAdapter();
      if (parent != null) parent.notifyDataSetChanged();
    }
  }

  /**
   * Asks the manager to load Audio34177_playlist.json if it is no older than maxAgeMillis. The
   * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver start an expansion.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent loadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34177.PlaylistManager.action.LOAD", null,
        this, Audio34177_PlaylistManager.class);
    loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34177_playlist.json");
    loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34177.PlaylistManager.action.SAVE", null,
        this, Audio34177_PlaylistManager.class);
    saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34177_playlist.json");
    // The manager reads the playlist from its static slot, so the slot is set before the service
    // starts.
    Audio34177_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Play and pause are shown alternately. Pause shows only when playback is running and the
   * service holds this playlist.
   */
  private void setPlayButtonState(boolean playing)
  {
    boolean isPlaying = playing && isCurrentPlaylistPlaying();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SHUFFLE keeps the current drawable and tints it with the active color. Every other mode sets
   * the plain drawable with the inactive tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the active tint,
   * while OFF and any other mode use the inactive tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      switch (repeatMode) {
        case OFF:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Empty or null messages show nothing. Otherwise the single reused toast gets the new text and
   * is shown again.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0) {
      if (statusToast == null) {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null) {
        statusToast.setText(message);
        statusToast.show();
      }
    }
  }

  /**
   * The time labels are looked up on first use and then kept, and a missing view is silently
   * skipped.
   */
  private void setTotalTime(String totalTime)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  private void setCurrentTime(String currentTime)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  /**
   * statusText is updated even when the view cannot be found, so the title still survives a save
   * and restore.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void stopBlinking()
  {
    // The view is forced visible, so a blink stopped in its hidden phase does not leave the time
    // invisible.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking()
  {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * This is false when there is no cache service or the key is empty.
   */
  private boolean hasCachedFile(String key)
  {
    // Checks the file at the path the cache service gives for the key, so a record can exist while
    // its file is gone.
    return audioCacheService != null && key != null && key.length() > 0
        && new File(audioCacheService.getPath(key)).exists();
  }

  /**
   * Fills the dialog model from a track and optional stream metadata. With metadata, the song
   * title goes under the track title after two line separators. The stream block lists status
   * (non-zero is online), current and unique listeners, peak, maximum and bitrate, one per line.
   * Artist, album and year are always blank here.
   */
  private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata)
  {
    // Metadata is compared by reference with ShoutcastMetadata.empty(), the value passed for URLs
    // that are not fetched.
    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
      String separator = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      trackInfoShoutcast = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
          .append(separator)
          .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
          .append(separator)
          .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
          .append(separator)
          .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
          .append(separator)
          .append(getString(R.string.metadata_bitrate, metadata.bitrate))
          .toString();
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Formats milliseconds for the time labels through TimeFormatter.
   */
  private static String formatTime(int millis)
  {
    return TimeFormatter.format(millis);
  }

  private void resetSeekBar()
  {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  // hands the new playlist to the service, keeping the service's current track where possible
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.prepare();
        // If the service's list no longer matches the old local playlist and is not the same list
        // as the new one, the service plays something else and is left untouched.
        if (!serviceList.matches(playlist)) {
          if (!serviceList.isSameAs(newPlaylist)) {
            return;
          }
          // The service list's own index is kept while it still points at the item the service is
          // playing. Otherwise the playing item is searched in the new list by identity, then by
          // URI, and -1 results when it is absent.
          int savedIndex = serviceList.getCurrentIndex();
          if (savedIndex == -1 || !AudioItem.areSame(serviceList.getItem(savedIndex), audioService.getCurrentItem())) {
            AudioItem currentSavedItem = audioService.getCurrentItem();
            if (currentSavedItem != null) {
              savedIndex = newPlaylist.indexOf(currentSavedItem);
              if (savedIndex == -1) {
                savedIndex = newPlaylist.indexOfUri(currentSavedItem.uri);
              }
            } else {
              savedIndex = -1;
            }
          }
          // An index of -1 or one out of range leaves the new list's cursor where it was.
          if (newPlaylist.isValidIndex(savedIndex)) {
            newPlaylist.setCurrentIndex(savedIndex);
          }
        }
        // The playback state is copied over so the replaced list reports the same paused or
        // playing state.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  private void updateModeIcons()
  {
    // Both icons are redrawn from the stored modes.
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  @Override
  protected final boolean isRootActivity()
  {
    // This activity always reports itself as not the root activity.
    return false;
  }

  @Override
  protected final String getActivityType()
  {
    return "Audio";
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Receives tag metadata for asset and remote tracks. It clears the fetch fields at once and
   * posts the dialog switch to the UI thread, using the track's own title and description where
   * the tags lack them.
   */
  final class InfoCallback implements MetadataCallback
  {
    private final AudioItem item;

    InfoCallback(AudioItem item)
    {
      this.item = item;
    }

    @Override
    public void onMetadata(final TrackMetadata tags)
    {
      trackInfoTask = null;
      trackInfoItem = null;
      if (handler != null) {
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            removeDialog(DIALOG_PROGRESS);
            // A null tag set or an empty tag title falls back to the playlist item's title. Album,
            // artist and year take whatever the tags hold.
            trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0 ? tags.title : item.title;
            trackInfoAlbum = tags != null ? tags.album : "";
            trackInfoArtist = tags != null ? tags.artist : "";
            trackInfoYear = tags != null ? tags.year : "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
          }
        });
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies the manager's results. LOADED and EXPANDED replace the local playlist while keeping
   * the stored modes and pass it to the service. NOT_LOADED starts an expansion, and ERROR hides
   * progress for failed expansions.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.dalvitix.dev3.englishaudiobible.Audio34177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This check must run before playlist is reassigned, because it asks whether the service
        // still holds the old local playlist. A service with no playlist also counts as holding
        // it.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist savedPlaylist = Audio34177_PlaylistManager.getCurrentPlaylist();
        if (savedPlaylist != null) {
          playlist = savedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIcons();
          // A freshly loaded playlist is saved again, so the file reflects the modes and index
          // just applied.
          savePlaylist();
          // updateService is true only when audioService was non-null in the check above.
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateMusicControls();
          // The time display resumes blinking if the service is paused on the newly adopted list.
          if (audioService != null && isCurrentPlaylistPlaying()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
        return;
      }
      // No saved copy, or one older than the allowed age, is rebuilt from the resource arrays.
      if ("com.dalvitix.dev3.englishaudiobible.Audio34177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        startPlaylistExpand();
        return;
      }
      if ("com.dalvitix.dev3.englishaudiobible.Audio34177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist savedPlaylist = Audio34177_PlaylistManager.getCurrentPlaylist();
        if (savedPlaylist != null) {
          playlist = savedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The expansion already saved the file (SAVE_AFTER_EXPANDING), so this branch skips
          // savePlaylist and only hides the progress display.
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIcons();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        hideRefreshAction();
        return;
      }
      // Only the ERROR action enters. The status extra is parsed with valueOf, and only
      // ERROR_EXPANDING changes the UI.
      if (!"com.dalvitix.dev3.englishaudiobible.Audio34177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.dalvitix.dev3.englishaudiobible.Audio34177.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
          switch (statusCode) {
            case ERROR_SAVING:
              return;

            case ERROR_LOADING:
              return;

            case ERROR_EXPANDING:
              hideRefreshAction();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Mirrors service broadcasts in the controls, ignoring all of them while the service holds a
   * different playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isCurrentPlaylistPlaying()) return;

      if (AUDIO_STATE_CHANGED.equals(action)) {
        String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

        // valueOf throws if the STATE extra is missing or unknown, so the service must always send
        // a PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            setPlayButtonState(true);
            stopBlinking();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;

          case Stopped:
            // A stop clears a real title to "" but leaves the no_track text as it is.
            resetSeekBar();
            setPlayButtonState(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          // Playing runs the full updateMusicControls, which sets the duration and starts the
          // progress loop.
          case Playing:
            updateMusicControls();
            setPlayButtonState(true);
            stopBlinking();
            break;

          case Paused:
            setPlayButtonState(false);
            startBlinking();
            break;

          default:
            break;
        }

        // Every state change redraws the rows, since each row reflects whether it is the playing,
        // paused or stopped track.
        RecyclerView.Adapter parent = recyclerView.getAdapter();
        if (parent != null) parent.notifyDataSetChanged();
      } else if (POSITION_CHANGED.equals(action)) {
        if (seekBar != null) {
          // Seek positions arrive in milliseconds, the same unit as the seek bar.
          int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(formatTime(position));
        }
      } else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
        String track = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track string. New text arriving while the service is
        // stopped blanks a title that shows real text, matching the Stopped handling above.
        if (track != null && track.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            track = "";
          }
        } else {
          track = getString(R.string.no_track);
        }
        setTrackTitle(track);
      } else if (!TRACK_CHANGED.equals(action) && ERROR.equals(action)) {
        String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
   * service is bound.
   */
  private void startPlaylistCacheTask()
  {
    // Without a bound cache service this does nothing; cacheConnection calls it again once binding
    // completes.
    if (audioCacheService != null) {
      if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }

  /**
   * Reconciles each playlist item's cache record with the files on disk and with what the service
   * is playing, on a worker thread. It returns true when any record changed, and onPostExecute
   * then redraws the rows unless the task was cancelled.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio34177 activity;

    @Override
    protected final void onPostExecute(Object resultValue)
    {
      Boolean haveCacheChanged = (Boolean) resultValue;
      // The task is checked for cancellation here as well, since a cancelled task must not redraw
      // a list it no longer belongs to.
      if (!isCancelled() && haveCacheChanged && activity.recyclerView != null) {
        RecyclerView.Adapter parent = activity.recyclerView.getAdapter();
        if (parent != null) parent.notifyDataSetChanged();
      }
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist thePlaylist = activity.playlist;
      boolean result = false;
      if (thePlaylist != null && activity.audioCacheService != null) {
        // Both cache settings are read once, so the whole scan uses the same values.
        boolean keepOffline = CacheSettings.isCacheEnabled();
        boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean sameTracks = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // Without the same playlist in the service, an empty AudioItem stands in for "no current
          // item", so isCurrentFile stays false for every row.
          AudioItem startAudioItem = sameTracks ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          // The loop checks isCancelled on every pass, so cancel(true) from startPlaylistCacheTask
          // or onStop ends the scan early.
          for (int index = 0; index < size && !isCancelled(); index++) {
            AudioItem contextAudioItem = activity.playlist.getItem(index);
            if (contextAudioItem != null) {
              String cacheKey = contextAudioItem.uri;
              boolean isCurrentFile = contextAudioItem.isSameAs(startAudioItem);
              if (activity.audioCacheService.hasEntry(cacheKey)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
                // A record marked cached loses that mark when caching is disabled or its file no
                // longer exists.
                if (cacheItem.cached) {
                  if (!(keepOffline && activity.hasCachedFile(cacheKey))) {
                    activity.audioCacheService.setInCache(cacheKey, false);
                    result = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (keepOffline && activity.hasCachedFile(cacheKey)) {
                    activity.audioCacheService.setInCache(cacheKey, true);
                  }
                  else activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.NONE);
                  result = true;
                }

                // The state is read from the record fetched before the updates above, so those
                // changes do not affect this check.
                CacheItem.CacheState cacheState = cacheItem.state;
                // QUEUED items are downloaded only when automatic download is enabled, and never
                // for live streams or tracks that cannot be downloaded.
                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                  if (contextAudioItem.isDownloadable() && !contextAudioItem.type.isLiveStream()) {
                    activity.audioCacheService.download(contextAudioItem.uri, false);
                  }
                }
                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                    && (!sameTracks || !isCurrentFile)) {
                  activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.STOPPED);
                  result = true;
                }
              }

              // The service's current track takes STREAMING, PLAYING or PAUSED from the service's
              // state. A stopped service leaves its record unchanged and does not count as a
              // change.
              if (sameTracks && isCurrentFile) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.STREAMING);
                  }
                  else activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.PLAYING);
                }
                else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.PAUSED);
                }
                result = true;
              }
            }
          }
        }
        else {
          // With no player service, only the cached-file and DOWNLOADED reconciliation runs;
          // playback states stay untouched.
          int size = activity.playlist.size();
          for (int index = 0; index < size && !isCancelled(); index++) {
            AudioItem contextAudioItem = activity.playlist.getItem(index);
            if (contextAudioItem != null) {
              String cacheKey = contextAudioItem.uri;
              if (activity.audioCacheService.hasEntry(cacheKey)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
                if (cacheItem.cached) {
                  if (keepOffline && activity.hasCachedFile(cacheKey)) {
                    continue;
                  }
                  activity.audioCacheService.setInCache(cacheKey, false);
                }
                else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (keepOffline && activity.hasCachedFile(cacheKey)) {
                    activity.audioCacheService.setInCache(cacheKey, true);
                  }
                  else activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.NONE);
                }
                result = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService cache = activity.audioCacheService;
      }

      // The Boolean result reaches onPostExecute, which decides whether to redraw.
      return new Boolean(result);
    }

    @Override
    protected final void onCancelled()
    {
    }
  }
}
