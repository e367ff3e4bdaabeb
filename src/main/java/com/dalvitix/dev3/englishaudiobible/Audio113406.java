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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio113406
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
  private static boolean firstLaunch = true;
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

  int currentTrackIndex = -1;
  private int pendingPermissionType = -1;
  private int pendingPermissionItemId = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;
  private boolean blinkToggle = false;
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  private int autoPlayTrack = -1;
  private int controlsBackgroundColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheUpdateTask cacheUpdateTask;

  /**
   * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
   * service is bound.
   */
  private void startPlaylistCacheTask() {
    if (audioCacheService != null) {
      if (cacheUpdateTask != null) {
        cacheUpdateTask.cancel(true);
      }
      cacheUpdateTask = new CacheUpdateTask();
      cacheUpdateTask.activity = this;
      cacheUpdateTask.execute();
    }
  }
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem gettingTrackInfo;
  TrackInfoTask loaderTask;
  /**
   * Written by the metadata listener and read elsewhere; volatile makes the write visible to the
   * next read on any thread.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  private boolean pendingScroll;
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private TrackInfoLoader cacheHelper;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      // The service comes through the binder's reference and may be null; every use below checks
      // for that.
      Audio113406.this.audioService = ((AudioService)((ServiceBinder)paramAnonymousIBinder).serviceRef.get());
      Audio113406.this.serviceBound = true;
      Audio113406.this.refreshPlayerUi();

      // Reconnecting while the service is paused on this playlist restarts the blinking time
      // label, as the Paused broadcast does.
      if ((Audio113406.this.audioService != null) && (Audio113406.this.isPlayingPlaylist()) && (Audio113406.this.audioService.getState() == AudioService.PlaybackState.Paused))
      {
        if (Audio113406.this.blinkTimer != null) {
          Audio113406.this.blinkTimer.start();
        }
      }

      if ((Audio113406.this.playlist != null) && (Audio113406.this.audioService != null))
      {
        Playlist localPlaylist = Audio113406.this.audioService.getPlaylist();
        // A service without tracks takes this activity's playlist, with retries reset and
        // auto-resume switched off.
        if ((localPlaylist == null) || (localPlaylist.size() == 0))
        {
          Audio113406.this.audioService.setPlaylist(Audio113406.this.playlist);
          Audio113406.this.audioService.startPosition = 0;
          Audio113406.this.audioService.setAutoResume(false);
        }
        else if (Audio113406.this.playlist.isSameAs(localPlaylist))
        {
          Audio113406.this.playlist = localPlaylist;
          Audio113406.this.audioService.startPosition = 0;
          Audio113406.this.audioService.setAutoResume(false);

          PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Audio113406.this.recyclerView.getAdapter();
          if (localPlaylistAdapter != null) {
            localPlaylistAdapter.setPlaylist(localPlaylist);
          }
        }

        // A track requested by the launching intent wins over pendingScroll. Both flags are
        // cleared after playing, so a later reconnect does not start it again.
        if (Audio113406.this.autoPlayTrack >= 0) {
          if (Audio113406.this.audioService.isStopped() ||
              (Audio113406.this.audioService.isPaused() && !Audio113406.this.playlist.isSameAs(Audio113406.this.audioService.getPlaylist()))) {
            Audio113406.this.playTrack(Audio113406.this.autoPlayTrack);
          }
          Audio113406.this.autoPlayTrack = -1;
          Audio113406.this.pendingScroll = false;
        } else if (Audio113406.this.pendingScroll) {
          Audio113406.this.playTrack(0);
          Audio113406.this.pendingScroll = false;
        }
      }

      // Run on every connect so the shuffle and repeat indicators match the stored modes.
      Audio113406.this.updateShuffleIcon(Audio113406.this.getPlaylistMode());
      Audio113406.this.updateRepeatIcon(Audio113406.this.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      Audio113406.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
      Audio113406.this.audioCacheService = (AudioCacheService)((ServiceBinder)paramAnonymousIBinder).serviceRef.get();
      Audio113406.this.cacheServiceBound = true;
      // Fixed names; changing either makes the cache service use a different index file.
      Audio113406.this.audioCacheService.selectCache("audio_cache.dat");
      Audio113406.this.audioCacheService.loadForMerge("Audio113406_cache.dat");
      startPlaylistCacheTask();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      Audio113406.this.cacheServiceBound = false;
      Audio113406.this.cacheHelper = null;
    }
  };
  /**
   * Each tick flips the elapsed-time label between visible and invisible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run() {
      if (Audio113406.this.currentTimeView != null) {
        if (Audio113406.this.blinkToggle) {
          Audio113406.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio113406.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Audio113406.this.blinkToggle = (!Audio113406.this.blinkToggle);
      }
    }
  });
  // Updates the seek bar and elapsed time once a second while playing
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run() {
      if (Audio113406.this.audioService != null) {
        if (Audio113406.this.seekBar != null) {
          int k = Audio113406.this.audioService.getCurrentPosition();
          // A position of -1 means none is known, and the label shows 0:00.
          if (k != -1) {
            Audio113406.this.seekBar.setProgress(k);
            Audio113406.this.setCurrentTime(TimeFormatter.format(k));
          } else {
            Audio113406.this.seekBar.setProgress(k);
            Audio113406.this.setCurrentTime("0:00");
          }
          // Reschedules only while playing, so pausing or stopping ends the loop without a cancel.
          if (Audio113406.this.audioService.isPlaying()) {
            Audio113406.this.seekBar.postDelayed(Audio113406.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  @Override
  protected final boolean isRootActivity()
  {
    return false;
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  protected final boolean isHelperEnabled() {
    return activityHelper.isEnabled(this, "none");
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio113406_activity_title);
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected final void applyColors(int paramInt1, int paramInt2) {
    // -1 leaves the controls background as it is; the foreground colour is always reapplied.
    if (paramInt1 != -1) {
      controlsBackgroundColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyThemeColors(paramInt2);
  }

  private static String getEventKey() {
    // Yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio113406_activity_title);

    // music_controls is inflated once here; inflating the same stub again would throw, because it
    // is no longer in the hierarchy.
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null) {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated layout keeps the id its own root declares.
      localViewStub.setInflatedId(-1);

      View localView = localViewStub.inflate();
      if (localView == null) {
        localViewStub.setVisibility(View.GONE);
      }
    }

    // Buttons are cached in fields; setPlayButtonVisible looks them up the same way while they are
    // still null.
    if (playButton == null)
    {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    ImageButton localImageButton = (ImageButton)findViewById(R.id.prev);
    if (localImageButton != null)
    {
      localImageButton.setOnClickListener(this);
    }

    localImageButton = (ImageButton)findViewById(R.id.next);
    if (localImageButton != null)
    {
      localImageButton.setOnClickListener(this);
    }

    localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
    {
      localImageButton.setOnClickListener(this);
    }

    localImageButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (localImageButton != null)
    {
      localImageButton.setOnClickListener(this);
    }

    // recycler must exist in audio_main; unlike the other views it is not null-checked.
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean bool;
    if (paramBundle != null) {
      bool = paramBundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = bool;
      // The last stream URI that gave no metadata survives rotation, so it is not fetched again.
      lastBadHtml = paramBundle.getString("LastBad7Html");
      gettingTrackInfo = (AudioItem)paramBundle.getParcelable("GettingTrackInfo");
      // bool ends up true when track info was on screen or still being fetched.
      if (gettingTrackInfo != null)
      {
        bool = true;
      }
      trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      trackInfoYear = paramBundle.getString("TrackInfoYear");
      trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      trackInfoDescription = paramBundle.getString("TrackInfoDescription");

      // 0 when the dialog was closed at save time, since the scroll position is stored only while
      // it is shown.
      trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);

      statusText = paramBundle.getString("StatusText");
      if (statusText != null)
      {
        setStatusText(statusText);
      }
      // Spinner and refresh-action flags survive rotation so the menu can be rebuilt in the same
      // state.
      startProgressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    } else {
      bool = false;
    }

    Intent localIntent = getIntent();
    if (localIntent != null) {
      // -1 means no track was requested. A valid index is played once, when the service connects
      // or the adapter is filled.
      autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }

    pendingScroll = false;

    // When the playlist manager is idle the playlist is built now. Otherwise a load or expansion
    // is already running, and its broadcast supplies the playlist.
    if (!Audio113406_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio113406_track_types, R.array.Audio113406_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // 86400000 ms is 24 h (24 × 60 × 60 × 1000), the maximum age of the saved playlist file. A
        // maximum age of 0 is passed when track info is showing or being fetched.
        loadPlaylist(!this.showingTrackInfo && !bool ? 86400000L : 0L);
      }
      else
      {
        // A non-expandable playlist comes straight from the resource arrays, with the same path
        // and id as in expandPlaylist.
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.path = "Audio113406/playlist_254216_214224_113406";

        localPlaylistExpander = localPlaylistExpander.addTracks(this, R.array.Audio113406_track_files, R.array.Audio113406_track_titles, R.array.Audio113406_track_descriptions, R.array.Audio113406_track_types);

        // Stored modes are set before build so the playlist starts in them.
        localPlaylistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        localPlaylistExpander.shuffleMode = getPlaylistMode();
        localPlaylistExpander.repeatMode = getRepeatMode();
        localPlaylistExpander.id = getClass().getName();

        playlist = localPlaylistExpander.build();
        updateAdapter();
      }
    } else {
      // With no saved state the expandable flag is recomputed; after a restart it came from the
      // bundle.
      if (paramBundle == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio113406_track_types, R.array.Audio113406_track_files);
        needRefreshAction = this.playlistExpandable;
      }
      // Shows the spinner for a running expansion. Before the menu exists, startRefreshing defers
      // it.
      if (Audio113406_PlaylistManager.isExpanding(this))
      {
        startRefreshing();
      }
    }

    // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys set media volume on this screen.
    setVolumeControlStream(3);

    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // "window" is Context.WINDOW_SERVICE; lastRotation stays -1 when no display is returned.
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) {
      lastRotation = localDisplay.getRotation();
    }
    // -1 makes applyThemeColors take the colours from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Colours the player controls. -1 takes the foreground colour from the toolbar theme; any other
   * value is the primary colour itself. Shuffle and repeat use the secondary colour, which the
   * icon updaters switch to primary while the mode is on.
   */
  private void applyThemeColors(int paramInt)
  {
    if (paramInt == -1) {
      int k = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      // A theme id of 0 means the attribute did not resolve, so primaryColor keeps its previous
      // value.
      if (k != 0)
      {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, k));
      }
    }
    else {
      primaryColor = paramInt;
    }
    // Secondary equals primary when the toolbar theme cannot be resolved.
    secondaryColor = primaryColor;
    int k = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (k != 0) {
      secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, k), primaryColor);
    }

    ImageView localImageView = (ImageView)findViewById(R.id.play);
    if (localImageView != null) {
      localImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    localImageView = (ImageView)findViewById(R.id.pause);
    if (localImageView != null) {
      localImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView localTextView = (TextView)findViewById(R.id.track_title);
    if (localTextView != null) {
      localTextView.setTextColor(primaryColor);
    }

    localTextView = (TextView)findViewById(R.id.time_current);
    if (localTextView != null) {
      localTextView.setTextColor(primaryColor);
    }

    localImageView = (ImageView)findViewById(R.id.prev);
    if (localImageView != null) {
      localImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    localImageView = (ImageView)findViewById(R.id.next);
    if (localImageView != null) {
      localImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    localImageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (localImageView != null) {
      localImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null) {
      localImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    localTextView = (TextView)findViewById(R.id.time_total);
    if (localTextView != null)
      localTextView.setTextColor(primaryColor);
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // serviceBinding prevents a second bind while one is pending. Flag 1 is
    // Context.BIND_AUTO_CREATE, which creates the service if needed.
    if ((!serviceBound) && (!serviceBinding)) {
      serviceBinding = true;
      Intent localIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
      bindService(localIntent, playerConnection, 1);
    }
    // The cache service is started as well as bound, so a download goes on after onStop
    // unbinds it.
    Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    startService(cacheIntent);
    bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

    IntentFilter localObject;
    // Each receiver is registered only while its field is null. onStop unregisters and clears it,
    // keeping registrations paired across start and stop.
    if (audioServiceReceiver == null) {
      localObject = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
      localObject.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localObject.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
      localObject.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
      localObject.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
      localObject.addCategory("android.intent.category.DEFAULT");

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, localObject);
      }
    }

    if (setRingtoneReceiver == null) {
      localObject = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
      localObject.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
      localObject.addCategory("android.intent.category.DEFAULT");

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, localObject);
      }
    }

    if (playlistManagerReceiver == null) {
      localObject = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localObject.addAction("com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localObject.addAction("com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localObject.addAction("com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localObject.addAction("com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.broadcast.ERROR");
      localObject.addCategory("android.intent.category.DEFAULT");

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, localObject);
      }
    }

    // Also runs before the service connects, when the controls show the no-track state.
    refreshPlayerUi();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Only expandable playlists refresh on return. EXPANDED starts a new expansion, and SAVED
    // reloads the file with the same 24 h maximum age as onCreate.
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus localStatus = Audio113406_PlaylistManager.getStatus(this);
      if (localStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (localStatus == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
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

  @Override
  protected void onPause()
  {
    super.onPause();

    // List position, player state and current track are written on every pause.
    savePlaybackState();
    // Set in onRetainCustomNonConfigurationInstance; it stays true until the next pause.
    configChanging = false;
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // No save is queued while the manager is already saving or expanding.
    if ((playlistExpandable) && (!Audio113406_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }

    if (cacheUpdateTask != null) {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }

    // The service keeps running after unbinding when it was also started with startService, as
    // playTrack does.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    unbindService(cacheConnection);
    cacheServiceBound = false;

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cleared so the next refreshPlayerUi looks the views up again. A null trackTitleView also
    // lets it replace the status text with the service's now-playing text.
    trackTitleView = null;
    seekBar = null;
    stopRefreshing();
  }

  @Override
  protected void onDestroy()
  {
    // A pending track-info fetch is cancelled and dropped along with its item.
    if (loaderTask != null) {
      loaderTask.cancel(true);
      loaderTask = null;
    }

    gettingTrackInfo = null;
    audioService = null;

    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);

    // Saved so onCreate can tell that a fetch was in progress.
    if (gettingTrackInfo != null) {
      paramBundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }
    paramBundle.putString("LastBad7Html", lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll position is read from the live dialog only while it is shown.
    if ((showingTrackInfo) && (trackInfoView != null)) {
      View localView = trackInfoView.findViewById(R.id.scrollview);
      if (localView != null) {
        trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    paramBundle.putString("TrackInfoTitle", trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", trackInfoArtist);
    paramBundle.putString("TrackInfoYear", trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", trackInfoDescription);

    paramBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    paramBundle.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
   * Audio113406_playlist.json. PlaylistManagerReceiver handles the broadcasts that follow.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio113406_PlaylistManager.class);

    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.path = "Audio113406/playlist_254216_214224_113406";
    localPlaylistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
    localPlaylistExpander.shuffleMode = getPlaylistMode();
    localPlaylistExpander.repeatMode = getRepeatMode();
    localPlaylistExpander.id = getClass().getName();

    // Path, modes and id reach the manager through setLastPlaylist, not the intent, and are set
    // before the service is started.
    Audio113406_PlaylistManager.setLastPlaylist(localPlaylistExpander.build());

    localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113406_track_files);

    localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113406_track_titles);

    localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113406_track_descriptions);

    localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113406_track_types);

    localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113406_playlist.json");

    localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(localIntent);

    // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
    // onStop.
    startRefreshing();
  }

  /**
   * Binds the playlist to the list, restores the saved scroll position and plays a pending track
   * if the service is free.
   */
  private void updateAdapter()
  {
    if (recyclerView == null) {
      return;
    }

    // The adapter is created once; later calls swap its playlist and keep the existing adapter.
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter localPlaylistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio113406);
      recyclerView.setAdapter(localPlaylistAdapter);
    } else {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (localPlaylistAdapter != null) {
        localPlaylistAdapter.setPlaylist(playlist);
      }
    }
    startPlaylistCacheTask();

    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null) {
      // Position written by savePlaybackState; 0 when none is stored.
      int k = localSharedPreferences.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(k);
    }
    // Nothing plays until both the playlist and the service exist; until then autoPlayTrack stays
    // set.
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0) {
        boolean bool = playlist.isSameAs(audioService.getPlaylist());
        // A pending track plays only when the service is stopped, or paused on a different list.
        // It never interrupts anything playing or this list when paused, and the request is
        // dropped either way.
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!bool)))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else {
        // Without an auto-play track, a pending scroll starts track 0 under the same conditions.
        if (!pendingScroll) return;
        boolean bool = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!bool)))
        {
          playTrack(0);
        }
      }
      pendingScroll = false;
    }
  }

  @Override
  public final void onTrackClicked(int paramInt)
  {
    // Negative positions are ignored.
    if (paramInt < 0) {
      return;
    }

    playTrack(paramInt);

    getEventKey();
    getString(R.string.Audio113406_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio113406");
  }

  /**
   * Selects the track, hands the whole playlist to the service and asks it to play by index. The
   * service is started, not only bound, so playback goes on after onStop unbinds.
   */
  private void playTrack(int paramInt)
  {
    // The index is stored even when the adapter lookup below fails.
    if (playlist != null) {
      playlist.setCurrentIndex(paramInt);
    }

    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem localAudioItem = localPlaylistAdapter != null ? (AudioItem)localPlaylistAdapter.getItem(paramInt) : null;
    // Stops when the adapter has no item at this position.
    if (localAudioItem == null) {
      return;
    }

    // Without a connected service only the selection changes.
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);

      Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", paramInt);

      startService(localIntent);
      // Cleared so refreshPlayerUi shows the new track's now-playing text.
      trackTitleView = null;
      // Binds with the play intent when no connection exists; otherwise the controls are redrawn
      // now.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(localIntent, playerConnection, 1);
      }
      else
      {
        refreshPlayerUi();
      }
    }
  }

  private SharedPreferences getActivityPreferences()
  {
    // Holds REPEAT_MODE and PLAYLIST_MODE; mode 0 is MODE_PRIVATE. This file is separate from
    // getPreferences, which holds the list position.
    return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", 0);
  }

  /**
   * Applies the mode to the service and the playlist, updates the icon and stores the enum name.
   * commit writes before returning. A toast appears only for non-empty text.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (audioService != null) {
      audioService.setRepeatMode(paramRepeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = paramRepeatMode;
    }

    updateRepeatIcon(paramRepeatMode);

    SharedPreferences localSharedPreferences = getActivityPreferences();
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }

    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String paramString)
  {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      // Every switch to SHUFFLE reorders the list again, even if it was already shuffled.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist localObject = null;
    if (audioService != null) {
      localObject = audioService.getPlaylist();
    }

    if (localObject != null) {
      localObject.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // When service and activity share one list object (see onServiceConnected) the orders
        // already match, so the list is not shuffled twice. A separate list is shuffled on its
        // own.
        if (playlist != null) {
          if (!localObject.hasSameOrder(playlist))
            localObject.shuffle();
        }
        else localObject.shuffle();
      }
    }

    updateShuffleIcon(shuffleMode);

    SharedPreferences localSharedPreferences = getActivityPreferences();
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        localEditor.commit();
      }
    }

    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences localSharedPreferences = getActivityPreferences();
    // Reads the stored enum name, OFF by default. valueOf throws IllegalArgumentException for a
    // name not in the enum, and the fallbacks below apply only without preferences.
    Playlist.RepeatMode localObject = localSharedPreferences != null ? Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

    if (localObject == null)
    {
      if (playlist != null) {
        localObject = playlist.repeatMode;
      } else if (audioService != null) {
        localObject = audioService.getRepeatMode();
      }
      else localObject = Playlist.RepeatMode.OFF;
    }

    return localObject;
  }

  private Playlist.ShuffleMode getPlaylistMode()
  {
    SharedPreferences localSharedPreferences = getActivityPreferences();
    // Same rule as getRepeatMode, with SEQUENTIAL as the default.
    Playlist.ShuffleMode localObject = localSharedPreferences != null ? Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

    if (localObject == null)
    {
      if (playlist != null) {
        localObject = playlist.shuffleMode;
      } else if (audioService != null) {
        localObject = audioService.getShuffleMode();
      }
      else localObject = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return localObject;
  }

  private void savePlaybackState()
  {
    SharedPreferences localSharedPreferences;
    if (layoutManager != null) {
      // -1 when no row is fully visible, e.g. an empty list, and stored as 0.
      int k = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (k == -1) {
        k = 0;
      }
      // getPreferences(0) is private to this activity class.
      localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null) {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null) {
          localEditor.putInt("listIndex", k);
          if (playlist != null) {
            // Written only with a playlist; the list position is stored regardless.
            localEditor.putString("playerState", playlist.playbackState.name());
            localEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          localEditor.commit();
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);

    if (shareActionEnabled) {
      MenuItem localObject = paramMenu.findItem(R.id.share);
      if (localObject != null) {
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
        localObject.setShowAsAction(2);
        if (localObject != null) {
          localObject.setShowAsAction(2);
          localObject.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      paramMenu.removeItem(R.id.share);
    }

    // A spinner requested before the menu existed (startProgressWhenReady) starts here.
    if (needRefreshAction) {
      refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        startRefreshing();
    }
    else {
      refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(localMenuInflater, paramMenu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem localObject1 = paramMenu.findItem(R.id.shuffle_mode);
    if (localObject1 != null) {
      SubMenu localObject2 = localObject1.getSubMenu();
      if (localObject2 != null) {
        // Any mode other than SEQUENTIAL checks the "on" item.
        MenuItem localObject3 = localObject2.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

        if (localObject3 != null) {
          localObject3.setChecked(true);
        }
      }
    }

    localObject1 = paramMenu.findItem(R.id.repeat_mode);
    if (localObject1 != null) {
      SubMenu localObject2 = localObject1.getSubMenu();
      if (localObject2 != null) {
        Playlist.RepeatMode localObject3 = getRepeatMode();
        // OFF and any unknown mode check the off item.
        int k = R.id.repeat_mode_off;
        switch (localObject3) {
          case ONE_TRACK:
            k = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            k = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem localObject4 = localObject2.findItem(k);
        if (localObject4 != null) {
          localObject4.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(paramMenu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean bool;
    switch (paramMenuItem.getItemId()) {
      case R.id.goto_current_track:
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this, R.string.no_current_track, 1).show();
        bool = true;
        break;
      case R.id.refresh:
        // The list position is saved before the playlist is rebuilt.
        savePlaybackState();
        expandPlaylist();

        getEventKey();
        getString(R.string.Audio113406_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio113406");
        Analytics.trackEvent("Audio", "Refresh", null);
        bool = true;
        break;
      case R.id.repeat_mode_all:
        // Repeat items need a loaded playlist; otherwise false passes the item on to super.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          bool = true;
        } else {
          bool = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          bool = true;
        } else {
          bool = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          bool = true;
        } else {
          bool = false;
        }
        break;
      case R.id.share:
        String str = "";

        // While the service is active, the text is its now-playing text (skipping the no-track
        // placeholder) plus the URI of a web item. Otherwise the playlist's current item is
        // described.
        if ((audioService != null) && (audioService.hasTrack())) {
          String localObject = audioService.getNowPlayingText();
          if ((localObject != null) && (localObject.length() > 0) && (!localObject.equals(getString(R.string.no_track)))) {
            str = getString(R.string.listening_to, new Object[] { localObject });
          }

          AudioItem localAudioItem = audioService.getCurrentItem();
          if ((localAudioItem != null) && (localAudioItem.isRemote())) {
            if (str.length() > 0) str = str + " ";
            str = str + localAudioItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          str = buildShareText(playlist.getCurrentItem());
        }

        // Falls back to the label for currentTrackIndex when no text was produced.
        String str1 = str.length() == 0 ? getString(R.string.listening_to, new Object[] { TrackLabels.getLabel(this, currentTrackIndex) }) : str;

        Intent localIntent = new Intent("android.intent.action.SEND");
        localIntent.setType("text/plain");
        localIntent.putExtra("android.intent.extra.TEXT", str1);
        startActivity(localIntent);
        bool = true;
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // Shuffle items return false, so super.onOptionsItemSelected also receives them.
        bool = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        bool = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        bool = true;
        break;
      default:
        bool = false;
        break;
    }

    return bool || super.onOptionsItemSelected(paramMenuItem);
  }

  /**
   * True only when the service holds a list isSame as this activity's. Most controls act on the
   * service only then.
   */
  private boolean isPlayingPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Group ids encode the action (6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
   * share), and the item id carries the track index. onContextItemSelected decodes both.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((playlist != null) && (playlist.isValidIndex(paramInt)))
    {
      AudioItem localObject = playlist.getItem(paramInt);
      if (localObject != null) {
        paramContextMenu.setHeaderTitle(localObject.title);
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      } else {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtones are offered only on devices with telephony.
      if ((ringtoneEnabled) && (hasPhoneService())) {
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationSoundEnabled) {
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmSoundEnabled) {
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      }
      PlaylistAdapter.addCacheMenuItems(paramContextMenu, paramInt, localObject, audioCacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(paramInt));

      if (shareEnabled) {
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int k = paramMenuItem.getItemId();
    // An item id of -1 carries no track index and is left to the superclass.
    if (k == -1) {
      return super.onContextItemSelected(paramMenuItem);
    }
    int j = paramMenuItem.getGroupId();
    // Track info stores the item and opens dialog 3, whose onPrepareDialog starts the fetch.
    if (j == 6) {
      if (playlist != null)
      {
        AudioItem localAudioItem = playlist.getItem(k);
        if (localAudioItem != null) {
          localAudioItem.type.isLiveStream();
          gettingTrackInfo = localAudioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (j) {
      case 1:
        if (ringtoneEnabled) {
          // Setting a sound needs WRITE_SETTINGS first, then storage permission. Without
          // WRITE_SETTINGS the user is sent to settings and onActivityResult resumes the chain.
          if (canWriteSettings()) {
            requestStoragePermission(1, k);
          } else {
            requestWriteSettings(1, k);
          }
        }
        break;
      case 2:
        if (notificationSoundEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(2, k);
          } else {
            requestWriteSettings(2, k);
          }
        }
        break;
      case 3:
        if (alarmSoundEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(3, k);
          } else {
            requestWriteSettings(3, k);
          }
        }
        break;
      case 4:
        if (shareEnabled) {
          Intent localObject = null;
          if (playlist != null)
          {
            AudioItem localAudioItem = playlist.getItem(k);
            if (localAudioItem != null) {
              String str = buildShareText(localAudioItem);
              String str1 = str.length() == 0 ? getString(R.string.listening_to, new Object[] { TrackLabels.getLabel(this, currentTrackIndex) }) : str;

              localObject = new Intent("android.intent.action.SEND");
              localObject.setType("text/plain");
              localObject.putExtra("android.intent.extra.TEXT", str1);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
          }
          if (localObject != null) {
            startActivity(localObject);
          }
        }
        break;
      case 11:
        if (playlist != null) {
          AudioItem localAudioItem = playlist.getItem(k);
          if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream())) {
            // Each PendingIntent gets its own request code, so it is not merged with an earlier
            // one built from an equal intent.
            int m = RequestCodes.next();
            Playlist localPlaylist = playlist;
            String str = localAudioItem.title;
            Intent localIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
            localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", k);
            localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            if (localPlaylist != null) {
              localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", localPlaylist.id);
            }
            localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio113406_PlaylistManager.getActionPrefix());
            if ((str != null) && (!str.isEmpty())) {
              localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", str);
            }
            // A PendingIntent that loads Audio113406_playlist.json travels with the play request.
            Intent localLoadIntent = Audio113406_PlaylistManager.createLoadIntent(this, "Audio113406_playlist.json");

            localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), localLoadIntent, PendingIntent.FLAG_IMMUTABLE));

            PendingIntent localPendingIntent = PendingIntent.getService(this, m, localIntent, PendingIntent.FLAG_IMMUTABLE);

            if (localPendingIntent != null) {
              // With a bound cache service the download is requested directly. Otherwise the same
              // request goes through startService, with the URI, AUTOPLAY and the play intent as
              // extras.
              if (audioCacheService != null)
                audioCacheService.startDownload(localAudioItem.uri, false, true, localPendingIntent);
              else {
                Intent localDownloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                localDownloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", localAudioItem.uri);
                localDownloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                localDownloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", localPendingIntent);

                startService(localDownloadIntent);
              }
              getEventKey();
              getString(R.string.Audio113406_activity_title);
              Analytics.trackEvent("Audio", "Play", "Audio113406");
            }
            else
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
          }
        }
        break;
      case 12:
        if (playlist != null) {
          AudioItem localAudioItem = playlist.getItem(k);
          // Only downloadable, non-live items are cached.
          if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
          {
            if (audioCacheService != null) {
              audioCacheService.download(localAudioItem.uri, false);
            } else {
              Intent localDownloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localDownloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", localAudioItem.uri);
              localDownloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
              startService(localDownloadIntent);
            }
          }
        }
        break;
      case 13:
        // Cancelling needs a bound cache service; without one nothing happens.
        if ((playlist != null) && (audioCacheService != null)) {
          AudioItem localAudioItem = playlist.getItem(k);
          if (localAudioItem != null) {
            audioCacheService.cancelDownload(localAudioItem.uri);
          }
        }
        break;
      case 14:
        playTrack(k);

        getEventKey();
        getString(R.string.Audio113406_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio113406");
        break;
      case 15:
        playTrack(k);

        getEventKey();
        getString(R.string.Audio113406_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio113406");
        break;
      case 16:
        // Pause and stop act only on the track that is current in the service's copy of this
        // playlist.
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(k))) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(k))) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case 18:
        if ((audioService != null) && (playlist != null)) {
          boolean bool = false;
          // Restart from zero. The playing track is sought to 0, and the cached resume position is
          // reset when the cache service is bound. The list is redrawn only if one of these
          // happened.
          if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(k))) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(k), 0);
            }
            bool = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(k), 0);
            bool = true;
          }
          if (bool) {
            RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
            if (localAdapter != null)
              localAdapter.notifyDataSetChanged();
          }
        }
        break;
      case 19:
        if (playlist != null) {
          AudioItem localAudioItem = playlist.getItem(k);
          if (localAudioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(localAudioItem.uri);
            } else {
              Intent localDeleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              localDeleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", localAudioItem.uri);
              startService(localDeleteIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(paramMenuItem);
    }

    return true;
  }

  /**
   * Remembers the action (1 ringtone, 2 notification, 3 alarm) and the track. The action number is
   * also the permission request code that onRequestPermissionsResult switches on.
   */
  private void requestStoragePermission(int paramInt1, int paramInt2) {
    pendingPermissionType = paramInt1;
    pendingPermissionItemId = paramInt2;

    // 0 is PackageManager.PERMISSION_GRANTED.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        String str = getString(R.string.file_save_permission_request);
        showPermissionDialog(str, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
            switch (paramAnonymousInt) {
              // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE. Any answer but OK
              // clears the pending action.
              case -1:
                ActivityCompat.requestPermissions(Audio113406.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
                break;
              case -2:
                pendingPermissionType = -1;
                pendingPermissionItemId = -1;
                break;
              default:
                pendingPermissionType = -1;
                pendingPermissionItemId = -1;
              }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
            pendingPermissionType = -1;
            pendingPermissionItemId = -1;
          }
        });
      }
      else {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      }
    }
    else
    {
      // Already granted: actions 1, 2 and 3 map to RingtoneManager types 1, 2 and 4 (ringtone,
      // notification, alarm).
      switch (paramInt1)
      {
        case 1:
          setAsSound(paramInt2, 1);
          break;
        case 2:
          setAsSound(paramInt2, 2);
          break;
        case 3:
          setAsSound(paramInt2, 4);
          break;
        default:
          break;
      }

      pendingPermissionType = -1;
      pendingPermissionItemId = -1;
    }
  }

  private void showPermissionDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(paramString)
            .setPositiveButton(android.R.string.ok, paramOnClickListener)
            .setNegativeButton(android.R.string.cancel, paramOnClickListener)
            .setOnCancelListener(paramOnCancelListener)
            .create()
            .show();
  }

  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt) {
    switch (paramInt) {
      case 1:
        // An empty result array means the request was interrupted and is treated as denied.
        // Pending state is cleared for every request code, including those passed to super.
        if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
          setAsSound(pendingPermissionItemId, 1);
        }
        break;
      case 2:
        if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
          setAsSound(pendingPermissionItemId, 2);
        }
        break;
      case 3:
        if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
          setAsSound(pendingPermissionItemId, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
    }

    pendingPermissionType = -1;
    pendingPermissionItemId = -1;
  }

  private void requestWriteSettings(int paramInt1, int paramInt2) {
    pendingPermissionType = paramInt1;
    pendingPermissionItemId = paramInt2;
    String str = getString(R.string.write_settings_permission_request);
    showPermissionDialog(str, new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
        switch (paramAnonymousInt) {
          case -1:
            Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            localIntent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
            // 50 is the request code onActivityResult checks. The package URI opens this app's own
            // write-settings page.
            Audio113406.this.startActivityForResult(localIntent, 50);
            break;
          case -2:
            pendingPermissionType = -1;
            pendingPermissionItemId = -1;
            break;
          default:
            pendingPermissionType = -1;
            pendingPermissionItemId = -1;
          }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
        pendingPermissionType = -1;
        pendingPermissionItemId = -1;
      }
    });
  }

  private boolean canWriteSettings() {
    // Before API 23 WRITE_SETTINGS is granted at install time, and Settings.System.canWrite does
    // not exist.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Fills the track-info fields from the item and optional stream metadata, then opens dialog 2.
   * The work is posted to handler, which belongs to the thread that created the activity, so
   * callers on other threads do not touch the dialogs directly.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final TrackMetadata2 trackMetadata)
  {
    loaderTask = null;
    gettingTrackInfo = null;

    if (handler != null)
      handler.post(new Runnable()
      {
        @Override
        public final void run() {
          Audio113406.this.removeDialog(3);

          if ((trackMetadata != null) && (trackMetadata != TrackMetadata2.empty())) {
            String str = System.getProperty("line.separator");

            // A stream title adds a blank line between the item title and the song, e.g.
            // "Station", two separators, "Song".
            if (trackMetadata.getSongTitle().length() > 0) {
              trackInfoTitle = (paramAudioItem.title + str + str + trackMetadata.getSongTitle());
            } else {
              trackInfoTitle = paramAudioItem.title;
            }
            // Status 0 shows as offline and any other value as online. The lines are joined with
            // the platform line separator.
            trackInfoShoutcast = (getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + str + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners) }) + str + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(trackMetadata.peakListeners) }) + str + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(trackMetadata.maxListeners) }) + str + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(trackMetadata.bitrate) }));
          }
          else
          {
            trackInfoTitle = paramAudioItem.title;
            trackInfoShoutcast = "";
          }

          // Stream info has no artist, album or year, so those sections are hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";

          trackInfoDescription = paramAudioItem.description;

          // A newly opened dialog starts at the top.
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          // Labelled "Valid 7.html" when this URI is not the last one that gave no metadata.
          if (hasNewBadHtml(paramAudioItem.uri)) {
            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
          }
          else
            Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
        }
      });
  }

  /**
   * False for a null URI or for the URI recorded in lastBadHtml, true otherwise.
   */
  private boolean hasNewBadHtml(String paramString)
  {
    return (paramString != null) && (!paramString.equals(lastBadHtml));
  }

  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    Dialog localDialog;
    // Dialog 2 shows the track info; dialog 3 is the indeterminate progress shown while it loads.
    switch (paramInt) {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      localDialog = new android.support.v7.app.AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
            // Both ways of closing clear showingTrackInfo, so a later rotation does not reopen the
            // dialog.
            Audio113406.this.showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
            Audio113406.this.showingTrackInfo = false;
          }
        })
        .create();
      break;
    case 3:
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localDialog = localProgressDialog;
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);

      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          // Cancelling the progress dialog cancels the fetch and removes the dialog rather than
          // only hiding it.
          if (Audio113406.this.loaderTask != null) {
            Audio113406.this.loaderTask.cancel(true);
            Audio113406.this.loaderTask = null;
            Audio113406.this.gettingTrackInfo = null;
            Audio113406.this.removeDialog(3);
          }
        }
      });
      break;
    default:
      localDialog = super.onCreateDialog(paramInt);
    }

    return localDialog;
  }

  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);

    // Each section (artist, album, year, stream status, description) is shown with its heading and
    // divider only when its text is non-empty.
    if ((paramInt == 2) && (showingTrackInfo) && (trackInfoView != null)) {
      TextView localTextView1 = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (localTextView1 != null) {
        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
          localTextView1.setText(trackInfoTitle);
        else {
          localTextView1.setText(getString(R.string.track_has_no_title));
        }
      }

      View localView1 = trackInfoView.findViewById(R.id.artist_heading);
      View localView2 = trackInfoView.findViewById(R.id.artist_line);
      TextView localTextView2 = (TextView)trackInfoView.findViewById(R.id.artist_text);
      if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
        if (localView1 != null) {
          localView1.setVisibility(View.VISIBLE);
        }
        if (localView2 != null) {
          localView2.setVisibility(View.VISIBLE);
        }
        if (localTextView2 != null) {
          localTextView2.setText(trackInfoArtist);
          localTextView2.setVisibility(View.VISIBLE);
        }
      } else {
        if (localView1 != null) {
          localView1.setVisibility(View.GONE);
        }
        if (localView2 != null) {
          localView2.setVisibility(View.GONE);
        }
        if (localTextView2 != null) {
          localTextView2.setVisibility(View.GONE);
        }
      }

      View localView3 = trackInfoView.findViewById(R.id.album_heading);
      View localView4 = trackInfoView.findViewById(R.id.album_line);
      TextView localTextView3 = (TextView)trackInfoView.findViewById(R.id.album_text);
      if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
        if (localView3 != null) {
          localView3.setVisibility(View.VISIBLE);
        }
        if (localView4 != null) {
          localView4.setVisibility(View.VISIBLE);
        }
        if (localTextView3 != null) {
          localTextView3.setText(trackInfoAlbum);
          localTextView3.setVisibility(View.VISIBLE);
        }
      } else {
        if (localView3 != null) {
          localView3.setVisibility(View.GONE);
        }
        if (localView4 != null) {
          localView4.setVisibility(View.GONE);
        }
        if (localTextView3 != null) {
          localTextView3.setVisibility(View.GONE);
        }
      }

      View localView5 = trackInfoView.findViewById(R.id.year_heading);
      View localView6 = trackInfoView.findViewById(R.id.year_line);
      TextView localTextView4 = (TextView)trackInfoView.findViewById(R.id.year_text);
      if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
        if (localView5 != null) {
          localView5.setVisibility(View.VISIBLE);
        }
        if (localView6 != null) {
          localView6.setVisibility(View.VISIBLE);
        }
        if (localTextView4 != null) {
          localTextView4.setText(trackInfoYear);
          localTextView4.setVisibility(View.VISIBLE);
        }
      } else {
        if (localView5 != null) {
          localView5.setVisibility(View.GONE);
        }
        if (localView6 != null) {
          localView6.setVisibility(View.GONE);
        }
        if (localTextView4 != null) {
          localTextView4.setVisibility(View.GONE);
        }
      }

      View localView7 = trackInfoView.findViewById(R.id.shoutcast_heading);
      View localView8 = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView localTextView5 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
        if (localView7 != null) {
          localView7.setVisibility(View.VISIBLE);
        }
        if (localView8 != null) {
          localView8.setVisibility(View.VISIBLE);
        }
        if (localTextView5 != null) {
          localTextView5.setText(trackInfoShoutcast);
          localTextView5.setVisibility(View.VISIBLE);
        }
      } else {
        if (localView7 != null) {
          localView7.setVisibility(View.GONE);
        }
        if (localView8 != null) {
          localView8.setVisibility(View.GONE);
        }
        if (localTextView5 != null) {
          localTextView5.setVisibility(View.GONE);
        }
      }

      View localView9 = trackInfoView.findViewById(R.id.description_heading);
      View localView10 = trackInfoView.findViewById(R.id.description_line);
      TextView localTextView6 = (TextView)trackInfoView.findViewById(R.id.description_text);
      if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
        if (localView9 != null) {
          localView9.setVisibility(View.VISIBLE);
        }
        if (localView10 != null) {
          localView10.setVisibility(View.VISIBLE);
        }
        if (localTextView6 != null) {
          localTextView6.setText(trackInfoDescription);
          localTextView6.setVisibility(View.VISIBLE);
          final ScrollView localScrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          // Posted so the scroll runs after layout, restoring trackInfoScrollY after rotation. It
          // is done only when a description exists.
          if (localScrollView != null)
            localScrollView.post(new Runnable()
            {
              @Override
              public final void run() {
                localScrollView.scrollTo(0, Audio113406.this.trackInfoScrollY);
              }
            });
        }
      }
      else
      {
        if (localView9 != null) {
          localView9.setVisibility(View.GONE);
        }
        if (localView10 != null) {
          localView10.setVisibility(View.GONE);
        }
        if (localTextView6 != null)
          localTextView6.setVisibility(View.GONE);
      }
    }
    else if (paramInt == 3) {
      // Dialog 3 starts a fetch each time it is prepared, by one of three paths: live stream,
      // asset file or remote file.
      final AudioItem localAudioItem = gettingTrackInfo;
      if (localAudioItem != null) {
        if (localAudioItem.type.isLiveStream()) {
          // A live stream URI that last gave no metadata is not fetched again; the dialog opens
          // with empty metadata instead.
          if (hasNewBadHtml(localAudioItem.uri)) {
            gettingTrackInfo = localAudioItem;
            TrackInfoLoader.ResultListener localMetadataListener = new Audio113406TrackDownloadListener(this, localAudioItem);
            MetadataFetchTask localMetadataFetchTask = new MetadataFetchTask(localMetadataListener);
            // Kept so cancelling the progress dialog or destroying the activity can cancel it.
            loaderTask = localMetadataFetchTask;
            localMetadataFetchTask.execute(new String[] { localAudioItem.uri });
            return;
          }
          showTrackInfo(localAudioItem, TrackMetadata2.empty());
          return;
        }
        gettingTrackInfo = localAudioItem;
        MetadataCallback localInfoListener = new MetadataCallback()
        {
          @Override
          public final void onMetadata(TrackMetadata paramAnonymousMetadata)
          {
            // No tags, or none readable, leave the tag fields empty.
            final TrackMetadata tags = paramAnonymousMetadata != null ? paramAnonymousMetadata : new TrackMetadata();
            loaderTask = null;
            gettingTrackInfo = null;
            if (handler != null) {
              handler.post(new Runnable()
              {
                @Override
                public final void run() {
                  Audio113406.this.removeDialog(3);
                  // An empty tag title falls back to the item title.
                  trackInfoTitle = (tags.title != null) && (tags.title.length() > 0) ? tags.title : localAudioItem.title;
                  trackInfoArtist = tags.artist;
                  trackInfoAlbum = tags.album;
                  trackInfoYear = tags.year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = localAudioItem.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  Audio113406.this.showDialog(2);
                }
              });
            }
          }
        };
        // Assets are opened inside the playlist folder when one is set, e.g. folder "a" and URI
        // "b.mp3" give "a/b.mp3".
        if (localAudioItem.isAsset()) {
          AssetInfoTask localAssetInfoTask = new AssetInfoTask(localInfoListener);
          loaderTask = localAssetInfoTask;
          try
          {
            String fileName = localAudioItem.uri;
            String fileDir = playlist != null ? playlist.folder : null;
            String filePath = (fileDir != null) && (!"".equals(fileDir)) ? fileDir + "/" + fileName : fileName;

            localAssetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
          } catch (IOException localIOException) {
            localIOException.printStackTrace();
            loaderTask = null;
            gettingTrackInfo = null;
            if (handler != null) {
              handler.post(new Audio113406TrackInfoErrorTask(this, localAudioItem));
            }
          }
          return;
        }
        RemoteInfoTask localRemoteInfoTask = new RemoteInfoTask(localInfoListener);
        loaderTask = localRemoteInfoTask;
        localRemoteInfoTask.execute(new String[] { localAudioItem.uri });
      } else {
        // No pending item just closes the progress dialog and records the error.
        if (handler != null) {
          handler.post(new Audio113406TrackInfoFailedTask(this));
        }
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    // The result code is not used; permission is read back with canWriteSettings. On success the
    // stored action continues to the storage permission check.
    if (paramInt1 == 50) {
      if (canWriteSettings()) {
        if ((pendingPermissionType != -1) && (pendingPermissionItemId != -1))
          requestStoragePermission(pendingPermissionType, pendingPermissionItemId);
      }
      else {
        pendingPermissionType = -1;
        pendingPermissionItemId = -1;
      }
    }
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }

  private boolean hasPhoneService()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    // 0 is TelephonyManager.PHONE_TYPE_NONE; a missing manager counts as having telephony.
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }

  /**
   * paramInt2 is a RingtoneManager type: 1 ringtone, 2 notification, 4 alarm. It needs mounted
   * external storage and a non-live item, and ringtones also need telephony. SetRingtoneService
   * does the work.
   */
  private void setAsSound(int paramInt1, int paramInt2)
  {
    String str = Environment.getExternalStorageState();
    if ("mounted".equals(str)) {
      if (playlist != null) {
        AudioItem localAudioItem = playlist.isValidIndex(paramInt1) ? playlist.getItem(paramInt1) : null;
        if (localAudioItem != null) {
          if (!localAudioItem.type.isLiveStream()) {
            if ((hasPhoneService()) || (paramInt2 != 1))
            {
              Intent localIntent = new Intent(this, SetRingtoneService.class);
              localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", localAudioItem);

              localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

              localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", paramInt2);
              startService(localIntent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            }
          } else Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(paramInt2) }), 1).show();
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(paramInt2) }), 1).show();
    }
  }

  private String getSoundTypeName(int paramInt)
  {
    switch (paramInt) {
      case 1:
        return getString(R.string.ringtone);
      case 2:
        return getString(R.string.notification_sound);
      case 4:
        return getString(R.string.alarm_sound);
    }
    // Only 1, 2 and 4 are valid; any other value throws.
    throw new IllegalArgumentException("Invalid type: " + paramInt);
  }

  /**
   * Example: title "T", artist "A" and year "Y" give "T (A, Y)", and a web URL item appends a
   * space and its URI. Without a title the URI alone is used. The result is always wrapped in
   * listening_to.
   */
  private String buildShareText(AudioItem paramAudioItem)
  {
    String str1 = "";

    if (paramAudioItem != null) {
      String str5 = paramAudioItem.title;
      if ((str5 != null) && (str5.length() > 0)) {
        String str2 = paramAudioItem.artist;
        String str3 = paramAudioItem.album;
        String str4 = paramAudioItem.year;
        boolean bool1 = (str2 != null) && (str2.length() > 0);
        boolean bool2 = (str3 != null) && (str3.length() > 0);
        boolean bool3 = (str4 != null) && (str4.length() > 0);
        if ((bool1) || (bool2) || (bool3)) {
          str5 = str5 + " (";
          if (bool1) {
            str5 = str5 + str2;
            if (bool2)
              str5 = str5 + ", " + str3;
            if (bool3)
              str5 = str5 + ", " + str4;
          }
          else if (bool2) {
            str5 = str5 + str3;
            if (bool3)
              str5 = str5 + ", " + str4;
          }
          else if (bool3) {
            str5 = str5 + str4;
          }
          str5 = str5 + ")";
        }

        if (paramAudioItem.isRemote())
        {
          if (str5.length() > 0)
            str5 = str5 + " ";
          str5 = str5 + paramAudioItem.uri;
        }
        str1 = str5;
      } else {
        String str2 = paramAudioItem.uri;
        if ((str2 != null) && (str2.length() > 0))
          str1 = paramAudioItem.uri;
      }
    }
    return getString(R.string.listening_to, new Object[] { str1 });
  }

  @Override
  public void onClick(View paramView) {
    if (paramView == null) {
      return;
    }

    int k = paramView.getId();
    if (k == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;

        Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Plays the playlist's current index, or 0 without a playlist.
        int j = playlist != null ? playlist.getCurrentIndex() : 0;

        localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", j);
        localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

        startService(localIntent);

        getEventKey();
        getString(R.string.Audio113406_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio113406");
      }
    }
    else if (k == R.id.pause)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (k == R.id.stop)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (k == R.id.prev)
    {
      // While this list plays, prev and next go to the service. Otherwise only the local selection
      // moves and the list is redrawn.
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (k == R.id.next)
    {
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (k == R.id.indicator_shuffle)
    {
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (k == R.id.indicator_repeat)
    {
      Playlist.RepeatMode localRepeatMode = getRepeatMode();
      // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
      switch (localRepeatMode) {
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

  private void startRefreshing()
  {
    // Before the menu is built, startProgressWhenReady lets onCreateOptionsMenu start the spinner
    // later; the flag is saved across rotation.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshing() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Redraws the player controls. Full state is shown only while the service holds this activity's
   * list; otherwise everything resets to the no-track state and the time label stops blinking.
   */
  private void refreshPlayerUi() {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null) {
      if ((audioService != null) && (isPlayingPlaylist())) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // The maximum is the track duration, so progress values are positions in the same unit
          // as getPosition and seekTo.
          seekBar.setMax(audioService.getDuration());
          // The status is replaced only when unset, when it is the no-track placeholder, or when
          // the title view was dropped (onStop, playTrack). Otherwise a status such as an error
          // message stays.
          if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
          {
            setStatusText(audioService.getNowPlayingText());
          }

          int k = audioService.getCurrentPosition();
          if (k != -1) {
            seekBar.setProgress(k);
            setCurrentTime(TimeFormatter.format(k));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int m = audioService.getDuration();
          if (m != -1) {
            setTotalTime(TimeFormatter.format(m));
          } else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            // Starts the once-a-second progress loop.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar paramAnonymousSeekBar, int paramAnonymousInt, boolean paramAnonymousBoolean)
          {
            // Only user drags seek, and only while the service plays this list. Programmatic
            // setProgress calls pass false and are ignored.
            if ((paramAnonymousBoolean) && (audioService != null)) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(paramAnonymousInt);
              }
              setCurrentTime(TimeFormatter.format(paramAnonymousInt));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar paramAnonymousSeekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar paramAnonymousSeekBar)
          {
          }
        });
        setPlayButtonVisible(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayButtonVisible(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");

        setStatusText(getString(R.string.no_track));

        startBlinking();
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * paramLong is the maximum age of the saved file in ms. The answer comes as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long paramLong)
  {
    Intent localIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.action.LOAD", null, this, Audio113406_PlaylistManager.class);

    localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113406_playlist.json");

    localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);

    startService(localIntent);
  }

  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.action.SAVE", null, this, Audio113406_PlaylistManager.class);

    localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113406_playlist.json");

    // The playlist reaches the manager through setLastPlaylist; the intent only names the file.
    Audio113406_PlaylistManager.setLastPlaylist(playlist);
    startService(localIntent);
  }

  private void setPlayButtonVisible(boolean paramBoolean)
  {
    // The flag means "shown as playing": true hides play and shows pause. It is forced to false
    // unless the service plays this list.
    paramBoolean = (paramBoolean) && (isPlayingPlaylist());

    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (paramBoolean)
        this.playButton.setVisibility(View.GONE);
      else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (paramBoolean)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode paramShuffleMode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null) {
      switch (paramShuffleMode) {
        case SEQUENTIAL:
          localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          localImageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        // SHUFFLE keeps the current drawable and only recolours it.
        case SHUFFLE:
          localImageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          localImageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null) {
      switch (paramRepeatMode) {
        case OFF:
          localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          localImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          // ONE_TRACK and ALL_TRACKS are drawn in primary, OFF in secondary.
          localImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          localImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          localImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          localImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  private void showToast(String paramString)
  {
    if (paramString != null)
      if (paramString.length() > 0) {
        // One Toast is reused, so repeated taps replace its text instead of queueing; 0 is
        // LENGTH_SHORT.
        if (toast == null) {
          toast = Toast.makeText(this, "", 0);
        }
        if (toast != null) {
          toast.setText(paramString);
          toast.show();
        }
      }
  }

  private void setTotalTime(String paramString)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null)
      totalTimeView.setText(paramString);
  }

  private void setCurrentTime(String paramString)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null)
      currentTimeView.setText(paramString);
  }

  private void setStatusText(String paramString) {
    // Stored even without a view, so it is saved in the bundle and compared by refreshPlayerUi.
    statusText = paramString;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null)
      trackTitleView.setText(paramString);
  }

  private void startBlinking() {
    // Resets the blink timer and leaves the label visible; both blinkTimer and currentTimeView
    // must exist.
    if ((blinkTimer != null) && (currentTimeView != null)) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private boolean isCachedFileAvailable(String paramString)
  {
    // False without a bound cache service or for an empty name; the path comes from the cache
    // service.
    return (audioCacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(audioCacheService.getPath(paramString)).exists());
  }

  // Points the service at the given playlist, keeping the track it is currently playing selected
  private void syncPlaylist(Playlist paramPlaylist)
  {
    if ((audioService != null) && (paramPlaylist != null)) {
      Playlist localPlaylist = audioService.getPlaylist();
      if (localPlaylist != null) {
        Playlist.prepare();

        // A service playlist identical to the activity's own needs no remapping. Only its playback
        // state is copied below.
        if (!localPlaylist.matches(playlist)) {
          // A service list that is neither identical nor the same list is left alone. The method
          // returns before setPlaylist, so the service keeps its own list.
          if (!localPlaylist.isSameAs(paramPlaylist)) {
            return;
          }

          int k = localPlaylist.getCurrentIndex();
          // The service's stored index is trusted only while it still points at the item actually
          // playing. Otherwise the playing item is looked up in the new list, first as an item and
          // then by URI, so a reloaded list with new item objects keeps the right track selected.
          if ((k == -1) || (!AudioItem.areSame(localPlaylist.getItem(k), audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = audioService.getCurrentItem();
            if (localAudioItem != null) {
              k = paramPlaylist.indexOf(localAudioItem);

              if (k == -1) {
                k = paramPlaylist.indexOfUri(localAudioItem.uri);
              }
            }
            else {
              k = -1;
            }
          }

          // A failed lookup yields -1, which leaves the new playlist's current index unchanged.
          if (paramPlaylist.isValidIndex(k)) {
            paramPlaylist.setCurrentIndex(k);
          }
        }

        // Copied so the list rows show the same playing or paused state as the service.
        paramPlaylist.playbackState = audioService.getState();
      }

      // Also reached when the service had no playlist at all, which hands it this one directly.
      audioService.setPlaylist(paramPlaylist);
      audioService.startPosition = 0;
    }
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(str1))
      {
        "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(str1);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      if ("com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1)) {
        // Computed before the playlist field is replaced. It is true when a service is connected
        // and holds either no list or the same list as the old one; such a service is given the
        // reloaded list below.
        boolean bool1 = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))));
        Playlist.RepeatMode localObject = getRepeatMode();
        Playlist.ShuffleMode localObject1 = getPlaylistMode();
        Playlist localObject2 = Audio113406_PlaylistManager.getLastPlaylist();

        if (localObject2 != null) {
          Audio113406.this.playlist = localObject2;
          // Stored shuffle and repeat modes override whatever the loaded playlist carries.
          Audio113406.this.playlist.repeatMode = localObject;
          Audio113406.this.playlist.shuffleMode = localObject1;

          Audio113406.this.syncPlaylist(Audio113406.this.playlist);
          Audio113406.this.updateAdapter();
          Audio113406.this.updateShuffleIcon(Audio113406.this.getPlaylistMode());
          Audio113406.this.updateRepeatIcon(Audio113406.this.getRepeatMode());

          Audio113406.this.savePlaylist();

          if (bool1) {
            Audio113406.this.audioService.setPlaylist(Audio113406.this.playlist);
            Audio113406.this.audioService.startPosition = 0;
          }

          Audio113406.this.refreshPlayerUi();
          if ((Audio113406.this.audioService != null) && (Audio113406.this.isPlayingPlaylist()) && (Audio113406.this.audioService.getState() == AudioService.PlaybackState.Paused))
          {
            if (Audio113406.this.blinkTimer != null) {
              Audio113406.this.blinkTimer.start();
            }
          }
        }
        return;
      }
      // Without a usable saved file the playlist is rebuilt from resources.
      if ("com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1)) {
        Audio113406.this.expandPlaylist();
        return;
      }
      if ("com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1)) {
        boolean bool2 = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))));
        Playlist.RepeatMode localObject = getRepeatMode();
        Playlist.ShuffleMode localObject1 = getPlaylistMode();
        Playlist localObject2 = Audio113406_PlaylistManager.getLastPlaylist();

        if (localObject2 != null) {
          Audio113406.this.playlist = localObject2;
          Audio113406.this.playlist.repeatMode = localObject;
          Audio113406.this.playlist.shuffleMode = localObject1;

          Audio113406.this.syncPlaylist(Audio113406.this.playlist);
          Audio113406.this.updateAdapter();
          Audio113406.this.updateShuffleIcon(Audio113406.this.getPlaylistMode());
          Audio113406.this.updateRepeatIcon(Audio113406.this.getRepeatMode());

          if (bool2) {
            Audio113406.this.audioService.setPlaylist(Audio113406.this.playlist);
            Audio113406.this.audioService.startPosition = 0;
          }
        }

        // The spinner stops even when no playlist came back.
        Audio113406.this.stopRefreshing();
        return;
      }
      // PLAYLIST_SAVED needs no handling. For ERROR, valueOf throws on an unknown status name, and
      // only an expansion error stops the spinner.
      if ((!"com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1))
          && ("com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.broadcast.ERROR".equals(str1)))
      {
        String str2 = paramIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");

        if (str2 != null) {
          PlaylistStatus localStatus = PlaylistStatus.valueOf(str2);

          switch (localStatus) {
            case ERROR_SAVING:
              return;
            case ERROR_LOADING:
              return;
            case ERROR_EXPANDING:
              Audio113406.this.stopRefreshing();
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
    public void onReceive(Context paramContext, Intent paramIntent)
    {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      // Every broadcast is ignored unless the service is playing this activity's list, so events
      // for another list never change these controls.
      if (!isPlayingPlaylist()) return;

      if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(str1)) {
        String str2 = paramIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
        paramIntent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

        // Enum.valueOf throws NullPointerException when the STATE extra is missing and
        // IllegalArgumentException for an unknown name.
        switch (AudioService.PlaybackState.valueOf(str2)) {
          case Preparing:
            if (audioService != null) {
              setStatusText(audioService.getNowPlayingText());
            }
            // Preparing already shows the pause button and resets the elapsed time.
            setPlayButtonVisible(true);
            startBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = ((SeekBar)findViewById(R.id.seekbar));
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            setPlayButtonVisible(false);
            startBlinking();
            // Stopped clears the track text unless it already shows the no-track placeholder.
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            {
              setStatusText("");
            }
            break;
          case Playing:
            refreshPlayerUi();
            setPlayButtonVisible(true);
            startBlinking();
            break;
          case Paused:
            setPlayButtonVisible(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          default:
            break;
        }
        // Every state change redraws the list rows so the playing marker follows.
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(str1)) {
        if (seekBar != null) {
          int k = paramIntent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);

          seekBar.setProgress(k);
          setCurrentTime(TimeFormatter.format(k));
        }
      } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str1)) {
        String str3 = paramIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
        // Missing text shows the no-track placeholder. New text arriving while stopped, with a
        // track title still shown, clears the title instead.
        if ((str3 == null) || (str3.length() == 0)) {
          str3 = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
          str3 = "";
        }
        setStatusText(str3);
      } else if ((!"com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(str1))
          && ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(str1))) {
        // Only ERROR is handled here; its message replaces the status text when present.
        String str7 = paramIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
        if (str7 != null)
          setStatusText(str7);
      }
    }
  }

  /**
   * Reconciles each playlist item's cache entry with the files on disk and with the service's
   * playback, in doInBackground. The result is true when any entry changed, and onPostExecute then
   * redraws the list.
   */
  final class CacheUpdateTask extends AsyncTask
  {
    /**
     * Must be set before execute; it is read without a null check.
     */
    Audio113406 activity;

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      Playlist localPlaylist = activity.playlist;
      boolean bool1 = false;
      if ((localPlaylist != null) && (activity.audioCacheService != null)) {
        boolean bool2 = CacheSettings.isCacheEnabled();
        boolean bool3 = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean bool4 = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, every item is compared with an empty item, so no
          // track counts as current.
          AudioItem localAudioItem = bool4 ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int k = activity.playlist.size();
          bool1 = false;
          // isCancelled is checked per item, so the cancel(true) in onStop ends the loop early.
          for (int m = 0; (m < k) && (!isCancelled()); m++) {
            AudioItem localAudioItem1 = activity.playlist.getItem(m);
            if (localAudioItem1 != null) {
              String str1 = localAudioItem1.uri;
              boolean bool5 = localAudioItem1.isSameAs(localAudioItem);
              if (activity.audioCacheService.hasEntry(str1)) {
                CacheItem localCacheItem = activity.audioCacheService.getItem(str1);
                // A cached entry stays cached only while caching is on and its file exists. A
                // DOWNLOADED entry is marked cached under the same condition, or reset to NONE.
                if (localCacheItem.cached) {
                  if (!((bool2) && (activity.isCachedFileAvailable(str1))))
                  {
                    activity.audioCacheService.setInCache(str1, false);
                    bool1 = true;
                  }
                } else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((bool2) && (activity.isCachedFileAvailable(str1)))
                  {
                    activity.audioCacheService.setInCache(str1, true);
                  } else {
                    activity.audioCacheService.setState(str1, CacheItem.CacheState.NONE);
                  }
                  bool1 = true;
                }
                CacheItem.CacheState localState = localCacheItem.state;
                // With auto-download on, QUEUED entries are started. A PLAYING or STREAMING mark
                // on any track other than the current one is reset to STOPPED.
                if ((bool3) && (localState == CacheItem.CacheState.QUEUED)) {
                  if ((localAudioItem1.isDownloadable()) && (!localAudioItem1.type.isLiveStream())) {
                    activity.audioCacheService.download(localAudioItem1.uri, false);
                  }
                } else if (((localState == CacheItem.CacheState.PLAYING) || (localState == CacheItem.CacheState.STREAMING)) && ((!bool4) || (!bool5))) {
                  activity.audioCacheService.setState(str1, CacheItem.CacheState.STOPPED);
                  bool1 = true;
                }
              }
              // The current track mirrors the service: STREAMING or PLAYING while playing, PAUSED
              // while paused. When stopped it is skipped and not counted as a change.
              if ((bool4) && (bool5)) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setState(str1, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setState(str1, CacheItem.CacheState.PLAYING);
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  activity.audioCacheService.setState(str1, CacheItem.CacheState.PAUSED);
                }
                bool1 = true;
              }
            }
          }
        } else {
          // Without a service only the cached flags are reconciled; play states are left as they
          // are.
          int k = activity.playlist.size();
          bool1 = false;
          for (int m = 0; (m < k) && (!isCancelled()); m++) {
            AudioItem localAudioItem = activity.playlist.getItem(m);
            if (localAudioItem != null) {
              String str1 = localAudioItem.uri;
              if (activity.audioCacheService.hasEntry(str1))
              {
                CacheItem localCacheItem = activity.audioCacheService.getItem(str1);
                if (localCacheItem.cached) {
                  if ((bool2) && (activity.isCachedFileAvailable(str1))) {
                    continue;
                  }
                  activity.audioCacheService.setInCache(str1, false);
                } else {
                  if (localCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((bool2) && (activity.isCachedFileAvailable(str1)))
                  {
                    activity.audioCacheService.setInCache(str1, true);
                  } else {
                    activity.audioCacheService.setState(str1, CacheItem.CacheState.NONE);
                  }
                }
                bool1 = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService localAudioCacheService = activity.audioCacheService;
      }

      return new Boolean(bool1);
    }

    @Override
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      // No redraw when cancelled or when nothing changed.
      if ((!isCancelled()) && (localBoolean) &&
        (activity.recyclerView != null)) {
        RecyclerView.Adapter localAdapter = activity.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }
}
