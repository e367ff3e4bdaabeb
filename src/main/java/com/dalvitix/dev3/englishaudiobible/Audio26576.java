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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio26576
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
  private static boolean enabled = true;
  /**
   * This field is static, so one helper is shared by every instance of this activity.
   */
  private static AndromoActivity.ActivityHelper adsHelper = new AndromoActivity.ActivityHelper();
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      // The binder only holds a reference, so the service may be null here. Every use below checks
      // audioService first.
      Audio26576.this.audioService = ((AudioService)((ServiceBinder)paramIBinder).serviceRef.get());
      Audio26576.this.serviceBound = true;
      Audio26576.this.refreshPlaybackUi();
      // A paused service sends no new state broadcast on reconnect, so blinking is started here to
      // show the pause.
      if ((Audio26576.this.audioService != null) && (Audio26576.this.isPlayingThisPlaylist()) && (Audio26576.this.audioService.getState() == AudioService.PlaybackState.Paused))
        Audio26576.this.startTimeBlink();
      if ((Audio26576.this.currentPlaylist != null) && (Audio26576.this.audioService != null))
      {
        Playlist localPlaylist = Audio26576.this.audioService.getPlaylist();
        // If the service holds a non-empty playlist that is the same as ours, the service's
        // instance is adopted. Its index and state then match playback. A different non-empty
        // playlist is left as it is.
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          if (Audio26576.this.currentPlaylist.isSameAs(localPlaylist))
          {
            // Replacing the activity's copy keeps the adapter and the service on one object.
            // Otherwise later index changes would go to two different lists.
            Audio26576.this.currentPlaylist = localPlaylist;
            Audio26576.this.audioService.startPosition = 0;
            Audio26576.this.audioService.setAutoResume(false);
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Audio26576.this.recyclerView.getAdapter();
            if (localPlaylistAdapter != null)
              localPlaylistAdapter.setPlaylist(localPlaylist);
          }
        }
        else
        {
          // The service has no tracks yet, so it gets this activity's playlist. Playback then
          // starts from the beginning of a track, since startPosition is 0.
          Audio26576.this.audioService.setPlaylist(Audio26576.this.currentPlaylist);
          Audio26576.this.audioService.startPosition = 0;
          Audio26576.this.audioService.setAutoResume(false);
        }
        // autoPlayIndex comes from the "AutoPlayTrack" intent extra. It is reset to -1 so the
        // track starts only once, even if the service reconnects later.
        if (Audio26576.this.autoPlayIndex >= 0)
        {
          if (Audio26576.this.audioService.isStopped() ||
              (Audio26576.this.audioService.isPaused() && !Audio26576.this.currentPlaylist.isSameAs(Audio26576.this.audioService.getPlaylist())))
          {
            Audio26576.this.playTrack(Audio26576.this.autoPlayIndex);
          }
          Audio26576.this.autoPlayIndex = -1;
          Audio26576.this.autoPlayPending = false;
        }
        else if (Audio26576.this.autoPlayPending)
        {
          Audio26576.this.playTrack(0);
          Audio26576.this.autoPlayPending = false;
        }
      }
      Audio26576.this.updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      // Only the flag is cleared; the service reference stays until onDestroy.
      Audio26576.this.serviceBound = false;
    }
  };
  private AudioService audioService;
  protected LinearLayoutManager layoutManager;
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      Audio26576.this.cacheService = ((AudioCacheService)((ServiceBinder)paramIBinder).serviceRef.get());
      Audio26576.this.cacheServiceBound = true;
      // The cache file names are set on every connection, before the service is used by this
      // activity.
      Audio26576.this.cacheService.selectCache("audio_cache.dat");
      Audio26576.this.cacheService.loadForMerge("Audio26576_cache.dat");
      Audio26576.this.startPlaylistCacheTask();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      Audio26576.this.cacheServiceBound = false;
      // The observer belongs to the old connection, so it is dropped when the service goes away.
      Audio26576.this.cacheObserver = null;
    }
  };
  private AudioCacheService cacheService;
  private Audio26576.CacheSyncTask cacheTask;
  private boolean cacheServiceBound;
  private TrackInfoLoader cacheObserver;
  private int controlsBackgroundColor;
  private MenuItem refreshMenuItem;
  private LocalBroadcastManager localBroadcastManager;
  private Audio26576.AudioServiceReceiver audioReceiver;
  private Audio26576.SetRingtoneReceiver ringtoneReceiver;
  private Audio26576.PlaylistManagerReceiver playlistReceiver;
  // Toggles the current time view while playback is paused
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio26576.this.currentTimeView != null)
      {
        // The view alternates between visible (0) and invisible (4) on each run. stopTimeBlink
        // makes it visible again, so it never stays hidden.
        if (Audio26576.this.blinkVisible)
          Audio26576.this.currentTimeView.setVisibility(0);
        else
          Audio26576.this.currentTimeView.setVisibility(4);
        Audio26576.this.blinkVisible = (!Audio26576.this.blinkVisible);
      }
    }
  });
  /**
   * This repeats only while the service is playing. Once playback stops, or onStop clears the seek
   * bar, it is not posted again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio26576.this.audioService != null)
      {
        if (Audio26576.this.seekBar != null)
        {
          int i = Audio26576.this.audioService.getCurrentPosition();
          // -1 means the service has no position, so the label shows 0:00.
          if (i != -1)
          {
            Audio26576.this.seekBar.setProgress(i);
            Audio26576.this.setCurrentTime(Audio26576.formatTime(i));
          }
          else
          {
            Audio26576.this.seekBar.setProgress(i);
            Audio26576.this.setCurrentTime("0:00");
          }
          if (Audio26576.this.audioService.isPlaying())
            Audio26576.this.seekBar.postDelayed(Audio26576.this.progressUpdater, 1000L);
        }
      }
    }
  };
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  int selectedIndex = -1;
  private Playlist currentPlaylist;
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  private int pendingRequestType = -1;
  private int pendingRequestItem = -1;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  private boolean serviceBound = false;
  private boolean bindingInProgress = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareContextEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean retainingInstance;
  private String statusText;
  private boolean blinkVisible = false;
  protected RecyclerView recyclerView;
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  private int autoPlayIndex = -1;
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoShoutcast;
  String infoDescription;
  private View trackInfoView;
  AudioItem gettingInfoItem;
  TrackInfoTask infoTask;
  volatile String lastBadHtml;

  @Override
  protected final boolean isHelperEnabled()
  {
    return adsHelper.isEnabled(this, "none");
  }

  @Override
  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio26576_activity_title);
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio26576_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID keeps the id of the inflated layout's root instead of replacing it.
      localViewStub.setInflatedId(-1);
      if (localViewStub.inflate() == null)
        localViewStub.setVisibility(8);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton localImageButton = (ImageButton)findViewById(R.id.prev);
    if (localImageButton != null)
      localImageButton.setOnClickListener(this);
    localImageButton = (ImageButton)findViewById(R.id.next);
    if (localImageButton != null)
      localImageButton.setOnClickListener(this);
    localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
      localImageButton.setOnClickListener(this);
    localImageButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (localImageButton != null)
      localImageButton.setOnClickListener(this);
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    boolean restoringTrackInfo;
    if (paramBundle != null)
    {
      restoringTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      this.gettingInfoItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      // A pending track info request also counts as restoring, so the playlist load above is not
      // given the one-day age.
      if (this.gettingInfoItem != null)
        restoringTrackInfo = true;
      this.infoTitle = paramBundle.getString("TrackInfoTitle");
      this.infoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.infoArtist = paramBundle.getString("TrackInfoArtist");
      this.infoYear = paramBundle.getString("TrackInfoYear");
      this.infoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.infoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.startProgressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent localIntent = getIntent();
    if (localIntent != null)
    {
      this.autoPlayIndex = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // While the playlist manager is still loading or expanding, no second request is started. The
    // result arrives later through PlaylistManagerReceiver.
    if (!Audio26576_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio26576_track_types, R.array.Audio26576_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // The maximum age is 24 × 60 × 60 × 1000 = 86400000 ms, one day. While the track info
        // dialog is shown or being restored, 0 is passed instead.
        loadPlaylist((!this.showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        // A playlist that cannot be expanded is built directly from the resource arrays. It goes
        // to the list without involving the playlist manager.
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.path = "Audio26576/playlist_254216_214224_26576";
        localPlaylistExpander = localPlaylistExpander.addTracks(this, R.array.Audio26576_track_files, R.array.Audio26576_track_titles, R.array.Audio26576_track_descriptions, R.array.Audio26576_track_types);
        localPlaylistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        localPlaylistExpander.shuffleMode = getPlaylistMode();
        localPlaylistExpander.repeatMode = getRepeatMode();
        localPlaylistExpander.id = getClass().getName();
        this.currentPlaylist = localPlaylistExpander.build();
        populateList();
      }
    }
    else
    {
      // On first creation during a busy load, the flags are worked out from resources. After
      // recreation, the values restored from the bundle above are kept.
      if (paramBundle == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio26576_track_types, R.array.Audio26576_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Audio26576_PlaylistManager.isExpanding(this))
        showRefreshAction();
    }
    // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on
    // this screen.
    setVolumeControlStream(3);
    LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, localLinearLayout);
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null)
      this.displayRotation = localDisplay.getRotation();
    // -1 means no override colour, so the colours are derived from the toolbar theme.
    applyThemeColors(-1);
  }

  private void applyThemeColors(int paramInt)
  {
    // -1 means the primary colour is taken from the toolbar theme. If that attribute is missing
    // (0), the field initialiser's value stays.
    if (paramInt == -1)
    {
      int i = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (i != 0)
        this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, i));
    }
    else
    {
      this.primaryColor = paramInt;
    }
    // The secondary colour starts equal to the primary. It is turned into an inactive variant only
    // when the toolbar theme attribute exists.
    this.secondaryColor = this.primaryColor;
    int j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (j != 0)
      this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, j), this.primaryColor);
    ImageView localImageView = (ImageView)findViewById(R.id.play);
    if (localImageView != null)
      localImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    localImageView = (ImageView)findViewById(R.id.pause);
    if (localImageView != null)
      localImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    TextView localTextView = (TextView)findViewById(R.id.track_title);
    if (localTextView != null)
      localTextView.setTextColor(this.primaryColor);
    localTextView = (TextView)findViewById(R.id.time_current);
    if (localTextView != null)
      localTextView.setTextColor(this.primaryColor);
    localImageView = (ImageView)findViewById(R.id.prev);
    if (localImageView != null)
      localImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    localImageView = (ImageView)findViewById(R.id.next);
    if (localImageView != null)
      localImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    // Shuffle and repeat start in the secondary colour. updateShuffleIcon and updateRepeatIcon
    // switch them to the primary colour when a mode is on.
    localImageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (localImageView != null)
      localImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null)
      localImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    localTextView = (TextView)findViewById(R.id.time_total);
    if (localTextView != null)
      localTextView.setTextColor(this.primaryColor);
  }

  @Override
  protected final void applyColors(int paramInt1, int paramInt2)
  {
    // A background of -1 means none was given, so the controls' background is left alone.
    if (paramInt1 != -1)
    {
      this.controlsBackgroundColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null)
        localLinearLayout.setBackgroundColor(this.controlsBackgroundColor);
    }
    applyThemeColors(paramInt2);
  }

  /**
   * Lowercases the type and appends a suffix: "Audio" gives "audio_event".
   */
  private static String getEventName()
  {
    String str = "Audio";
    str = str.toLowerCase() + "_event";
    return str;
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getDefaultPlayMode(this);
    // bindingInProgress stops a second bind while the first has not yet reached
    // onServiceConnected. Flag 1 is Context.BIND_AUTO_CREATE.
    if ((!this.serviceBound) && (!this.bindingInProgress))
    {
      this.bindingInProgress = true;
      Intent localIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.audioConnection, 1);
    }
    // The cache service is started as well as bound, so a download goes on after onStop unbinds
    // it.
    Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    startService(cacheIntent);
    bindService(cacheIntent, this.cacheConnection, BIND_AUTO_CREATE);
    IntentFilter localIntentFilter;
    // A receiver is registered only when its field is null. onStop unregisters it and clears the
    // field, so each start registers exactly once.
    if (this.audioReceiver == null)
    {
      localIntentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
      localIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
      localIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
      localIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new Audio26576.AudioServiceReceiver();
      if (this.audioReceiver != null)
        this.localBroadcastManager.registerReceiver(this.audioReceiver, localIntentFilter);
    }
    if (this.ringtoneReceiver == null)
    {
      localIntentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
      localIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new Audio26576.SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, localIntentFilter);
    }
    if (this.playlistReceiver == null)
    {
      localIntentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new Audio26576.PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, localIntentFilter);
    }
    // The seek bar and labels are brought up to date at once, without waiting for the next service
    // broadcast.
    refreshPlaybackUi();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only an expandable playlist is refreshed on restart. An expanded result is expanded again; a
    // saved one is reloaded with the one-day (86400000 ms) age.
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus localPlaylistStatus = Audio26576_PlaylistManager.getStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (localPlaylistStatus == PlaylistStatus.SAVED)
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
    savePlaybackState();
    this.retainingInstance = false;
  }

  @Override
  public final void refreshAds()
  {
    super.refreshAds();
    LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, localLinearLayout);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // The playlist is not saved while the manager is already saving or expanding. A second request
    // could overlap the first.
    if ((this.playlistExpandable) && (!Audio26576_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (this.cacheTask != null)
    {
      // The cache task reads activity fields from a background thread, so it is cancelled before
      // those fields change.
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    if (this.serviceBound || this.bindingInProgress)
    {
      unbindService(this.audioConnection);
      // bindingInProgress is cleared together with serviceBound so that the next onStart binds
      // again.
      this.serviceBound = false;
      this.bindingInProgress = false;
    }
    unbindService(this.cacheConnection);
    this.cacheServiceBound = false;
    if (this.audioReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // The cached views are dropped so they are looked up again after a restart. The progress
    // updater then finds a null seek bar and stops rescheduling itself.
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onDestroy()
  {
    // This cancels the running info fetch. Its callback would otherwise post showDialog on a
    // destroyed activity.
    if (this.infoTask != null)
    {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.gettingInfoItem = null;
    this.audioService = null;
    if (this.timeBlinker != null)
    {
      this.timeBlinker.stop();
    }
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // retainingInstance is set only here and cleared in onPause.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    // The item whose info is being fetched is saved, so the progress dialog's work survives
    // recreation. onCreate reads it back under "GettingTrackInfo".
    if (this.gettingInfoItem != null)
      paramBundle.putParcelable("GettingTrackInfo", this.gettingInfoItem);
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is shown. Otherwise the key is
    // absent, and onCreate falls back to 0.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.infoTitle);
    paramBundle.putString("TrackInfoAlbum", this.infoAlbum);
    paramBundle.putString("TrackInfoArtist", this.infoArtist);
    paramBundle.putString("TrackInfoYear", this.infoYear);
    paramBundle.putString("TrackInfoShoutcast", this.infoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.infoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  private void expandPlaylist()
  {
    // The manager gets an empty playlist with only folder, modes and owner, plus the resource ids
    // to fill it. It saves to "Audio26576_playlist.json" when done and then sends
    // PLAYLIST_EXPANDED.
    Intent localIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio26576_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.path = "Audio26576/playlist_254216_214224_26576";
    localPlaylistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
    localPlaylistExpander.shuffleMode = getPlaylistMode();
    localPlaylistExpander.repeatMode = getRepeatMode();
    localPlaylistExpander.id = getClass().getName();
    // The playlist travels through a static setter, not the intent. It must be set before
    // startService so the manager finds it.
    Audio26576_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio26576_track_files);
    localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio26576_track_titles);
    localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio26576_track_descriptions);
    localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio26576_track_types);
    localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26576_playlist.json");
    localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    // If the options menu does not exist yet, the indicator is only marked as pending.
    showRefreshAction();
  }

  private void populateList()
  {
    if (this.recyclerView != null)
    {
      // The adapter is created once. Later calls hand it the new playlist, so the list keeps its
      // scroll state and listeners.
      if (this.recyclerView.getAdapter() == null)
      {
        PlaylistAdapter localPlaylistAdapter = new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio26576);
        this.recyclerView.setAdapter(localPlaylistAdapter);
      }
      else
      {
        PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (localPlaylistAdapter != null)
          localPlaylistAdapter.setPlaylist(this.currentPlaylist);
      }
      startPlaylistCacheTask();
      // The list position was stored by savePlaybackState in the per-activity preferences. It is 0
      // when nothing has been stored yet.
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        int i = localSharedPreferences.getInt("listIndex", 0);
        if (this.layoutManager != null)
          this.layoutManager.scrollToPosition(i);
      }
      if ((this.currentPlaylist != null) && (this.audioService != null))
      {
        // An automatic start happens only when the service is stopped, or paused on another
        // playlist. A track of this playlist that the user paused is not restarted. The request is
        // cleared either way.
        boolean bool;
        if (this.autoPlayIndex >= 0)
        {
          bool = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
          if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool)))
            playTrack(this.autoPlayIndex);
          this.autoPlayIndex = -1;
          this.autoPlayPending = false;
        }
        else if (this.autoPlayPending)
        {
          bool = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
          if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool)))
            playTrack(0);
          this.autoPlayPending = false;
        }
      }
    }
  }

  @Override
  public final void onTrackClicked(int paramInt)
  {
    // A negative position is ignored. It can arrive for a row that is no longer bound.
    if (paramInt < 0)
      return;
    playTrack(paramInt);
    Audio26576.getEventName();
    getString(R.string.Audio26576_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio26576");
  }

  /**
   * Starts the given track of currentPlaylist. The index must be valid for the adapter; if there
   * is no item there, or no service, nothing is started.
   */
  private void playTrack(int paramInt)
  {
    // The index is set before the playlist goes to the service, so the service starts on this
    // track.
    if (this.currentPlaylist != null)
      this.currentPlaylist.setCurrentIndex(paramInt);
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem localAudioItem = null;
    if (localPlaylistAdapter != null)
      localAudioItem = (AudioItem)localPlaylistAdapter.getItem(paramInt);
    if ((localAudioItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.currentPlaylist);
      this.audioService.startPosition = 0;
      this.audioService.setAutoResume(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      // The title view is cleared so refreshPlaybackUi rewrites the title instead of keeping the
      // old status text.
      this.trackTitleView = null;
      // If the service is not bound yet, it is bound with the same play intent. onServiceConnected
      // then refreshes the UI.
      if (!this.serviceBound)
      {
        this.bindingInProgress = true;
        bindService(localIntent, this.audioConnection, 1);
      }
      else
      {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * These modes live in a named file shared by name, unlike getPreferences, which is tied to this
   * activity class.
   */
  private SharedPreferences getStatePrefs()
  {
    return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", 0);
  }

  /**
   * Sets the repeat mode on the service, the playlist, the icon and the stored preference. A
   * non-empty message is shown as a toast.
   */
  private void applyRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(paramRepeatMode);
    if (this.currentPlaylist != null)
      this.currentPlaylist.repeatMode = paramRepeatMode;
    updateRepeatIcon(paramRepeatMode);
    SharedPreferences localSharedPreferences = getStatePrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * Sets the shuffle mode and reshuffles on SHUFFLE. The mode is stored by its enum name under
   * "PLAYLIST_MODE".
   */
  private void applyShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    Playlist localPlaylist = null;
    if (this.currentPlaylist != null)
    {
      this.currentPlaylist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.currentPlaylist.shuffle();
    }
    if (this.audioService != null)
      localPlaylist = this.audioService.getPlaylist();
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramShuffleMode;
      // The service playlist is shuffled separately only when it is not identical to
      // currentPlaylist. This keeps one list from being shuffled twice.
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        int i = 0;
        if (this.currentPlaylist != null)
          i = !localPlaylist.hasSameOrder(this.currentPlaylist) ? 1 : 0;
        else
          i = 1;
        if (i != 0)
          localPlaylist.shuffle();
      }
    }
    updateShuffleIcon(paramShuffleMode);
    SharedPreferences localSharedPreferences = getStatePrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode localRepeatMode = null;
    SharedPreferences localSharedPreferences = getStatePrefs();
    if (localSharedPreferences != null)
      localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    if (localRepeatMode == null)
    {
      if (this.currentPlaylist != null)
        localRepeatMode = this.currentPlaylist.repeatMode;
      else if (this.audioService != null)
        localRepeatMode = this.audioService.getRepeatMode();
      else
        localRepeatMode = Playlist.RepeatMode.OFF;
    }
    return localRepeatMode;
  }

  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode localShuffleMode = null;
    SharedPreferences localSharedPreferences = getStatePrefs();
    if (localSharedPreferences != null)
      localShuffleMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (localShuffleMode == null)
    {
      if (this.currentPlaylist != null)
        localShuffleMode = this.currentPlaylist.shuffleMode;
      else if (this.audioService != null)
        localShuffleMode = this.audioService.getShuffleMode();
      else
        localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localShuffleMode;
  }

  /**
   * Stores the list position and the playlist's state and index in the per-activity preferences.
   * populateList reads "listIndex" back.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is completely visible, for example in an empty or very short view. It is
      // stored as 0 so scrollToPosition gets a valid index.
      if (i == -1)
        i = 0;
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (this.currentPlaylist != null)
          {
            localEditor.putString("playerState", this.currentPlaylist.playbackState.name());
            localEditor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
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
    MenuItem localMenuItem;
    if (this.shareMenuEnabled)
    {
      localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable playlists. A progress request made before the
    // menu existed is applied now.
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
        showRefreshAction();
    }
    else
    {
      this.refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(localMenuInflater, paramMenu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem localMenuItem1 = paramMenu.findItem(R.id.shuffle_mode);
    SubMenu localSubMenu;
    MenuItem localMenuItem2;
    if (localMenuItem1 != null)
    {
      localSubMenu = localMenuItem1.getSubMenu();
      if (localSubMenu != null)
      {
        // The checked entries follow the stored modes, not the service, so the menu agrees with
        // the icons.
        localMenuItem2 = localSubMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (localMenuItem2 != null)
          localMenuItem2.setChecked(true);
      }
    }
    MenuItem localMenuItem3 = paramMenu.findItem(R.id.repeat_mode);
    if (localMenuItem3 != null)
    {
      localSubMenu = localMenuItem3.getSubMenu();
      if (localSubMenu != null)
      {
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        int j = R.id.repeat_mode_off;
        switch (localRepeatMode)
        {
        case ONE_TRACK:
          j = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          j = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        localMenuItem2 = localSubMenu.findItem(j);
        if (localMenuItem2 != null)
          localMenuItem2.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean bool = false;
    switch (paramMenuItem.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, 1).show();
      bool = true;
      break;
    case R.id.refresh:
      // The list position is saved before the playlist is rebuilt, so it can be restored
      // afterwards.
      savePlaybackState();
      expandPlaylist();
      Audio26576.getEventName();
      getString(R.string.Audio26576_activity_title);
      Analytics.trackEvent("Audio", "Refresh", "Audio26576");
      Analytics.trackEvent("Audio", "Refresh", null);
      bool = true;
      break;
    case R.id.repeat_mode_all:
      if (this.currentPlaylist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        bool = true;
      }
      break;
    case R.id.repeat_mode_off:
      if (this.currentPlaylist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.OFF, null);
        bool = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.currentPlaylist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        bool = true;
      }
      break;
    case R.id.share:
    {
      // The shared text is the service's now-playing text, plus the URI when it is shareable. The
      // no_track placeholder is never shared.
      String str1 = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String str2 = this.audioService.getNowPlayingText();
        if ((str2 != null) && (str2.length() > 0) && (!str2.equals(getString(R.string.no_track))))
          str1 = getString(R.string.listening_to, new Object[] { str2 });
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.isRemote()))
        {
          if (str1.length() > 0)
            str1 = str1 + " ";
          str1 = str1 + localAudioItem.uri;
        }
      }
      else if ((this.currentPlaylist != null) && (this.currentPlaylist.getCurrentIndex() != -1))
      {
        str1 = describeItem(this.currentPlaylist.getCurrentItem());
      }
      String str3;
      if (str1.length() == 0)
        str3 = getString(R.string.listening_to, new Object[] { TrackLabels.getLabel(this, this.selectedIndex) });
      else
        str3 = str1;
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", str3);
      startActivity(localIntent);
      bool = true;
      break;
    }
    case R.id.shuffle_mode_off:
      applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      bool = true;
      break;
    default:
      break;
    }
    if ((!bool) && (super.onOptionsItemSelected(paramMenuItem)))
      bool = true;
    return bool;
  }

  private boolean isPlayingThisPlaylist()
  {
    boolean bool = false;
    if ((this.audioService != null) && (this.currentPlaylist != null))
      bool = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
    return bool;
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    // Item ids are track indexes, and group ids pick the action: 6 info, 1 ringtone, 2
    // notification, 3 alarm, 4 share. onContextItemSelected decodes both.
    if ((this.currentPlaylist != null) && (this.currentPlaylist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.currentPlaylist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone is offered only on devices with telephony; setSound applies the same check again.
      if ((this.ringtoneEnabled) && (hasPhoneService()))
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationEnabled)
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmEnabled)
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      PlaylistAdapter.addCacheMenuItems(paramContextMenu, paramInt, localAudioItem, this.cacheService, this.audioService, isPlayingThisPlaylist() && this.currentPlaylist.isCurrentIndex(paramInt));
      if (this.shareContextEnabled)
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getItemId();
    // Id -1 is not a track index, so it goes to the superclass.
    if (i != -1)
    {
      int j = paramMenuItem.getGroupId();
      if (j != 6)
      {
        Intent localIntent = null;
        boolean changed = false;
        switch (j)
        {
        case 1:
          if (this.ringtoneEnabled)
          {
            // Setting a sound needs WRITE_SETTINGS first. Without it, the user is sent to the
            // settings screen and the choice is kept in the pending fields.
            if (canWriteSettings())
            {
              requestSetSound(1, i);
              break;
            }
            requestWriteSettings(1, i);
          }
          break;
        case 2:
          if (this.notificationEnabled)
          {
            if (canWriteSettings())
            {
              requestSetSound(2, i);
              break;
            }
            requestWriteSettings(2, i);
          }
          break;
        case 3:
          if (this.alarmEnabled)
          {
            if (canWriteSettings())
            {
              requestSetSound(3, i);
              break;
            }
            requestWriteSettings(3, i);
          }
          break;
        case 4:
          if (this.shareContextEnabled)
          {
            if (this.currentPlaylist != null)
            {
              AudioItem localAudioItem = this.currentPlaylist.getItem(i);
              if (localAudioItem != null)
              {
                String str2 = describeItem(localAudioItem);
                if (str2.length() == 0)
                  str2 = getString(R.string.listening_to, new Object[] { TrackLabels.getLabel(this, this.selectedIndex) });
                localIntent = new Intent("android.intent.action.SEND");
                localIntent.setType("text/plain");
                localIntent.putExtra("android.intent.extra.TEXT", str2);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
            if (localIntent != null)
              startActivity(localIntent);
          }
          break;
        default:
          switch (j)
          {
          case 11:
            if (this.currentPlaylist != null)
            {
              AudioItem localAudioItem = this.currentPlaylist.getItem(i);
              if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
              {
                // Each PendingIntent gets its own request code from RequestCodes.next(). With flag
                // 0, an equal intent under an equal code would return an earlier PendingIntent
                // carrying its old extras.
                int k = RequestCodes.next();
                Playlist localPlaylist = this.currentPlaylist;
                String str1 = localAudioItem.title;
                Intent localIntent1 = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                localIntent1.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", i);
                localIntent1.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                if (localPlaylist != null)
                  localIntent1.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", localPlaylist.id);
                localIntent1.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio26576_PlaylistManager.getActionPrefix());
                if ((str1 != null) && (!str1.isEmpty()))
                  localIntent1.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", str1);
                // The nested load intent lets the play request reload this activity's playlist
                // file. That works even if the activity is gone when the download completes.
                Intent localIntent2 = Audio26576_PlaylistManager.createLoadIntent(this, "Audio26576_playlist.json");
                localIntent1.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), localIntent2, PendingIntent.FLAG_IMMUTABLE));
                PendingIntent localPendingIntent = PendingIntent.getService(this, k, localIntent1, PendingIntent.FLAG_IMMUTABLE);
                if (localPendingIntent != null)
                {
                  // When the cache service is not bound, it is started with an equivalent DOWNLOAD
                  // intent. The download then still happens.
                  if (this.cacheService != null)
                  {
                    this.cacheService.startDownload(localAudioItem.uri, false, true, localPendingIntent);
                  }
                  else
                  {
                    Intent localIntent3 = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    localIntent3.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", localAudioItem.uri);
                    localIntent3.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                    localIntent3.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", localPendingIntent);
                    startService(localIntent3);
                  }
                  Audio26576.getEventName();
                  getString(R.string.Audio26576_activity_title);
                  Analytics.trackEvent("Audio", "Play", "Audio26576");
                }
                else
                {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                }
              }
            }
            break;
          case 12:
            if (this.currentPlaylist != null)
            {
              AudioItem localAudioItem = this.currentPlaylist.getItem(i);
              if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
              {
                if (this.cacheService != null)
                {
                  this.cacheService.download(localAudioItem.uri, false);
                }
                else
                {
                  Intent localIntent1 = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  localIntent1.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", localAudioItem.uri);
                  localIntent1.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                  startService(localIntent1);
                }
              }
            }
            break;
          case 13:
            // Cancelling needs a bound cache service; there is no intent fallback.
            if ((this.currentPlaylist != null) && (this.cacheService != null))
            {
              AudioItem localAudioItem = this.currentPlaylist.getItem(i);
              if (localAudioItem != null)
                this.cacheService.cancelDownload(localAudioItem.uri);
            }
            break;
          case 14:
            playTrack(i);
            Audio26576.getEventName();
            getString(R.string.Audio26576_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio26576");
            break;
          case 15:
            playTrack(i);
            Audio26576.getEventName();
            getString(R.string.Audio26576_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio26576");
            break;
          case 16:
            // Pause and stop act only on the row that is the current track of the playlist the
            // service is playing.
            if ((this.audioService != null) && (this.currentPlaylist != null) && (this.currentPlaylist.isSameAs(this.audioService.getPlaylist())) && (this.currentPlaylist.isCurrentIndex(i)))
            {
              this.audioService.startPosition = 0;
              this.audioService.setAutoResume(false);
              startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            break;
          case 17:
            if ((this.audioService != null) && (this.currentPlaylist != null) && (this.currentPlaylist.isSameAs(this.audioService.getPlaylist())) && (this.currentPlaylist.isCurrentIndex(i)))
            {
              this.audioService.startPosition = 0;
              this.audioService.setAutoResume(false);
              startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
          case 18:
            if ((this.audioService != null) && (this.currentPlaylist != null))
            {
              // For the playing track, playback seeks to 0 and the stored cache position is reset.
              // For any other track, only the stored position is reset.
              if ((this.currentPlaylist.isSameAs(this.audioService.getPlaylist())) && (this.currentPlaylist.isCurrentIndex(i)))
              {
                this.audioService.startPosition = 0;
                this.audioService.setAutoResume(false);
                this.audioService.seekTo(0);
                if (this.cacheService != null)
                  this.cacheService.setProgress(this.currentPlaylist.getUri(i), 0);
                changed = true;
              }
              else if (this.cacheService != null)
              {
                this.cacheService.setProgress(this.currentPlaylist.getUri(i), 0);
                changed = true;
              }
              // Rows are redrawn only when a position was reset.
              if (changed)
              {
                RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
                if (localAdapter != null)
                  localAdapter.notifyDataSetChanged();
              }
            }
            break;
          case 19:
            if (this.currentPlaylist != null)
            {
              AudioItem localAudioItem = this.currentPlaylist.getItem(i);
              if (localAudioItem != null)
              {
                if (this.cacheService != null)
                {
                  this.cacheService.deleteCachedFile(localAudioItem.uri);
                }
                else
                {
                  Intent localIntent1 = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  localIntent1.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", localAudioItem.uri);
                  startService(localIntent1);
                }
              }
            }
            break;
          default:
            // Groups this activity does not know go to the superclass. Every handled group returns
            // true, even when nothing was done.
            return super.onContextItemSelected(paramMenuItem);
          }
          break;
        }
      }
      else if (this.currentPlaylist != null)
      {
        AudioItem localAudioItem = this.currentPlaylist.getItem(i);
        if (localAudioItem != null)
        {
          localAudioItem.type.isLiveStream();
          // The item is stored before showDialog(3), because onPrepareDialog reads it to start the
          // fetch.
          this.gettingInfoItem = localAudioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(paramMenuItem);
  }

  /**
   * Sets a sound once storage permission is granted. The type is 1 for ringtone, 2 for
   * notification and 3 for alarm, and the index is a track index. Both are kept in the pending
   * fields until the request ends.
   */
  private void requestSetSound(int paramInt1, int paramInt2)
  {
    this.pendingRequestType = paramInt1;
    this.pendingRequestItem = paramInt2;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        DialogInterface.OnClickListener localOnClickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramDialogInterface, int paramInt)
          {
            switch (paramInt)
            {
            // -1 is DialogInterface.BUTTON_POSITIVE. Any other button drops the pending request.
            case -1:
              ActivityCompat.requestPermissions(Audio26576.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio26576.this.pendingRequestType);
              return;
            default:
              Audio26576.this.pendingRequestType = -1;
              Audio26576.this.pendingRequestItem = -1;
              return;
            }
          }
        };
        DialogInterface.OnCancelListener localOnCancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramDialogInterface)
          {
            Audio26576.this.pendingRequestType = -1;
            Audio26576.this.pendingRequestItem = -1;
          }
        };
        showPermissionDialog(getString(R.string.file_save_permission_request), localOnClickListener, localOnCancelListener);
        return;
      }
      // The request code is the type 1 to 3, so onRequestPermissionsResult can map the answer
      // back. The pending fields stay set until then.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      return;
    }
    switch (paramInt1)
    {
    case 1:
      setSound(paramInt2, 1);
      break;
    case 2:
      setSound(paramInt2, 2);
      break;
    case 3:
      // Alarm requests use type 3 here but sound type 4, which getSoundTypeName maps to
      // alarm_sound.
      setSound(paramInt2, 4);
      break;
    default:
      break;
    }
    this.pendingRequestType = -1;
    this.pendingRequestItem = -1;
  }

  private void showPermissionDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt)
    {
    case 1:
      // The results array can be empty when the request was interrupted. Only an explicit grant
      // (0) sets the sound.
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setSound(this.pendingRequestItem, 1);
      break;
    case 2:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setSound(this.pendingRequestItem, 2);
      break;
    case 3:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setSound(this.pendingRequestItem, 4);
      break;
    default:
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    }
    // The pending request is cleared whatever the outcome, including for codes handled by the
    // superclass.
    this.pendingRequestType = -1;
    this.pendingRequestItem = -1;
  }

  private void requestWriteSettings(int paramInt1, int paramInt2)
  {
    this.pendingRequestType = paramInt1;
    this.pendingRequestItem = paramInt2;
    DialogInterface.OnClickListener localOnClickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        switch (paramInt)
        {
        case -1:
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
          // Request code 50 brings the user back to onActivityResult, which retries the sound
          // request.
          Audio26576.this.startActivityForResult(localIntent, 50);
          return;
        default:
          Audio26576.this.pendingRequestType = -1;
          Audio26576.this.pendingRequestItem = -1;
          return;
        }
      }
    };
    DialogInterface.OnCancelListener localOnCancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramDialogInterface)
      {
        Audio26576.this.pendingRequestType = -1;
        Audio26576.this.pendingRequestItem = -1;
      }
    };
    showPermissionDialog(getString(R.string.write_settings_permission_request), localOnClickListener, localOnCancelListener);
  }

  private boolean canWriteSettings()
  {
    boolean bool = true;
    // Before API 23 there is no runtime grant for system settings, so the answer is always true.
    if (Build.VERSION.SDK_INT >= 23)
      bool = Settings.System.canWrite(this);
    return bool;
  }

  /**
   * Shows the fetched info on the main thread. The task and item are cleared first, so cancelling
   * the progress dialog cannot cancel a task that has already finished.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final TrackMetadata2 paramTrackMetadata2)
  {
    this.infoTask = null;
    this.gettingInfoItem = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio26576.this.removeDialog(3);
          Audio26576.this.fillTrackInfo(paramAudioItem, paramTrackMetadata2);
          // The scroll position is reset because this is a new result, not a restored dialog.
          Audio26576.this.trackInfoScrollY = 0;
          Audio26576.this.showingTrackInfo = true;
          Audio26576.this.showDialog(2);
          // The two analytics labels tell apart a URI whose metadata fetch failed before.
          if (Audio26576.this.isNewHtml(paramAudioItem.uri))
          {
            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
            return;
          }
          Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
        }
      });
    }
  }

  /**
   * A URI counts as new unless it is null or is the one whose last metadata fetch returned
   * nothing.
   */
  private boolean isNewHtml(String paramString)
  {
    boolean bool = true;
    if ((paramString == null) || (paramString.equals(this.lastBadHtml)))
      bool = false;
    return bool;
  }

  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    Dialog localDialog;
    switch (paramInt)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      localDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramDialogInterface, int paramInt)
        {
          // Both closing paths clear the flag, so a later recreation does not reopen the dialog.
          Audio26576.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          Audio26576.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localDialog = localProgressDialog;
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          // Cancelling the progress dialog stops the fetch. The dialog is also removed, so the
          // next showDialog(3) builds a fresh one.
          if (Audio26576.this.infoTask != null)
          {
            Audio26576.this.infoTask.cancel(true);
            Audio26576.this.infoTask = null;
            Audio26576.this.gettingInfoItem = null;
            Audio26576.this.removeDialog(3);
          }
        }
      });
      break;
    default:
      localDialog = super.onCreateDialog(paramInt);
      break;
    }
    return localDialog;
  }

  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2)
    {
      // Each optional section is shown only when its text is non-empty, and its heading, rule and
      // text change visibility together.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView localTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (localTextView != null)
          if ((this.infoTitle != null) && (this.infoTitle.length() > 0))
            localTextView.setText(this.infoTitle);
          else
            localTextView.setText(getString(R.string.track_has_no_title));
        View localView = this.trackInfoView.findViewById(R.id.artist_heading);
        View localView2 = this.trackInfoView.findViewById(R.id.artist_line);
        TextView localTextView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.infoArtist != null) && (this.infoArtist.length() > 0))
        {
          if (localView != null)
            localView.setVisibility(0);
          if (localView2 != null)
            localView2.setVisibility(0);
          if (localTextView2 != null)
          {
            localTextView2.setText(this.infoArtist);
            localTextView2.setVisibility(0);
          }
        }
        else
        {
          if (localView != null)
            localView.setVisibility(8);
          if (localView2 != null)
            localView2.setVisibility(8);
          if (localTextView2 != null)
            localTextView2.setVisibility(8);
        }
        localView = this.trackInfoView.findViewById(R.id.album_heading);
        localView2 = this.trackInfoView.findViewById(R.id.album_line);
        localTextView2 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.infoAlbum != null) && (this.infoAlbum.length() > 0))
        {
          if (localView != null)
            localView.setVisibility(0);
          if (localView2 != null)
            localView2.setVisibility(0);
          if (localTextView2 != null)
          {
            localTextView2.setText(this.infoAlbum);
            localTextView2.setVisibility(0);
          }
        }
        else
        {
          if (localView != null)
            localView.setVisibility(8);
          if (localView2 != null)
            localView2.setVisibility(8);
          if (localTextView2 != null)
            localTextView2.setVisibility(8);
        }
        localView = this.trackInfoView.findViewById(R.id.year_heading);
        localView2 = this.trackInfoView.findViewById(R.id.year_line);
        localTextView2 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.infoYear != null) && (this.infoYear.length() > 0))
        {
          if (localView != null)
            localView.setVisibility(0);
          if (localView2 != null)
            localView2.setVisibility(0);
          if (localTextView2 != null)
          {
            localTextView2.setText(this.infoYear);
            localTextView2.setVisibility(0);
          }
        }
        else
        {
          if (localView != null)
            localView.setVisibility(8);
          if (localView2 != null)
            localView2.setVisibility(8);
          if (localTextView2 != null)
            localTextView2.setVisibility(8);
        }
        localView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        localView2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
        localTextView2 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.infoShoutcast != null) && (this.infoShoutcast.length() > 0))
        {
          if (localView != null)
            localView.setVisibility(0);
          if (localView2 != null)
            localView2.setVisibility(0);
          if (localTextView2 != null)
          {
            localTextView2.setText(this.infoShoutcast);
            localTextView2.setVisibility(0);
          }
        }
        else
        {
          if (localView != null)
            localView.setVisibility(8);
          if (localView2 != null)
            localView2.setVisibility(8);
          if (localTextView2 != null)
            localTextView2.setVisibility(8);
        }
        localView = this.trackInfoView.findViewById(R.id.description_heading);
        localView2 = this.trackInfoView.findViewById(R.id.description_line);
        localTextView2 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.infoDescription != null) && (this.infoDescription.length() > 0))
        {
          if (localView != null)
            localView.setVisibility(0);
          if (localView2 != null)
            localView2.setVisibility(0);
          if (localTextView2 != null)
          {
            localTextView2.setText(this.infoDescription);
            localTextView2.setVisibility(0);
            // The saved scroll offset is restored only when a description is present, because only
            // that branch posts the scroll.
            final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null)
            {
              // Restore the scroll position once the dialog is laid out
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  localScrollView.scrollTo(0, Audio26576.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (localView != null)
            localView.setVisibility(8);
          if (localView2 != null)
            localView2.setVisibility(8);
          if (localTextView2 != null)
            localTextView2.setVisibility(8);
        }
      }
    }
    else if (paramInt == 3)
    {
      // This starts the fetch for the item chosen in onContextItemSelected. The item is saved
      // across recreation, so the fetch can start again afterwards.
      final AudioItem localAudioItem = this.gettingInfoItem;
      if (localAudioItem != null)
      {
        if (localAudioItem.type.isLiveStream())
        {
          // A live stream's metadata is fetched only if its URI has not failed before. A failed
          // URI goes straight to the dialog with empty metadata.
          if (isNewHtml(localAudioItem.uri))
          {
            this.gettingInfoItem = localAudioItem;
            TrackInfoLoader.ResultListener localStatusListener = new Audio26576TrackDownloadListener(this, localAudioItem);
            MetadataFetchTask localMetadataFetchTask = new MetadataFetchTask(localStatusListener);
            this.infoTask = localMetadataFetchTask;
            localMetadataFetchTask.execute(new String[] { localAudioItem.uri });
            return;
          }
          showTrackInfo(localAudioItem, TrackMetadata2.empty());
          return;
        }
        this.gettingInfoItem = localAudioItem;
        MetadataCallback localInfoListener = new Audio26576TrackInfoCallback(this, localAudioItem);
        if (localAudioItem.isAsset())
        {
          AssetInfoTask localAssetInfoTask = new AssetInfoTask(localInfoListener);
          this.infoTask = localAssetInfoTask;
          try
          {
            String str1 = localAudioItem.uri;
            String str2 = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
            // Assets are opened under the playlist folder. Folder "F" and URI "a.mp3" give
            // "F/a.mp3"; with no folder the URI is used as is.
            String str3;
            if ((str2 != null) && (!"".equals(str2)))
              str3 = str2 + "/" + str1;
            else
              str3 = str1;
            localAssetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(str3) });
            return;
          }
          catch (IOException localIOException)
          {
            localIOException.printStackTrace();
            this.infoTask = null;
            this.gettingInfoItem = null;
            if (this.handler != null)
            {
              this.handler.post(new Audio26576TrackInfoErrorTask(this, localAudioItem));
            }
            return;
          }
        }
        RemoteInfoTask localRemoteInfoTask = new RemoteInfoTask(localInfoListener);
        this.infoTask = localRemoteInfoTask;
        localRemoteInfoTask.execute(new String[] { localAudioItem.uri });
        return;
      }
      // Without an item, only the progress dialog is removed. This is posted so it runs after the
      // current showDialog call has returned.
      if (this.handler != null)
      {
        this.handler.post(new Audio26576TrackInfoFailedTask(this));
      }
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    if (paramInt1 == 50)
    {
      // The result code is ignored, and the permission is checked directly instead. A granted
      // retry may still ask for storage permission in requestSetSound.
      if (canWriteSettings())
      {
        if ((this.pendingRequestType != -1) && (this.pendingRequestItem != -1))
          requestSetSound(this.pendingRequestType, this.pendingRequestItem);
      }
      else
      {
        this.pendingRequestType = -1;
        this.pendingRequestItem = -1;
      }
    }
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }

  private boolean hasPhoneService()
  {
    boolean bool = true;
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    // Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A missing manager counts as having a
    // phone.
    if ((localTelephonyManager != null) && (localTelephonyManager.getPhoneType() == 0))
      bool = false;
    return bool;
  }

  private void setSound(int paramInt1, int paramInt2)
  {
    String str = Environment.getExternalStorageState();
    // The copy needs mounted external storage; any other state shows an error naming the sound
    // type.
    if ("mounted".equals(str))
    {
      if (this.currentPlaylist != null)
      {
        boolean bool = this.currentPlaylist.isValidIndex(paramInt1);
        AudioItem localAudioItem = null;
        if (bool)
          localAudioItem = this.currentPlaylist.getItem(paramInt1);
        if (localAudioItem != null)
        {
          if (!localAudioItem.type.isLiveStream())
          {
            // Only the ringtone type (1) needs telephony; notification and alarm sounds are set on
            // any device.
            if ((hasPhoneService()) || (paramInt2 != 1))
            {
              Intent localIntent = new Intent(this, SetRingtoneService.class);
              localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", localAudioItem);
              localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
              localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", paramInt2);
              startService(localIntent);
            }
            else
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            }
          }
          else
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(paramInt2) }), 1).show();
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(paramInt2) }), 1).show();
  }

  private String getSoundTypeName(int paramInt)
  {
    String str;
    switch (paramInt)
    {
    case 1:
      str = getString(R.string.ringtone);
      break;
    case 2:
      str = getString(R.string.notification_sound);
      break;
    case 4:
      str = getString(R.string.alarm_sound);
      break;
    default:
      // Only the sound types 1, 2 and 4 are valid, and anything else throws. Callers must
      // therefore map the alarm menu group 3 to 4.
      throw new IllegalArgumentException("Invalid type: " + paramInt);
    }
    return str;
  }

  /**
   * Builds the share text. For example, title "T", artist "Ar" and year "Y" give "T (Ar, Y)". The
   * URI is appended after a space when shareable, and the result is wrapped in listening_to.
   */
  private String describeItem(AudioItem paramAudioItem)
  {
    String str1 = "";
    if (paramAudioItem != null)
    {
      String str2 = paramAudioItem.title;
      if ((str2 != null) && (str2.length() > 0))
      {
        String str5 = paramAudioItem.artist;
        String str3 = paramAudioItem.album;
        String str4 = paramAudioItem.year;
        boolean bool1 = (str5 != null) && (str5.length() > 0);
        boolean bool2 = (str3 != null) && (str3.length() > 0);
        boolean bool3 = (str4 != null) && (str4.length() > 0);
        if ((bool1) || (bool2) || (bool3))
        {
          str2 = str2 + " (";
          if (bool1)
          {
            str2 = str2 + str5;
            if (bool2)
              str2 = str2 + ", " + str3;
            if (bool3)
              str2 = str2 + ", " + str4;
          }
          else if (bool2)
          {
            str2 = str2 + str3;
            if (bool3)
              str2 = str2 + ", " + str4;
          }
          else if (bool3)
          {
            str2 = str2 + str4;
          }
          str2 = str2 + ")";
        }
        if (paramAudioItem.isRemote())
        {
          str1 = str2;
          if (str1.length() > 0)
            str1 = str1 + " ";
          str1 = str1 + paramAudioItem.uri;
        }
        else
        {
          str1 = str2;
        }
      }
      else
      {
        // Without a title the URI stands in. If both are empty, listening_to is formatted with an
        // empty string.
        str2 = paramAudioItem.uri;
        if ((str2 != null) && (str2.length() > 0))
          str1 = paramAudioItem.uri;
      }
    }
    str1 = getString(R.string.listening_to, new Object[] { str1 });
    return str1;
  }

  @Override
  public void onClick(View paramView)
  {
    // The track index falls back to 0 when there is no playlist.
    if (paramView == null)
      return;
    int i = paramView.getId();
    Intent localIntent;
    if (i == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.currentPlaylist);
        this.audioService.startPosition = 0;
        localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
        localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
        startService(localIntent);
        Audio26576.getEventName();
        getString(R.string.Audio26576_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio26576");
      }
    }
    else if (i == R.id.pause)
    {
      if (this.audioService != null)
      {
        localIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(localIntent);
      }
    }
    else if (i == R.id.stop)
    {
      if (this.audioService != null)
      {
        localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(localIntent);
      }
    }
    else if (i == R.id.prev)
    {
      // When the service is playing this playlist, the service moves to the previous track.
      // Otherwise only the playlist's cursor moves and the rows redraw.
      if (isPlayingThisPlaylist())
      {
        localIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
        startService(localIntent);
      }
      else if (this.currentPlaylist != null)
      {
        this.currentPlaylist.previous();
        RecyclerView.Adapter localAdapter1 = this.recyclerView.getAdapter();
        if (localAdapter1 != null)
          localAdapter1.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (i == R.id.next)
    {
      // The same rule applies to next: the service advances if it is playing this list, otherwise
      // the local cursor does.
      if (isPlayingThisPlaylist())
      {
        localIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
        startService(localIntent);
      }
      else if (this.currentPlaylist != null)
      {
        this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter localAdapter1 = this.recyclerView.getAdapter();
        if (localAdapter1 != null)
          localAdapter1.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (i == R.id.indicator_shuffle)
    {
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else
    {
      if (i != R.id.indicator_repeat)
        return;
      // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
      Playlist.RepeatMode localRepeatMode = getRepeatMode();
      switch (localRepeatMode)
      {
      case OFF:
        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  private void showRefreshAction()
  {
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.startProgressWhenReady = false;
    }
    else
    {
      // The menu is not created yet; show the progress once it is
      this.startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction()
  {
    if (this.refreshMenuItem != null)
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    this.startProgressWhenReady = false;
  }

  /**
   * The seek bar is looked up again on each call because onStop clears the field.
   */
  private void refreshPlaybackUi()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      if ((this.audioService != null) && (isPlayingThisPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The service's title replaces the shown one only when there is no view yet, no status,
          // or the placeholder. An error shown in the title is kept.
          if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
            setTrackTitle(this.audioService.getNowPlayingText());
          int i = this.audioService.getCurrentPosition();
          // -1 means the service has no position yet, so the bar and label are shown at 0.
          if (i != -1)
          {
            this.seekBar.setProgress(i);
            setCurrentTime(TimeFormatter.format(i));
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int j = this.audioService.getDuration();
          if (j != -1)
            setTotalTime(TimeFormatter.format(j));
          else
            setTotalTime("0:00");
          // The updater is started only while playing; it reposts itself every 1000 ms.
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        SeekBar.OnSeekBarChangeListener localOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
          {
            // Only drags by the user seek, and only when the service plays this playlist.
            // Programmatic setProgress calls do not seek.
            if ((paramBoolean) && (Audio26576.this.audioService != null))
            {
              if (Audio26576.this.isPlayingThisPlaylist())
                Audio26576.this.audioService.seekTo(paramInt);
              Audio26576.this.setCurrentTime(Audio26576.formatTime(paramInt));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar paramSeekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar paramSeekBar)
          {
          }
        };
        this.seekBar.setOnSeekBarChangeListener(localOnSeekBarChangeListener);
        boolean bool = this.audioService.isPlaying();
        updatePlayButtons(bool);
      }
      else
      {
        // With no playback of this playlist, every control is reset and blinking stops, so the
        // time label is left visible.
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTimeBlink();
        RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
  }

  /**
   * The age in milliseconds tells the manager how old the saved file may be. The result arrives as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long paramLong)
  {
    Intent localIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.action.LOAD", null, this, Audio26576_PlaylistManager.class);
    localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26576_playlist.json");
    localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }

  private void savePlaylist()
  {
    // The playlist travels through the static setter, which must run before startService; the
    // intent carries only the file name.
    Intent localIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.action.SAVE", null, this, Audio26576_PlaylistManager.class);
    localIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26576_playlist.json");
    Audio26576_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
    startService(localIntent);
  }

  /**
   * The pause button shows only when playing and the service is on this playlist. Exactly one of
   * play and pause is visible.
   */
  private void updatePlayButtons(boolean paramBoolean)
  {
    int i = 0;
    if ((paramBoolean) && (isPlayingThisPlaylist()))
      i = 1;
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      if (i != 0)
        this.playButton.setVisibility(8);
      else
        this.playButton.setVisibility(0);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      if (i != 0)
        this.pauseButton.setVisibility(0);
      else
        this.pauseButton.setVisibility(8);
  }

  private void updateShuffleIcon(Playlist.ShuffleMode paramShuffleMode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
      switch (paramShuffleMode)
      {
      case SEQUENTIAL:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      // Shuffle on keeps the current drawable and changes only the colour.
      case SHUFFLE:
        localImageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        return;
      default:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        // Any other mode is drawn like SEQUENTIAL.
        localImageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
  }

  private void updateRepeatIcon(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null)
      switch (paramRepeatMode)
      {
      case OFF:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      case ONE_TRACK:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        localImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        return;
      case ALL_TRACKS:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        localImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        return;
      default:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
  }

  /**
   * One toast is reused, so quick taps replace its text instead of queuing a new toast for each
   * tap.
   */
  private void showToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", 0);
      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }

  private void setTotalTime(String paramString)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(paramString);
  }

  private void setCurrentTime(String paramString)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(paramString);
  }

  /**
   * The text is also kept in statusText, which is saved across recreation and restored in
   * onCreate.
   */
  private void setTrackTitle(String paramString)
  {
    this.statusText = paramString;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(paramString);
  }

  /**
   * The label is made visible after stopping, because the blinker may have left it hidden.
   */
  private void stopTimeBlink()
  {
    if ((this.timeBlinker != null) && (this.currentTimeView != null))
    {
      this.timeBlinker.stop();
      this.currentTimeView.setVisibility(0);
    }
  }

  private boolean isCachedFileAvailable(String paramString)
  {
    // The check is false without a bound cache service or a file name.
    return (this.cacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.cacheService.getPath(paramString)).exists());
  }

  private void fillTrackInfo(AudioItem paramAudioItem, TrackMetadata2 paramTrackMetadata2)
  {
    // Only the instance returned by TrackMetadata2.empty() counts as empty, since the comparison
    // is by reference.
    if ((paramTrackMetadata2 != null) && (paramTrackMetadata2 != TrackMetadata2.empty()))
    {
      String str = System.getProperty("line.separator");
      // With a song title, the info title becomes the item title, a blank line, then the song
      // title.
      if (paramTrackMetadata2.getSongTitle().length() > 0)
        this.infoTitle = (paramAudioItem.title + str + str + paramTrackMetadata2.getSongTitle());
      else
        this.infoTitle = paramAudioItem.title;
      // A status of 0 shows as offline, and any other value shows as online.
      this.infoShoutcast = new StringBuilder()
          .append(getString(paramTrackMetadata2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(str)
          .append(getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(paramTrackMetadata2.currentListeners), Integer.valueOf(paramTrackMetadata2.uniqueListeners) })).append(str)
          .append(getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(paramTrackMetadata2.peakListeners) })).append(str)
          .append(getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(paramTrackMetadata2.maxListeners) })).append(str)
          .append(getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(paramTrackMetadata2.bitrate) })).toString();
    }
    else
    {
      this.infoTitle = paramAudioItem.title;
      this.infoShoutcast = "";
    }
    // Artist, album and year are always cleared, so onPrepareDialog hides those sections.
    this.infoArtist = "";
    this.infoAlbum = "";
    this.infoYear = "";
    this.infoDescription = paramAudioItem.description;
  }

  private static String formatTime(int paramInt)
  {
    return TimeFormatter.format(paramInt);
  }

  private void resetSeekBar()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  private void startTimeBlink()
  {
    if (this.timeBlinker != null)
      this.timeBlinker.start();
  }

  // Hands the given playlist to the service, keeping the track it is currently on
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    // Hands the given playlist to the service and keeps the track the service is on. If the
    // service already holds a different playlist, the service is left untouched. When the service
    // has no playlist at all, the argument is handed over as it is.
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        // This must run before the comparison below. The index mapping that follows assumes the
        // two playlists can be compared as they are now.
        Playlist.prepare();
        // The comparison is against currentPlaylist, not the argument; every caller passes
        // currentPlaylist. An equal playlist keeps its own index, and only its playback state is
        // copied.
        if (!localPlaylist.matches(this.currentPlaylist))
        {
          // The service is playing some other playlist, so return before setPlaylist. Replacing it
          // here would cut off what the user is hearing.
          if (!localPlaylist.isSameAs(paramPlaylist))
            return;
          int i = localPlaylist.getCurrentIndex();
          // The service playlist's own index is trusted only if it points at the item the service
          // is really playing. Otherwise the item is looked up in the new playlist, first by
          // identity and then by URI.
          if ((i == -1) || (!AudioItem.areSame(localPlaylist.getItem(i), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1)
                i = paramPlaylist.indexOfUri(localAudioItem.uri);
            }
            else
            {
              i = -1;
            }
          }
          // If the item is not found (-1), the argument keeps whatever index it already had rather
          // than being set to an invalid one.
          if (paramPlaylist.isValidIndex(i))
            paramPlaylist.setCurrentIndex(i);
        }
        // The state is copied so that the list rows and the save in savePlaylist reflect what the
        // service is doing.
        paramPlaylist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  private void updateModeIcons()
  {
    updateShuffleIcon(getPlaylistMode());
    updateRepeatIcon(getRepeatMode());
  }

  @Override
  protected final boolean isRootActivity()
  {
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

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(str))
        "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(str);
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      boolean updateService = true;
      if ("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1))
      {
        // This is decided before currentPlaylist is replaced below, so it compares the service
        // against the old playlist. It is false when there is no service, which also keeps the
        // setPlaylist call below from running on null.
        if ((Audio26576.this.audioService == null) || ((Audio26576.this.audioService.getPlaylist() != null) && (!Audio26576.this.audioService.getPlaylist().isSameAs(Audio26576.this.currentPlaylist))))
          updateService = false;
        // The modes are read from the stored preferences before the loaded playlist is adopted.
        // This way the user's choice wins over the modes saved in the playlist file.
        Playlist.RepeatMode localRepeatMode = Audio26576.this.getRepeatMode();
        Playlist.ShuffleMode localShuffleMode = Audio26576.this.getPlaylistMode();
        Playlist localPlaylist = Audio26576_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          Audio26576.this.currentPlaylist = localPlaylist;
          Audio26576.this.currentPlaylist.repeatMode = localRepeatMode;
          Audio26576.this.currentPlaylist.shuffleMode = localShuffleMode;
          Audio26576.this.syncServicePlaylist(Audio26576.this.currentPlaylist);
          Audio26576.this.populateList();
          Audio26576.this.updateModeIcons();
          // The loaded playlist is saved straight back, so the file carries the re-applied modes
          // and the current index.
          Audio26576.this.savePlaylist();
          if (updateService)
          {
            Audio26576.this.audioService.setPlaylist(Audio26576.this.currentPlaylist);
            Audio26576.this.audioService.startPosition = 0;
          }
          Audio26576.this.refreshPlaybackUi();
          // After a reload the paused state is not announced again, so blinking is restarted here
          // to match a paused service.
          if ((Audio26576.this.audioService != null) && (Audio26576.this.isPlayingThisPlaylist()) && (Audio26576.this.audioService.getState() == AudioService.PlaybackState.Paused))
            Audio26576.this.startTimeBlink();
        }
        return;
      }
      if ("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1))
      {
        // There is no saved copy to load, so the playlist is built from scratch; the EXPANDED
        // broadcast then arrives in this receiver.
        Audio26576.this.expandPlaylist();
        return;
      }
      if ("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1))
      {
        // The same check as for PLAYLIST_LOADED. It also runs before currentPlaylist is replaced.
        if ((Audio26576.this.audioService == null) || ((Audio26576.this.audioService.getPlaylist() != null) && (!Audio26576.this.audioService.getPlaylist().isSameAs(Audio26576.this.currentPlaylist))))
          updateService = false;
        Playlist.RepeatMode localRepeatMode = Audio26576.this.getRepeatMode();
        Playlist.ShuffleMode localShuffleMode = Audio26576.this.getPlaylistMode();
        Playlist localPlaylist = Audio26576_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          Audio26576.this.currentPlaylist = localPlaylist;
          Audio26576.this.currentPlaylist.repeatMode = localRepeatMode;
          Audio26576.this.currentPlaylist.shuffleMode = localShuffleMode;
          Audio26576.this.syncServicePlaylist(Audio26576.this.currentPlaylist);
          Audio26576.this.populateList();
          Audio26576.this.updateModeIcons();
          if (updateService)
          {
            Audio26576.this.audioService.setPlaylist(Audio26576.this.currentPlaylist);
            Audio26576.this.audioService.startPosition = 0;
          }
        }
        // The refresh indicator is hidden even when the manager returned no playlist, so it never
        // stays stuck after an expand.
        Audio26576.this.hideRefreshAction();
        return;
      }
      if ((!"com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1)) && ("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.ERROR".equals(str1)))
      {
        String str2 = paramIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
        if (str2 != null)
        {
          // The status string must be a PlaylistStatus constant name. A load or save error leaves
          // the UI as it is; only an expand error stops the refresh indicator.
          PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(str2);
          switch (localPlaylistStatus)
          {
          case ERROR_SAVING:
            return;
          case ERROR_LOADING:
            return;
          case ERROR_EXPANDING:
            Audio26576.this.hideRefreshAction();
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
    /**
     * Broadcasts are ignored unless the service is playing this activity's playlist. Another
     * screen's playback therefore never changes these controls.
     */
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      String str2;
      if (!Audio26576.this.isPlayingThisPlaylist())
        return;
      if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(str1))
      {
        str2 = paramIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
        paramIntent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
        // The state extra must hold a PlaybackState constant name.
        switch (AudioService.PlaybackState.valueOf(str2))
        {
        case Preparing:
          if (Audio26576.this.audioService != null)
            Audio26576.this.setTrackTitle(Audio26576.this.audioService.getNowPlayingText());
          Audio26576.this.updatePlayButtons(true);
          Audio26576.this.stopTimeBlink();
          if (Audio26576.this.seekBar != null)
            Audio26576.this.seekBar.setProgress(0);
          Audio26576.this.setCurrentTime("0:00");
          break;
        case Stopped:
          Audio26576.this.resetSeekBar();
          Audio26576.this.updatePlayButtons(false);
          Audio26576.this.stopTimeBlink();
          // The title is blanked on stop unless it already shows the no_track placeholder.
          if ((Audio26576.this.statusText != null) && (!Audio26576.this.statusText.equals(Audio26576.this.getString(R.string.no_track))))
            Audio26576.this.setTrackTitle("");
          break;
        case Playing:
          Audio26576.this.refreshPlaybackUi();
          Audio26576.this.updatePlayButtons(true);
          Audio26576.this.stopTimeBlink();
          break;
        case Paused:
          Audio26576.this.updatePlayButtons(false);
          Audio26576.this.startTimeBlink();
          break;
        default:
          break;
        }
        // Any state change redraws the rows, since each row shows its track's play state.
        RecyclerView.Adapter localAdapter = Audio26576.this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
        return;
      }
      if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(str1))
      {
        if (Audio26576.this.seekBar != null)
        {
          int i = paramIntent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
          Audio26576.this.seekBar.setProgress(i);
          Audio26576.this.setCurrentTime(Audio26576.formatTime(i));
        }
        return;
      }
      if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str1))
      {
        String str3 = paramIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
        // Empty text shows the placeholder. While stopped, new text blanks the title unless it is
        // the placeholder.
        if ((str3 == null) || (str3.length() == 0))
          str3 = Audio26576.this.getString(R.string.no_track);
        else if ((Audio26576.this.audioService != null) && (Audio26576.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio26576.this.statusText != null) && (!Audio26576.this.statusText.equals(Audio26576.this.getString(R.string.no_track))))
          str3 = "";
        Audio26576.this.setTrackTitle(str3);
        return;
      }
      if ((!"com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(str1)) && ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(str1)))
      {
        str2 = paramIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
        // An error message takes the title's place. It stays until the next title update.
        if (str2 != null)
          Audio26576.this.setTrackTitle(str2);
      }
    }
  }

  // Brings the cache states of the playlist's tracks in line with the files and the player
  /**
   * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
   * service is bound.
   */
  private void startPlaylistCacheTask()
  {
    if (this.cacheService != null)
    {
      if (this.cacheTask != null)
        this.cacheTask.cancel(true);
      this.cacheTask = new CacheSyncTask();
      this.cacheTask.activity = this;
      this.cacheTask.execute();
    }
  }

  final class CacheSyncTask extends AsyncTask
  {
    Audio26576 activity;

    /**
     * The list is redrawn only when the task finished uncancelled and changed something.
     */
    @Override
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      if ((!isCancelled()) && (localBoolean) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }

    /**
     * Brings each cached entry in line with the files on storage and with the player's current
     * track. It returns true if any state was changed.
     */
    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      Playlist localPlaylist = this.activity.currentPlaylist;
      boolean bool = false;
      if ((localPlaylist != null) && (this.activity.cacheService != null))
      {
        boolean storageAvailable = CacheSettings.isCacheEnabled();
        boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          boolean isThisPlaylist = this.activity.currentPlaylist.isSameAs(this.activity.audioService.getPlaylist());
          // For another playlist the current item is the empty item, so no track here counts as
          // current.
          AudioItem localCurrentItem = isThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.currentPlaylist.size();
          bool = false;
          // Cancellation is checked before each track, so onStop's cancel ends the loop early.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem localTrack = this.activity.currentPlaylist.getItem(i);
            if (localTrack != null)
            {
              String uri = localTrack.uri;
              boolean isCurrent = localTrack.isSameAs(localCurrentItem);
              if (this.activity.cacheService.hasEntry(uri))
              {
                CacheItem localCacheItem = this.activity.cacheService.getItem(uri);
                if (localCacheItem.cached)
                {
                  // A track marked cached loses the mark when storage is unavailable or its file
                  // is gone.
                  if (!((storageAvailable) && (this.activity.isCachedFileAvailable(uri))))
                  {
                    this.activity.cacheService.setInCache(uri, false);
                    bool = true;
                  }
                }
                else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((storageAvailable) && (this.activity.isCachedFileAvailable(uri)))
                    this.activity.cacheService.setInCache(uri, true);
                  else
                    this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                  bool = true;
                }
                CacheItem.CacheState localState = localCacheItem.state;
                // Queued downloads are restarted only with a network, and never for live streams
                // or tracks that cannot be cached.
                if ((networkAvailable) && (localState == CacheItem.CacheState.QUEUED))
                {
                  if ((localTrack.isDownloadable()) && (!localTrack.type.isLiveStream()))
                    this.activity.cacheService.download(localTrack.uri, false);
                }
                else if (((localState == CacheItem.CacheState.PLAYING) || (localState == CacheItem.CacheState.STREAMING)) && ((!isThisPlaylist) || (!isCurrent)))
                {
                  this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  bool = true;
                }
              }
              if ((isThisPlaylist) && (isCurrent))
              {
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                    this.activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                  else
                    this.activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                }
                else
                {
                  // A current track that is neither playing nor paused keeps its state and does
                  // not count as a change.
                  if (!this.activity.audioService.isPaused())
                    continue;
                  this.activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                }
                bool = true;
              }
            }
          }
        }
        else
        {
          int count = this.activity.currentPlaylist.size();
          bool = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem localTrack = this.activity.currentPlaylist.getItem(i);
            if (localTrack != null)
            {
              String uri = localTrack.uri;
              if (this.activity.cacheService.hasEntry(uri))
              {
                CacheItem localCacheItem = this.activity.cacheService.getItem(uri);
                if (localCacheItem.cached)
                {
                  if ((storageAvailable) && (this.activity.isCachedFileAvailable(uri)))
                    continue;
                  this.activity.cacheService.setInCache(uri, false);
                }
                else
                {
                  if (localCacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if ((storageAvailable) && (this.activity.isCachedFileAvailable(uri)))
                    this.activity.cacheService.setInCache(uri, true);
                  else
                    this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                }
                bool = true;
              }
            }
          }
        }
      }
      else if (this.activity.currentPlaylist != null)
      {
        AudioCacheService localAudioCacheService = this.activity.cacheService;
      }
      return new Boolean(bool);
    }

    @Override
    protected final void onCancelled()
    {
    }
  }
}
