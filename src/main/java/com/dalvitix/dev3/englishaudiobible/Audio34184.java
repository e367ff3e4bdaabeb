/*
 * Runs an audio playlist screen: a list of tracks, transport buttons, a seek bar and time labels,
 * driven by a bound AudioService for playback and a bound AudioCacheService for download and cache
 * state. The playlist is either built at once from string-array resources or, when those resources
 * mark it expandable, requested from Audio34184_PlaylistManager through started intents, which
 * answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds both services
 * and registers the receivers, and onStop saves, unbinds and unregisters them, so service
 * callbacks and broadcasts arrive only between the two. The connection callbacks reconcile the
 * activity's playlist with the one the service holds, and CacheSyncTask walks the tracks in the
 * background to bring cache entries in line with files on disk and with what is playing.
 * Context-menu actions, sharing, the ringtone permission chain and a track-info dialog fed by
 * asynchronous metadata tasks complete the screen.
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
import android.content.res.AssetManager;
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
 * One instance handles transport-button clicks, row clicks, building each row's context menu and
 * the selection made from it; the adapter receives this activity as its listeners in refreshList.
 */
public class Audio34184 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
    ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {

  /**
   * Static, so every instance of this activity shares one helper; isHelperEnabled asks it with the
   * key "none".
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  /**
   * At most one scan is referenced here; startPlaylistCacheTask cancels the old one before
   * starting a new one, and onStop cancels and drops it.
   */
  private Audio34184.CacheSyncTask cacheSyncTask;
  private Playlist playlist;
  /**
   * Read only as the index passed to TrackLabels.getLabel when share text comes out empty.
   */
  int currentTrackIndex = -1;
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  /**
   * Sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The same
   * number is the request code for the storage permission, which is how onRequestPermissionsResult
   * maps the answer back to a sound type.
   */
  private int pendingStorageRequest = -1;
  /**
   * Track index that goes with pendingStorageRequest; both are reset to -1 together at every end
   * of the permission chain, whether it succeeds, is refused or is cancelled.
   */
  private int pendingStorageTrack = -1;
  /**
   * Reloaded from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set for
   * expandable playlists and survives recreation through the saved bundle.
   */
  private boolean needRefreshAction;
  /**
   * Remembers that the refresh progress was asked for before the refresh menu item existed, so
   * onCreateOptionsMenu can show it once the item is created.
   */
  private boolean startProgressWhenReady;
  private MenuItem refreshMenuItem;
  /**
   * Tint for active controls and text; applyColors replaces it, and leaves this starting value in
   * place when the toolbar theme attribute resolves to 0.
   */
  private int primaryColor = -536870913;
  /**
   * Tint for the shuffle and repeat icons in their off state, derived from primaryColor in
   * applyColors.
   */
  private int secondaryColor = -536870913;
  /**
   * True from onServiceConnected until the connection drops or onStop unbinds; audioService itself
   * is kept after a disconnect.
   */
  private boolean serviceBound = false;
  /**
   * Set when a bind is requested so onStart does not bind a second time while the first is
   * pending; onStop clears it together with serviceBound.
   */
  private boolean bindingInProgress = false;
  /**
   * These four flags gate the matching context-menu entries and actions; with the values set here
   * the ringtone, notification and alarm entries are not offered and share is.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  private TrackInfoLoader metadataTask;
  /**
   * Flipped by each titleBlinker tick to alternate the current-time label between shown and
   * hidden.
   */
  private boolean titleVisible = false;
  private SeekBar seekBar;
  /**
   * Created with the activity on the main thread, so runnables posted from metadata task callbacks
   * run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation taken in onCreate.
   */
  private int lastRotation = -1;
  private int barColor;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; reset to -1 once
   * the connection callback or refreshList has acted on it.
   */
  private int autoPlayTrack = -1;
  /**
   * Request to start the first track; cleared in onCreate and reset after use.
   */
  private boolean autoPlayFirst;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingConfig;
  /**
   * Whether the track resources describe a playlist the manager must expand; stored in the bundle
   * so a recreated activity keeps it while the manager is busy.
   */
  private boolean playlistExpandable;
  /**
   * These views are looked up lazily by the setters and updatePlayPauseButtons; trackTitleView is
   * dropped in onStop and playTrackAt so updateControls looks it up again and refreshes the title.
   */
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * Binding to AudioService: on connect it caches the service, refreshes the controls and makes
   * the activity and the service agree on one playlist.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

      // Cast the binder to reach the AudioService instance
      ServiceBinder binder = (ServiceBinder)service;
      // The binder hands out the service through a reference whose get() may yield null; every
      // later use of audioService checks for null.
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;

      // Runs before the playlist reconciliation, while isPlayingPlaylist still compares against
      // the activity's own list.
      updateControls();
      // A service already paused on this playlist resumes the blinking time label, matching what
      // the Paused broadcast would have done.
      if (audioService != null && isPlayingPlaylist()) {
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Paused) {
          if (titleBlinker != null) {
            titleBlinker.start();
          }
        }
      }

      // Reconciliation: a service with no playlist, or an empty one, takes this activity's list; a
      // service holding an equal list keeps its own instance, and the activity and adapter switch
      // to it so both share one current index.
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList == null || serviceList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        } else if (playlist.isSameAs(serviceList)) {
          playlist = serviceList;
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(serviceList);
          }
        }

        // The requested track starts only when the service is stopped, or paused on a different
        // playlist; for example a service paused on this same list keeps its paused track. The
        // request is consumed either way, so a later reconnect does not replay it.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() ||
              (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          playTrackAt(0);
          autoPlayFirst = false;
        }
      }

      // Icons follow the stored preferences, which getShuffleMode and getRepeatMode read first.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; the cached audioService stays until onDestroy.
      serviceBound = false;
    }
  };
  /**
   * Binding to AudioCacheService: on connect it selects and merges the cache files, then starts
   * the cache scan.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

      // Cast the binder to reach the AudioCacheService instance
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;

      // The shared cache file is selected first and the per-activity file is merged into it; the
      // scan started next reads entries through hasEntry and getItem, so it must come after both.
      cacheService.selectCache("audio_cache.dat");
      cacheService.loadForMerge("Audio34184_cache.dat");
      // Needs cacheService set just above, because startPlaylistCacheTask does nothing while it is
      // null.
      startPlaylistCacheTask();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Dropped together with the flag; cacheService itself stays assigned.
      metadataTask = null;
    }
  };
  /**
   * Each tick shows the current-time label if titleVisible is true and hides it otherwise, then
   * flips the flag, so the label alternates on each tick while the service is paused. It is
   * started on pause and stopped by resetTitleBlink.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (titleVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        titleVisible = ! titleVisible;
      }
    }
  });
  /**
   * Self-rescheduling poll of the playback position: each run posts itself again 1000 ms later,
   * but only while the service reports playing, so the loop ends on pause or stop and
   * updateControls restarts it.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        int position = audioService.getCurrentPosition();
        // -1 means the service has no position; the bar gets that value and the label shows 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };
  /**
   * Contents of the track-info dialog (id 2). They are kept in fields and in the saved bundle so
   * the dialog can be rebuilt after recreation; trackInfoScrollY is the description's scroll
   * offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private String statusText;
  /**
   * Item whose information is being fetched for dialog 3; it is saved in the bundle, and its
   * presence on restore makes onCreate load the playlist with a zero maximum age.
   */
  AudioItem pendingItem;
  /**
   * Metadata task for pendingItem; cancelled from the progress dialog's cancel listener and from
   * onDestroy, and cleared by showTrackInfo.
   */
  TrackInfoTask pendingTask;
  private View trackInfoView;
  private static boolean isFirstRun = true;
  /**
   * URL that isNewHtml compares against; a live stream whose URI equals it gets no statistics
   * fetch, and the value is carried through the saved bundle.
   */
  volatile String lastHtmlUrl;
  boolean showingTrackInfo;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private LocalBroadcastManager localBroadcastManager;

  @Override
  protected final boolean isHelperEnabled() {

    // Delegates to the shared helper with the key "none".
    return activityHelper.isEnabled(this, "none");
  }

  @Override
  public final String[] getActivityClasses() {

    // Class list comes from the activity_000_classes string array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle() {

    return getString(R.string.Audio34184_activity_title);
  }

  @Override
  protected final boolean isRootActivity() {
    // Not the root activity of the app.
    return false;
  }

  @Override
  protected final String getActivityType() {

    // Type tag "Audio", the same word used as the analytics category below.
    return "Audio";
  }

  @Override
  protected final void setContentLayout() {

    setContentView(R.layout.audio_main);
  }

  /**
   * Builds the screen: inflates the controls, wires buttons, sets up the list, restores saved
   * state, then chooses how the playlist is obtained. The button lookups must follow the stub
   * inflation because the buttons live in the inflated layout.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(Audio34184.this);

    setActivityTitle(R.string.Audio34184_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The button fields may already be set by updatePlayPauseButtons, so they are looked up only
    // when still null.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prev = (ImageButton)findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    ImageButton next = (ImageButton)findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }
    ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }

    // Assumed present in audio_main; recyclerView is used without a null check here and in
    // playTrackAt.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager =  new LinearLayoutManager(Audio34184.this);
    recyclerView.setLayoutManager(layoutManager);

    boolean needShowInfo = false;
    // Restores the dialog, status and menu state written by onSaveInstanceState under the same
    // keys.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastHtmlUrl = savedInstanceState.getString("LastBad7Html");

      // A pending track-info request survives recreation; needShowInfo only lowers the playlist
      // load's maximum age to 0 below.
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        needShowInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // A restored status text is shown at once, before any service connection can supply one.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the extra is missing; consumed later once the service and playlist are both
      // available.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;

    // When the manager is neither loading nor expanding, an expandable playlist is requested from
    // it and a fixed one is built here. When it is busy, no second request is made: only a fresh
    // start recomputes the flags, and the refresh progress is shown if an expansion is running.
    if (! Audio34184_PlaylistManager.isLoadingOrExpanding(Audio34184.this)) {
      playlistExpandable = Playlist.isExpandable(Audio34184.this, R.array.Audio34184_track_types, R.array.Audio34184_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 hours. While the info dialog is open or pending the age is 0, so for
        // example showingTrackInfo true loads with maxAge 0 instead of accepting a day-old saved
        // list.
        long maxAge = showingTrackInfo || needShowInfo ? 0 : 86400000L;
        loadPlaylist(maxAge);
      } else {
        // Fixed playlist: built synchronously from the four track resource arrays, with the stored
        // shuffle and repeat modes and AUTOMATIC loading.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio34184.this);
        expander.path = "Audio34184/playlist_254216_214224_34184";
        Playlist.PlaylistExpander resourceExpander = expander.addTracks(Audio34184.this,
            R.array.Audio34184_track_files, R.array.Audio34184_track_titles,
            R.array.Audio34184_track_descriptions, R.array.Audio34184_track_types);
        resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        // The class name as id is the same value expandPlaylist gives, so fixed and expanded lists
        // carry one id.
        resourceExpander.id = getClass().getName();
        playlist = resourceExpander.build();
        refreshList();
      }
    } else {
      // Only a fresh start recomputes the flags; a recreated activity keeps the values restored
      // from the bundle.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(Audio34184.this, R.array.Audio34184_track_types, R.array.Audio34184_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio34184_PlaylistManager.isExpanding(Audio34184.this)) {
        showRefreshAction();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(Audio34184.this, contentAdLayout);

    // Recorded once here and never compared in this class.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 asks applyColors to take the text colour from the toolbar theme.
    applyColors(-1);
  }

  /**
   * Sets the control tints. -1 derives primaryColor from the toolbar theme's text colour, so a
   * caller cannot pass opaque white, whose ARGB int is also -1. Without a toolbar theme both
   * colours keep their previous values except that secondaryColor is reset to primaryColor.
   */
  private void applyColors(int primaryColor) {
    if (primaryColor == -1) {
      int toolbarTheme = ThemeUtils.getThemeResId(Audio34184.this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio34184.this, toolbarTheme));
      }
    } else {
      this.primaryColor = primaryColor;
    }
    // Starts equal to primaryColor and is replaced by the theme's inactive variant when a toolbar
    // theme exists.
    secondaryColor = this.primaryColor;
    int toolbarTheme = ThemeUtils.getThemeResId(Audio34184.this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio34184.this, toolbarTheme), this.primaryColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView)findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(this.primaryColor);
    }
    TextView current = (TextView)findViewById(R.id.time_current);
    if (current != null) {
      current.setTextColor(this.primaryColor);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView)findViewById(R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(this.primaryColor);
    }
  }

  /**
   * Base-class hook: a background of -1 leaves the controls bar untouched, and the action-bar
   * colour, including -1, goes straight to applyColors.
   */
  @Override
  protected final void applyColors(final int backgroundColor, final int actionBarColor) {
    if (backgroundColor != -1) {
      barColor = backgroundColor;
      LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
      if (bar != null) {
        bar.setBackgroundColor(barColor);
      }
    }
    // barColor is stored even though it is applied only here.
    applyColors(actionBarColor);
  }

  /**
   * Always yields "audio_event".
   */
  private static String eventName() {

    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected void onStart() {

    super.onStart();

    // The play mode is re-read on each start so a changed preference takes effect when the screen
    // returns.
    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // Guards against a double bind when onStart runs while a previous bind is still pending.
    if (! serviceBound && ! bindingInProgress) {
      bindingInProgress = true;
      Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, Audio34184.this, AudioService.class);
      // The activity always binds with player type 0; the same extra value is sent with play
      // intents.
      intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is started as well as bound, so a download goes on after onStop
    // unbinds it.
    Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    startService(cacheIntent);
    bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

    // Each receiver is created and registered only while its field is null; onStop unregisters it
    // and sets the field back to null, keeping registration paired with the start and stop cycle.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // Refreshes with whatever service is cached; the connection callback refreshes again once
    // binding completes.
    updateControls();
  }



  /**
   * Returning from the stopped state re-syncs an expandable playlist: a manager status of EXPANDED
   * triggers a new expansion, SAVED reloads the saved file if under a day old, and any other
   * status does nothing.
   */
  @Override
  protected void onRestart() {

    super.onRestart();

    // Ads refresh only on this expandable path.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio34184_PlaylistManager.getStatus(Audio34184.this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAge = 86400000L;
        loadPlaylist(maxAge);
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
   * List position and playback state are written on every pause so they are current before the
   * activity can be stopped or killed.
   */
  @Override
  protected void onPause() {
    super.onPause();

    saveListState();

    // A configuration retain that began before this pause no longer applies once the pause has
    // run.
    retainingConfig = false;
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();

    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(Audio34184.this, contentAdLayout);
  }

  /**
   * Tears down everything onStart set up, after saving an expandable playlist.
   */
  @Override
  protected void onStop() {

    super.onStop();

    // Saving is skipped while the manager is already saving or expanding, so the two requests do
    // not overlap.
    if (playlistExpandable) {
      if (! Audio34184_PlaylistManager.isSavingOrExpanding(Audio34184.this)) {
        savePlaylist();
      }
    }

    // Cancelled with interruption; onPostExecute also checks isCancelled before touching the list.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // A completed or pending binding is undone here. Clearing bindingInProgress lets the next
    // onStart bind again.
    if (serviceBound || bindingInProgress) {
      unbindService(audioConnection);
      serviceBound = false;
      bindingInProgress = false;
    }
    // Unconditional, matching the unconditional bind in every onStart; the started cache service
    // keeps running after this.
    unbindService(cacheConnection);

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

    // Dropped so the next updateControls looks them up afresh; a null trackTitleView also forces
    // the title to be refreshed from the service.
    trackTitleView = null;
    seekBar = null;

    // Collapses the refresh progress and clears any deferred request to show it.
    hideRefreshAction();
  }



  /**
   * Cancels a running metadata fetch and stops the blinker so neither touches views after
   * destruction.
   */
  @Override
  protected void onDestroy() {

    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;

    audioService = null;
    if (titleBlinker != null) {
      titleBlinker.stop();
    }
    super.onDestroy();
  }

  @Override
  protected void onUserLeaveHint() {
  }



  /**
   * Marks that the activity is being recreated for a configuration change; onPause clears the
   * mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {

    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }



  /**
   * Writes the state onCreate restores. The info dialog's scroll offset is captured only while
   * that dialog is showing and its view exists; otherwise no offset is written and onCreate falls
   * back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {

    super.onSaveInstanceState(savedInstanceState);

    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastHtmlUrl);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The offset is read from the live scroll view so the description reopens at the same place.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {

    super.onRestoreInstanceState(savedInstanceState);
  }



  /**
   * Asks the manager to rebuild the playlist from the track resource arrays. It first seeds the
   * manager with a list carrying the path, modes and id, then sends the four array resource ids
   * and the JSON file name with a request to save once expanded. The answer comes back as
   * PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audio34184_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio34184.this);
    expander.path = "Audio34184/playlist_254216_214224_34184";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    // The manager reads the seed list through its static setter, so it is set before the intent is
    // started.
    Audio34184_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio34184_track_files);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio34184_track_titles);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio34184_track_descriptions);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio34184_track_types);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34184_playlist.json");
    // The EXPAND request asks for the result to be saved, which is why the EXPANDED handler does
    // not call savePlaylist itself.
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Shows the progress now, or defers it until the menu exists.
    showRefreshAction();
  }

  /**
   * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
   * service is bound.
   */
  private void startPlaylistCacheTask() {
    // A null cacheService means the scan waits for the cache connection callback, which calls this
    // method again.
    if (cacheService != null) {
      if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }

  /**
   * Puts the current playlist into the list, starts a cache scan, restores the scroll position and
   * carries out any pending autoplay request.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    // The first call creates the adapter with this activity as its three listeners; later calls
    // only swap its playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(
          Audio34184.this, Audio34184.this, Audio34184.this, playlist,
          R.layout.audio_list_row_audio34184));
    } else {
      final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Every new or replaced playlist is rescanned so the cache states shown in rows match disk.
    startPlaylistCacheTask();
    // The activity-private preferences hold the scroll position written by saveListState.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // Autoplay needs both a playlist and a service; when either is missing nothing is consumed and
    // the connection callback acts later.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Same rule as the connection callback: start only if stopped, or paused on another list,
        // so a paused session on this same list is left alone.
        if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayFirst) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
          playTrackAt(0);
        }
      } else {
        // No pending request: returns before autoPlayFirst is touched.
        return;
      }
      autoPlayFirst = false;
    }
  }

  /**
   * Plays the clicked row and records a Play analytics event.
   */
  @Override
  public final void onTrackClicked(final int selectedIndex) {
    // A negative index means the adapter has no valid row for the click.
    if (selectedIndex < 0) {
      return;
    }
    playTrackAt(selectedIndex);

    eventName();
    getString(R.string.Audio34184_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio34184");
  }

  /**
   * Starts the track at the index through the service. It sets the index on the activity's list,
   * checks that the adapter has an item there, gives the list to the service and sends a play
   * intent carrying the index. With no cached service only the index changes.
   */
  private void playTrackAt(int selectedIndex) {
    if (playlist != null) {
      // The index is moved even when playback cannot start, so the list still marks the chosen
      // track.
      playlist.setCurrentIndex(selectedIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(selectedIndex);
    }
    if (item != null) {
      if (audioService != null) {
        // The service is told about the list before the play intent, so the intent's index refers
        // to this list.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        // startService keeps the service running after this activity unbinds in onStop.
        Intent intent = new Intent(audioService.getPlayAction(), null, Audio34184.this, audioService.getClass());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", selectedIndex);

        startService(intent);
        // Forces updateControls to look the title view up again and replace the title with the
        // service's now-playing text.
        trackTitleView = null;
        // When the connection has dropped, binding again lets onServiceConnected refresh the
        // controls; otherwise they are refreshed at once.
        if (! serviceBound) {
          bindingInProgress = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateControls();
        }
      }
    }
  }

  /**
   * Named preference file shared across the app for shuffle and repeat modes, separate from the
   * activity-private preferences holding the list position.
   */
  private SharedPreferences getPrefs() {

    return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Applies a repeat mode to the service, the playlist, the icon and the stored preference; commit
   * writes synchronously, so getRepeatMode sees the value at once. A null or empty message shows
   * no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeat);
    }
    if (playlist != null) {
      playlist.repeatMode = repeat;
    }
    updateRepeatIcon(repeat);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeat.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Applies a shuffle mode to both lists and stores it. The service's list is shuffled only when
   * its order differs from the activity's, so when it already matches the list just shuffled it is
   * not shuffled a second time.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffle;
      if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    // The service's list can be a different instance from the activity's, so its mode is set
    // separately.
    Playlist svcPlaylist = null;
    if (audioService != null) {
      svcPlaylist = audioService.getPlaylist();
    }
    if (svcPlaylist != null) {
      svcPlaylist.shuffleMode = shuffle;
      if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || ! svcPlaylist.hasSameOrder(playlist)) {
          svcPlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(shuffle);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffle.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The stored preference wins, defaulting to OFF. Because getString falls back to OFF, repeat
   * stays null only when no preferences object is available, and only then do the playlist,
   * service or OFF decide. A stored name that is not an enum constant makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeat = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeat == null) {
      if (playlist != null) {
        repeat = playlist.repeatMode;
      } else if (audioService != null) {
        repeat = audioService.getRepeatMode();
      } else {
        repeat = Playlist.RepeatMode.OFF;
      }
    }
    return repeat;
  }

  /**
   * Same order as getRepeatMode: stored preference with SEQUENTIAL as default, then playlist,
   * service or SEQUENTIAL only when no preferences object is available. An unknown stored name
   * makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffle = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffle == null) {
      if (playlist != null) {
        shuffle = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffle = audioService.getShuffleMode();
      } else {
        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffle;
  }

  /**
   * Stores the first fully visible row in the activity-private preferences, using 0 when no row is
   * fully visible, plus the playlist's playback state and current index; refreshList reads back
   * only the row position.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);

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
   * Builds the options menu: share is forced onto the action bar, and refresh is kept only when
   * needRefreshAction is set. The kept refresh item is stored so showRefreshAction can expand it
   * later, and a progress request made before the menu existed is honoured here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // Without needRefreshAction the item is removed and refreshMenuItem cleared, so later show and
    // hide calls only touch startProgressWhenReady.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Finishes through the base class's createOptionsMenu with the same inflater.
    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Checks the shuffle and repeat sub-menu entries that match the stored modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
    if (shuffle != null) {
      SubMenu subShuffle = shuffle.getSubMenu();
      if (subShuffle != null) {
        Playlist.ShuffleMode selected = getShuffleMode();
        // Any mode other than SEQUENTIAL checks the shuffle-on entry.
        MenuItem subItem = subShuffle.findItem(
            selected == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    MenuItem repeat = menu.findItem(R.id.repeat_mode);
    if (repeat != null) {
      SubMenu subRepeat = repeat.getSubMenu();
      if (subRepeat != null) {
        Playlist.RepeatMode selected = getRepeatMode();
        int subItemId = R.id.repeat_mode_off;
        // ONE_TRACK and ALL_TRACKS map to their entries; anything else leaves the off entry
        // checked.
        switch (selected) {
          case ONE_TRACK:
            subItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            subItemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem subItem = subRepeat.findItem(subItemId);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles the options menu. Items not set as consumed here fall through to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = false;
    switch (item.getItemId()) {
      // Always answers with the no-current-track toast.
      case R.id.goto_current_track:
        Toast.makeText(Audio34184.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        consumed = true;
        break;
      // The scroll position is saved before the manager is asked to expand, so refreshList can
      // restore it when the new list arrives.
      case R.id.refresh:
        saveListState();
        expandPlaylist();
        eventName();
        getString(R.string.Audio34184_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio34184");

        Analytics.trackEvent("Audio", "Refresh", null);
        consumed = true;
        break;
      // The repeat entries count as handled only when a playlist exists; otherwise they reach the
      // base class.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          consumed = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          consumed = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          consumed = true;
        }
        break;
      // Builds plain share text. Without a service track it describes the activity's current item;
      // with one it uses the now-playing text, unless it is empty or the no-track string, and
      // appends the URI of a remote item. Example: now-playing text "Psalm 23" on a remote item
      // gives the listening_to text for "Psalm 23" followed by a space and the item's URI.
      case R.id.share:
      {
        String toShare = "";
        if (audioService == null || ! audioService.hasTrack()) {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem selectedItem = playlist.getCurrentItem();
            toShare = describeItem(selectedItem);
          } else {
            toShare = "";
          }
        } else {
          String title = audioService.getNowPlayingText();
          if (title == null || title.length() == 0 || title.equals(getString(R.string.no_track))) {
            toShare = "";
          } else {
            toShare = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (toShare.length() > 0) {
              toShare += " ";
            }
            toShare += currentItem.uri;
          }
        }
        // Empty text falls back to the label for currentTrackIndex.
        if (toShare.length() == 0) {
          toShare = getString(R.string.listening_to, TrackLabels.getLabel(Audio34184.this, currentTrackIndex));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, toShare);
        startActivity(intent);
        consumed = true;
        break;
      }
      // The shuffle entries leave consumed false, so the base class also sees them after the mode
      // is set.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      // Reported as handled even when no service is cached.
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, Audio34184.this, audioService.getClass());
          startService(intent);
        }
        consumed = true;
        break;
    }
    return consumed || super.onOptionsItemSelected(item);
  }

  /**
   * True only when both a service and a playlist exist and the service's list counts as the same
   * per isSameAs; most UI updates and broadcasts are gated on it.
   */
  private boolean isPlayingPlaylist() {
    if (audioService == null) {
      return false;
    }
    if (playlist == null) {
      return false;
    }
    Playlist playingPlaylist = audioService.getPlaylist();
    return playlist.isSameAs(playingPlaylist);
  }

  /**
   * Builds a track's context menu. The track index is stored as every entry's item id, and the
   * group id names the action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info. An index the
   * playlist rejects produces no entries.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int menuInfo) {
    if (playlist == null || ! playlist.isValidIndex(menuInfo)) {
      return;
    }
    AudioItem item = playlist.getItem(menuInfo);
    if (item != null) {
      menu.setHeaderTitle(item.title);

      // The info entry is added only when an item exists at the index.
      menu.add(6, menuInfo, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry also needs a phone radio; hasCellRadio counts an unavailable
    // TelephonyManager as having one.
    if (ringtoneEnabled && hasCellRadio()) {
      menu.add(1, menuInfo, 0, R.string.audio_context_menu_ringtone);
    }

    if (notificationEnabled) {
      menu.add(2, menuInfo, 0, R.string.audio_context_menu_notification_sound);
    }

    if (alarmEnabled) {
      menu.add(3, menuInfo, 0, R.string.audio_context_menu_alarm_sound);
    }
    // Cache entries are added by the adapter, told whether this row is the track the service is
    // currently on.
    PlaylistAdapter.addCacheMenuItems(menu, menuInfo, item, cacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(menuInfo));

    if (shareEnabled) {
      menu.add(4, menuInfo, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Carries out a context entry: the item id is the track index and the group id the action.
   * Groups handled here return true even when their guard skipped the work; unknown groups go to
   * the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // -1 marks an entry carrying no track index, such as one not built by
    // onCreateTrackContextMenu.
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      // Sound entries: with the write-settings permission the storage step follows at once;
      // without it the user is sent to the system settings first, and onActivityResult resumes the
      // chain.
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStorageThenSet(1, trackIndex);
          } else {
            requestWriteSettings(1, trackIndex);
          }
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestStorageThenSet(2, trackIndex);
          } else {
            requestWriteSettings(2, trackIndex);
          }
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestStorageThenSet(3, trackIndex);
          } else {
            requestWriteSettings(3, trackIndex);
          }
        }
        break;
      // Shares the tapped item's description, even when it is not the current track.
      case 4:
      {
        if (! shareEnabled) {
          break;
        }
        Intent intent = null;
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null) {
            String toShare = describeItem(selectedItem);
            if (toShare.length() == 0) {
              toShare = getString(R.string.listening_to, TrackLabels.getLabel(
                  Audio34184.this, currentTrackIndex));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, toShare);
          } else {
            Toast.makeText(Audio34184.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(Audio34184.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
        break;
      }
      // Remembers the item and shows the progress dialog; onPrepareDialog for id 3 starts the
      // actual fetch.
      case 6:
      {
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null) {
            selectedItem.type.isLiveStream();
            pendingItem = selectedItem;
            showDialog(3);
          }
        }
        break;
      }
      // Download-then-play for a downloadable, non-live item. The play intent carries the index,
      // player type, playlist id, manager prefix, title and a pending intent that reloads the
      // playlist JSON, and it is wrapped as a service PendingIntent handed to the cache service to
      // fire when the download finishes.
      case 11:
      {
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream()) {
            // Two separate RequestCodes.next() values keep the reload and play PendingIntents
            // distinct, since PendingIntents for matching intents with the same request code are
            // shared.
            int nextRequestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String trackTitle = selectedItem.title;
            Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, Audio34184.this, AudioService.class);
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra(
                "com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio34184_PlaylistManager.getActionPrefix());

            if (trackTitle != null && ! trackTitle.isEmpty()) {
              playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", trackTitle);
            }
            // The load intent targets the same JSON file the manager saves, so the playlist can be
            // rebuilt when no activity is around.
            Intent loadIntent = Audio34184_PlaylistManager.createLoadIntent(Audio34184.this, "Audio34184_playlist.json");
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(Audio34184.this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
            // FLAG_IMMUTABLE keeps the extras fixed once handed to the cache service.
            PendingIntent notifyIntent = PendingIntent.getService(Audio34184.this, nextRequestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
            if (notifyIntent != null) {
              // Called directly when bound; otherwise the same request goes as a DOWNLOAD intent
              // with AUTOPLAY true and the pending intent attached.
              if (cacheService != null) {
                cacheService.startDownload(selectedItem.uri, false, true, notifyIntent);
              } else {
                Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", selectedItem.uri);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", notifyIntent);
                startService(intent);
              }

              eventName();
              getString(R.string.Audio34184_activity_title);
              Analytics.trackEvent("Audio", "Play", "Audio34184");
            } else {
              Toast.makeText(Audio34184.this,
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      // Plain download of a downloadable, non-live item, direct or by a DOWNLOAD intent with
      // AUTOPLAY false.
      case 12:
      {
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(selectedItem.uri, false);
            } else {
              Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", selectedItem.uri);
              intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      }
      // Cancelling needs the bound cache service; there is no intent fallback.
      case 13:
      {
        if (playlist != null && cacheService != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null) {
            cacheService.cancelDownload(selectedItem.uri);
          }
        }
        break;
      }
      // Both groups play the track at the index, like a row click.
      case 14:
      case 15:
      {
        playTrackAt(trackIndex);

        eventName();
        getString(R.string.Audio34184_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio34184");
        break;
      }
      // Pause and stop act only when the service is on this playlist and at this very track; the
      // resume position is reset and auto-resume turned off first.
      case 16:
        if (audioService != null && playlist != null) {
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, Audio34184.this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      // Same guard as pause, sending the stop action.
      case 17:
        if (audioService != null && playlist != null) {
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getStopAction(), null, Audio34184.this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      // Restart from the beginning: the current track is sought to 0 and its saved progress
      // cleared; any other track only has its saved progress cleared, which needs the cache
      // service. The rows are redrawn only when something was reset.
      case 18:
      {
        if (audioService == null || playlist == null) {
          break;
        }
        boolean restarted = false;
        // For the current track restarted stays true even without a cache service, because the
        // seek alone resets it.
        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          audioService.seekTo(0);
          if (cacheService != null) {
            String uri = playlist.getUri(trackIndex);
            cacheService.setProgress(uri, 0);
          }
          restarted = true;
        } else if (cacheService != null) {
          String uri = playlist.getUri(trackIndex);
          cacheService.setProgress(uri, 0);
          restarted = true;
        }
        if (restarted) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        break;
      }
      // Deletes the item's cached file, direct or by a DELETE intent when unbound.
      case 19:
      {
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(selectedItem.uri);
            } else {
              Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", selectedItem.uri);
              startService(intent);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }
    // Every handled group reaches here, so it reports the entry as consumed.
    return true;
  }

  /**
   * Storage step of the sound chain. The request is remembered first; without the storage
   * permission the system dialog is requested, after a rationale dialog when Android asks for one,
   * with the sound type as request code. With the permission the sound is set at once and the
   * pending state cleared.
   */
  private void requestStorageThenSet(int fileType, int trackIndex) {
    pendingStorageRequest = fileType;
    pendingStorageTrack = trackIndex;
    int canWrite = android.support.v4.content.ContextCompat.checkSelfPermission(
        Audio34184.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (canWrite != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          Audio34184.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Uses the remembered type at click time as the request code, so
                    // onRequestPermissionsResult can map it back.
                    ActivityCompat.requestPermissions(
                        Audio34184.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingStorageRequest);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingStorageRequest = -1;
                    pendingStorageTrack = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                pendingStorageRequest = -1;
                pendingStorageTrack = -1;
              }
            });
      } else {
        // Here fileType and pendingStorageRequest are equal, both set at the top of this method.
        ActivityCompat.requestPermissions(
            Audio34184.this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            fileType);
      }
    } else {
      // Only types 1 to 3 set a sound; any other value just clears the pending state.
      switch (fileType) {
        case 1:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingStorageRequest = -1;
      pendingStorageTrack = -1;
    }
  }

  /**
   * Confirmation dialog whose OK and Cancel buttons share one listener; the listener tells them
   * apart by the which argument, and the cancel listener covers back-press dismissal.
   */
  private void showConfirmDialog(final String info,
                                 final DialogInterface.OnClickListener yesListener,
                                 final DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(Audio34184.this)
        .setMessage(info)
        .setPositiveButton(android.R.string.ok, yesListener)
        .setNegativeButton(android.R.string.cancel, yesListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Maps request codes 1 to 3 to ringtone, notification and alarm for the remembered track. An
   * empty grantResults array, as when the request is interrupted, or a denial sets nothing. The
   * pending state is cleared afterwards for every code, including those passed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
      {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingStorageTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingStorageTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingStorageTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingStorageRequest = -1;
    pendingStorageTrack = -1;
  }

  /**
   * Asks to open the system screen where this package may be allowed to write settings; the result
   * returns as request code 50 in onActivityResult. Refusing or cancelling clears the pending
   * request.
   */
  private void requestWriteSettings(final int fileType, final int trackIndex) {
    pendingStorageRequest = fileType;
    pendingStorageTrack = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Intent intent;
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
          {
            String name = Settings.ACTION_MANAGE_WRITE_SETTINGS;
            intent = new Intent(name);
            // The package: URI points the screen at this app.
            Uri uri = Uri.parse("package:com.dalvitix.dev3.englishaudiobible");
            intent.setData(uri);
            startActivityForResult(intent, 50);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingStorageRequest = -1;
            pendingStorageTrack = -1;
            break;
        }
      }
    },
    new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        pendingStorageRequest = -1;
        pendingStorageTrack = -1;
      }
    });
  }

  /**
   * Before Android 6.0 the permission is granted at install, so it always counts as held there.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    }
    return Settings.System.canWrite(Audio34184.this);
  }

  /**
   * Shows the track-info dialog for an item once its metadata has arrived. The pending state is
   * cleared at once, and the dialog work is posted to the main-thread handler so it can be called
   * from task callbacks.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Removes the progress dialog rather than dismissing it, so the next request builds a
          // fresh one and onPrepareDialog starts a new fetch.
          removeDialog(3);

          // Null or the empty metadata means just the item title, with no statistics section.
          if (metadata == null || metadata == ShoutcastMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            String newline = System.getProperty("line.separator");
            // A song title is appended after a blank line; for example item "Live Radio" with song
            // "Track A" gives "Live Radio", a blank line, then "Track A".
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // Stream statistics are shown as lines of status, current and unique listeners, peak,
            // maximum and bitrate. status != 0 selects the online wording.
            trackInfoShoutcast = "" +
                getString(
                    metadata.status != 0 ?
                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                newline +
                getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners) + newline +
                getString(R.string.metadata_max_listeners,
                    metadata.maxListeners) + newline +
                getString(R.string.metadata_bitrate,
                    metadata.bitrate);
          }
          // These fields are cleared because this path never fills them, so their sections stay
          // hidden.
          trackInfoAlbum = "";
          trackInfoArtist = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // Dialog 2 is filled in onPrepareDialog from the fields just set.
          showDialog(2);
          if (isNewHtml(item.uri)) {
            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
          } else {
            Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
          }
        }
      });
    }
  }

  /**
   * False for a null URL; true when the URL differs from lastHtmlUrl.
   */
  private boolean isNewHtml(String pendingUrl) {

    return pendingUrl != null && ! pendingUrl.equals(lastHtmlUrl);
  }

  /**
   * Creates the managed dialogs: 2 is the track-info dialog, 3 the indeterminate progress shown
   * while metadata is fetched.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll offset.
        trackInfoView = LayoutInflater.from(Audio34184.this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(Audio34184.this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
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
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(Audio34184.this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress stops the fetch only while a task is running; removeDialog makes
        // the next request recreate the dialog.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Fills a dialog before each showing. For id 2 each section, with its heading and divider line,
   * is shown only when its text is non-empty; for id 3 it starts the metadata fetch for
   * pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Skipped when the dialog is not marked showing, such as a managed dialog rebuilt after it
      // was closed.
      if (! showingTrackInfo || trackInfoView == null) {
        return;
      }
      TextView title;
      title = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (title != null) {
        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
          title.setText(trackInfoTitle);
        } else {
          title.setText(getString(R.string.track_has_no_title));
        }
      }

      // The same show-or-hide pattern repeats for artist, album, year, stream statistics and
      // description.
      View label;
      View line;
      TextView value;
      label = trackInfoView.findViewById(R.id.artist_heading);
      line = trackInfoView.findViewById(R.id.artist_line);
      value = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (label != null) {
          label.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (value != null) {
          value.setText(trackInfoArtist);
          value.setVisibility(View.VISIBLE);
        }
      } else {
        if (label != null) {
          label.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (value != null) {
          value.setVisibility(View.GONE);
        }
      }

      label = trackInfoView.findViewById(R.id.album_heading);
      line = trackInfoView.findViewById(R.id.album_line);
      value = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (label != null) {
          label.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (value != null) {
          value.setText(trackInfoAlbum);
          value.setVisibility(View.VISIBLE);
        }
      } else {
        if (label != null) {
          label.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (value != null) {
          value.setVisibility(View.GONE);
        }
      }

      label = trackInfoView.findViewById(R.id.year_heading);
      line = trackInfoView.findViewById(R.id.year_line);
      value = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (label != null) {
          label.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (value != null) {
          value.setText(trackInfoYear);
          value.setVisibility(View.VISIBLE);
        }
      } else {
        if (label != null) {
          label.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (value != null) {
          value.setVisibility(View.GONE);
        }
      }

      label = trackInfoView.findViewById(R.id.shoutcast_heading);
      line = trackInfoView.findViewById(R.id.shoutcast_line);
      value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (label != null) {
          label.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (value != null) {
          value.setText(trackInfoShoutcast);
          value.setVisibility(View.VISIBLE);
        }
      } else {
        if (label != null) {
          label.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (value != null) {
          value.setVisibility(View.GONE);
        }
      }

      label = trackInfoView.findViewById(R.id.description_heading);
      line = trackInfoView.findViewById(R.id.description_line);
      value = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (label != null) {
          label.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (value != null) {
          value.setText(trackInfoDescription);
          value.setVisibility(View.VISIBLE);
          // The scroll is posted so it runs after the new text has been laid out; scrolling now
          // would be limited by the old content height.
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (label != null) {
          label.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (value != null) {
          value.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      // Copied to a local so the item stays fixed while the fields are reassigned below.
      final AudioItem singlePendingItem = pendingItem;
      if (singlePendingItem != null) {
        // For a live source, stream statistics are fetched only when the URL differs from
        // lastHtmlUrl, an unreadable page. A request for it shows the title and description without them.
        if (singlePendingItem.type.isLiveStream()) {
          if (isNewHtml(singlePendingItem.uri)) {
            pendingItem = singlePendingItem;
            TrackInfoLoader.ResultListener callback = new Audio34184TrackDownloadListener(this, singlePendingItem);
            MetadataFetchTask task = new MetadataFetchTask(callback);
            pendingTask = task;
            String streamUrl = singlePendingItem.uri;
            task.execute(streamUrl);
          } else {
            showTrackInfo(singlePendingItem, ShoutcastMetadata.empty());
          }
        } else {
          // Files and assets go through a MetadataCallback; the result reaches the activity
          // through the callback object built here.
          pendingItem = singlePendingItem;
          MetadataCallback callback = new Audio34184TrackInfoCallback(this, singlePendingItem);
          // Assets are read through a file descriptor from the AssetManager; other non-live items
          // are read from their URI by RemoteInfoTask.
          if (singlePendingItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            pendingTask = task;
            try {
              AssetManager assets = getAssets();
              String filePath = singlePendingItem.uri;
              // A non-empty playlist folder prefixes the path, for example folder "audio" and URI
              // "gen1.mp3" give "audio/gen1.mp3".
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && ! "".equals(folder)) {
                filePath = folder + "/" + filePath;
              }
              AssetFileDescriptor fd = assets.openFd(filePath);
              task.execute(fd);
            } catch (IOException e) {
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Audio34184TrackInfoErrorTask(this, singlePendingItem));
              }
            }
          } else {
            RemoteInfoTask task = new RemoteInfoTask(callback);
            pendingTask = task;
            String fileUri = singlePendingItem.uri;
            task.execute(fileUri);
          }
        }
      } else {
        // No pending item, as after a restore without one: the failure task is posted and an error
        // event recorded.
        if (handler != null) {
          handler.post(new Audio34184TrackInfoFailedTask(this));
        }
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  /**
   * Request code 50 returns from the write-settings screen: if the permission is now held and a
   * request is pending, the chain continues to the storage step; otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingStorageRequest != -1 && pendingStorageTrack != -1) {
          requestStorageThenSet(pendingStorageRequest, pendingStorageTrack);
        }
      } else {
        pendingStorageRequest = -1;
        pendingStorageTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * True when no TelephonyManager is available or the device reports a phone type other than none.
   */
  private boolean hasCellRadio() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null
        || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Hands the track to SetRingtoneService as a ringtone, notification or alarm sound after checks:
   * external storage mounted, a playlist, a valid index, not a live stream, and for ringtones a
   * phone radio. Each failed check shows a toast instead.
   */
  private void setAsSound(int trackIndex, int soundType) {
    String storageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(storageState)) {
      if (playlist != null) {
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(trackIndex)) {
          selectedItem = playlist.getItem(trackIndex);
        }
        if (selectedItem != null) {
          // The type name filled into this toast comes from getSoundTypeName, which throws for
          // types other than the three RingtoneManager ones.
          if (selectedItem.type.isLiveStream()) {
            Toast.makeText(Audio34184.this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
          } else if (! hasCellRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio34184.this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            // The item, the playlist folder and the sound type are all the service receives.
            Intent intent = new Intent(Audio34184.this, SetRingtoneService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
        } else {
          Toast.makeText(Audio34184.this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio34184.this,
          R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio34184.this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to display names; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    String typeName = null;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }

  /**
   * Builds the share sentence for an item. A non-empty title gets album, artist and year in
   * parentheses, each only when non-empty and joined by commas, and remote items get their URI
   * appended. Example: title "John 3", album "NT", no artist, year "2001" gives "John 3 (NT,
   * 2001)". Without a title only the URI is used, or an empty string.
   */
  private String describeItem(AudioItem item) {
    String what = "";
    if (item != null) {
      String text = item.title;
      if (text != null && text.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The bracket is opened only when at least one of the three parts exists, so no empty "()"
        // is produced.
        if (hasAlbum || hasArtist || hasYear) {
          text += " (";
          if (hasAlbum) {
            text += album;
            if (hasArtist) {
              text += ", " + artist;
            }
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasArtist) {
            text += artist;
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasYear) {
            text += year;
          }
          text += ")";
        }
        if (item.isRemote()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }
        what = text;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          what = item.uri;
        }
      }
    }

    // The result is always passed through the listening_to string, even when what is empty.
    String theText = getString(R.string.listening_to, what);
    return theText;
  }

  /**
   * Transport buttons. Play, pause and stop need a cached service and do nothing without one; prev
   * and next move the service when it is on this playlist and otherwise only the local index;
   * shuffle and repeat cycle the stored modes.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    int viewId = v.getId();
    if (viewId == R.id.play) {
      if (audioService == null) {
        return;
      }
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      Intent intent = new Intent(audioService.getPlayAction(), null, Audio34184.this, audioService.getClass());
      // Resumes at the playlist's current index, or index 0 without a playlist.
      intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
      intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
      startService(intent);

      eventName();
      getString(R.string.Audio34184_activity_title);
      Analytics.trackEvent("Audio", "Play", "Audio34184");
    } else if (viewId == R.id.pause) {
      if (audioService == null) {
        return;
      }
      Intent intent = new Intent(audioService.getPauseAction(), null, Audio34184.this, audioService.getClass());
      startService(intent);
    } else if (viewId == R.id.stop) {
      if (audioService == null) {
        return;
      }
      Intent intent = new Intent(audioService.getStopAction(), null, Audio34184.this, audioService.getClass());
      startService(intent);
    } else if (viewId == R.id.prev) {
      // When the service is on another list or none, only the highlighted row moves and the list
      // is redrawn.
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, Audio34184.this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(Audio34184.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.next) {
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, Audio34184.this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(Audio34184.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
      Playlist.ShuffleMode shuffle = getShuffleMode();
      String message = "";
      if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
        shuffle = Playlist.ShuffleMode.SHUFFLE;
        message = getString(R.string.audio_shuffle_is_on);
      } else {
        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        message = getString(R.string.audio_shuffle_is_off);
      }
      setShuffleMode(shuffle, message);
    } else if (viewId == R.id.indicator_repeat) {
      Playlist.RepeatMode repeat = getRepeatMode();
      String message = "";
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; any other value leaves it
      // unchanged.
      switch (repeat) {
        case OFF:
          repeat = Playlist.RepeatMode.ONE_TRACK;
          message = getString(R.string.repeating_current_song);
          break;
        case ONE_TRACK:
          repeat = Playlist.RepeatMode.ALL_TRACKS;
          message = getString(R.string.repeating_all_songs);
          break;
        case ALL_TRACKS:
          repeat = Playlist.RepeatMode.OFF;
          message = getString(R.string.repeat_is_off);
          break;
        default:
          return;
      }
      setRepeatMode(repeat, message);
    }
  }

  /**
   * Expands the refresh item's action view as a progress indicator; before the menu exists the
   * request is parked in startProgressWhenReady for onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the indicator and clears any parked request, so a later menu creation does not show
   * it.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Syncs the controls with the service. The seek bar is looked up afresh each call; when the
   * service is not on this playlist everything resets to 0:00 and the no-track title. Otherwise
   * the bar's range, position, times and title follow the service, and the progress poll starts
   * while playing.
   */
  private void updateControls() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    // Also covers the service playing another activity's playlist: this screen then shows no
    // track.
    if (audioService == null || ! isPlayingPlaylist()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetTitleBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }

    seekBar.setEnabled(true);

    // With no track loaded only the progress is reset; the seek listener is still attached below.
    if (audioService.hasTrack()) {
      int duration = audioService.getDuration();
      seekBar.setMax(duration);

      // The title is replaced only when the view was dropped or the title is empty or the no-track
      // text, so a more specific title such as an error message set by a broadcast stays.
      if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
        setTrackTitle(audioService.getNowPlayingText());
      }

      int position = audioService.getCurrentPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
      } else {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }
      duration = audioService.getDuration();
      if (duration != -1) {
        setTotalTime(TimeFormatter.format(duration));
      } else {
        setTotalTime("0:00");
      }
      // Starts the one-second poll; progressUpdater keeps itself going while playback lasts.
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    } else {
      seekBar.setProgress(0);
    }
    // User drags seek only while the service is on this playlist at the moment of the change; the
    // time label follows the drag regardless.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && audioService != null) {
          if (isPlayingPlaylist()) {
            audioService.seekTo(progress);
          }
          setCurrentTime(TimeFormatter.format(progress));
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * Asks the manager for the saved JSON playlist if it is younger than maxAge ms; it answers with
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.action.LOAD", null, Audio34184.this, Audio34184_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34184_playlist.json");
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * The manager receives the playlist through its static setter before the SAVE intent is started.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.action.SAVE", null, Audio34184.this, Audio34184_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34184_playlist.json");
    Audio34184_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Points the service at the given playlist, keeping the service's current track when both lists match
  private void syncServicePlaylist(Playlist newPlaylist) {
    // With no service list, the new list is simply handed over. Callers assign playlist =
    // newPlaylist before calling, so the matches check below compares the service's list with the
    // new one.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service's list does not match but counts as the same, the new list takes over
        // the service's position; when it is not the same at all the method returns and the
        // service keeps its own list.
        if (! servicePlaylist.matches(playlist)) {
          if (! servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int servicePlaylistTrack = servicePlaylist.getCurrentIndex();
          // The service's recorded index is trusted only if its item equals the item being played;
          // otherwise the item is looked up in the new list, first as an item and then by URI, and
          // -1 when nothing is found.
          if (servicePlaylistTrack == -1
              || ! AudioItem.areSame(servicePlaylist.getItem(servicePlaylistTrack), audioService.getCurrentItem())) {
            AudioItem currentSvcItem = audioService.getCurrentItem();
            if (currentSvcItem != null) {
              servicePlaylistTrack = newPlaylist.indexOf(currentSvcItem);
              if (servicePlaylistTrack == -1) {
                servicePlaylistTrack = newPlaylist.indexOfUri(currentSvcItem.uri);
              }
            } else {
              servicePlaylistTrack = -1;
            }
          }
          if (newPlaylist.isValidIndex(servicePlaylistTrack)) {
            newPlaylist.setCurrentIndex(servicePlaylistTrack);
          }
        }
        // The service's playback state is copied so the new list reports what is really happening.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

    /**
     * Background scan of the playlist's cache entries. It reads the activity's fields from a
     * worker thread, corrects each entry against files on disk, and with a service also queues
     * downloads and marks the playing track. It returns whether any entry changed so onPostExecute
     * redraws only then.
     */
    final class CacheSyncTask extends AsyncTask {

    Audio34184 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      boolean cacheEnabled;
      boolean autoQueue;
      boolean currentPlaying;
      AudioItem currentItem;

      // The local playlist only decides whether to start; the loops re-read activity.playlist.
      Playlist playlist = activity.playlist;
      if (playlist == null) {
        return new Boolean(changed);
      }
      if (activity.cacheService == null) {
        return new Boolean(changed);
      }
      cacheEnabled = CacheSettings.isCacheEnabled();
      autoQueue = CacheSettings.isAutoDownloadEnabled();
      // With a service the scan also reconciles play states; without one it only checks files.
      if (activity.audioService != null) {
        currentPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
        if (currentPlaying) {
          currentItem = activity.audioService.getCurrentItem();
        } else {
          currentItem = AudioItem.empty();
        }
        int trackCount = activity.playlist.size();
        for (int trackIndex = 0; trackIndex < trackCount; ++ trackIndex) {
          if (isCancelled()) {
            break;
          }
          AudioItem item = activity.playlist.getItem(trackIndex);
          if (item == null) {
            continue;
          }
          String uri = item.uri;
          // When the service is on another playlist, currentItem is the placeholder from
          // AudioItem.empty(), standing in for no current item.
          boolean isCurrentItem = item.isSameAs(currentItem);
          // Entries the cache service has never seen skip the file checks but can still be marked
          // as playing below.
          if (activity.cacheService.hasEntry(uri)) {
            CacheItem cacheItem = activity.cacheService.getItem(uri);
            // An entry marked cached stays so only when caching is enabled, it has a file name and
            // the file exists; otherwise it is marked not in cache.
            if (cacheItem.cached) {
              boolean isValid = false;
              if (cacheEnabled) {
                boolean canCheck =
                        (activity.cacheService != null)
                                && (cacheItem.fileName != null)
                                && (cacheItem.fileName.length() > 0)
                                ;
                if (canCheck) {
                  String filePath = activity.cacheService.getPath(uri);
                  File file = new File(filePath);
                  if (file.exists()) {
                    isValid = true;
                  }
                }
              }
              if (! isValid) {
                activity.cacheService.setInCache(uri, false);
                changed = true;
              }
            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              // A finished download is promoted to cached when its file exists and caching is
              // enabled, and otherwise reset to NONE; both count as a change.
              boolean isValid = false;
              if (cacheEnabled) {
                boolean canCheck =
                        (activity.cacheService != null)
                                && (cacheItem.fileName != null)
                                && (cacheItem.fileName.length() > 0)
                                ;
                if (canCheck) {
                  String filePath = activity.cacheService.getPath(uri);
                  File file = new File(filePath);
                  if (file.exists()) {
                    isValid = true;
                  }
                }
              }
              if (isValid) {
                activity.cacheService.setInCache(uri, true);
              } else {
                activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
              }
              changed = true;
            }
            // The state is read from the CacheItem fetched before the updates above.
            CacheItem.CacheState itemState = cacheItem.state;
            // With auto-download on, queued entries are downloaded if downloadable and not live
            // streams.
            if (autoQueue && itemState == CacheItem.CacheState.QUEUED) {
              if (item.isDownloadable() && ! item.type.isLiveStream()) {
                activity.cacheService.download(item.uri, false);
              }
            } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                    && (
                    ! currentPlaying || ! isCurrentItem
            )) {
              // A PLAYING or STREAMING mark left on a track the service is not currently playing
              // from this list is turned into STOPPED.
              activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
              changed = true;
            }
          }
          // The current track is marked STREAMING or PLAYING while playing, and PAUSED while
          // paused, whether or not it had an entry.
          if (currentPlaying && isCurrentItem) {
            if (activity.audioService.isPlaying()) {
              if (activity.audioService.isStreaming()) {
                activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
              } else {
                activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
              }
              changed = true;
            } else if (activity.audioService.isPaused()) {
              activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
              changed = true;
            }
          }
        }
      } else {
        // No service: the same file checks as above, without queueing or play-state marks.
        int trackCount = activity.playlist.size();
        for (int trackIndex = 0; trackIndex < trackCount; ++ trackIndex) {
          if (isCancelled()) {
            break;
          }
          AudioItem item = activity.playlist.getItem(trackIndex);
          if (item == null) {
            continue;
          }
          String uri = item.uri;
          if (activity.cacheService.hasEntry(uri)) {
            CacheItem cacheItem = activity.cacheService.getItem(uri);
            if (cacheItem.cached) {
              boolean isValid = false;
              if (cacheEnabled) {
                boolean canCheck =
                        (activity.cacheService != null)
                                && (cacheItem.fileName != null)
                                && (cacheItem.fileName.length() > 0)
                                ;
                if (canCheck) {
                  String filePath = activity.cacheService.getPath(uri);
                  File file = new File(filePath);
                  if (file.exists()) {
                    isValid = true;
                  }
                }
              }
              if (! isValid) {
                activity.cacheService.setInCache(uri, false);
                changed = true;
              }
            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              boolean isValid = false;
              if (cacheEnabled) {
                boolean canCheck =
                        (activity.cacheService != null)
                                && (cacheItem.fileName != null)
                                && (cacheItem.fileName.length() > 0)
                                ;
                if (canCheck) {
                  String filePath = activity.cacheService.getPath(uri);
                  File file = new File(filePath);
                  if (file.exists()) {
                    isValid = true;
                  }
                }
              }
              if (isValid) {
                activity.cacheService.setInCache(uri, true);
              } else {
                activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
              }
              changed = true;
            }
          }
        }
      }
      return new Boolean(changed);
    }

    /**
     * A cancelled scan never touches the list, even though its changes to the cache service have
     * already been made.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      if (isCancelled()) {
        return;
      }
      if (changed) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

  }

  /**
   * The pause button shows only while the service is playing this playlist, and play shows in
   * every other case, so exactly one of them is visible once both exist.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean isAudioServiceActive = false;
    if (isPlaying && isPlayingPlaylist()) {
      isAudioServiceActive = true;
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isAudioServiceActive) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isAudioServiceActive) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Off keeps the shuffle drawable tinted secondaryColor; on keeps the current drawable and tints
   * it primaryColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
    ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      switch (shuffle) {
        case SEQUENTIAL:
          shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat drawable,
   * told apart by tint: primaryColor for on, secondaryColor for off.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeat) {
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      int color;
      switch (repeat) {
        case OFF:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = ThemeUtils.getAttrColor(Audio34184.this, R.attr.colorPrimary);
          repeatView.setColorFilter(color);
          repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * One Toast is reused so rapid taps replace its text instead of queueing separate toasts; null
   * or empty messages show nothing.
   */
  private void showToast(String message) {
    if (message == null || message.length() <= 0) {
      return;
    }
    if (toast == null) {
      toast = Toast.makeText(Audio34184.this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(message);
      toast.show();
    }
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * statusText is recorded even when the view is missing, so the title survives in the saved
   * bundle and is shown again in onCreate.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Acts only once the time label has been looked up; it stops the blinker and makes the label
   * visible in whatever phase the blink stopped.
   */
  private void resetTitleBlink() {
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Follows AudioService broadcasts, but only while the service is on this activity's playlist;
   * for any other list every broadcast is ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean runningPlaylist = isPlayingPlaylist();
      if (! runningPlaylist) {
        return;
      }
      if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
        // A missing or unknown state string makes valueOf throw.
        switch (AudioService.PlaybackState.valueOf(stateText)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            resetTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Playing:
            updateControls();
            updatePlayPauseButtons(true);
            resetTitleBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;
          // Stopped resets the bar and times and blanks the title, unless it already shows the
          // no-track text; the rows are redrawn after every state change.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            resetTitleBlink();
            if (statusText != null
                    && ! statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty text becomes the no-track string. While the service is stopped any other text is
        // blanked when the title shows something other than no-track, matching the Stopped
        // handling above.
        String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
        // Errors appear in the title line; a null message leaves the title unchanged.
        String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }

  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean success = false;
      if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
        success = true;
      } else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
        success = false;
      }
    }

  }

  /**
   * Takes the manager's answers. Loaded and expanded lists replace the activity's playlist, keep
   * the stored shuffle and repeat modes, are synced with the service and shown; a missing saved
   * list starts an expansion; errors only stop the refresh progress when expansion failed.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      if ("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the playlist is replaced: the service follows the new list when it holds
        // none or one equal to the old one.
        boolean usingService = false;
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
            usingService = true;
          }
        }
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        // The new list is read from the manager's static holder, set before this broadcast.
        Playlist newPlaylist = Audio34184_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // A loaded list is saved again through the manager.
          savePlaylist();

          // Set here after syncServicePlaylist, which can return without updating a service whose
          // list counts as different.
          if (usingService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateControls();

          if (audioService != null && isPlayingPlaylist()) {
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Paused) {
              if (titleBlinker != null) {
                titleBlinker.start();
              }
            }
          }
        }
      } else if ("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved list, for example missing or older than maxAge, so the playlist is built
        // by expansion.
        expandPlaylist();
      } else if ("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as PLAYLIST_LOADED, without the save, which the EXPAND request already
        // asked for.
        boolean usingService = false;
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
            usingService = true;
          }
        }
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio34184_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (usingService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // Runs even when the manager holds no new list, so the progress never stays spinning after
        // an expansion ends.
        hideRefreshAction();
      } else if ("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.dalvitix.dev3.englishaudiobible.Audio34184.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Shadows the statusText field; it carries the manager's PlaylistStatus name, and an
        // unknown name makes valueOf throw.
        String statusText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            case ERROR_SAVING:
              break;
            default:
              break;
          }
        }
      }
    }

  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

  }
}
