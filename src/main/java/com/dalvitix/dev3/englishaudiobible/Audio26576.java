/*
 * Shows one fixed playlist of audio tracks and plays it through a bound playback service, while a
 * second bound service keeps track of which tracks are downloaded. The playlist reaches
 * currentPlaylist in one of two ways: built directly from resource arrays in onCreate, or, when it
 * can be expanded, through a separate playlist manager service whose results come back as local
 * broadcasts to PlaylistManagerReceiver. populateList then shows the playlist and reconciles it
 * with the playback service. onStart binds both services and registers three broadcast receivers,
 * and onStop undoes all of that. State changes reported by the playback service reach
 * AudioServiceReceiver, which updates the seek bar, timer, title and buttons, and a long press on
 * a row offers sound, share, download, cache and track-info actions.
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

/**
 * Besides the transport buttons, the activity listens to the list adapter, so row taps arrive in
 * onTrackClicked and long presses in onCreateTrackContextMenu and onContextItemSelected with the
 * row position.
 */
public class Audio26576
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
  private static boolean enabled = true;
  /**
   * Static, so every instance of this screen shares one helper; isHelperEnabled asks it with the
   * key "none".
   */
  private static AndromoActivity.ActivityHelper adsHelper = new AndromoActivity.ActivityHelper();
  /**
   * Connection to the playback service, made in onStart or playTrack; its callback reconciles the
   * service's playlist with this screen's before any autoplay is attempted.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service that can come back null, which is why the
      // steps below check audioService before using it.
      Audio26576.this.audioService = ((AudioService)((ServiceBinder)binder).serviceRef.get());
      Audio26576.this.serviceBound = true;
      // Runs before the playlist is reconciled, so the controls first show whatever the service is
      // already doing.
      Audio26576.this.refreshPlaybackUi();
      // The elapsed time blinks only while the service holds this playlist and is paused.
      if ((Audio26576.this.audioService != null) && (Audio26576.this.isPlayingThisPlaylist()) && (Audio26576.this.audioService.getState() == AudioService.PlaybackState.Paused))
        Audio26576.this.startTimeBlink();
      // Reconciliation needs both sides; if the playlist is not built yet, populateList does the
      // equivalent work once it is.
      if ((Audio26576.this.currentPlaylist != null) && (Audio26576.this.audioService != null))
      {
        Playlist servicePlaylist = Audio26576.this.audioService.getPlaylist();
        // Three cases: the service has a non-empty playlist equal to ours, so we adopt its object;
        // the service has an empty or null playlist, so it gets ours; or it has a different
        // non-empty playlist, and then it is left alone.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Audio26576.this.currentPlaylist.isSameAs(servicePlaylist))
          {
            // Sharing the service's own instance keeps the current index and playback state that
            // the service updates visible to this screen.
            Audio26576.this.currentPlaylist = servicePlaylist;
            Audio26576.this.audioService.startPosition = 0;
            Audio26576.this.audioService.setAutoResume(false);
            // The adapter may still point at the old playlist object, so it is switched to the
            // shared one.
            PlaylistAdapter adapter = (PlaylistAdapter)Audio26576.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          // An idle service receives this playlist so the play button and autoplay have something
          // to play.
          Audio26576.this.audioService.setPlaylist(Audio26576.this.currentPlaylist);
          Audio26576.this.audioService.startPosition = 0;
          Audio26576.this.audioService.setAutoResume(false);
        }
        // autoPlayIndex comes from the "AutoPlayTrack" extra. The track is started only if the
        // service is stopped, or paused on another playlist, so this never interrupts what the
        // service is playing; the index is then cleared so it fires once.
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
          // With no explicit index, a pending autoplay starts from track 0.
          Audio26576.this.playTrack(0);
          Audio26576.this.autoPlayPending = false;
        }
      }
      // The shuffle and repeat icons are drawn from the stored modes once the service is
      // available.
      Audio26576.this.updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      Audio26576.this.serviceBound = false;
    }
  };
  private AudioService audioService;
  protected LinearLayoutManager layoutManager;
  /**
   * Connection to the download cache service, bound and started together in onStart.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio26576.this.cacheService = ((AudioCacheService)((ServiceBinder)binder).serviceRef.get());
      Audio26576.this.cacheServiceBound = true;
      // The cache must be selected before the merge load and before the scan below, which reads
      // entries from it.
      Audio26576.this.cacheService.selectCache("audio_cache.dat");
      Audio26576.this.cacheService.loadForMerge("Audio26576_cache.dat");
      // startPlaylistCacheTask returns at once while cacheService is null, so this call is what
      // runs the first scan after binding.
      Audio26576.this.startPlaylistCacheTask();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio26576.this.cacheServiceBound = false;
      // Dropped with the connection so a new observer is built against the next bound service.
      Audio26576.this.cacheObserver = null;
    }
  };
  private AudioCacheService cacheService;
  /**
   * At most one scan runs at a time: a new one cancels the previous, and onStop cancels whatever
   * is running.
   */
  private Audio26576.CacheSyncTask cacheTask;
  private boolean cacheServiceBound;
  private TrackInfoLoader cacheObserver;
  /**
   * Kept so the control bar's background can be repainted; applyColors updates it only for values
   * other than -1.
   */
  private int controlsBackgroundColor;
  private MenuItem refreshMenuItem;
  private LocalBroadcastManager localBroadcastManager;
  private Audio26576.AudioServiceReceiver audioReceiver;
  private Audio26576.SetRingtoneReceiver ringtoneReceiver;
  private Audio26576.PlaylistManagerReceiver playlistReceiver;
  // Toggles the current time view while playback is paused
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
  {
    // Runs on each tick of the blinker between startTimeBlink and stopTimeBlink.
    @Override
    public final void run()
    {
      if (Audio26576.this.currentTimeView != null)
      {
        // The flag is flipped after it is applied, so from its initial false the first tick hides
        // the time, the next shows it, and so on; stopTimeBlink forces it visible again.
        if (Audio26576.this.blinkVisible)
          Audio26576.this.currentTimeView.setVisibility(View.VISIBLE);
        else
          Audio26576.this.currentTimeView.setVisibility(View.INVISIBLE);
        Audio26576.this.blinkVisible = (!Audio26576.this.blinkVisible);
      }
    }
  });
  /**
   * Polls the service once a second while it plays; each run schedules the next, so one post
   * starts a self-sustaining chain.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // The chain ends on its own when the service or the seek bar is gone, which onStop arranges
      // by nulling seekBar.
      if (Audio26576.this.audioService != null)
      {
        if (Audio26576.this.seekBar != null)
        {
          int position = Audio26576.this.audioService.getCurrentPosition();
          // -1 means the service has no position to report, and the label then falls back to 0:00.
          if (position != -1)
          {
            Audio26576.this.seekBar.setProgress(position);
            Audio26576.this.setCurrentTime(Audio26576.formatTime(position));
          }
          else
          {
            Audio26576.this.seekBar.setProgress(position);
            Audio26576.this.setCurrentTime("0:00");
          }
          // Reposted on the seek bar so it runs on the UI thread; once the service stops playing,
          // no further run is scheduled.
          if (Audio26576.this.audioService.isPlaying())
            Audio26576.this.seekBar.postDelayed(Audio26576.this.progressUpdater, 1000L);
        }
      }
    }
  };
  /**
   * Set when showRefreshAction is called before the options menu exists; onCreateOptionsMenu uses
   * it to show the progress late. Saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist can be
   * expanded.
   */
  private boolean needRefreshAction;
  /**
   * Passed to TrackLabels.getLabel to build the fallback share text when nothing better is known.
   */
  int selectedIndex = -1;
  /**
   * The playlist shown in the list; it may be the very object the service holds, after
   * onServiceConnected adopts it.
   */
  private Playlist currentPlaylist;
  /**
   * True when the track resources describe a playlist that the manager service must load or
   * expand, rather than one built directly.
   */
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  /**
   * Remembers which sound type (1 ringtone, 2 notification, 3 alarm) waits on a permission; -1
   * means none. The type also serves as the permission request code.
   */
  private int pendingRequestType = -1;
  /**
   * List position of the track waiting to become a sound, or -1; cleared together with
   * pendingRequestType.
   */
  private int pendingRequestItem = -1;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Replaced from the stored default play mode on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused so a new message replaces the one on screen instead of queueing behind it.
   */
  private Toast toast = null;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * True only between onServiceConnected and onServiceDisconnected or onStop.
   */
  private boolean serviceBound = false;
  /**
   * Guards against binding twice while a bind is still pending; onStop unbinds if either this or
   * serviceBound is set.
   */
  private boolean bindingInProgress = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareContextEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Set when the activity is kept for a configuration change and cleared again in onPause.
   */
  private boolean retainingInstance;
  /**
   * Last text put in the title line, saved in the bundle; it is compared with the no-track string
   * to decide whether a new title may overwrite it.
   */
  private String statusText;
  private boolean blinkVisible = false;
  protected RecyclerView recyclerView;
  /**
   * Created with the activity on the main thread, so runnables posted from background callbacks
   * run there.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * -1 means no autoplay was requested; it is cleared after its first use.
   */
  private int autoPlayIndex = -1;
  /**
   * True while the track info dialog is open; it is saved so the dialog contents can be rebuilt
   * after recreation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  /**
   * The info fields are filled by fillTrackInfo, saved in the bundle, and read by onPrepareDialog
   * for dialog 2.
   */
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoShoutcast;
  String infoDescription;
  /**
   * The inflated body of the info dialog, kept so onPrepareDialog can fill it and
   * onSaveInstanceState can read its scroll offset.
   */
  private View trackInfoView;
  /**
   * Track whose info is being fetched while progress dialog 3 shows; it is saved as a parcelable
   * so the fetch can start again after recreation.
   */
  AudioItem gettingInfoItem;
  /**
   * The running info fetch, cancelled from the progress dialog or in onDestroy.
   */
  TrackInfoTask infoTask;
  /**
   * A uri equal to this value is not fetched again; isNewHtml compares against it. volatile makes
   * a write from another thread visible here.
   */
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
  public void onCreate(Bundle savedInstanceState)
  {
    // The base class builds the content view through setContentLayout, so the lookups below find
    // views from audio_main.
    super.onCreate(savedInstanceState);
    // Local broadcasts stay inside this app; all three receivers are registered through this
    // manager.
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio26576_activity_title);
    // The control bar is inflated on demand into the stub's place and hidden if inflation yields
    // nothing.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout instead of taking one from
      // the stub.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    // The buttons are looked up once and cached; updatePlayButtons repeats the same lazy lookup.
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null)
      button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.next);
    if (button != null)
      button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
      button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null)
      button.setOnClickListener(this);
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // Row changes never resize the list itself, so RecyclerView can skip relayout of its own
    // bounds.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    boolean restoringTrackInfo;
    // On recreation, restoringTrackInfo is true when the info dialog was open or a fetch was
    // running; either case changes the load age chosen below.
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A saved fetch item counts as restoring track info even when the dialog itself was not yet
      // showing.
      this.gettingInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.gettingInfoItem != null)
        restoringTrackInfo = true;
      this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.infoYear = savedInstanceState.getString("TrackInfoYear");
      this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // Puts back the saved title before the service reconnects, so the title line does not flash
      // empty.
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // A launch intent can name a track to start, for instance from a notification; without the
      // extra it stays -1.
      this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // When the manager is already loading or expanding, its result will arrive as a broadcast, so
    // no second request is made here.
    if (!Audio26576_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Expandable playlists are requested from the manager, whose answer arrives in
      // PlaylistManagerReceiver; the others are built here straight away.
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio26576_track_types, R.array.Audio26576_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // The saved playlist is accepted if it is up to 86400000 ms (24 hours) old; while track
        // info is shown or being restored, 0 is passed instead.
        loadPlaylist((!this.showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        // Builds the playlist from four parallel resource arrays of files, titles, descriptions
        // and types, with the stored shuffle and repeat modes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio26576/playlist_254216_214224_26576";
        expander = expander.addTracks(this, R.array.Audio26576_track_files, R.array.Audio26576_track_titles, R.array.Audio26576_track_descriptions, R.array.Audio26576_track_types);
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        // The class name serves as the playlist id, so playlists from this screen can be told
        // apart from others the service holds.
        expander.id = getClass().getName();
        this.currentPlaylist = expander.build();
        // The playlist exists now, so the list can be shown without waiting for any broadcast.
        populateList();
      }
    }
    else
    {
      // On a fresh start the expandable flag is recomputed; after recreation the saved values
      // stand.
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio26576_track_types, R.array.Audio26576_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      // Shows the refresh progress right away, or on menu creation if the menu is not built yet.
      if (Audio26576_PlaylistManager.isExpanding(this))
        showRefreshAction();
    }
    // Volume keys act on the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // "window" is the window service name; the rotation is recorded once at creation.
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null)
      this.displayRotation = display.getRotation();
    // -1 asks applyThemeColors to take the color from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Sets two tints: primaryColor for buttons, title and times, and secondaryColor, a dimmed form
   * of it, for the shuffle and repeat indicators when those modes are off.
   */
  private void applyThemeColors(int themeColor)
  {
    // -1 is the "use theme" value; opaque white is also -1 as an int, so it takes this path too.
    if (themeColor == -1)
    {
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      // A theme without the toolbar attribute leaves primaryColor as it was, initially the field
      // default.
      if (themeResId != 0)
        this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
    }
    else
    {
      this.primaryColor = themeColor;
    }
    // The secondary color starts equal to the primary and is replaced by the inactive form only
    // when the theme is available.
    this.secondaryColor = this.primaryColor;
    int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0)
      this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
    ImageView button = (ImageView)findViewById(R.id.play);
    if (button != null)
      button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    button = (ImageView)findViewById(R.id.pause);
    if (button != null)
      button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    TextView label = (TextView)findViewById(R.id.track_title);
    if (label != null)
      label.setTextColor(this.primaryColor);
    label = (TextView)findViewById(R.id.time_current);
    if (label != null)
      label.setTextColor(this.primaryColor);
    button = (ImageView)findViewById(R.id.prev);
    if (button != null)
      button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    button = (ImageView)findViewById(R.id.next);
    if (button != null)
      button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    // The indicators start out in the inactive color; updateShuffleIcon and updateRepeatIcon
    // switch them to the primary color when their mode is on.
    button = (ImageView)findViewById(R.id.indicator_shuffle);
    if (button != null)
      button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    button = (ImageView)findViewById(R.id.indicator_repeat);
    if (button != null)
      button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    label = (TextView)findViewById(R.id.time_total);
    if (label != null)
      label.setTextColor(this.primaryColor);
  }

  /**
   * Called with color values from the base class; a background of -1 leaves the control bar
   * background unchanged.
   */
  @Override
  protected final void applyColors(int backgroundColor, int themeColor)
  {
    if (backgroundColor != -1)
    {
      this.controlsBackgroundColor = backgroundColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(this.controlsBackgroundColor);
    }
    applyThemeColors(themeColor);
  }

  /**
   * Returns "audio_event": "Audio" lowercased followed by "_event".
   */
  private static String getEventName()
  {
    String name = "Audio";
    name = name.toLowerCase() + "_event";
    return name;
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Read again on each start so a changed preference takes effect after returning to the screen.
    this.playerType = PodcastPreferences.getDefaultPlayMode(this);
    // Binds only if neither bound nor already binding; the connection callback then sets
    // serviceBound.
    if ((!this.serviceBound) && (!this.bindingInProgress))
    {
      this.bindingInProgress = true;
      // Bound with a START action intent and player type 0, with BIND_AUTO_CREATE creating the
      // service if needed.
      Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is started as well as bound, so a download goes on after onStop unbinds
    // it.
    Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    // The cache service is started first, then bound; onServiceConnected of cacheConnection runs
    // the first scan.
    startService(cacheIntent);
    bindService(cacheIntent, this.cacheConnection, BIND_AUTO_CREATE);
    IntentFilter intentFilter;
    // Each receiver is registered only if onStop has not already left it registered, so a start
    // never registers twice.
    if (this.audioReceiver == null)
    {
      intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      // Listens for the playback service's state, position, title, track and error broadcasts.
      this.audioReceiver = new Audio26576.AudioServiceReceiver();
      if (this.audioReceiver != null)
        this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
    }
    // Listens for the two results of SetRingtoneService.
    if (this.ringtoneReceiver == null)
    {
      intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new Audio26576.SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
    }
    // Listens for the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts.
    if (this.playlistReceiver == null)
    {
      intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new Audio26576.PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
    }
    // audioService survives onStop, so after a restart the controls can show the service's state
    // before the connection callback arrives.
    refreshPlaybackUi();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists depend on the manager's status when coming back to the screen.
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio26576_PlaylistManager.getStatus(this);
      // An EXPANDED status leads to a fresh expansion, and a SAVED one to a load accepting files
      // up to 24 hours old.
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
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
    // Called each time the screen leaves the foreground, so the list position and current track
    // are stored even if the process is then killed.
    savePlaybackState();
    this.retainingInstance = false;
  }

  @Override
  public final void refreshAds()
  {
    super.refreshAds();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // The playlist is written back unless the manager is already saving or expanding it.
    if ((this.playlistExpandable) && (!Audio26576_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    // Cancels the scan so it stops reading this activity's fields once the services are released.
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // unbindService throws for a connection that was never bound, so the audio connection is
    // unbound only if a bind was made or is pending.
    if (this.serviceBound || this.bindingInProgress)
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.bindingInProgress = false;
    }
    // The cache connection is always bound in onStart, so it is always unbound here.
    unbindService(this.cacheConnection);
    this.cacheServiceBound = false;
    // Each receiver is unregistered and nulled, so the next onStart registers a fresh one.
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
    // Forces setTrackTitle and refreshPlaybackUi to look the views up again; a null seekBar also
    // ends the progress polling chain.
    this.trackTitleView = null;
    this.seekBar = null;
    // Collapses the refresh progress while the screen is not visible.
    hideRefreshAction();
  }

  @Override
  protected void onDestroy()
  {
    // A fetch still running would otherwise call back into a destroyed activity.
    if (this.infoTask != null)
    {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.gettingInfoItem = null;
    this.audioService = null;
    // Stops the blinking timer before the views go away.
    if (this.timeBlinker != null)
    {
      this.timeBlinker.stop();
    }
    super.onDestroy();
  }

  /**
   * Called only when the activity is kept across a configuration change; onPause clears the flag
   * again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedState)
  {
    super.onSaveInstanceState(savedState);
    // A running fetch is saved so it can be restarted after recreation.
    if (this.gettingInfoItem != null)
      savedState.putParcelable("GettingTrackInfo", this.gettingInfoItem);
    savedState.putString("LastBad7Html", this.lastBadHtml);
    savedState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset can be read only while the dialog body exists; otherwise the last stored
    // trackInfoScrollY is not updated.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        savedState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    savedState.putString("TrackInfoTitle", this.infoTitle);
    savedState.putString("TrackInfoAlbum", this.infoAlbum);
    savedState.putString("TrackInfoArtist", this.infoArtist);
    savedState.putString("TrackInfoYear", this.infoYear);
    savedState.putString("TrackInfoShoutcast", this.infoShoutcast);
    savedState.putString("TrackInfoDescription", this.infoDescription);
    savedState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    savedState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    savedState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    savedState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState)
  {
    super.onRestoreInstanceState(savedState);
  }

  /**
   * Asks the manager to rebuild the playlist from the resource arrays and save the result to the
   * json file; the answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio26576_PlaylistManager.class);
    // Only the settings are set here, no tracks; the manager receives the track arrays as resource
    // ids in the intent.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio26576/playlist_254216_214224_26576";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    // The manager reads the playlist it should fill through this static setter, so this must
    // happen before startService.
    Audio26576_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio26576_track_files);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio26576_track_titles);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio26576_track_descriptions);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio26576_track_types);
    // The same file name that loadPlaylist and savePlaylist use.
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26576_playlist.json");
    // Asks the manager to save the expanded playlist, so the next load finds it on disk.
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Shows currentPlaylist in the list, starts a cache scan, restores the scroll position and runs
   * any pending autoplay once the service is known.
   */
  private void populateList()
  {
    if (this.recyclerView != null)
    {
      // The adapter is created once and later only given the new playlist, so the list keeps its
      // layout manager and state.
      if (this.recyclerView.getAdapter() == null)
      {
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio26576);
        this.recyclerView.setAdapter(adapter);
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.setPlaylist(this.currentPlaylist);
      }
      // A new playlist needs its cache states checked; this does nothing while the cache service
      // is unbound.
      startPlaylistCacheTask();
      // getPreferences is this activity's own file, where savePlaybackState writes listIndex; 0 is
      // used if nothing was stored.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        int listIndex = prefs.getInt("listIndex", 0);
        if (this.layoutManager != null)
          this.layoutManager.scrollToPosition(listIndex);
      }
      // Mirrors the autoplay step in onServiceConnected, so the first track starts whichever
      // arrives second, the service or the playlist.
      if ((this.currentPlaylist != null) && (this.audioService != null))
      {
        boolean samePlaylist;
        if (this.autoPlayIndex >= 0)
        {
          samePlaylist = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
          // Autoplay never replaces what the service is playing; it starts only if the service is
          // stopped or paused on another playlist.
          if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
            playTrack(this.autoPlayIndex);
          this.autoPlayIndex = -1;
          this.autoPlayPending = false;
        }
        else if (this.autoPlayPending)
        {
          samePlaylist = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
          if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
            playTrack(0);
          this.autoPlayPending = false;
        }
      }
    }
  }

  @Override
  public final void onTrackClicked(int position)
  {
    // Negative positions, such as the adapter's "no position" value, are ignored.
    if (position < 0)
      return;
    playTrack(position);
    Audio26576.getEventName();
    getString(R.string.Audio26576_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio26576");
  }

  /**
   * Makes position the current track, hands the whole playlist to the service, and starts playback
   * with the index in a PLAY intent.
   */
  private void playTrack(int position)
  {
    // The index is set before the service gets the playlist, so the service starts from it.
    if (this.currentPlaylist != null)
      this.currentPlaylist.setCurrentIndex(position);
    // The item comes from the adapter; if there is no item or no service, nothing is played.
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
      item = adapter.getItem(position);
    if ((item != null) && (this.audioService != null))
    {
      // The service always gets this screen's playlist, replacing whatever it was playing.
      this.audioService.setPlaylist(this.currentPlaylist);
      this.audioService.startPosition = 0;
      this.audioService.setAutoResume(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
      startService(intent);
      // Nulling the cached title view makes refreshPlaybackUi replace the title with the new
      // track's text.
      this.trackTitleView = null;
      // If not yet bound, the play intent itself is used to bind, and the connection callback
      // refreshes the controls.
      if (!this.serviceBound)
      {
        this.bindingInProgress = true;
        bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Shuffle and repeat modes are stored in this named file, apart from the per-activity file used
   * for the list position.
   */
  private SharedPreferences getStatePrefs()
  {
    return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies a repeat mode to the service, the playlist, the icon and storage in that order, then
   * shows displayMessage if it is not empty.
   */
  private void applyRepeatMode(Playlist.RepeatMode repeatMode, String displayMessage)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(repeatMode);
    if (this.currentPlaylist != null)
      this.currentPlaylist.repeatMode = repeatMode;
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getStatePrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously, so getRepeatMode reads the new value immediately
        // afterwards.
        editor.commit();
      }
    }
    if ((displayMessage != null) && (displayMessage.length() > 0))
      showToast(displayMessage);
  }

  /**
   * Sets the shuffle mode on this playlist and on the service's playlist, reshuffling each when
   * SHUFFLE is chosen, then updates the icon and stores the mode.
   */
  private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String displayMessage)
  {
    Playlist servicePlaylist = null;
    if (this.currentPlaylist != null)
    {
      this.currentPlaylist.shuffleMode = shuffleMode;
      // Each switch to SHUFFLE reshuffles, even when shuffle was already on.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.currentPlaylist.shuffle();
    }
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        // The service's playlist is shuffled only when hasSameOrder reports a different order from
        // ours, or when there is no playlist of ours to compare.
        int shuffleService = 0;
        if (this.currentPlaylist != null)
          shuffleService = !servicePlaylist.hasSameOrder(this.currentPlaylist) ? 1 : 0;
        else
          shuffleService = 1;
        if (shuffleService != 0)
          servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences prefs = getStatePrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((displayMessage != null) && (displayMessage.length() > 0))
      showToast(displayMessage);
  }

  /**
   * Returns the stored repeat mode, or OFF when none is stored; the playlist and service fallbacks
   * are reached only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getStatePrefs();
    // applyRepeatMode stores repeatMode.name(), so valueOf gets back a constant name.
    if (prefs != null)
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    if (repeatMode == null)
    {
      if (this.currentPlaylist != null)
        repeatMode = this.currentPlaylist.repeatMode;
      else if (this.audioService != null)
        repeatMode = this.audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getStatePrefs();
    if (prefs != null)
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (shuffleMode == null)
    {
      if (this.currentPlaylist != null)
        shuffleMode = this.currentPlaylist.shuffleMode;
      else if (this.audioService != null)
        shuffleMode = this.audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Stores the list position and the playlist's state and current track in this activity's own
   * preferences.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and 0 is
      // stored instead.
      if (listIndex == -1)
        listIndex = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (this.currentPlaylist != null)
          {
            editor.putString("playerState", this.currentPlaylist.playbackState.name());
            editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    MenuItem item;
    // The share item is forced into the action bar with its own icon; when sharing is off it is
    // removed from the menu.
    if (this.shareMenuEnabled)
    {
      item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable playlists; refreshMenuItem stays null
    // otherwise, and the refresh methods then do nothing visible.
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      // Shows progress that was requested before this menu existed.
      if (this.startProgressWhenReady)
        showRefreshAction();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Checks the submenu entries matching the stored modes each time the menu opens, so the menu
   * follows changes made with the indicator buttons.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    SubMenu subMenu;
    MenuItem checkedItem;
    if (shuffleItem != null)
    {
      subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        // Anything other than SEQUENTIAL checks the shuffle-on entry.
        checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // OFF, and any mode not listed below, checks the off entry.
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    // Saves the list position first, then starts a fresh expansion; the result arrives as a
    // PLAYLIST_EXPANDED broadcast.
    case R.id.refresh:
      savePlaybackState();
      expandPlaylist();
      Audio26576.getEventName();
      getString(R.string.Audio26576_activity_title);
      Analytics.trackEvent("Audio", "Refresh", "Audio26576");
      Analytics.trackEvent("Audio", "Refresh", null);
      handled = true;
      break;
    // The repeat entries are handled only when a playlist exists; otherwise the item is passed to
    // the base class.
    case R.id.repeat_mode_all:
      if (this.currentPlaylist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_off:
      if (this.currentPlaylist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.currentPlaylist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    // Builds share text from the service's current track if it has one, else from this playlist's
    // current item, else from a fallback label.
    case R.id.share:
    {
      String share = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String currentTrack = this.audioService.getNowPlayingText();
        // A now-playing text equal to the no-track string is not shared; for example, a text
        // "Chapter 1" gives the listening_to string with "Chapter 1".
        if ((currentTrack != null) && (currentTrack.length() > 0) && (!currentTrack.equals(getString(R.string.no_track))))
          share = getString(R.string.listening_to, new Object[] { currentTrack });
        AudioItem currentItem = this.audioService.getCurrentItem();
        // For a remote item the uri is appended after a space, so the shared text also points to
        // the stream.
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (share.length() > 0)
            share = share + " ";
          share = share + currentItem.uri;
        }
      }
      else if ((this.currentPlaylist != null) && (this.currentPlaylist.getCurrentIndex() != -1))
      {
        // describeItem already wraps its text in the listening_to string.
        share = describeItem(this.currentPlaylist.getCurrentItem());
      }
      String shareText;
      // Empty text falls back to the label TrackLabels.getLabel returns for selectedIndex.
      if (share.length() == 0)
        shareText = getString(R.string.listening_to, new Object[] { TrackLabels.getLabel(this, this.selectedIndex) });
      else
        shareText = share;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    }
    // The shuffle entries call applyShuffleMode even without a playlist.
    case R.id.shuffle_mode_off:
      applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    default:
      break;
    }
    // Anything not handled here goes to the base class.
    if ((!handled) && (super.onOptionsItemSelected(item)))
      handled = true;
    return handled;
  }

  /**
   * True only when both sides exist and the service holds a playlist that isSameAs this one; most
   * controls act on the service only in that case.
   */
  private boolean isPlayingThisPlaylist()
  {
    boolean samePlaylist = false;
    if ((this.audioService != null) && (this.currentPlaylist != null))
      samePlaylist = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
    return samePlaylist;
  }

  /**
   * Builds a row's long-press menu; each item's id is the row position, so onContextItemSelected
   * knows which track was chosen, and the group id selects the action.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    // Invalid positions get no menu items at all.
    if ((this.currentPlaylist != null) && (this.currentPlaylist.isValidIndex(position)))
    {
      AudioItem item = this.currentPlaylist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        // Group 6 opens the track info dialog.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone (group 1) is offered only on devices with a phone, since setSound refuses
      // ringtones otherwise; notification (2) and alarm (3) depend on their own flags.
      if ((this.ringtoneEnabled) && (hasPhoneService()))
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      // Cache items are added by the adapter's helper, which is told whether this row is the track
      // the service is currently on.
      PlaylistAdapter.addCacheMenuItems(menu, position, item, this.cacheService, this.audioService, isPlayingThisPlaylist() && this.currentPlaylist.isCurrentIndex(position));
      // Group 4 shares the row's track.
      if (this.shareContextEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Dispatches on the group id set in onCreateTrackContextMenu, with the item id giving the
   * track's position.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    // -1 is not a track position, so such items go to the base class.
    if (id != -1)
    {
      int groupId = item.getGroupId();
      if (groupId != 6)
      {
        Intent intent = null;
        boolean changed = false;
        switch (groupId)
        {
        // For the three sound types, if writing system settings is allowed the storage permission
        // is checked next; otherwise the system settings screen is requested first and the flow
        // resumes in onActivityResult.
        case 1:
          if (this.ringtoneEnabled)
          {
            if (canWriteSettings())
            {
              requestSetSound(1, id);
              break;
            }
            requestWriteSettings(1, id);
          }
          break;
        case 2:
          if (this.notificationEnabled)
          {
            if (canWriteSettings())
            {
              requestSetSound(2, id);
              break;
            }
            requestWriteSettings(2, id);
          }
          break;
        case 3:
          if (this.alarmEnabled)
          {
            if (canWriteSettings())
            {
              requestSetSound(3, id);
              break;
            }
            requestWriteSettings(3, id);
          }
          break;
        // Shares one track's description, with the same fallback label as the share menu item.
        case 4:
          if (this.shareContextEnabled)
          {
            if (this.currentPlaylist != null)
            {
              AudioItem audioItem = this.currentPlaylist.getItem(id);
              if (audioItem != null)
              {
                String share = describeItem(audioItem);
                if (share.length() == 0)
                  share = getString(R.string.listening_to, new Object[] { TrackLabels.getLabel(this, this.selectedIndex) });
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", share);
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
            if (intent != null)
              startActivity(intent);
          }
          break;
        // The remaining groups act on playback and on the download cache.
        default:
          switch (groupId)
          {
          // Group 11 downloads a track and starts it when the download finishes; live streams and
          // non-downloadable items are skipped.
          case 11:
            if (this.currentPlaylist != null)
            {
              AudioItem audioItem = this.currentPlaylist.getItem(id);
              if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
              {
                // Each PendingIntent gets its own request code, so the play and load intents do
                // not replace each other.
                int requestCode = RequestCodes.next();
                Playlist playlist = this.currentPlaylist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", id);
                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                if (playlist != null)
                  playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
                // Carries the playlist id and the manager's action prefix so the service can tell
                // which playlist the index belongs to.
                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio26576_PlaylistManager.getActionPrefix());
                if ((title != null) && (!title.isEmpty()))
                  playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                // The load intent is wrapped as a PendingIntent so the service can reload this
                // playlist from its json file, for example when this screen is gone.
                Intent loadIntent = Audio26576_PlaylistManager.createLoadIntent(this, "Audio26576_playlist.json");
                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                // FLAG_IMMUTABLE keeps the receiver of the intent from changing its extras.
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                if (pendingIntent != null)
                {
                  // A bound cache service is called directly; otherwise the same request goes out
                  // as a DOWNLOAD intent with the autoplay PendingIntent.
                  if (this.cacheService != null)
                  {
                    this.cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                  }
                  else
                  {
                    Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(downloadIntent);
                  }
                  Audio26576.getEventName();
                  getString(R.string.Audio26576_activity_title);
                  Analytics.trackEvent("Audio", "Play", "Audio26576");
                }
                else
                {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
            break;
          // Group 12 downloads without playing, by a direct call or by intent depending on whether
          // the cache service is bound.
          case 12:
            if (this.currentPlaylist != null)
            {
              AudioItem audioItem = this.currentPlaylist.getItem(id);
              if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
              {
                if (this.cacheService != null)
                {
                  this.cacheService.download(audioItem.uri, false);
                }
                else
                {
                  Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                }
              }
            }
            break;
          // Group 13 cancels a download, and only while the cache service is bound.
          case 13:
            if ((this.currentPlaylist != null) && (this.cacheService != null))
            {
              AudioItem audioItem = this.currentPlaylist.getItem(id);
              if (audioItem != null)
                this.cacheService.cancelDownload(audioItem.uri);
            }
            break;
          // Groups 14 and 15 both play the chosen track.
          case 14:
            playTrack(id);
            Audio26576.getEventName();
            getString(R.string.Audio26576_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio26576");
            break;
          case 15:
            playTrack(id);
            Audio26576.getEventName();
            getString(R.string.Audio26576_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio26576");
            break;
          // Group 16 pauses, and only when the row is the service's current track on this
          // playlist; other rows are ignored.
          case 16:
            if ((this.audioService != null) && (this.currentPlaylist != null) && (this.currentPlaylist.isSameAs(this.audioService.getPlaylist())) && (this.currentPlaylist.isCurrentIndex(id)))
            {
              this.audioService.startPosition = 0;
              this.audioService.setAutoResume(false);
              startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            break;
          case 17:
            if ((this.audioService != null) && (this.currentPlaylist != null) && (this.currentPlaylist.isSameAs(this.audioService.getPlaylist())) && (this.currentPlaylist.isCurrentIndex(id)))
            {
              this.audioService.startPosition = 0;
              this.audioService.setAutoResume(false);
              startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
          // Group 18 resets a track's stored progress to 0, seeking to the start as well when it
          // is the track now playing; the list is redrawn if anything changed.
          case 18:
            if ((this.audioService != null) && (this.currentPlaylist != null))
            {
              if ((this.currentPlaylist.isSameAs(this.audioService.getPlaylist())) && (this.currentPlaylist.isCurrentIndex(id)))
              {
                this.audioService.startPosition = 0;
                this.audioService.setAutoResume(false);
                this.audioService.seekTo(0);
                if (this.cacheService != null)
                  this.cacheService.setProgress(this.currentPlaylist.getUri(id), 0);
                changed = true;
              }
              else if (this.cacheService != null)
              {
                this.cacheService.setProgress(this.currentPlaylist.getUri(id), 0);
                changed = true;
              }
              if (changed)
              {
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                  adapter.notifyDataSetChanged();
              }
            }
            break;
          // Group 19 deletes the cached file, by a direct call or by a DELETE intent.
          case 19:
            if (this.currentPlaylist != null)
            {
              AudioItem audioItem = this.currentPlaylist.getItem(id);
              if (audioItem != null)
              {
                if (this.cacheService != null)
                {
                  this.cacheService.deleteCachedFile(audioItem.uri);
                }
                else
                {
                  Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                  startService(deleteIntent);
                }
              }
            }
            break;
          default:
            return super.onContextItemSelected(item);
          }
          break;
        }
      }
      else if (this.currentPlaylist != null)
      {
        // Group 6: the item is stored and the progress dialog shown; onPrepareDialog for dialog 3
        // then starts the fetch.
        AudioItem audioItem = this.currentPlaylist.getItem(id);
        if (audioItem != null)
        {
          audioItem.type.isLiveStream();
          this.gettingInfoItem = audioItem;
          showDialog(3);
        }
      }
      // Every item with a track position counts as handled here, except unknown cache groups,
      // which go to the base class above.
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Checks the storage permission for sound type 1, 2 or 3 and then sets the sound; while waiting,
   * type and position live in the pending fields.
   */
  private void requestSetSound(int type, int itemId)
  {
    this.pendingRequestType = type;
    this.pendingRequestItem = itemId;
    // Without the permission the request continues in onRequestPermissionsResult, using type as
    // the request code.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // If the system advises it, a rationale dialog comes first, and only its positive button
      // requests the permission.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int button)
          {
            switch (button)
            {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio26576.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio26576.this.pendingRequestType);
              return;
            default:
              // Any other button, or cancelling, drops the pending request.
              Audio26576.this.pendingRequestType = -1;
              Audio26576.this.pendingRequestItem = -1;
              return;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio26576.this.pendingRequestType = -1;
            Audio26576.this.pendingRequestItem = -1;
          }
        };
        showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      return;
    }
    // With the permission already granted, the sound is set at once and the pending request is
    // cleared.
    switch (type)
    {
    case 1:
      setSound(itemId, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setSound(itemId, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    this.pendingRequestType = -1;
    this.pendingRequestItem = -1;
  }

  /**
   * One listener serves both buttons; it tells them apart by the button value.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Request codes 1 to 3 are the sound types from requestSetSound; other codes go to the base
   * class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      // An empty grantResults, as when the request is interrupted, counts as denied.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setSound(this.pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setSound(this.pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setSound(this.pendingRequestItem, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // The pending request is cleared after any result, granted or not.
    this.pendingRequestType = -1;
    this.pendingRequestItem = -1;
  }

  /**
   * Asks, through a dialog, to open the system screen for writing settings; the answer returns in
   * onActivityResult with request code 50.
   */
  private void requestWriteSettings(int type, int itemId)
  {
    this.pendingRequestType = type;
    this.pendingRequestItem = itemId;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int button)
      {
        switch (button)
        {
        case DialogInterface.BUTTON_POSITIVE:
          // The data uri names this app's package so the screen opens for it directly.
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
          Audio26576.this.startActivityForResult(intent, 50);
          return;
        default:
          Audio26576.this.pendingRequestType = -1;
          Audio26576.this.pendingRequestItem = -1;
          return;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio26576.this.pendingRequestType = -1;
        Audio26576.this.pendingRequestItem = -1;
      }
    };
    showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
  }

  /**
   * Before API 23 writing settings needs no runtime grant, so the method returns true.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      canWrite = Settings.System.canWrite(this);
    return canWrite;
  }

  /**
   * Called when a fetch finishes; the info dialog is shown from the handler, so this may be called
   * off the main thread.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
  {
    // Clears the fetch state first, so the progress dialog's cancel listener no longer cancels a
    // finished task.
    this.infoTask = null;
    this.gettingInfoItem = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog is removed, not just dismissed, so the next request builds it
          // again.
          Audio26576.this.removeDialog(3);
          Audio26576.this.fillTrackInfo(item, metadata);
          Audio26576.this.trackInfoScrollY = 0;
          Audio26576.this.showingTrackInfo = true;
          Audio26576.this.showDialog(2);
          // Records whether the uri differs from the last one that gave a bad result.
          if (Audio26576.this.isNewHtml(item.uri))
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
   * A null url counts as not new, so it is never fetched.
   */
  private boolean isNewHtml(String url)
  {
    boolean isNew = true;
    if ((url == null) || (url.equals(this.lastBadHtml)))
      isNew = false;
    return isNew;
  }

  /**
   * Dialog 2 shows track info and dialog 3 shows fetch progress; other ids go to the base class.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2:
      // The body is kept in trackInfoView because onPrepareDialog fills it and onSaveInstanceState
      // reads its scroll offset.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          // Both dismiss paths clear showingTrackInfo, so the dialog is not rebuilt after
          // recreation.
          Audio26576.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          Audio26576.this.showingTrackInfo = false;
        }
      }).create();
      break;
    // Indeterminate progress for the fetch started in onPrepareDialog.
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Cancelling stops a running fetch and removes the dialog; after showTrackInfo has
          // nulled infoTask this does nothing.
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
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  /**
   * Fills the info dialog from the info fields, or starts the fetch for the progress dialog, each
   * time the dialog is shown.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Fields are filled only while showingTrackInfo is set and the body exists.
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        // An empty title shows a "no title" text instead.
        TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
          if ((this.infoTitle != null) && (this.infoTitle.length() > 0))
            titleView.setText(this.infoTitle);
          else
            titleView.setText(getString(R.string.track_has_no_title));
        // Each section's heading, rule and text are shown only when its field is non-empty and
        // hidden otherwise; fillTrackInfo leaves artist, album and year empty, so after it those
        // three sections are hidden.
        View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
        View lineView = this.trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.infoArtist != null) && (this.infoArtist.length() > 0))
        {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(this.infoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        headingView = this.trackInfoView.findViewById(R.id.album_heading);
        lineView = this.trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.infoAlbum != null) && (this.infoAlbum.length() > 0))
        {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(this.infoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        headingView = this.trackInfoView.findViewById(R.id.year_heading);
        lineView = this.trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.infoYear != null) && (this.infoYear.length() > 0))
        {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(this.infoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.infoShoutcast != null) && (this.infoShoutcast.length() > 0))
        {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(this.infoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        headingView = this.trackInfoView.findViewById(R.id.description_heading);
        lineView = this.trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.infoDescription != null) && (this.infoDescription.length() > 0))
        {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(this.infoDescription);
            textView.setVisibility(View.VISIBLE);
            // The saved scroll offset applies only when there is a description to scroll.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            // A scroll request before layout would be lost, so it is posted to run after the view
            // is laid out.
            if (scrollView != null)
            {
              // Restore the scroll position once the dialog is laid out
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio26576.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      // Without a stored item there is nothing to fetch; a failure task is posted and the error
      // logged.
      final AudioItem item = this.gettingInfoItem;
      if (item != null)
      {
        // Live streams get metadata from the stream's url, unless that url is the last one
        // recorded as bad, in which case the dialog opens with empty metadata.
        if (item.type.isLiveStream())
        {
          if (isNewHtml(item.uri))
          {
            this.gettingInfoItem = item;
            // The listener reports back to this activity, which ends in showTrackInfo.
            MetadataFetchTask task = new MetadataFetchTask(new Audio26576TrackDownloadListener(this, item));
            this.infoTask = task;
            task.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, ShoutcastMetadata.empty());
          return;
        }
        // Files and remote tracks are read for tags by a task that calls back through the callback
        // built here.
        this.gettingInfoItem = item;
        MetadataCallback loadCallback = new Audio26576TrackInfoCallback(this, item);
        // Assets are opened from the playlist's folder: folder "audio" and uri "a.mp3" give
        // "audio/a.mp3", and an empty or null folder gives "a.mp3".
        if (item.isAsset())
        {
          AssetInfoTask task = new AssetInfoTask(loadCallback);
          this.infoTask = task;
          try
          {
            String uri = item.uri;
            String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
            String path;
            if ((folder != null) && (!"".equals(folder)))
              path = folder + "/" + uri;
            else
              path = uri;
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // A missing asset clears the fetch state and posts an error task to the main thread
            // instead of starting the task.
            e.printStackTrace();
            this.infoTask = null;
            this.gettingInfoItem = null;
            if (this.handler != null)
            {
              this.handler.post(new Audio26576TrackInfoErrorTask(this, item));
            }
            return;
          }
        }
        // Anything else is read remotely using the item's uri.
        RemoteInfoTask task = new RemoteInfoTask(loadCallback);
        this.infoTask = task;
        task.execute(new String[] { item.uri });
        return;
      }
      if (this.handler != null)
      {
        this.handler.post(new Audio26576TrackInfoFailedTask(this));
      }
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  /**
   * Request code 50 is the settings screen opened by requestWriteSettings.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      // If writing settings is now allowed, the pending sound request goes on to the storage
      // permission check; otherwise it is dropped.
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
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Reports a phone unless the telephony service reports PHONE_TYPE_NONE; with no telephony
   * manager it returns true.
   */
  private boolean hasPhoneService()
  {
    boolean hasPhone = true;
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
      hasPhone = false;
    return hasPhone;
  }

  /**
   * Hands one track to SetRingtoneService as ringtone, notification or alarm, after checking
   * storage, playlist, item and type; each failure shows its own toast.
   */
  private void setSound(int itemPosition, int ringtoneType)
  {
    // The service needs mounted external storage; other states show a message naming the sound
    // type.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.currentPlaylist != null)
      {
        // Positions outside the playlist give a null item and the "could not get item" message.
        boolean validIndex = this.currentPlaylist.isValidIndex(itemPosition);
        AudioItem item = null;
        if (validIndex)
          item = this.currentPlaylist.getItem(itemPosition);
        if (item != null)
        {
          if (!item.type.isLiveStream())
          {
            // Live streams cannot become sounds, and ringtones are refused on devices without a
            // phone; notification and alarm sounds need no phone.
            if ((hasPhoneService()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
            {
              // The playlist folder travels with the item so the service can locate it; the
              // outcome arrives as a SetRingtoneService broadcast.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
              intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
            else
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
          else
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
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
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
  }

  /**
   * Maps the three RingtoneManager types to display names for messages.
   */
  private String getSoundTypeName(int ringtoneType)
  {
    String name;
    switch (ringtoneType)
    {
    case RingtoneManager.TYPE_RINGTONE:
      name = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      name = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      name = getString(R.string.alarm_sound);
      break;
    default:
      // Only the three types above are valid here; callers pass nothing else.
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return name;
  }

  /**
   * Builds "title (artist, album, year)" with empty parts left out, adds the uri for remote items,
   * and wraps the result in the listening_to string.
   */
  private String describeItem(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      // Without a title the uri is used alone; with neither, the text stays empty before wrapping.
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // For example, title "Genesis 1", artist "Reader", no album and year "2001" give "Genesis
        // 1 (Reader, 2001)"; with only a year it gives "Genesis 1 (2001)".
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          title = title + " (";
          if (hasArtist)
          {
            title = title + artist;
            if (hasAlbum)
              title = title + ", " + album;
            if (hasYear)
              title = title + ", " + year;
          }
          else if (hasAlbum)
          {
            title = title + album;
            if (hasYear)
              title = title + ", " + year;
          }
          else if (hasYear)
          {
            title = title + year;
          }
          title = title + ")";
        }
        // A remote item adds a space and its uri after the title.
        if (item.isRemote())
        {
          text = title;
          if (text.length() > 0)
            text = text + " ";
          text = text + item.uri;
        }
        else
        {
          text = title;
        }
      }
      else
      {
        title = item.uri;
        if ((title != null) && (title.length() > 0))
          text = item.uri;
      }
    }
    // Even empty text goes through the format string, so the result is whatever listening_to makes
    // of it.
    text = getString(R.string.listening_to, new Object[] { text });
    return text;
  }

  /**
   * Handles the control bar buttons by view id; the shuffle and repeat indicators cycle their
   * modes and show a toast.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;
    int id = view.getId();
    Intent intent;
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        // Play always hands this screen's playlist to the service and resumes at its current
        // index, or at 0 when there is no playlist.
        this.audioService.setPlaylist(this.currentPlaylist);
        this.audioService.startPosition = 0;
        intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
        startService(intent);
        Audio26576.getEventName();
        getString(R.string.Audio26576_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio26576");
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null)
      {
        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null)
      {
        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev)
    {
      // Previous and next go to the service only while it plays this playlist; otherwise only this
      // playlist's current index moves and the list is redrawn.
      if (isPlayingThisPlaylist())
      {
        intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
      else if (this.currentPlaylist != null)
      {
        this.currentPlaylist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
      else if (this.currentPlaylist != null)
      {
        // MANUAL tells the playlist that the user asked for the next track, as opposed to the end
        // of a track.
        this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // The toggle reads the stored mode, not the playlist's, so it follows what applyShuffleMode
      // last saved.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else
    {
      if (id != R.id.indicator_repeat)
        return;
      // Cycles OFF, then one track, then all tracks, then OFF again.
      switch (getRepeatMode())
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

  /**
   * Shows the refresh progress as the menu item's expanded action view.
   */
  private void showRefreshAction()
  {
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      // The request is fulfilled, so onCreateOptionsMenu must not show it again.
      this.startProgressWhenReady = false;
    }
    else
    {
      // The menu is not created yet; show the progress once it is
      this.startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the progress if the item exists and clears any late request, so a menu built later
   * shows none.
   */
  private void hideRefreshAction()
  {
    if (this.refreshMenuItem != null)
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    this.startProgressWhenReady = false;
  }

  /**
   * Brings the seek bar, times, title and buttons in line with the service; when the service is
   * not on this playlist everything is reset to the no-track state.
   */
  private void refreshPlaybackUi()
  {
    // The seek bar is looked up on every call, since onStop nulls the cached reference.
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      if ((this.audioService != null) && (isPlayingThisPlaylist()))
      {
        this.seekBar.setEnabled(true);
        // With a track loaded, the bar's maximum is the duration, so progress values are positions
        // in the same unit the service reports.
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is overwritten only when no title view is cached yet, no text is stored, or
          // the stored text is the no-track string.
          if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
            setTrackTitle(this.audioService.getNowPlayingText());
          // -1 again means no position, shown as 0:00.
          int position = this.audioService.getCurrentPosition();
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = this.audioService.getDuration();
          if (duration != -1)
            setTotalTime(TimeFormatter.format(duration));
          else
            setTotalTime("0:00");
          // Starts the once-a-second polling while playing; a paused or stopped service is not
          // polled.
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // A new listener replaces the old one on each refresh, so at most one is attached.
        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only drags by the user seek; progress set by code is ignored.
            if ((fromUser) && (Audio26576.this.audioService != null))
            {
              // The time label follows the drag even if the service has since moved to another
              // playlist, but the seek is sent only while it plays this one.
              if (Audio26576.this.isPlayingThisPlaylist())
                Audio26576.this.audioService.seekTo(progress);
              Audio26576.this.setCurrentTime(Audio26576.formatTime(progress));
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
        };
        this.seekBar.setOnSeekBarChangeListener(seekListener);
        updatePlayButtons(this.audioService.isPlaying());
      }
      else
      {
        // Not playing this playlist: the bar is disabled, times and title reset, blinking stopped,
        // and rows redrawn.
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTimeBlink();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
  }

  /**
   * Asks the manager to load the saved json playlist; the answer is PLAYLIST_LOADED, or
   * PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.action.LOAD", null, this, Audio26576_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26576_playlist.json");
    // The age limit is passed through in milliseconds, 86400000 (24 hours) or 0 from the callers
    // here.
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The manager reads the playlist to save through the static setter, so it is set before the
   * service starts.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.action.SAVE", null, this, Audio26576_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26576_playlist.json");
    Audio26576_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
    startService(intent);
  }

  /**
   * Shows the pause button only while the service plays this playlist; in every other case the
   * play button shows.
   */
  private void updatePlayButtons(boolean isPlaying)
  {
    int showPause = 0;
    // Another playlist playing still shows the play button here, since this screen does not
    // control it.
    if ((isPlaying) && (isPlayingThisPlaylist()))
      showPause = 1;
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      if (showPause != 0)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      if (showPause != 0)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
  }

  /**
   * SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL and anything
   * else reset the plain drawable with the inactive color.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
      switch (shuffleMode)
      {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      case SHUFFLE:
        button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        return;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
  }

  /**
   * ONE_TRACK uses the repeat-one drawable; OFF uses the plain one with the inactive color and
   * ALL_TRACKS the plain one with the active color.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
    if (image != null)
      switch (repeatMode)
      {
      case OFF:
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      case ONE_TRACK:
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        return;
      case ALL_TRACKS:
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        return;
      default:
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
  }

  /**
   * Empty or null messages show nothing.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      // Created once with empty text; later calls only change its text and show it again.
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * The view is found lazily and cached; without the view the call does nothing.
   */
  private void setTotalTime(String totalTime)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(totalTime);
  }

  private void setCurrentTime(String currentTime)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(currentTime);
  }

  /**
   * statusText is updated even when the view is missing, so the saved state and comparisons see
   * the latest title.
   */
  private void setTrackTitle(String trackTitle)
  {
    this.statusText = trackTitle;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(trackTitle);
  }

  /**
   * Stops only when the time view exists, and then forces it visible so a hidden phase is never
   * left behind.
   */
  private void stopTimeBlink()
  {
    if ((this.timeBlinker != null) && (this.currentTimeView != null))
    {
      this.timeBlinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * True only if the cache service is bound, the uri is non-empty and a file exists at the path
   * the service maps it to.
   */
  private boolean isCachedFileAvailable(String uri)
  {
    return (this.cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(this.cacheService.getPath(uri)).exists());
  }

  /**
   * Fills the info fields for dialog 2 from the item and, for live streams, from fetched metadata;
   * artist, album and year are always set empty here.
   */
  private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata)
  {
    // Only the instance returned by ShoutcastMetadata.empty() counts as empty, since the comparison
    // is by reference.
    if ((metadata != null) && (metadata != ShoutcastMetadata.empty()))
    {
      // The platform line separator is used between lines of the info text.
      String separator = System.getProperty("line.separator");
      // With a song title, the info title becomes the item title, a blank line, then the song; for
      // example "Station" and "Song" give "Station", an empty line, "Song".
      if (metadata.getSongTitle().length() > 0)
        this.infoTitle = (item.title + separator + separator + metadata.getSongTitle());
      else
        this.infoTitle = item.title;
      // Five lines: online or offline status (online when status is not 0), current and unique
      // listeners, peak, maximum and bitrate.
      this.infoShoutcast = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners) })).append(separator)
          .append(getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(metadata.peakListeners) })).append(separator)
          .append(getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(metadata.maxListeners) })).append(separator)
          .append(getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(metadata.bitrate) })).toString();
    }
    else
    {
      // With no metadata, only the item title is used and the metadata section stays empty, which
      // hides it.
      this.infoTitle = item.title;
      this.infoShoutcast = "";
    }
    this.infoArtist = "";
    this.infoAlbum = "";
    this.infoYear = "";
    // The description comes from the playlist item in both cases.
    this.infoDescription = item.description;
  }

  /**
   * Delegates to TimeFormatter so labels and the seek bar use one format.
   */
  private static String formatTime(int millis)
  {
    return TimeFormatter.format(millis);
  }

  /**
   * Resets the bar and the elapsed time; the total time is left as it was.
   */
  private void resetSeekBar()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * Restarting an already running blinker is left to BlinkTimer.
   */
  private void startTimeBlink()
  {
    if (this.timeBlinker != null)
      this.timeBlinker.start();
  }

  // Hands the given playlist to the service, keeping the track it is currently on
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Without a service or a new playlist nothing happens; with a service that has no playlist,
    // the new one is handed over directly.
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // Called before the comparisons below.
        Playlist.prepare();
        // If the service's playlist matches the old currentPlaylist, only the state is copied; if
        // it matches neither the old one nor the new one, the method returns and the service keeps
        // its playlist.
        if (!servicePlaylist.matches(this.currentPlaylist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;
          // The service's index is trusted only if the item at it is the service's current item;
          // otherwise the current item is searched in the new playlist.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              // The item is matched by identity first and by uri second; if both fail, the index
              // stays -1 and the new playlist keeps its own index.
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
        // The new playlist takes over the service's playback state so icons and rows show it
        // correctly.
        newPlaylist.playbackState = this.audioService.getState();
      }
      // The service always ends up with the new playlist, restarting at position 0.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  /**
   * Both icons come from the stored modes, not from the playlist or the service.
   */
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

  /**
   * Registered in onStart for the two SetRingtoneService results.
   */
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
   * Receives the manager's results; a loaded or expanded playlist replaces currentPlaylist, is
   * reconciled with the service and shown.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean updateService = true;
      // A loaded playlist is adopted, synced with the service, shown, and saved back to the file.
      if ("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed against the playlist held before this broadcast: the service is updated only if
        // it has no playlist or holds the old copy of this one.
        if ((Audio26576.this.audioService == null) || ((Audio26576.this.audioService.getPlaylist() != null) && (!Audio26576.this.audioService.getPlaylist().isSameAs(Audio26576.this.currentPlaylist))))
          updateService = false;
        // The stored modes override whatever the file contained, so the user's choices survive a
        // reload.
        Playlist.RepeatMode repeatMode = Audio26576.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio26576.this.getPlaylistMode();
        Playlist loadedPlaylist = Audio26576_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio26576.this.currentPlaylist = loadedPlaylist;
          Audio26576.this.currentPlaylist.repeatMode = repeatMode;
          Audio26576.this.currentPlaylist.shuffleMode = shuffleMode;
          Audio26576.this.syncServicePlaylist(Audio26576.this.currentPlaylist);
          Audio26576.this.populateList();
          Audio26576.this.updateModeIcons();
          // Saving right after loading rewrites the file with the modes just applied.
          Audio26576.this.savePlaylist();
          if (updateService)
          {
            Audio26576.this.audioService.setPlaylist(Audio26576.this.currentPlaylist);
            Audio26576.this.audioService.startPosition = 0;
          }
          // Unlike the expanded case, the controls are refreshed and blinking resumes if the
          // service is paused on this playlist.
          Audio26576.this.refreshPlaybackUi();
          if ((Audio26576.this.audioService != null) && (Audio26576.this.isPlayingThisPlaylist()) && (Audio26576.this.audioService.getState() == AudioService.PlaybackState.Paused))
            Audio26576.this.startTimeBlink();
        }
        return;
      }
      if ("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved playlist: it is rebuilt from resources instead.
        Audio26576.this.expandPlaylist();
        return;
      }
      // Same handling as a load, without saving (the manager saves after expanding) or refreshing;
      // the refresh progress is hidden.
      if ("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audio26576.this.audioService == null) || ((Audio26576.this.audioService.getPlaylist() != null) && (!Audio26576.this.audioService.getPlaylist().isSameAs(Audio26576.this.currentPlaylist))))
          updateService = false;
        Playlist.RepeatMode repeatMode = Audio26576.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio26576.this.getPlaylistMode();
        Playlist loadedPlaylist = Audio26576_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio26576.this.currentPlaylist = loadedPlaylist;
          Audio26576.this.currentPlaylist.repeatMode = repeatMode;
          Audio26576.this.currentPlaylist.shuffleMode = shuffleMode;
          Audio26576.this.syncServicePlaylist(Audio26576.this.currentPlaylist);
          Audio26576.this.populateList();
          Audio26576.this.updateModeIcons();
          if (updateService)
          {
            Audio26576.this.audioService.setPlaylist(Audio26576.this.currentPlaylist);
            Audio26576.this.audioService.startPosition = 0;
          }
        }
        Audio26576.this.hideRefreshAction();
        return;
      }
      // Only error broadcasts are acted on here; a saved broadcast needs nothing.
      if ((!"com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.dalvitix.dev3.englishaudiobible.Audio26576.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // Only an expansion error hides the progress; load and save errors leave the screen as
          // it is.
          switch (PlaylistStatus.valueOf(statusName))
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
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Updates the controls from the playback service's broadcasts, but only while that service plays
   * this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String extraText;
      // Broadcasts about another playlist are ignored, so they never change this screen's
      // controls.
      if (!Audio26576.this.isPlayingThisPlaylist())
        return;
      if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action))
      {
        extraText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
        // The state arrives as a constant name and is parsed with valueOf.
        switch (AudioService.PlaybackState.valueOf(extraText))
        {
        // Preparing shows the new title and the pause button and resets the elapsed time, so the
        // previous track's time does not linger.
        case Preparing:
          if (Audio26576.this.audioService != null)
            Audio26576.this.setTrackTitle(Audio26576.this.audioService.getNowPlayingText());
          Audio26576.this.updatePlayButtons(true);
          Audio26576.this.stopTimeBlink();
          if (Audio26576.this.seekBar != null)
            Audio26576.this.seekBar.setProgress(0);
          Audio26576.this.setCurrentTime("0:00");
          break;
        // Stopped clears the title unless it already shows the no-track text, and stops blinking.
        case Stopped:
          Audio26576.this.resetSeekBar();
          Audio26576.this.updatePlayButtons(false);
          Audio26576.this.stopTimeBlink();
          if ((Audio26576.this.statusText != null) && (!Audio26576.this.statusText.equals(Audio26576.this.getString(R.string.no_track))))
            Audio26576.this.setTrackTitle("");
          break;
        // Playing needs a full refresh because the duration and the seek listener may belong to a
        // new track.
        case Playing:
          Audio26576.this.refreshPlaybackUi();
          Audio26576.this.updatePlayButtons(true);
          Audio26576.this.stopTimeBlink();
          break;
        // Paused shows the play button and makes the time blink.
        case Paused:
          Audio26576.this.updatePlayButtons(false);
          Audio26576.this.startTimeBlink();
          break;
        default:
          break;
        }
        // Rows show per-track play state, so every state change redraws the list.
        RecyclerView.Adapter adapter = Audio26576.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      // A seek reported by the service moves the bar and the label.
      if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio26576.this.seekBar != null)
        {
          int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
          Audio26576.this.seekBar.setProgress(position);
          Audio26576.this.setCurrentTime(Audio26576.formatTime(position));
        }
        return;
      }
      // An empty text shows the no-track string; while stopped, a non-empty text is blanked unless
      // the title already shows no-track.
      if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
          nowPlayingText = Audio26576.this.getString(R.string.no_track);
        else if ((Audio26576.this.audioService != null) && (Audio26576.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio26576.this.statusText != null) && (!Audio26576.this.statusText.equals(Audio26576.this.getString(R.string.no_track))))
          nowPlayingText = "";
        Audio26576.this.setTrackTitle(nowPlayingText);
        return;
      }
      // An error message replaces the title; a track change needs nothing here, since the state
      // broadcasts that follow refresh the controls.
      if ((!"com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) && ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)))
      {
        extraText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
        if (extraText != null)
          Audio26576.this.setTrackTitle(extraText);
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
    // Does nothing until the cache service is bound; cacheConnection calls this again once it is.
    if (this.cacheService != null)
    {
      if (this.cacheTask != null)
        this.cacheTask.cancel(true);
      // A fresh task each time, since an AsyncTask can be executed only once.
      this.cacheTask = new CacheSyncTask();
      // The task reads the playlist and both services through this reference while it runs in the
      // background.
      this.cacheTask.activity = this;
      this.cacheTask.execute();
    }
  }

  /**
   * Brings cache entries in line with the files on disk and the player's state, in the background,
   * and redraws the list when anything changed.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio26576 activity;

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // A cancelled scan does not redraw, since its results may be stale.
      if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    /**
     * Runs off the main thread; the loop checks isCancelled on each step so cancel stops it
     * between tracks.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist playlist = this.activity.currentPlaylist;
      boolean changed = false;
      if ((playlist != null) && (this.activity.cacheService != null))
      {
        // storageAvailable holds CacheSettings.isCacheEnabled(), and networkAvailable holds
        // isAutoDownloadEnabled().
        boolean storageAvailable = CacheSettings.isCacheEnabled();
        boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
        // With the playback service known, entries are also matched against what is playing;
        // without it, only the file checks run.
        if (this.activity.audioService != null)
        {
          boolean isThisPlaylist = this.activity.currentPlaylist.isSameAs(this.activity.audioService.getPlaylist());
          // For another playlist an empty item is used, so no track here counts as current.
          AudioItem currentItem = isThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.currentPlaylist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem track = this.activity.currentPlaylist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              boolean isCurrent = track.isSameAs(currentItem);
              // Only tracks that already have a cache entry are checked against the disk.
              if (this.activity.cacheService.hasEntry(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                if (cacheItem.cached)
                {
                  // A track marked cached is unmarked when caching is off or its file is gone.
                  if (!((storageAvailable) && (this.activity.isCachedFileAvailable(uri))))
                  {
                    this.activity.cacheService.setInCache(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A finished download is marked cached if its file exists; otherwise the entry
                  // is reset to NONE.
                  if ((storageAvailable) && (this.activity.isCachedFileAvailable(uri)))
                    this.activity.cacheService.setInCache(uri, true);
                  else
                    this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
                // The state is read after those updates, from the same cache item object.
                CacheItem.CacheState state = cacheItem.state;
                // Queued tracks are downloaded only when auto download is on, and never for live
                // streams.
                if ((networkAvailable) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((track.isDownloadable()) && (!track.type.isLiveStream()))
                    this.activity.cacheService.download(track.uri, false);
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isThisPlaylist) || (!isCurrent)))
                {
                  // Another track still marked as playing or streaming is set to STOPPED, so only
                  // one row shows as playing.
                  this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's entry follows the service: STREAMING or PLAYING while it
              // plays, PAUSED while paused, and unchanged otherwise.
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
                  // Neither playing nor paused, such as stopped, leaves the entry as it is and
                  // does not count as a change.
                  if (!this.activity.audioService.isPaused())
                    continue;
                  this.activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the service, only the cached flag and downloaded state are reconciled with the
          // files.
          int count = this.activity.currentPlaylist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem track = this.activity.currentPlaylist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              if (this.activity.cacheService.hasEntry(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                // A cached entry whose file is still present is skipped; otherwise it is unmarked.
                if (cacheItem.cached)
                {
                  if ((storageAvailable) && (this.activity.isCachedFileAvailable(uri)))
                    continue;
                  this.activity.cacheService.setInCache(uri, false);
                }
                else
                {
                  // Non-downloaded entries are left alone; downloaded ones are marked cached or
                  // reset to NONE as in the branch above.
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if ((storageAvailable) && (this.activity.isCachedFileAvailable(uri)))
                    this.activity.cacheService.setInCache(uri, true);
                  else
                    this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.currentPlaylist != null)
      {
        AudioCacheService cacheService = this.activity.cacheService;
      }
      // Boxed for onPostExecute, which casts it back to Boolean.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }
  }
}
