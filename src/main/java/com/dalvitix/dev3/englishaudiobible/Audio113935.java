/*
 * Runs a screen that lists one fixed audio playlist and controls its playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of the tracks. The list
 * is either built at once from resource arrays or, when it is expandable, loaded from or expanded
 * into a saved JSON file by Audio113935_PlaylistManager, whose answers come back as local
 * broadcasts. onStart binds both services and registers the receivers, and onStop unbinds and
 * unregisters them. When the player connects, its playlist is reconciled with the local one before
 * any queued auto-play runs. Player state, position and now-playing text arrive through
 * AudioServiceReceiver and drive the seek bar, time labels, title and play/pause buttons, while a
 * background CacheSyncTask makes each track's cache entry agree with the files on disk.
 * Context-menu entries cover track info dialogs, sharing, downloads, and setting a track as a
 * ringtone, notification or alarm sound once the needed permissions are granted.
 */
package com.dalvitix.dev3.englishaudiobible;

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

public class Audio113935 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
  /**
   * Background color for the music-controls bar. applyColors sets it whenever it is given a
   * background other than -1.
   */
  private int musicControlsColor;
  private static boolean firstLaunch = true;
  /**
   * Default play mode, read again from PodcastPreferences on every onStart. The player service
   * itself is bound with a fixed PLAYER_TYPE extra.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Index handed to TrackLabels.getLabel to build the fallback share text when no track text is
   * found.
   */
  int currentTrackIndex = -1;
  private Playlist playlist;
  /**
   * Sound type (1 ringtone, 2 notification, 3 alarm) and track index, kept while a permission
   * prompt, a rationale dialog or the system write-settings screen is open, so the result
   * callbacks know what to set. A value of -1 in either means nothing is pending, and the two are
   * reset together after each outcome.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private LocalBroadcastManager broadcastManager;
  private AudioService audioService;
  /**
   * serviceBinding is raised before bindService and serviceBound once onServiceConnected runs.
   * onStart binds only when both are false, so repeated starts don't bind twice. onStop unbinds
   * when either is set, which also covers a bind that has not connected yet.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Last text passed to setTrackTitle. It is saved and restored with the instance state and
   * compared with the no_track string to tell whether a real title is showing.
   */
  private String statusText;
  private Toast toast = null;
  /**
   * Active and inactive tints for the controls. applyThemeColors replaces both, using the toolbar
   * theme or the color given by applyColors, and the shuffle and repeat indicators switch between
   * them by mode.
   */
  private int themeColor = -536870913;
  private int themeColorInactive = -536870913;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Feature switches for the track context menu. The ringtone, notification and alarm entries are
   * added, and their selections acted on, only when the matching flag is true. shareMenuEnabled
   * decides whether the options-menu share action stays.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Flipped by each blinker tick, so the current-time label alternates between visible and
   * invisible while playback is paused.
   */
  private boolean blinkVisible = false;
  /**
   * Set when the refresh spinner is requested before the refresh menu item exists.
   * onCreateOptionsMenu starts the spinner once the item is found, and the flag survives
   * recreation through the saved state.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu. Only the expandable-playlist paths set it, and
   * onCreateOptionsMenu removes the item when it is false.
   */
  private boolean needRefresh;
  private MenuItem refreshMenuItem;
  /**
   * Whether the track list comes from Audio113935_PlaylistManager rather than straight from the
   * resource arrays. It gates the status check in onRestart and the file save in onStop.
   */
  private boolean playlistExpandable;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  /**
   * Background scan that reconciles cache entries with the files on disk. At most one is kept:
   * startPlaylistCacheTask cancels an older scan, and onStop cancels the current one.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Local-broadcast receivers. Each is registered in onStart only while its field is null, then
   * unregistered and nulled in onStop, so each start/stop pair registers it exactly once.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private TrackInfoLoader trackInfoLoader;
  private View trackInfoView;
  /**
   * Track-info dialog state: whether it is showing, its scroll offset, and the text of each
   * section. These fields are written to and read from the instance state, so the dialog returns
   * with the same content after recreation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while the progress dialog (id 3) is up, and the task doing
   * the fetch. showTrackInfo clears both, and cancelling the progress dialog cancels the task.
   */
  AudioItem pendingItem;
  TrackInfoTask pendingTask;
  /**
   * URI compared with each item's URI by isNewHtml. For a live stream, a match skips the metadata
   * fetch. It is volatile, so a write made on another thread is seen by the UI thread's next read.
   */
  volatile String lastBadHtml;
  /**
   * Request to play the first track once both the service and the playlist are available. onCreate
   * clears it, and updatePlaylistView and onServiceConnected consume it.
   */
  private boolean autoPlayPending;
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
   * onServiceConnected or updatePlaylistView first finds both a playlist and a service acts on it
   * and resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Raised in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingConfig;
  /**
   * Shared by every instance of this activity. isHelperEnabled asks it whether the helper is on
   * for this screen.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  /**
   * Created on the thread that constructs the activity, the main thread, so runnables posted from
   * showTrackInfo and onPrepareDialog run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Connection to AudioService. On connect it reconciles the local playlist with the one the
   * service already holds before acting on any queued auto-play, so playback of another list is
   * not cut off.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service. If get() yields null, the null checks below
      // skip the playlist sync and auto-play.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // The controls are refreshed first, so the seek bar, times and buttons match the service
      // before the playlist is touched.
      updateMusicControls();
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
        startBlink();
      if (playlist != null && audioService != null)
      {
        // There are three cases. If the service holds an equivalent non-empty playlist, the
        // activity adopts that instance, so both share one current index. If the service holds
        // none, or an empty one, it is given the local playlist. If it holds a different playlist,
        // that list is left alone and its playback continues.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSameAs(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        // A track from the intent plays only when the service is stopped, or paused on some other
        // playlist; a track already playing, or paused in this playlist, is left as is. Either way
        // the request is consumed. For example, AutoPlayTrack 3 with the service stopped calls
        // playTrack(3).
        if (autoPlayTrack >= 0)
        {
          if (audioService.isStopped() ||
              (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // Brings the shuffle and repeat icons in line with the saved modes once the service is
      // connected.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  /**
   * Connection to AudioCacheService. On connect it selects the shared cache file, merges this
   * activity's own cache file into it, then starts a cache scan, which needs audioCacheService to
   * be set.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadForMerge("Audio113935_cache.dat");
      startPlaylistCacheTask();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // The track-info loader is dropped along with the cache binding.
      trackInfoLoader = null;
    }
  };
  /**
   * Each tick flips the current-time label's visibility. startBlink runs it while paused, and
   * resetBlink stops it on play, stop or reset.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        if (blinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Moves the seek bar and current-time label to the service's position, then reposts itself after
   * 1000 ms for as long as the service reports playing, so one call keeps the display moving until
   * playback stops. A position of -1 shows 0:00. The loop needs both audioService and seekBar, and
   * onStop nulls seekBar, which ends it.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getCurrentPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  @Override
  protected final boolean isHelperEnabled()
  {
    return activityHelper.isEnabled(this, "none");
  }

  @Override
  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio113935_activity_title);
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Inflates the controls bar, wires every control button to onClick, and restores the saved
   * dialog, title and menu state. It then picks the playlist source: a saved file through the
   * playlist manager when the list is expandable, or a list built from resource arrays right away.
   * While the manager is already loading or expanding, no new work starts, because its broadcast
   * will deliver the list.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio113935_activity_title);
    // The controls bar is inflated from a stub in the main layout. If inflation gives no view, the
    // stub is hidden so it takes no space.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    // The buttons are cached in fields because setPlayButtonState toggles them often.
    // setPlayButtonState also looks them up itself while they are still null.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size tells RecyclerView that changes to the items don't change its own dimensions, so
    // it can skip a full relayout on each update.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Becomes true when the saved state shows the track-info dialog was open, or a fetch for it
    // was under way. Either case changes the age limit passed to loadPlaylistFile below.
    boolean trackInfoPending;
    if (bundle != null)
    {
      trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      // The key spelled LastBad7Html must match the one written in onSaveInstanceState.
      lastBadHtml = bundle.getString("LastBad7Html");
      pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
        trackInfoPending = true;
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      // A saved title is put back on the label at once, before the service reconnects.
      statusText = bundle.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefresh = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // Read on every create, including recreation after rotation. onServiceConnected and
      // updatePlaylistView act on it only when the service is stopped, or paused on another list.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // When the manager is idle, the activity decides where the list comes from. When it is busy,
    // its later LOADED or EXPANDED broadcast supplies the list instead.
    if (!Audio113935_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio113935_track_types, R.array.Audio113935_track_files);
      if (playlistExpandable)
      {
        // Keeps the refresh menu item and asks the manager to load the saved list. The usual
        // maximum age passed is 86400000 ms, which is 24 hours.
        needRefresh = true;
        // A restored track-info dialog loads the saved playlist regardless of its age
        loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      }
      else
      {
        // A non-expandable list is built here from the files, titles, descriptions and types
        // arrays. It carries the saved shuffle and repeat modes and the class name as its id, and
        // is shown without going through the manager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio113935/playlist_254216_214224_113935";
        Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio113935_track_files,
            R.array.Audio113935_track_titles, R.array.Audio113935_track_descriptions,
            R.array.Audio113935_track_types);
        tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.id = getClass().getName();
        playlist = tracks.build();
        updatePlaylistView();
      }
    }
    else
    {
      // On a fresh start the flags are computed here; after recreation they already came from the
      // bundle.
      if (bundle == null)
        needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio113935_track_types, R.array.Audio113935_track_files);
      // If an expand is running, the spinner is requested now. startRefreshProgress defers it
      // until the menu exists.
      if (Audio113935_PlaylistManager.isExpanding(this))
        startRefreshProgress();
    }
    // The hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();
    // Passing -1 tells applyThemeColors to take the foreground color from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Tints every control. Play, pause, prev, next, the title and both times get themeColor; shuffle
   * and repeat get the inactive tint until updateModeIndicators picks a tint per mode. A color of
   * -1 means use the toolbar theme's text color; if that theme attribute resolves to 0, the
   * current field value stays.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (theme != 0)
        themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
    }
    else
    {
      themeColor = color;
    }
    // The inactive tint defaults to the active one and is made distinct only when a toolbar theme
    // is found.
    themeColorInactive = themeColor;
    int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (theme != 0)
      themeColorInactive = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), themeColor);
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null)
      play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null)
      pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null)
      title.setTextColor(themeColor);
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null)
      currentTime.setTextColor(themeColor);
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null)
      prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null)
      next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null)
      shuffle.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null)
      repeat.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null)
      totalTime.setTextColor(themeColor);
  }

  @Override
  protected final boolean isRootActivity()
  {
    return false;
  }

  /**
   * A background of -1 leaves the controls bar as it is. The foreground goes to applyThemeColors,
   * where -1 likewise means use the theme.
   */
  @Override
  protected final void applyColors(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      musicControlsColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(musicControlsColor);
    }
    applyThemeColors(foregroundColor);
  }

  @Override
  protected final String getActivityType()
  {
    return "Audio";
  }

  /**
   * Lower-cases the activity type and appends _event, giving audio_event.
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Binds to both services and registers the three local receivers that carry player state,
   * ringtone results and playlist-manager results. onStop undoes each of these, and the null
   * checks let the receivers be registered again on the next start.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    // The cache service is started as well as bound, so a download goes on after onStop
    // unbinds it.
    Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    startService(cacheIntent);
    bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
    // The preferred play mode is read again each time the screen becomes visible.
    playerType = PodcastPreferences.getDefaultPlayMode(this);
    if (!serviceBound && !serviceBinding)
    {
      // Marked before bindService, so a second onStart before onServiceConnected doesn't bind
      // again, and so onStop still unbinds a bind that has not connected.
      serviceBinding = true;
      Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null)
    {
      // Subscribes AudioServiceReceiver to the five player broadcasts: state, now-playing text,
      // position, track change and error.
      IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113935.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113935.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113935.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }
    // Before the player connection exists, this shows the idle state: a disabled seek bar, zero
    // times and the no-track title. onServiceConnected refreshes it later.
    updateMusicControls();
  }

  @Override
  public final void refreshAds()
  {
    super.refreshAds();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * When the screen returns from the background, an expandable list is handled by the manager's
   * status. EXPANDED triggers a new expand, and SAVED reloads the file with the 86400000 ms (24
   * hour) age limit. Ads are refreshed as well, and any other status leaves the list as it is.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio113935_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylistFile(86400000L);
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Saves the list's scroll position and playback state each time the activity leaves the
   * foreground.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaylistState();
    retainingConfig = false;
  }

  /**
   * Releases everything onStart acquired: the cache binding, the cache scan, the player binding
   * and the three receivers. An expandable list is also saved to its file, unless the manager is
   * already saving or expanding.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    unbindService(cacheConnection);
    cacheBound = false;
    if (playlistExpandable && !Audio113935_PlaylistManager.isSavingOrExpanding(this))
      savePlaylistFile();
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || serviceBinding)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // The title view and seek bar are dropped so the next updateMusicControls and setTrackTitle
    // calls look them up again. The null seekBar also ends the progressUpdater loop.
    trackTitleView = null;
    seekBar = null;
    stopRefreshProgress();
  }

  /**
   * Cancels any info fetch and stops the blinker. The service reference is dropped here without
   * unbinding, since onStop has already unbound it.
   */
  @Override
  protected void onDestroy()
  {
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    if (blinker != null)
    {
      blinker.stop();
    }
    super.onDestroy();
  }

  /**
   * Marks that the activity is being recreated for a configuration change; onPause clears the
   * flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track-info dialog and fetch state, the menu flags and the title text under the keys
   * onCreate reads back. The dialog's scroll offset is written only while the dialog is showing
   * and its scroll view exists; otherwise no offset is saved and onCreate reads 0.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (pendingItem != null)
      bundle.putParcelable("GettingTrackInfo", pendingItem);
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", needRefresh);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Asks the playlist manager to rebuild the list from the resource arrays. It hands over a
   * playlist built with only the path, modes and id set, passes the four array ids, and asks for a
   * save to Audio113935_playlist.json afterwards. The outcome arrives as a PLAYLIST_EXPANDED or
   * ERROR broadcast to PlaylistManagerReceiver, which stops the spinner started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113935.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio113935_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio113935/playlist_254216_214224_113935";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    Audio113935_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113935_track_files);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113935_track_titles);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113935_track_descriptions);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113935_track_types);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113935_playlist.json");
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * Shows the current playlist. The adapter is created the first time and given the new list after
   * that; the cache scan is restarted and the list scrolls to the saved row. If a service is
   * known, auto-play is handled next: the intent's track first, otherwise a pending auto-play of
   * track 0, each only when the service is stopped or paused on another playlist.
   */
  private void updatePlaylistView()
  {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio113935));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    startPlaylistCacheTask();
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      // listIndex is the first fully visible row stored by savePlaylistState, or 0 when none was
      // saved.
      int index = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(index);
    }
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // && binds tighter than ||, so this reads as: stopped, or paused with a different
        // playlist.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else
      {
        // With nothing pending, it returns here before the flag reset below.
        if (!autoPlayPending)
          return;
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
          playTrack(0);
      }
      autoPlayPending = false;
    }
  }

  /**
   * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored. Otherwise the track
   * plays and a Play event is recorded.
   */
  @Override
  public final void onTrackClicked(int index)
  {
    if (index < 0)
      return;
    playTrack(index);
    getEventName();
    getString(R.string.Audio113935_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio113935");
  }

  /**
   * Sets the playlist's current index even when nothing can play. Playback starts only when the
   * adapter has an item at that index and the service is known. The service then gets this
   * playlist, its start position is reset, and a play intent with the index is sent. Clearing
   * trackTitleView makes updateMusicControls fetch the now-playing title again. If the connection
   * has dropped, the method binds again and onServiceConnected refreshes the controls.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
      playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
        return;
      }
      updateMusicControls();
    }
  }

  /**
   * Repeat and shuffle modes are stored in this named preferences file, under REPEAT_MODE and
   * PLAYLIST_MODE.
   */
  private SharedPreferences getPlayerPreferences()
  {
    return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service and the local playlist, updates the icon, and saves it so
   * getRepeatMode returns it later. The toast appears only for a non-empty message, so the
   * options-menu path, which passes null, is silent.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Switching to SHUFFLE reorders the local list at once. The service's playlist gets the new mode
   * too, and is shuffled only if there is no local playlist or hasSameOrder says its order differs
   * from the local one. Switching to SEQUENTIAL only changes the mode fields here. The mode is
   * saved under PLAYLIST_MODE and any message is shown as a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist servicePlaylist;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
        servicePlaylist.shuffle();
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Reads the saved name, with OFF's name as the default when none is stored, and converts it with
   * valueOf, which throws on an unknown name. The playlist, service and OFF fallbacks are used
   * only when the preferences object is null. For example, a stored "ONE_TRACK" returns ONE_TRACK.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences preferences = getPlayerPreferences();
    Playlist.RepeatMode repeatMode;
    if (preferences != null)
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    else
      repeatMode = null;
    if (repeatMode == null)
    {
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode, for the shuffle mode stored under PLAYLIST_MODE with SEQUENTIAL
   * as the default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences preferences = getPlayerPreferences();
    Playlist.ShuffleMode shuffleMode;
    if (preferences != null)
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    else
      shuffleMode = null;
    if (shuffleMode == null)
    {
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row in the activity's own preferences, for updatePlaylistView
   * to scroll back to; it is 0 when no row is fully visible, as with an empty list. The playlist's
   * playback state name and current index are stored too. Nothing is saved before the layout
   * manager exists.
   */
  private void savePlaylistState()
  {
    if (layoutManager != null)
    {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION)
        position = 0;
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Inflates the menu and trims it. Share becomes an always-visible action when enabled and is
   * removed otherwise. Refresh stays only when needRefresh is set, and its item is kept so
   * startRefreshProgress and stopRefreshProgress can expand and collapse its action view. A
   * spinner requested before the menu existed is started here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needRefresh)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        startRefreshProgress();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Finishes through the base class's createOptionsMenu with the same inflater.
    return super.createOptionsMenu(menuInflater, menu);
  }

  /**
   * Each time the menu opens, checks the submenu entries that match the saved modes. Any shuffle
   * mode other than SEQUENTIAL checks the on entry, and any repeat mode other than ONE_TRACK or
   * ALL_TRACKS checks off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(itemId);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Items marked handled return true without calling the base class. Anything else, including the
   * two shuffle items, goes on to super.onOptionsItemSelected.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // Saves the scroll position first, then starts a new expand. The spinner runs until the
      // manager answers.
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getString(R.string.Audio113935_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio113935");
        Analytics.trackEvent("Audio", "Refresh", null);
        handled = true;
        break;
      // Repeat changes are applied only when a playlist is loaded; otherwise the item goes to the
      // base class.
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      // Share text is picked in this order: first, the service's now-playing text, unless it is
      // the no-track placeholder, with the URI of a remote current item added after a space. Next,
      // the local playlist's current item through getListeningToText. Last, the listening_to
      // string with TrackLabels' label. The result is sent as plain text through ACTION_SEND.
      case R.id.share:
      {
        String text = "";
        if (audioService != null && audioService.hasTrack())
        {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
            text = getString(R.string.listening_to, nowPlaying);
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote())
          {
            if (text.length() > 0)
              text = text + " ";
            text = text + currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          text = getListeningToText(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
            ? getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      // Stop goes to the service as an intent. With no service known nothing is sent, but the item
      // still counts as handled.
      case R.id.stop:
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * True only when the service is known, a local playlist exists, and isSameAs matches the two
   * lists.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Builds a track's context menu. Each entry's group id names the action and its item id is the
   * track index, which onContextItemSelected decodes. Track info (group 6) needs a non-null item,
   * and ringtone (group 1) also needs a phone-capable device. PlaylistAdapter.addCacheMenuItems
   * adds the cache entries and is told whether this track is the one the service is playing.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index)
  {
    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isPhoneCapable())
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      if (notificationEnabled)
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled)
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      PlaylistAdapter.addCacheMenuItems(menu, index, item, audioCacheService, audioService, isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index));
      if (shareEnabled)
        menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Decodes a context-menu entry: the item id is the track index and the group id selects the
   * action. Every group listed here returns true. An item id of -1, or an unknown group, goes to
   * the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    if (itemId != -1)
    {
      int groupId = menuItem.getGroupId();
      if (groupId != 6)
      {
        Intent shareIntent = null;
        boolean changed = false;
        switch (groupId)
        {
          // Groups 1 to 3 first need permission to write system settings. Without it, an
          // explanation dialog leads to the system screen, and onActivityResult resumes with the
          // stored request.
          case 1:
            if (ringtoneEnabled)
            {
              if (canWriteSettings())
              {
                setSoundWithPermission(1, itemId);
                break;
              }
              requestWriteSettingsPermission(1, itemId);
            }
            break;
          case 2:
            if (notificationEnabled)
            {
              if (canWriteSettings())
              {
                setSoundWithPermission(2, itemId);
                break;
              }
              requestWriteSettingsPermission(2, itemId);
            }
            break;
          case 3:
            if (alarmEnabled)
            {
              if (canWriteSettings())
              {
                setSoundWithPermission(3, itemId);
                break;
              }
              requestWriteSettingsPermission(3, itemId);
            }
            break;
          // Shares one track's listening text. When that text is empty, it uses the same
          // TrackLabels fallback as the options-menu share.
          case 4:
            if (shareEnabled)
            {
              if (playlist != null)
              {
                AudioItem item = playlist.getItem(itemId);
                if (item != null)
                {
                  String text = getListeningToText(item);
                  String shareText = text.length() == 0
                      ? getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex)) : text;
                  shareIntent = new Intent("android.intent.action.SEND");
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                }
                else
                {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              }
              else
              {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (shareIntent != null)
                startActivity(shareIntent);
            }
            break;
          // Downloads the track and has it played when done. The play request is wrapped in an
          // immutable PendingIntent for AudioService. It carries the playlist id, the manager
          // prefix, the title, and a second PendingIntent that reloads the saved playlist file.
          // Each PendingIntent gets a fresh request code from RequestCodes.next, since
          // PendingIntent matching ignores extras and requests for different tracks would
          // otherwise match.
          case 11:
            if (playlist != null)
            {
              AudioItem item = playlist.getItem(itemId);
              if (item != null && item.isDownloadable() && !item.type.isLiveStream())
              {
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = playlist;
                String title = item.title;
                Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null)
                  playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio113935_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                  playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                Intent loadIntent = Audio113935_PlaylistManager.createLoadIntent(this, "Audio113935_playlist.json");
                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                if (service != null)
                {
                  // With the cache service bound, the download starts directly. Otherwise the same
                  // request goes to the service as a DOWNLOAD intent with the autoplay extras.
                  if (audioCacheService != null)
                  {
                    audioCacheService.startDownload(item.uri, false, true, service);
                  }
                  else
                  {
                    Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", service);
                    startService(downloadIntent);
                  }
                  getEventName();
                  getString(R.string.Audio113935_activity_title);
                  Analytics.trackEvent("Audio", "Play", "Audio113935");
                }
                else
                {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
            break;
          // Downloads without playing. Live streams and items that can't be downloaded are skipped
          // with no message.
          case 12:
            if (playlist != null)
            {
              AudioItem item = playlist.getItem(itemId);
              if (item != null && item.isDownloadable() && !item.type.isLiveStream())
              {
                if (audioCacheService != null)
                {
                  audioCacheService.download(item.uri, false);
                }
                else
                {
                  Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                  downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                }
              }
            }
            break;
          // Cancelling needs the bound cache service; without it this selection does nothing.
          case 13:
            if (playlist != null && audioCacheService != null)
            {
              AudioItem item = playlist.getItem(itemId);
              if (item != null)
                audioCacheService.cancelDownload(item.uri);
            }
            break;
          // Groups 14 and 15 both play the chosen track and record a Play event.
          case 14:
            playTrack(itemId);
            getEventName();
            getString(R.string.Audio113935_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio113935");
            break;
          case 15:
            playTrack(itemId);
            getEventName();
            getString(R.string.Audio113935_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio113935");
            break;
          // Pause and stop are sent only when the chosen track is the current one in the playlist
          // the service is playing.
          case 16:
            if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
          case 17:
            if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
          // Resets the saved play position to 0. For the service's current track it also seeks
          // playback to 0; for other tracks only the cache record changes, and only if the cache
          // service is bound. The list is redrawn only when something changed.
          case 18:
            if (audioService != null && playlist != null)
            {
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
              {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                audioService.seekTo(0);
                if (audioCacheService != null)
                  audioCacheService.setProgress(playlist.getUri(itemId), 0);
                changed = true;
              }
              else if (audioCacheService != null)
              {
                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                changed = true;
              }
              if (changed)
              {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                  adapter.notifyDataSetChanged();
              }
            }
            break;
          // Deletes the cached copy, directly through the bound service or with a DELETE intent
          // when it is unbound.
          case 19:
            if (playlist != null)
            {
              AudioItem item = playlist.getItem(itemId);
              if (item != null)
              {
                if (audioCacheService != null)
                {
                  audioCacheService.deleteCachedFile(item.uri);
                }
                else
                {
                  Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                  startService(deleteIntent);
                }
              }
            }
            break;
          default:
            return super.onContextItemSelected(menuItem);
        }
      }
      else if (playlist != null)
      {
        // Info for one track. pendingItem is set before showDialog(3) because onPrepareDialog
        // reads it to start the fetch.
        AudioItem item = playlist.getItem(itemId);
        if (item != null)
        {
          item.type.isLiveStream();
          pendingItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }

  /**
   * Second permission step for setting a sound: write access to external storage. With access
   * granted, the sound is set at once and the pending request cleared. Without it, the request is
   * stored and either a rationale dialog is shown first or the permission is requested directly.
   * The sound type (1, 2 or 3) is used as the request code so onRequestPermissionsResult can map
   * it back.
   */
  private void setSoundWithPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // Uses the stored code, because this callback runs after the enclosing method has
                // returned.
                ActivityCompat.requestPermissions(Audio113935.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                return;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                return;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    switch (requestCode)
    {
      case 1:
        setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons share one click listener, which tells them apart by its which argument.
    // Dismissing with back or an outside touch goes to the cancel listener instead.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Request codes 1, 2 and 3 are the sound types from setSoundWithPermission, and the sound is set
   * only when the first result is granted. The pending request is cleared after every result,
   * including codes passed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * First permission step. It explains the need and, on OK, opens the system screen that lets this
   * package write settings, with request code 50 so onActivityResult can continue. Any other
   * button, or a cancel, drops the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
            startActivityForResult(intent, 50);
            return;
          }
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            return;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Before Android 6.0 (API 23) the write-settings permission is granted at install time, so it
   * counts as held.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Shows the info dialog for an item. The UI work is posted to the main-thread handler, so
   * callers on any thread can use it. It clears the pending fetch, removes the progress dialog,
   * fills the info fields from the item and metadata, resets the scroll offset and shows dialog 2.
   * The analytics label records whether the item's URI differs from lastBadHtml.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
  {
    pendingTask = null;
    pendingItem = null;
    if (handler != null)
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          if (isNewHtml(item.uri))
          {
            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
            return;
          }
          Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
        }
      });
  }

  /**
   * A null URI counts as not new, and so does one equal to lastBadHtml. A null lastBadHtml makes
   * every non-null URI new.
   */
  private boolean isNewHtml(String uri)
  {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * Dialog 2 shows track info. Its inflated view is kept in trackInfoView, which onPrepareDialog
   * fills and onSaveInstanceState reads the scroll position from; closing it by OK or cancel
   * clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog, and cancelling it
   * aborts the fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            if (pendingTask != null)
            {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Runs each time a managed dialog is shown. For the info dialog it fills each section from the
   * fields, hiding a section's heading, line and text when its field is null or empty. For the
   * progress dialog it starts the fetch for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            titleText.setText(trackInfoTitle);
          else
            titleText.setText(getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // setTrackInfo stores empty strings for artist, album and year, so after a fresh fetch
        // those three sections are hidden. Values restored from the bundle can still show them.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the dialog has laid out its content; before
            // layout there is no height to scroll through.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
        return;
      }
    }
    else if (id == 3)
    {
      // Picks the fetch by item kind. A live stream whose URI differs from lastBadHtml gets a
      // stream metadata fetch; other live streams show at once with empty metadata. Asset items
      // are opened from the app's assets under the playlist folder, and anything else is fetched
      // from its URI.
      final AudioItem item = pendingItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          if (isNewHtml(item.uri))
          {
            pendingItem = item;
            TrackInfoLoader.ResultListener listener = new Audio113935TrackDownloadListener(this, item);
            MetadataFetchTask task = new MetadataFetchTask(listener);
            pendingTask = task;
            task.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, ShoutcastMetadata.empty());
          return;
        }
        pendingItem = item;
        MetadataCallback listener = new Audio113935TrackInfoCallback(this, item);
        if (item.isAsset())
        {
          AssetInfoTask task = new AssetInfoTask(listener);
          pendingTask = task;
          try
          {
            String uri = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // For folder "audio" and URI "track1.mp3" the asset path is "audio/track1.mp3". A null
            // or empty folder leaves the URI as the path.
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // An asset that can't be opened still gets a dialog, built from the item alone with
            // empty metadata.
            e.printStackTrace();
            pendingTask = null;
            pendingItem = null;
            if (handler != null)
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  showTrackInfo(item, ShoutcastMetadata.empty());
                }
              });
            return;
          }
        }
        RemoteInfoTask task = new RemoteInfoTask(listener);
        pendingTask = task;
        task.execute(new String[] { item.uri });
        return;
      }
      // With no item to describe, the progress dialog is removed and a toast says so.
      if (handler != null)
        handler.post(new Audio113935TrackInfoFailedTask(this));
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  /**
   * Request code 50 returns from the write-settings screen. If the permission is now held and a
   * request is stored, it moves on to the storage-permission step; otherwise the stored request is
   * dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
          setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * A device with no telephony manager is treated as phone-capable. Otherwise it needs a phone
   * type other than PHONE_TYPE_NONE.
   */
  private boolean isPhoneCapable()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream and, for a ringtone, that the device is phone-capable. Each failed
   * check shows a toast naming the problem. When all pass, SetRingtoneService gets the item, the
   * playlist folder and the RingtoneManager type.
   */
  private void setSound(int index, int soundType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(index))
          item = playlist.getItem(index);
        else
          item = null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Maps a RingtoneManager type to its display name. Any type other than alarm, ringtone or
   * notification throws IllegalArgumentException.
   */
  private String getSoundName(int soundType)
  {
    if (soundType != RingtoneManager.TYPE_ALARM)
    {
      switch (soundType)
      {
        case RingtoneManager.TYPE_RINGTONE:
          return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
          return getString(R.string.notification_sound);
        default:
          throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }
    return getString(R.string.alarm_sound);
  }

  /**
   * Builds the listening text for one item. With a title, any non-empty artist, album and year
   * follow in parentheses, separated by commas: title "Psalm 23", artist "Reader", album "Vol 2"
   * and no year give "Psalm 23 (Reader, Vol 2)". A remote item then gets a space and its URI. With
   * no title the URI alone is used, and with neither an empty string. The result is formatted into
   * listening_to.
   */
  private String getListeningToText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (hasYear)
          {
            details = details + year;
          }
          title = details + ")";
        }
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
          text = item.uri;
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Dispatches the control buttons. Play hands the playlist to the service and plays its current
   * index, or 0 without a playlist. Prev and next go to the service when it is playing this
   * playlist; otherwise they only move the local playlist's position and redraw the list. Shuffle
   * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getString(R.string.Audio113935_activity_title);
          Analytics.trackEvent("Audio", "Play", "Audio113935");
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      else if (id == R.id.prev)
      {
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            return;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            return;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Before the options menu exists there is no item to expand, so the request is kept in
   * startProgressWhenReady and onCreateOptionsMenu starts it.
   */
  private void startRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
      return;
    }
    startProgressWhenReady = true;
  }

  /**
   * Collapses the spinner if its item exists and drops any deferred start request.
   */
  private void stopRefreshProgress()
  {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    startProgressWhenReady = false;
  }

  /**
   * Redraws the controls from the service. They are active only while the service plays this
   * activity's playlist: the seek bar takes the duration as its maximum, the position and times
   * are shown (-1 shows 0:00), the title is refreshed when needed, and the progress loop starts if
   * playing. Otherwise everything resets to a disabled, zeroed, no-track state and the list is
   * redrawn.
   */
  private void updateMusicControls()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when the label was reset, nothing has been shown yet, or it
          // still reads no_track, so other text already on the label, such as an error message,
          // stays.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());
          int position = audioService.getCurrentPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1)
            setTotalTime(TimeFormatter.format(duration));
          else
            setTotalTime("0:00");
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
        else
        {
          seekBar.setProgress(0);
        }
        // A drag by the user seeks the service only while it plays this playlist; the time label
        // follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null)
            {
              if (isPlayingCurrentPlaylist())
                audioService.seekTo(progress);
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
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
      resetBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  /**
   * Asks the manager to load Audio113935_playlist.json with the given maximum age in milliseconds.
   * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second leads to
   * expandPlaylist.
   */
  private void loadPlaylistFile(long maxAgeMillis)
  {
    Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113935.PlaylistManager.action.LOAD", null, this, Audio113935_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113935_playlist.json");
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The playlist is handed over through the manager's static setter before the SAVE request,
   * because the intent carries only the file name.
   */
  private void savePlaylistFile()
  {
    Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113935.PlaylistManager.action.SAVE", null, this, Audio113935_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113935_playlist.json");
    Audio113935_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * When both buttons exist, exactly one of them is visible. Pause shows only when playing is true
   * and the service is on this playlist.
   */
  private void setPlayButtonState(boolean playing)
  {
    boolean showPause = playing && isPlayingCurrentPlaylist();
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
    {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * SEQUENTIAL, and any mode not listed, shows the shuffle icon in the inactive tint. SHUFFLE only
   * switches the tint to the active color and keeps the current drawable.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      switch (shuffleMode)
      {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
          return;
        case SHUFFLE:
          button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          return;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * OFF and unlisted modes show the plain repeat icon in the inactive tint, ONE_TRACK shows the
   * repeat-one icon in the active tint, and ALL_TRACKS shows the plain icon. For ALL_TRACKS the
   * second setColorFilter call replaces the first, so the tint is themeColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      switch (repeatMode)
      {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
          return;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          return;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          return;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void showToast(String message)
  {
    // Null or empty messages show nothing, which is how mode changes made from the options menu
    // stay silent.
    if (message != null && message.length() > 0)
    {
      // One toast is reused, so quick taps replace its text instead of queueing new toasts.
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Both time labels are looked up once and cached. Unlike the title view, onStop does not clear
   * them.
   */
  private void setTotalTime(String time)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(time);
  }

  private void setCurrentTime(String time)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(time);
  }

  /**
   * statusText is updated even when the label is missing, so the text is still saved with the
   * instance state.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  /**
   * Stops blinking and leaves the time label visible. It acts only once the label has been looked
   * up.
   */
  private void resetBlink()
  {
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A URI counts as cached when a file exists at the path the service gives for it. The cache scan
   * calls this from its background thread.
   */
  private boolean isCachedFileAvailable(String filename)
  {
    return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getPath(filename)).exists();
  }

  /**
   * Fills the info fields. With real metadata, a non-empty song title is added after two line
   * separators, so "Station" and "Song" give "Station", a blank line, then "Song". A five-line
   * summary is also built: status (online when status is not 0), current and unique listeners,
   * peak, maximum and bitrate. Without metadata only the item title is used. Artist, album and
   * year are cleared, and the description comes from the item.
   */
  private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata)
  {
    if (metadata != null && metadata != ShoutcastMetadata.empty())
    {
      String separator = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0)
        trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
      else
        trackInfoTitle = item.title;
      trackInfoShoutcast = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Zeroes the seek bar, looking it up first if onStop cleared it, and resets the time label.
   */
  private void resetSeekBar()
  {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  private void startBlink()
  {
    if (blinker != null)
      blinker.start();
  }

  // Carries the service's current track over into a newly loaded copy of the playlist
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // When the service's list doesn't match the current local one but is the same list as the
        // new one, the service's current track is found in the new copy. Its own index is kept if
        // it still points at the service's current item; otherwise the item is looked up in the
        // new list by item, then by URI, giving -1 when not found. For example, an item at index 4
        // before a reload that now sits at 6 moves the new list's index to 6.
        if (!servicePlaylist.matches(playlist))
        {
          // A service playing some other playlist is left untouched and keeps that list.
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new list takes the service's playback state, and the service is switched to it with
        // its start position reset.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Reads the saved modes and updates both icons.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Applies the manager's results. LOADED and EXPANDED replace the local playlist with the
   * manager's current one, reapply the saved modes, carry the service's position into it and
   * redraw. LOADED also saves the list and refreshes the controls, while EXPANDED stops the
   * spinner. NOT_LOADED starts an expand, and ERROR with ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.dalvitix.dev3.englishaudiobible.Audio113935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = true;
      if (loaded)
      {
        // The service is switched to the new list only when it is known and holds either no
        // playlist or an equivalent one; a service playing another list keeps it. && binds tighter
        // than ||.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
          updateService = false;
        // The saved modes are read before the playlist is replaced and are then applied to it, so
        // the user's choices carry across a reload.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio113935_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updatePlaylistView();
          updateModeIndicators();
          savePlaylistFile();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateMusicControls();
          // A paused track in this playlist restarts the blinking time label after the reload.
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            startBlink();
        }
        return;
      }
      if ("com.dalvitix.dev3.englishaudiobible.Audio113935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.dalvitix.dev3.englishaudiobible.Audio113935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
          updateService = false;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio113935_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updatePlaylistView();
          updateModeIndicators();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshProgress();
        return;
      }
      // The first test only rules out SAVED, so this branch runs for ERROR. Only ERROR_EXPANDING
      // stops the spinner. A missing status does nothing, and an unknown one makes valueOf throw.
      if (!"com.dalvitix.dev3.englishaudiobible.Audio113935.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.dalvitix.dev3.englishaudiobible.Audio113935.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
            case ERROR_SAVING:
              return;
            case ERROR_LOADING:
              return;
            case ERROR_EXPANDING:
              stopRefreshProgress();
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
   * Applies player broadcasts, but only while the service plays this activity's playlist;
   * otherwise they are dropped. State changes set the title, buttons, seek bar and blinking, and
   * redraw the list so the rows show the new state. Position updates move the seek bar, text
   * changes set the title, and errors show their message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist())
        return;
      if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
        // The state extra is converted with valueOf, which throws if it is missing or unknown.
        switch (AudioService.PlaybackState.valueOf(state))
        {
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            setPlayButtonState(true);
            resetBlink();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetSeekBar();
            setPlayButtonState(false);
            resetBlink();
            // On stop, a real title is blanked; the no-track text stays.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;
          case Playing:
            updateMusicControls();
            setPlayButtonState(true);
            resetBlink();
            break;
          case Paused:
            setPlayButtonState(false);
            startBlink();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes the no_track string. While stopped, new text is replaced
        // by an empty title if a real title was already showing, matching the Stopped handling
        // above.
        if (text != null && text.length() != 0)
        {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track)))
            text = "";
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      // TRACK_CHANGED passes the first test and ends here with no action; only ERROR shows its
      // message.
      if (!"com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)
          && "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
        if (message != null)
          setTrackTitle(message);
      }
    }
  }

  /**
   * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
   * service is bound.
   */
  private void startPlaylistCacheTask() {
      if (audioCacheService != null) {
          // A running scan is cancelled before the new one starts. cancel(true) also interrupts
          // it, and its loop checks isCancelled between tracks.
          if (cacheSyncTask != null) {
              cacheSyncTask.cancel(true);
          }
          cacheSyncTask = new CacheSyncTask();
          // The activity reference must be set before execute, because doInBackground reads the
          // playlist and both services through it.
          cacheSyncTask.activity = this;
          cacheSyncTask.execute();
      }
  }

  /**
   * Walks the playlist off the UI thread and makes each track's cache entry agree with the files
   * on disk and with what the player is doing. It returns whether any entry changed. onPostExecute
   * redraws the list only in that case, and only if the task was not cancelled.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio113935 activity;

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null)
      {
        // The cache settings are read once per scan, so every track is judged by the same values.
        boolean cachingEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          // The player's current item is used only when the service plays this playlist; otherwise
          // each track is compared with AudioItem.empty().
          boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.audioCacheService.hasEntry(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // A cached entry whose file is gone, or seen while caching is off, is marked not
                // cached. A DOWNLOADED entry not yet marked cached becomes cached if its file
                // exists and caching is on; otherwise it drops back to NONE.
                if (cacheItem.cached)
                {
                  if (!(cachingEnabled && activity.isCachedFileAvailable(uri)))
                  {
                    activity.audioCacheService.setInCache(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (cachingEnabled && activity.isCachedFileAvailable(uri))
                    activity.audioCacheService.setInCache(uri, true);
                  else
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, QUEUED tracks that can be downloaded and are not live
                // streams are downloaded now.
                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                    activity.audioCacheService.download(item.uri, false);
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent))
                {
                  // An entry still marked PLAYING or STREAMING for a track that is no longer the
                  // service's current one is set to STOPPED.
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's entry mirrors the player: STREAMING or PLAYING while playing,
              // PAUSED while paused. When it is neither, continue skips the change mark.
              if (playingThisPlaylist && isCurrent)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                  else
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                }
                else
                {
                  if (!activity.audioService.isPaused())
                    continue;
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the player service, only the disk reconciliation runs. Entries that already
          // agree reach continue and don't count as changes.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.audioCacheService.hasEntry(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.cached)
                {
                  if (cachingEnabled && activity.isCachedFileAvailable(uri))
                    continue;
                  activity.audioCacheService.setInCache(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (cachingEnabled && activity.isCachedFileAvailable(uri))
                    activity.audioCacheService.setInCache(uri, true);
                  else
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }
      // Boxed result read back by onPostExecute. It is false when there was no playlist or no
      // cache service.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }
  }
}
