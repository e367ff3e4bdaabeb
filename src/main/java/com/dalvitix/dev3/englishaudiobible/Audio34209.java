/*
 * Shows one playlist as a track list with playback controls and drives two bound services: the
 * audio service plays tracks and the cache service downloads them and tracks their state. The
 * playlist comes from one of two places. It is built at once from resource arrays, or, when it is
 * expandable, a playlist manager service loads or expands it and reports back by local broadcast.
 * The receiver then stores it in the shared playlist field and hands it to the audio service. The
 * audio and cache services are bound in onStart and released in onStop, and their connection
 * callbacks fill the audioService and audioCacheService fields that most other methods check for
 * null. Track info goes through a progress dialog whose preparation starts a background fetch,
 * whose callback opens the info dialog. Setting a ringtone first needs write-settings access and
 * then storage permission, with the pending request kept in fields across the round-trips.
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
import android.graphics.Bitmap;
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

import com.dalvitix.dev3.englishaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev3.englishaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Acts as its own click, row-click, row-context-menu and context-item listener, so the adapter and
 * views call straight back into this activity.
 */
public class Audio34209 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {

  /**
   * Name of the shared preferences file that holds the chosen REPEAT_MODE and PLAYLIST_MODE. The
   * list scroll position and player state go to the separate per-activity preferences from
   * getPreferences instead.
   */
  private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.AudioActivity";

  /**
   * Context menu group ids. Each menu item's item id carries the track index and its group id
   * selects the action, so onContextItemSelected picks the action from the group alone, and every
   * value here must stay distinct.
   */
  private final static int MENU_GROUP_TITLE = 6;
  private final static int MENU_GROUP_RINGTONE = 1;
  private final static int MENU_GROUP_NOTIFICATION_SOUND = 2;
  private final static int MENU_GROUP_ALARM_SOUND = 3;
  private final static int MENU_GROUP_SHARE = 4;
  private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
  private final static int MENU_GROUP_QUEUE_DOWNLOAD = 12;
  private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private final static int MENU_GROUP_PLAY = 14;
  private final static int MENU_GROUP_PLAY_INDEPENDENT = 15;
  private final static int MENU_GROUP_PAUSE = 16;
  private final static int MENU_GROUP_STOP = 17;
  private final static int MENU_GROUP_RESET_POSITION = 18;
  private final static int MENU_GROUP_DELETE_DOWNLOAD = 19;

  /**
   * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog. The progress
   * dialog starts the track info fetch and the track info dialog shows its result.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS = 3;

  /**
   * Set only by applyColors when it gets a real color (not -1), and then painted onto the controls
   * bar.
   */
  private int controlsBackgroundColor;

  /**
   * One helper shared by every instance of this activity; isHelperEnabled asks it with the key
   * "none".
   */
  private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

  /**
   * Reports to the base activity whether the shared helper applies here; the answer comes entirely
   * from adHelper.isEnabled with the "none" key.
   */
  @Override
  protected final boolean isHelperEnabled() {
    return adHelper.isEnabled(this, "none");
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
  public final String[] getActivityClasses() {
    // The class list comes from a string array resource, so it changes with resources rather than
    // code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio34209_activity_title);
  }

  @Override
  protected final void setContentLayout() {
    this.setContentView(R.layout.audio_main);
  }

  /**
   * A colors value of -1 means no controls color was supplied, so the bar keeps its layout
   * background; the toolbar tint is always reapplied through applyThemeColors.
   */
  @Override
  protected final void applyColors(int colors, int toolbarTheme) {
    if (colors != -1) {
      this.controlsBackgroundColor = colors;
      // The controls bar is looked up by the id the ViewStub inflation in onCreate preserves, and
      // may be absent if inflation failed.
      LinearLayout controls = (LinearLayout)
          this.findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.controlsBackgroundColor);
      }
    }
    this.applyThemeColors(toolbarTheme);
  }

  private String statusText;
  private static boolean initialized = true;
  /**
   * Tint for the active controls. It keeps this initial value until applyThemeColors resolves a
   * toolbar theme or is passed a toolbar color; secondaryColor is then derived from it.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;

  /**
   * Receivers for the audio, ringtone and playlist manager broadcasts are registered on this
   * manager in onStart and unregistered in onStop.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * The controls stub must be inflated before the buttons are looked up, and the recycler must
   * have its layout manager before any playlist path calls updateTrackList. The playlist then
   * comes either from the static resource arrays or from the playlist manager, depending on
   * isExpandable and whether the manager is already busy.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Create receiver for local broadcasts
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    // Set the title if the title label is available
    this.setActivityTitle(R.string.Audio34209_activity_title);
    // Inflate the control buttons
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID); // preserve id
      // A failed inflation leaves the stub in place and hides it, so the find calls that follow
      // just return null and each button is skipped.
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE); // failed to inflate, so hide it
      }
    }
    // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles their
    // visibility on every state change; the other buttons only need a click listener.
    if (playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prev = (ImageButton) findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    ImageButton next = (ImageButton) findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }
    // Get the list view
    this.trackList = (RecyclerView) this.findViewById(R.id.recycler);
    // Fixed size lets the recycler skip re-measuring itself when adapter contents change, which
    // happens on every playback state broadcast.
    this.trackList.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.trackList.setLayoutManager(this.layoutManager);
    // True when a track info dialog was open or a fetch was pending before recreation. In that
    // case the saved playlist is loaded with a zero max age rather than the usual 24 hours.
    boolean restoringTrackInfo;
    // If state was saved...
    if (savedInstanceState != null) {
      // Restore the state of the dialog
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // Must be set before the playlist is loaded below, because the max-age choice reads
      // showingTrackInfo as well as restoringTrackInfo.
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A saved pending item means the progress dialog was waiting on a fetch, so it counts as
      // restoring track info even if the info dialog itself was not open.
      this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingTrackInfoItem != null)
        restoringTrackInfo = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // Pushes the saved title back into the title view at once, so the text shown before
      // recreation survives until the service reports again.
      if (this.statusText != null)
        this.setTrackTitle(this.statusText);
      // These three flags describe a refresh or expansion already under way, so the restored
      // activity shows progress again without starting a new expansion.
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    // Get the intent that started or resumed this activity
    Intent intent = getIntent();
    if (intent != null) {
      // See if this activity was started with an auto-play request
      this.pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.pendingAutoPlay = false;
    // Check for the playlist
    if (!Audio34209_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio34209_track_types, R.array.Audio34209_track_files);
      if (this.playlistExpandable) {
        // An expandable playlist keeps the refresh menu item, so the user can ask the manager to
        // expand it again.
        this.needRefreshAction = true;
        // Look for a saved playlist unless track info is being restored
        this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 24L * 60L * 60L * 1000L : 0L);
      }
      else {
        // Build the playlist from the static arrays
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same path is used in startPlaylistExpand. Keep the two in step so both paths describe
        // the same playlist.
        builder.path = "Audio34209/playlist_254216_214224_34209";
        // The four arrays are read in parallel, so the entry at each index in the files, titles,
        // descriptions and types arrays describes the same track.
        Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
            R.array.Audio34209_track_files,
            R.array.Audio34209_track_titles,
            R.array.Audio34209_track_descriptions,
            R.array.Audio34209_track_types);
        tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // The shuffle and repeat modes come from the saved preferences, so a rebuilt playlist
        // keeps the user's last choice.
        tracksBuilder.shuffleMode = this.getPlaylistMode();
        tracksBuilder.repeatMode = this.getRepeatMode();
        // The class name serves as the playlist id; the download-and-play intent carries it so the
        // audio service can tell which playlist a track index refers to.
        tracksBuilder.id = this.getClass().getName();
        this.playlist = tracksBuilder.build();
        this.updateTrackList();
      }
    }
    else {
      // Playlist is loading/expanding
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio34209_track_types, R.array.Audio34209_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      // While the manager is still expanding, the progress indicator is shown again; the
      // PLAYLIST_EXPANDED or ERROR broadcast stops it later.
      if (Audio34209_PlaylistManager.isExpanding(this)) {
        this.startRefreshAction();
      }
    }
    // Set to change the volume of the music stream
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    /* Ad View */
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }
    // Passing -1 makes applyThemeColors take its colors from the theme attribute rather than from
    // an explicit toolbar color.
    applyThemeColors(-1);
  }

  /**
   * A toolbarTheme of -1 resolves the primary color from the toolbar_theme attribute's text color;
   * any other value is used as the color itself. The secondary color is an inactive shade derived
   * from the primary. Play, pause, prev, next and the time and title texts get the primary color.
   * The shuffle and repeat indicators start with the secondary color until the update methods mark
   * an active mode.
   */
  private void applyThemeColors(int toolbarTheme) {
    // Get the primary and secondary colors
    if (toolbarTheme == -1) { // Launched by theme
      int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
            theme));
      }
    }
    else { // Launched by toolbarTheme
      primaryColor = toolbarTheme;
    }
    // The secondary color falls back to the primary when the theme attribute does not resolve.
    secondaryColor = primaryColor;
    int secondaryTheme = ThemeUtils.getThemeResId(this,
        R.attr.toolbar_theme);
    if (secondaryTheme != 0) {
      secondaryColor = ThemeUtils.getInactiveColor(
          ThemeUtils.getThemedContext(this, secondaryTheme),
          primaryColor);
    }
    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(primaryColor,
          android.graphics.PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(primaryColor,
          android.graphics.PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryColor);
    }
    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(primaryColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(primaryColor,
          android.graphics.PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(primaryColor,
          android.graphics.PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(secondaryColor,
          android.graphics.PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(secondaryColor,
          android.graphics.PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(primaryColor);
    }
  }
  /**
   * The three permission codes double as request codes for requestPermissions and as the pending
   * type, so onRequestPermissionsResult can switch on the request code directly. The
   * write-settings code must differ from them because it comes back through onActivityResult.
   */
  private static final int PERMISSION_REQUEST_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
  private static final int PERMISSION_REQUEST_ALARM = 3;
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
  /**
   * Used by both share paths as the label index for the fallback text when no track title can be
   * built.
   */
  int selectedIndex = -1;
  /**
   * The pending type and track index survive the trip through the settings screen or the
   * permission dialog; -1 in either means nothing is pending.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionItem = -1;
  // Property
  private PlayerType playerType = PlayerType.STREAM;
  // Toast
  private Toast toast = null;
  // Track info
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Non-null while a track info fetch is pending. It is set before DIALOG_PROGRESS is shown
   * because onPrepareDialog reads it to pick and start the fetch task, and it is saved so a
   * recreated activity can fetch again.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * isNewHtml treats a uri equal to this value as not new; the value is restored from and saved to
   * the instance state.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  private boolean pendingAutoPlay;
  private boolean retainingInstance;
  // UI controls
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private View trackInfoView;
  /**
   * Null until onCreateOptionsMenu finds the refresh item. Until then startRefreshAction only
   * records the request in startProgressWhenReady.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when progress was requested before the menu existed; onCreateOptionsMenu consumes it.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  /**
   * serviceBinding is set when bindService is called and serviceBound when the connection arrives.
   * Together they stop onStart and playTrack from binding twice and tell onStop whether to unbind.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean cacheServiceBound;
  /**
   * The ringtone, notification and alarm context items are added only when their flag is true;
   * share items follow the two share flags.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Flipped by the blink runnable on each tick, so the current time alternates between hidden and
   * shown while paused.
   */
  private boolean timeBlinkVisible = false;
  /**
   * Created with the activity on the main thread; the track info callbacks post their dialog work
   * here.
   */
  private final Handler handler = new Handler();
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioService audioService;
  /**
   * At most one scan runs at a time; startPlaylistCacheTask cancels the previous one and onStop
   * cancels and clears it.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
   * service is bound.
   */
  private void startPlaylistCacheTask() {
    if (this.audioCacheService != null) {
      // The older scan is cancelled so two scans never walk the playlist and write cache states at
      // the same time.
      if (this.cacheSyncTask != null) {
        this.cacheSyncTask.cancel(true);
      }
      this.cacheSyncTask = new CacheSyncTask();
      // The scan reads the playlist and both services through this reference, so it must be set
      // before execute.
      this.cacheSyncTask.activity = this;
      this.cacheSyncTask.execute();
    }
  }
  /**
   * Cleared when the cache service disconnects.
   */
  private TrackInfoLoader trackInfoLoader;
  // Cache manager
  private AudioCacheService audioCacheService;
  private int lastRotation = -1;
  // Playlist
  private Playlist playlist;
  protected RecyclerView trackList;
  protected LinearLayoutManager layoutManager;
  /**
   * -1 means no auto-play request is pending.
   */
  private int pendingAutoPlayIndex = -1;

  /**
   * Lower-cases "Audio" and appends "_event", giving "audio_event".
   */
  private static String buildEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Runs before each visible period. It reads the play mode, binds the audio service unless
   * already bound or binding, starts and binds the cache service, and registers the three
   * broadcast receivers. refreshPlaybackUi then shows the current state. audioService is not
   * cleared in onStop, so after a restart the state shown before the new connection arrives can
   * come from the previously connected service.
   */
  @Override
  protected void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getDefaultPlayMode(this);
    // Bind to the audio service
    if (!this.serviceBound && !this.serviceBinding) {
      this.serviceBinding = true;
      Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null,
          this, AudioService.class);
      intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
      this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is started as well as bound, so a download goes on after onStop
    // unbinds it.
    Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    // Starting before binding keeps the cache service alive on its own, so the unbind in onStop
    // does not end a download.
    this.startService(cacheIntent);
    this.bindService(cacheIntent, this.cacheServiceConnection, BIND_AUTO_CREATE);
    // Register for audio service state changes
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if(this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    // Register for set ringtone service state changes
    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if(this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    // Register for playlist manager events
    if (this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34209.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34209.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34209.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if(this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    // Show the current status
    this.refreshPlaybackUi();
  }

  /**
   * Only expandable playlists react here. An EXPANDED status starts another expansion, a SAVED
   * status reloads the saved file with a 24-hour max age, and any other status leaves the current
   * playlist alone.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio34209_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        this.startPlaylistExpand();
      else if (status == PlaylistStatus.SAVED)
        this.loadPlaylist(24L * 60L * 60L * 1000L); // 24 hours in millisecs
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
   * The visible list position is saved on every pause, so updateTrackList can scroll back to it
   * after the playlist is rebuilt.
   */
  @Override
  protected void onPause() {
    super.onPause();
    this.saveListIndex();
    // Cleared here and set again in onRetainCustomNonConfigurationInstance when the activity is
    // kept for a configuration change.
    this.retainingInstance = false;
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * The teardown runs in a set order. The playlist is saved unless the manager is already saving
   * or expanding, the cache scan is cancelled, both services are unbound, and all three receivers
   * are unregistered. Cached views are then dropped so refreshPlaybackUi and setTrackTitle look
   * them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (this.playlistExpandable) {
      // Skipping the save while the manager is busy keeps an older playlist from being written
      // over one it is about to save.
      if (!Audio34209_PlaylistManager.isSavingOrExpanding(this))
        this.savePlaylist();
    }
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // Unbinding is needed if a bind is merely in progress too, because bindService was already
    // called; both flags are then cleared so the next onStart binds afresh.
    if (this.serviceBound || this.serviceBinding) {
      this.unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    this.unbindService(this.cacheServiceConnection);
    this.cacheServiceBound = false;
    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(
          this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(
          this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(
          this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // With the title view null, refreshPlaybackUi always rewrites the title from the service's
    // now-playing text on the next refresh.
    this.trackTitleView = null;
    this.seekBar = null;
    this.stopRefreshAction();
  }

  /**
   * The track info task is cancelled before the activity goes away, so its callback finds
   * pendingTrackInfoItem null and no dialog to update.
   */
  @Override
  protected void onDestroy() {
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackInfoItem = null;
    // Cleared here, not in onStop, so the reference lasts from the connection until the activity
    // is destroyed.
    this.audioService = null;
    if (this.timeBlinkHandler != null) {
      this.timeBlinkHandler.stop();
    }
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Every key written here has a matching read in onCreate, so a renamed key must change in both
   * places.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved only when a fetch is pending; onCreate treats a restored item as a track info restore.
    if (this.pendingTrackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live dialog only while it shows. Otherwise no offset is
    // saved and onCreate restores 0.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady",
        this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction",
        this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * The builder publishes a playlist skeleton to the manager through setCurrentPlaylist before the
   * service starts, and the intent then carries the four resource array ids and the file name.
   * SAVE_AFTER_EXPANDING asks the manager to store the result, which is why the expanded broadcast
   * handler does not save again. The result comes back as PLAYLIST_EXPANDED or ERROR, and progress
   * runs until then.
   */
  private void startPlaylistExpand() {
    // Expand this playlist
    Intent intent = new Intent(
        "com.dalvitix.dev3.englishaudiobible.Audio34209.PlaylistManager.action.EXPAND",
        null, this.getApplicationContext(), Audio34209_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    // The path, load mode and modes match those used for the static playlist in onCreate, so both
    // describe the same playlist.
    builder.path = "Audio34209/playlist_254216_214224_34209";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = this.getPlaylistMode();
    builder.repeatMode = this.getRepeatMode();
    builder.id = this.getClass().getName();
    Audio34209_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio34209_track_files);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio34209_track_titles);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio34209_track_descriptions);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio34209_track_types);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
        "Audio34209_playlist.json");
    intent.putExtra(
        "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    this.startRefreshAction();
  }

  /**
   * The adapter is created on first use and given the new playlist afterwards. The cache scan then
   * restarts and the saved scroll position is restored. A pending auto-play runs only if the audio
   * service is bound. An index request plays that track and is always cleared afterwards; a plain
   * request plays track 0. Both play only when the service is stopped, or paused on a different
   * playlist, so a paused session on this playlist is not restarted. For example, AutoPlayTrack 3
   * with the service paused on this same playlist plays nothing and resets the index to -1.
   */
  private void updateTrackList() {
    if (this.trackList == null) {
      return;
    }
    if (this.trackList.getAdapter() == null) {
      this.trackList.setAdapter(new PlaylistAdapter(this, this, this,
          this.playlist, R.layout.audio_list_row_audio34209));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    // The scan needs the bound cache service and returns at once without it; the cache connection
    // starts it again once bound.
    this.startPlaylistCacheTask();
    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }
    if (this.playlist != null && this.audioService != null) {
      if (this.pendingAutoPlayIndex >= 0) {
        Playlist trackingPlaylist = this.audioService.getPlaylist();
        boolean isPlayingSelected = this.playlist.isSameAs(trackingPlaylist);
        if (this.audioService.isStopped() || (this.audioService.isPaused() &&
            !isPlayingSelected)) {
          this.playTrack(this.pendingAutoPlayIndex);
        }
        this.pendingAutoPlayIndex = -1;
      } else if (this.pendingAutoPlay) {
        Playlist trackingPlaylist = this.audioService.getPlaylist();
        boolean isPlayingSelected = this.playlist.isSameAs(trackingPlaylist);
        if (this.audioService.isStopped() || (this.audioService.isPaused() &&
            !isPlayingSelected)) {
          this.playTrack(0);
        }
      } else {
        return;
      }
      this.pendingAutoPlay = false;
    }
  }

  /**
   * A negative index means the adapter had no position for the click, so it is ignored.
   */
  @Override
  public final void onTrackClicked(int index) {
    if (index < 0) {
      return;
    }
    this.playTrack(index);
    buildEventName();
    this.getString(R.string.Audio34209_activity_title);
    // Each play is logged with category "Audio", action "Play" and this screen's name as label.
    Analytics.trackEvent("Audio", "Play", "Audio34209");
  }

  /**
   * The local playlist's current index is set first, so the playlist handed to the service already
   * points at the track, and the item is fetched from the adapter to check the row exists. Without
   * an audio service nothing is sent. If the service is known but not bound, the method binds with
   * the same intent and returns, and onServiceConnected refreshes the UI once the connection
   * arrives.
   */
  private void playTrack(int index) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)
        this.trackList.getAdapter();
    AudioItem selectedItem = null;
    if (adapter != null) {
      selectedItem = adapter.getItem(index);
    }
    if (selectedItem != null && this.audioService != null) {
      // Set the playlist
      this.audioService.setPlaylist(this.playlist);
      // Zero start position and no auto-resume make the chosen track start from its beginning
      // rather than from a saved position.
      this.audioService.startPosition = 0;
      this.audioService.setAutoResume(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null,
          this, this.audioService.getClass());
      intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
      this.startService(intent);
      // Nulling the cached title view makes the next refreshPlaybackUi rewrite the title from the
      // service.
      this.trackTitleView = null;
      if (!this.serviceBound) {
        this.serviceBinding = true;
        this.bindService(intent, this.serviceConnection,
            Context.BIND_AUTO_CREATE);
        return;
      }
      this.refreshPlaybackUi();
    }
  }

  // Playback controls
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  }

  /**
   * The new mode goes to the service, the local playlist, the indicator and the preferences, in
   * that order. commit writes at once, so a getRepeatMode call made straight afterwards, such as
   * onPrepareOptionsMenu's, reads the new value. An empty or null message shows no toast.
   */
  private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    this.updateRepeatIndicator(repeatMode);
    SharedPreferences defaults = this.getPrefs();
    if (defaults != null) {
      SharedPreferences.Editor defaultsEditor = defaults.edit();
      if (defaultsEditor != null) {
        defaultsEditor.putString("REPEAT_MODE",
            repeatMode.name());
        defaultsEditor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      this.showToast(toastMessage);
    }
  }

  /**
   * The local playlist is shuffled first. The service's playlist is shuffled only when its order
   * differs from the local one, so when both refer to the same or identically ordered list it is
   * not shuffled a second time. For example, after onServiceConnected adopts the service's
   * playlist, both fields hold one object, and hasSameOrder skips the second shuffle. Choosing
   * SEQUENTIAL only sets the mode and does not reorder either list.
   */
  private void setPlaylistMode(ShuffleMode playlistMode, String toastMessage) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = playlistMode;
      if (playlistMode == ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = playlistMode;
      if (playlistMode == ShuffleMode.SHUFFLE) {
        if (this.playlist != null) {
          if (!servicePlaylist.hasSameOrder(this.playlist)) {
            servicePlaylist.shuffle();
          }
        } else {
          servicePlaylist.shuffle();
        }
      }
    }
    this.updateShuffleIndicator(playlistMode);
    SharedPreferences defaults = this.getPrefs();
    if (defaults != null) {
      SharedPreferences.Editor defaultsEditor = defaults.edit();
      if (defaultsEditor != null) {
        defaultsEditor.putString("PLAYLIST_MODE",
            playlistMode.name());
        defaultsEditor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      this.showToast(toastMessage);
    }
  }

  /**
   * The stored name is turned back into an enum; Enum.valueOf throws IllegalArgumentException for
   * a name that is not a RepeatMode constant. The fallback chain of playlist, then service, then
   * OFF runs only when getPrefs returns null.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = null;
    SharedPreferences defaults = this.getPrefs();
    if (defaults != null) {
      repeatMode = RepeatMode.valueOf(defaults
          .getString("REPEAT_MODE", RepeatMode.OFF
              .name()));
    }
    if (repeatMode == null) {
      if (this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same scheme as getRepeatMode, with SEQUENTIAL as both the stored default and the last
   * fallback.
   */
  private ShuffleMode getPlaylistMode() {
    ShuffleMode playlistMode = null;
    SharedPreferences defaults = this.getPrefs();
    if (defaults != null) {
      playlistMode = ShuffleMode.valueOf(defaults
          .getString("PLAYLIST_MODE",
              ShuffleMode.SEQUENTIAL.name()));
    }
    if (playlistMode == null) {
      if (this.playlist != null) {
        playlistMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        playlistMode = this.audioService.getShuffleMode();
      } else {
        playlistMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return playlistMode;
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, along with the playlist's
   * playback state name and current index.
   */
  private void saveListIndex() {
    if (this.layoutManager != null) {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (this.playlist != null) {
            editor.putString("playerState",
                this.playlist.playbackState.name());
            editor.putInt("currentTrack",
                this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Share is forced into the action bar with its own icon. The refresh item is kept only for
   * playlists that can be refreshed, and its reference is stored so startRefreshAction can expand
   * it later. A refresh that began before the menu existed is started here through
   * startProgressWhenReady.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // When needRefreshAction is false, the item is removed and the reference cleared, so start and
    // stop refresh do nothing to the menu.
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        this.startRefreshAction();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * The mode submenus are checked from the saved preferences each time the menu opens, so they
   * match indicator taps made since the last opening.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem playlistModeItem = menu.findItem(R.id.shuffle_mode);
    if (playlistModeItem != null) {
      SubMenu playlistModeSubMenu = playlistModeItem.getSubMenu();
      if (playlistModeSubMenu != null) {
        MenuItem playlistModeMenuItem = playlistModeSubMenu
            .findItem(this.getPlaylistMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (playlistModeMenuItem != null) {
          playlistModeMenuItem.setChecked(true);
        }
      }
    }
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
      if (repeatModeSubMenu != null) {
        RepeatMode repeatMode = this.getRepeatMode();
        // OFF is the default check, so a mode without its own menu item shows as off.
        int repeatModeMenuId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            repeatModeMenuId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatModeMenuId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem repeatModeMenuItem = repeatModeSubMenu
            .findItem(repeatModeMenuId);
        if (repeatModeMenuItem != null) {
          repeatModeMenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Sets handled for the cases this class consumes; anything not handled is passed to the base
   * activity.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The list position is saved before expanding, so updateTrackList can scroll back once the
        // new playlist arrives.
        this.saveListIndex();
        this.startPlaylistExpand();
        buildEventName();
        this.getString(R.string.Audio34209_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio34209");
        Analytics.trackEvent("Audio", "Refresh", null);
        handled = true;
        break;
      case R.id.repeat_mode_all:
        // The repeat options are ignored while no playlist exists.
        if (this.playlist != null) {
          this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          this.setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          this.setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      // The share text is built in order of preference. It uses the service's now-playing title,
      // or the local playlist's current item when the service has no track, or a label-based
      // fallback. With the service playing a remote item titled T, the message is the listening_to
      // text for T, a space, then the item's uri. A now-playing text equal to no_track is not used
      // as a title.
      case R.id.share: {
        String msg = "";
        if (this.audioService != null && this.audioService.hasTrack()) {
          String trackTitle = this.audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0
              && !trackTitle.equals(this
              .getString(R.string.no_track))) {
            msg = this.getString(R.string.listening_to, trackTitle);
          }
          AudioItem audioItem = this.audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (msg.length() > 0)
              msg += " ";
            msg += audioItem.uri;
          }
        } else if (this.playlist != null
            && this.playlist.getCurrentIndex() != -1) {
          msg = this.getListeningToText(this.playlist.getCurrentItem());
        }
        if (msg.length() == 0) {
          msg = this.getString(R.string.listening_to,
              TrackLabels.getLabel(this, this.selectedIndex));
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
        startActivity(shareIntent);
        handled = true;
      }
      break;
      case R.id.shuffle_mode_off:
        this.setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        this.setPlaylistMode(ShuffleMode.SHUFFLE, null);
        break;
      case R.id.stop:
        // Stop the service
        if (this.audioService != null) {
          this.startService(new Intent(
              this.audioService.getStopAction(), null, this,
              this.audioService.getClass()));
        }
        handled = true;
        break;
      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * True only when the service is bound, a local playlist exists and isSameAs matches the
   * service's current playlist. Most controls use it to decide whether a command belongs to the
   * service or only moves the local list.
   */
  private boolean isPlayingThisPlaylist() {
    boolean itIs = this.audioService != null &&
        this.playlist != null &&
        this.playlist.isSameAs(this.audioService.getPlaylist());
    return itIs;
  }

  /**
   * Builds the menu only for a valid index. The title and track info item appear when the row has
   * an item, the ringtone item also needs a phone, and the cache items are told whether this row
   * is the service's current track.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
    if (this.playlist != null && this.playlist.isValidIndex(index)) {
      AudioItem audioItem = this.playlist.getItem(index);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(MENU_GROUP_TITLE, index, 0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
        menu.add(MENU_GROUP_RINGTONE, index, 0,
            R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        menu.add(MENU_GROUP_ALARM_SOUND, index, 0,
            R.string.audio_context_menu_alarm_sound);
      }
      PlaylistAdapter.addCacheMenuItems(menu, index, audioItem, this.audioCacheService, this.audioService, this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(index));
      if (this.shareMenuEnabled) {
        menu.add(MENU_GROUP_SHARE, index, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * The item id is the track index and the group picks the action. An id of -1 goes to the base
   * activity. The title group starts a track info fetch through the progress dialog. Every group
   * handled in the switch returns true, while unknown groups go to the base activity.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index != -1) {
      int groupId = item.getGroupId();
      if (groupId != MENU_GROUP_TITLE) {
        Intent intent = null;
        boolean handled = false;
        switch (groupId) {
          case MENU_GROUP_RINGTONE:
            if (this.ringtoneMenuEnabled) {
              // With write-settings access already granted, the flow goes on to the storage check.
              // Otherwise the settings screen is requested first, and onActivityResult resumes
              // with the storage check.
              if (this.canWriteSettings()) {
                requestStoragePermission(PERMISSION_REQUEST_RINGTONE, index);
                break;
              }
              requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
            }
            break;
          case MENU_GROUP_NOTIFICATION_SOUND:
            if (this.notificationMenuEnabled) {
              if (this.canWriteSettings()) {
                requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, index);
                break;
              }
              requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
            }
            break;
          case MENU_GROUP_ALARM_SOUND:
            if (this.alarmMenuEnabled) {
              if (this.canWriteSettings()) {
                requestStoragePermission(PERMISSION_REQUEST_ALARM, index);
                break;
              }
              requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
            }
            break;
          case MENU_GROUP_SHARE:
            if (this.shareMenuEnabled) {
              if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(index);
                if (selectedItem != null) {
                  // An empty message can only come from a null item, which the check above rules
                  // out, but the label fallback matches the options menu share.
                  String msg = this.getListeningToText(selectedItem);
                  if (msg.length() == 0) {
                    msg = this.getString(R.string.listening_to,
                        TrackLabels.getLabel(this, this.selectedIndex));
                  }
                  intent = new Intent(android.content.Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                      .show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
              }
              if (intent != null) {
                this.startActivity(intent);
              }
            }
            break;
          // The play intent is addressed to the audio service and sent by the cache service when
          // the download finishes. It carries the track index, the playlist id, the manager's
          // action prefix, the title, and a pending load intent so the service can reload this
          // playlist from its saved file if needed. Each PendingIntent gets its own
          // RequestCodes.next() code, so two downloads with otherwise equal intents still get
          // distinct PendingIntents.
          case MENU_GROUP_DOWNLOAD_AND_PLAY:
            if (this.playlist != null) {
              AudioItem selectedItem = this.playlist.getItem(index);
              if (selectedItem != null && selectedItem.isDownloadable()
                  && !selectedItem.type.isLiveStream()) {
                int requestCode = RequestCodes.next();
                Playlist playlistToPlay = this.playlist;
                String trackTitleToPlay = selectedItem.title;
                // Intent for the audio service, sent when the download completes
                Intent playIntent = new Intent(
                    "com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
                    null, this, AudioService.class);
                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                if (playlistToPlay != null) {
                  playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
                      playlistToPlay.id);
                }
                playIntent.putExtra(
                    "com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio34209_PlaylistManager.getActionPrefix());
                if (trackTitleToPlay != null &&
                    !trackTitleToPlay.isEmpty()) {
                  playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", trackTitleToPlay);
                }
                // Provide a pending intent that will load the playlist if needed
                Intent playlistLoadIntent = Audio34209_PlaylistManager.createLoadIntent(
                    this, "Audio34209_playlist.json");
                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(),
                        playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE));
                PendingIntent resultsPendingIntent = PendingIntent.getService(
                    this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                if (resultsPendingIntent != null) {
                  // A bound cache service is called directly. Otherwise the same request goes as a
                  // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent as an extra.
                  if (this.audioCacheService != null) {
                    this.audioCacheService.startDownload(selectedItem.uri,
                        false, true, resultsPendingIntent);
                  } else {
                    Intent cacheQueueIntent = new Intent(
                        "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                        null, this.getApplicationContext(), AudioCacheService.class);
                    cacheQueueIntent.putExtra(
                        "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", selectedItem.uri);
                    cacheQueueIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                    cacheQueueIntent.putExtra(
                        "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", resultsPendingIntent);
                    this.startService(cacheQueueIntent);
                  }
                  // Log the action
                  buildEventName();
                  this.getString(R.string.Audio34209_activity_title);
                  Analytics.trackEvent("Audio", "Play", "Audio34209");
                } else {
                  Toast.makeText(this,
                      R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG).show();
                }
              }
            }
            break;
          case MENU_GROUP_QUEUE_DOWNLOAD:
            if (this.playlist != null) {
              AudioItem selectedItem = this.playlist.getItem(index);
              // Live streams and items that cannot be downloaded are skipped silently.
              if (selectedItem != null && selectedItem.isDownloadable()
                  && !selectedItem.type.isLiveStream()) {
                if (this.audioCacheService != null) {
                  this.audioCacheService.download(selectedItem.uri, false);
                } else {
                  // Notify the audio cache service to queue this download
                  Intent downloadIntent = new Intent(
                      "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                      null, this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra(
                      "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                      selectedItem.uri);
                  downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                  this.startService(downloadIntent);
                }
              }
            }
            break;
          case MENU_GROUP_CANCEL_DOWNLOAD:
            // Cancelling needs the bound cache service; there is no intent fallback here.
            if (this.playlist != null && this.audioCacheService != null) {
              AudioItem selectedItem = this.playlist.getItem(index);
              if (selectedItem != null) {
                this.audioCacheService.cancelDownload(selectedItem.uri);
              }
            }
            break;
          case MENU_GROUP_PLAY:
          // Both play groups start the track in this playlist through playTrack.
          case MENU_GROUP_PLAY_INDEPENDENT:
            this.playTrack(index);
            buildEventName();
            this.getString(R.string.Audio34209_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio34209");
            break;
          case MENU_GROUP_PAUSE:
            // Pause and stop act only when this row is the current track of the playlist the
            // service is playing, so a menu on another row does not stop unrelated playback.
            if (this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist())
                && this.playlist.isCurrentIndex(index)) {
              this.audioService.startPosition = 0;
              this.audioService.setAutoResume(false);
              this.startService(new Intent(this.audioService.getPauseAction(),
                  null, this, this.audioService.getClass()));
            }
            break;
          case MENU_GROUP_STOP:
            if (this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist())
                && this.playlist.isCurrentIndex(index)) {
              this.audioService.startPosition = 0;
              this.audioService.setAutoResume(false);
              this.startService(new Intent(this.audioService.getStopAction(),
                  null, this, this.audioService.getClass()));
            }
            break;
          // On the service's current track, the player seeks to 0 and the saved progress is
          // zeroed. On any other row only the cache service's saved progress is zeroed, and that
          // needs the bound cache service. handled then refreshes every row, so the progress shown
          // is redrawn.
          case MENU_GROUP_RESET_POSITION:
            if (this.audioService != null && this.playlist != null) {
              if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                  this.playlist.isCurrentIndex(index)) {
                this.audioService.startPosition = 0;
                this.audioService.setAutoResume(false);
                this.audioService.seekTo(0);
                if (this.audioCacheService != null) {
                  this.audioCacheService.setProgress(
                      this.playlist.getUri(index), 0);
                }
                handled = true;
              } else if (this.audioCacheService != null) {
                this.audioCacheService.setProgress(
                    this.playlist.getUri(index), 0);
                handled = true;
              }
              if (handled) {
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;
          case MENU_GROUP_DELETE_DOWNLOAD:
            if (this.playlist != null) {
              AudioItem selectedItem = this.playlist.getItem(index);
              if (selectedItem != null) {
                // A bound cache service deletes the file directly; otherwise a DELETE intent with
                // the item's uri asks the service to do it.
                if (this.audioCacheService != null) {
                  this.audioCacheService.deleteCachedFile(selectedItem.uri);
                } else {
                  // Notify cache service to remove downloaded file
                  Intent removeIntent = new Intent(
                      "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
                      null, this.getApplicationContext(), AudioCacheService.class);
                  removeIntent.putExtra(
                      "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", selectedItem.uri);
                  this.startService(removeIntent);
                }
              }
            }
            break;
          default:
            return super.onContextItemSelected(item);
        }
      } else if (this.playlist != null) {
        AudioItem audioItem = this.playlist.getItem(index);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          // The item must be stored before showDialog, because onPrepareDialog for DIALOG_PROGRESS
          // reads it to choose and start the fetch.
          this.pendingTrackInfoItem = audioItem;
          this.showDialog(DIALOG_PROGRESS);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Records the request first, because the rationale dialog and the system permission dialog both
   * answer asynchronously. Without the permission, it shows a rationale when the platform asks for
   * one, or requests the permission directly with the type as request code. With it, the ringtone
   * is set now and the pending state cleared.
   */
  private void requestStoragePermission(int permissionRequestType, int index) {
    this.pendingPermissionType = permissionRequestType;
    this.pendingPermissionItem = index;
    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        this.showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // The negative button shares this listener, so any button other than positive
                // drops the pending request.
                switch (i) {
                  case Dialog.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio34209.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
                    break;
                  default:
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
              }
            });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            permissionRequestType);
      }
    }
    else {
      switch (permissionRequestType) {
        case PERMISSION_REQUEST_RINGTONE:
          this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSION_REQUEST_NOTIFICATION:
          this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSION_REQUEST_ALARM:
          this.setRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      this.pendingPermissionType = -1;
      this.pendingPermissionItem = -1;
    }
  }

  /**
   * Both buttons get the same listener, which tells them apart by the button value it receives;
   * dismissing with back goes to the cancel listener.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener positiveListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, positiveListener)
        .setNegativeButton(android.R.string.cancel, positiveListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * The request code is the pending type passed to requestPermissions. A grant sets the ringtone
   * for the stored track, while a denial or an empty result array does nothing. The pending state
   * is cleared afterwards in every case, including codes passed to the base activity.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_REQUEST_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case PERMISSION_REQUEST_NOTIFICATION: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case PERMISSION_REQUEST_ALARM: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    this.pendingPermissionType = -1;
    this.pendingPermissionItem = -1;
  }

  /**
   * Opens the system screen where the user grants write-settings access to this package. The
   * pending type and index stay set until onActivityResult checks the outcome, and are cleared
   * only when the user declines in this dialog.
   */
  private void requestWriteSettingsPermission(int permissionRequestType, int index) {
    this.pendingPermissionType = permissionRequestType;
    this.pendingPermissionItem = index;
    this.showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
              case Dialog.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                break;
              default:
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
          }
        });
  }

  /**
   * Before API 23 write-settings access cannot be revoked, so it counts as granted.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * True while the track info dialog is open; the OK and cancel listeners clear it, and it is
   * saved so onCreate can tell a restore from a fresh start.
   */
  boolean showingTrackInfo;

  /**
   * Called with a stream metadata result. It clears the task and pending item at once, then posts
   * the dialog work to the main-thread handler, since this may run from a background callback. The
   * title gets the song title after two line separators when one is present. The stream block
   * lists online status, listeners, peak, maximum and bitrate, one per line.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public void run() {
          // Remove the progress dialog
          removeDialog(DIALOG_PROGRESS);
          // The shared empty instance is compared by reference, so only metadata distinct from it
          // fills the stream block; otherwise that section stays empty and onPrepareDialog hides
          // it.
          if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
              trackInfoTitle = item.title + newLine + newLine +
                  metadata.getSongTitle();
            else
              trackInfoTitle = item.title;
            // A non-zero status selects the online string and 0 the offline one.
            trackInfoShoutcast = getString(metadata.status != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline) + newLine +
                getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) +
                newLine +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                newLine +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                newLine +
                getString(R.string.metadata_bitrate, metadata.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Stream metadata has no artist, album or year, so these are blanked and onPrepareDialog
          // hides their sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          // The analytics label depends on whether the item's uri differs from lastBadHtml.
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
   * A null uri is never new. With lastBadHtml null, any non-null uri counts as new; once it holds
   * a uri, only that exact string is rejected.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(this.lastBadHtml);
  }

  /**
   * Needs the bound cache service and a non-empty name. The service maps the name to a path, and
   * the method reports whether a file exists there.
   */
  private boolean cacheFileExists(String fileName) {
    return this.audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(this.audioCacheService.getPath(fileName)).exists();
  }

  /**
   * Managed dialogs are created once per id and then re-filled in onPrepareDialog on each show.
   * The inflated info view is kept in trackInfoView for onPrepareDialog and for saving the scroll
   * offset. Cancelling the progress dialog cancels any running fetch and removes the dialog, so
   * the next request builds a fresh one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        this.trackInfoView = LayoutInflater.from(this)
            .inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(
                android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                  }
                })
            .setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                })
            .create();
        break;
      case DIALOG_PROGRESS:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(this
            .getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Set cancelable
        progressDialog
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Only a running task is cancelled and cleared; with no task the dialog just
                // closes and pendingTrackInfoItem keeps its value.
                if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackInfoItem = null;
                  // Remove the progress dialog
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
   * For the info dialog, each optional section has a heading, a divider line and a text, and all
   * three are shown or hidden together depending on whether the field is empty. An empty title
   * shows track_has_no_title instead of hiding. For the progress dialog, the pending item decides
   * which fetch to start.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        if (this.showingTrackInfo && this.trackInfoView != null) {
          TextView titleView = (TextView) this.trackInfoView
              .findViewById(R.id.title_text);
          if (titleView != null) {
            if (this.trackInfoTitle != null &&
                this.trackInfoTitle.length() > 0) {
              titleView.setText(this.trackInfoTitle);
            } else {
              titleView.setText(this.getString(R.string.track_has_no_title));
            }
          }
          View artistHeading = this.trackInfoView
              .findViewById(R.id.artist_heading);
          View artistLine = this.trackInfoView
              .findViewById(R.id.artist_line);
          TextView artistTitleView = (TextView) this.trackInfoView
              .findViewById(R.id.artist_text);
          if (this.trackInfoArtist != null &&
              this.trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTitleView != null) {
              artistTitleView.setText(this.trackInfoArtist);
              artistTitleView.setVisibility(View.VISIBLE);
            }
          } else { // No artist
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistTitleView != null) {
              artistTitleView.setVisibility(View.GONE);
            }
          }
          View albumHeading = this.trackInfoView
              .findViewById(R.id.album_heading);
          View albumLine = this.trackInfoView
              .findViewById(R.id.album_line);
          TextView albumTitleView = (TextView) this.trackInfoView
              .findViewById(R.id.album_text);
          if (this.trackInfoAlbum != null &&
              this.trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumTitleView != null) {
              albumTitleView.setText(this.trackInfoAlbum);
              albumTitleView.setVisibility(View.VISIBLE);
            }
          } else { // No album
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumTitleView != null) {
              albumTitleView.setVisibility(View.GONE);
            }
          }
          View yearHeading = this.trackInfoView
              .findViewById(R.id.year_heading);
          View yearLine = this.trackInfoView
              .findViewById(R.id.year_line);
          TextView yearTitleView = (TextView) this.trackInfoView
              .findViewById(R.id.year_text);
          if (this.trackInfoYear != null &&
              this.trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearTitleView != null) {
              yearTitleView.setText(this.trackInfoYear);
              yearTitleView.setVisibility(View.VISIBLE);
            }
          } else { // No year
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearTitleView != null) {
              yearTitleView.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = this.trackInfoView
              .findViewById(R.id.shoutcast_heading);
          View shoutcastLine = this.trackInfoView
              .findViewById(R.id.shoutcast_line);
          TextView shoutcastTitleView = (TextView) this.trackInfoView
              .findViewById(R.id.shoutcast_text);
          if (this.trackInfoShoutcast != null &&
              this.trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastTitleView != null) {
              shoutcastTitleView.setText(this.trackInfoShoutcast);
              shoutcastTitleView.setVisibility(View.VISIBLE);
            }
          } else { // No shoutcast
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastTitleView != null) {
              shoutcastTitleView.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = this.trackInfoView
              .findViewById(R.id.description_heading);
          View descriptionLine = this.trackInfoView
              .findViewById(R.id.description_line);
          // Description text
          TextView descriptionTitleView = (TextView) this.trackInfoView
              .findViewById(R.id.description_text);
          if (this.trackInfoDescription != null &&
              this.trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionTitleView != null) {
              descriptionTitleView.setText(this.trackInfoDescription);
              descriptionTitleView.setVisibility(View.VISIBLE);
              // Position the scroll
              final ScrollView scrollView = (ScrollView) this.trackInfoView
                  .findViewById(R.id.scrollview);
              // The scroll is posted so it runs after the dialog lays out its content. Only the
              // description section restores the offset, so a dialog with no description opens at
              // the top.
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else { // No description
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionTitleView != null) {
              descriptionTitleView.setVisibility(View.GONE);
            }
          }
        }
        break;
      case DIALOG_PROGRESS:
        // Live streams fetch stream metadata, but only when the uri passes isNewHtml; otherwise
        // the dialog opens at once with empty metadata. Assets are read through a file descriptor
        // and everything else through a remote task. All non-stream paths share trackInfoListener,
        // which fills the fields from tags and opens the info dialog.
        final AudioItem item = this.pendingTrackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (isNewHtml(item.uri)) {
              // Remember the item for which the task is running
              this.pendingTrackInfoItem = item;
              TrackInfoLoader.ResultListener metadataListener = new Audio34209TrackDownloadListener(this, item);
              MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataListener);
              // The task is stored so the progress dialog's cancel and onDestroy can cancel it.
              this.trackInfoTask = metadataFetchTask;
              metadataFetchTask.execute(new String[]{item.uri});
              return;
            }
            // No task was created: empty metadata
            this.showTrackInfo(item, ShoutcastMetadata.empty());
            return;
          }
          this.pendingTrackInfoItem = item;
          MetadataCallback trackInfoListener = new MetadataCallback() {
            @Override
            public void onMetadata(final TrackMetadata tags) {
              // The task and pending item are cleared before the post, so a recreation after this
              // point does not start the fetch again.
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    // Remove the progress dialog
                    removeDialog(DIALOG_PROGRESS);
                    // The item's own title is the default; each tag replaces its field only when
                    // it is non-null and non-empty, and fields without a tag stay blank so their
                    // sections are hidden.
                    trackInfoTitle = item.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    if (tags != null) {
                      String title = tags.title;
                      if (title != null && title.length() > 0) {
                        trackInfoTitle = title;
                      }
                      String artist = tags.artist;
                      if (artist != null && artist.length() > 0) {
                        trackInfoArtist = artist;
                      }
                      String album = tags.album;
                      if (album != null && album.length() > 0) {
                        trackInfoAlbum = album;
                      }
                      String year = tags.year;
                      if (year != null && year.length() > 0) {
                        trackInfoYear = year;
                      }
                    }
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
            }
          };
          if (item.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
            this.trackInfoTask = assetInfoTask;
            try {
              String uri = item.uri;
              String assetFolder = this.playlist != null ? this.playlist.folder : null;
              // Asset paths are relative to the playlist folder when it is set: folder "audio" and
              // uri "a.mp3" give "audio/a.mp3", while a null or empty folder leaves "a.mp3".
              String path = (assetFolder != null) && !"".equals(assetFolder)
                  ? assetFolder + "/" + uri : uri;
              assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
              return;
            } catch (IOException e) {
              e.printStackTrace();
              // Rezero the pending task
              this.trackInfoTask = null;
              this.pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Audio34209TrackInfoErrorTask(this, item));
              }
              return;
            }
          }
          RemoteInfoTask remoteInfoTask = new RemoteInfoTask(
              trackInfoListener);
          this.trackInfoTask = remoteInfoTask;
          remoteInfoTask.execute(new String[]{item.uri});
          return;
        }
        // With no pending item, such as after a cancelled fetch, a failure task is posted and the
        // error is logged.
        if (this.handler != null) {
          this.handler.post(new Audio34209TrackInfoFailedTask(this));
        }
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // After the settings screen, a granted write access resumes the stored request through the
    // storage permission check; otherwise the pending request is dropped.
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
      if (this.canWriteSettings()) {
        if ((this.pendingPermissionType != -1) &&
            (this.pendingPermissionItem != -1)) {
          // Permission was granted -- try to set the ringtone again
          requestStoragePermission(this.pendingPermissionType, this.pendingPermissionItem);
        }
      }
      else {
        // Permission was not granted.
        this.pendingPermissionType = -1;
        this.pendingPermissionItem = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's current playlist,
   * apply the saved modes, sync the service, and refresh the list and indicators. LOADED also
   * saves the playlist and refreshes playback state. NOT_LOADED starts an expansion, EXPANDED
   * stops the progress indicator, and of the errors only an expansion error stops the progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dalvitix.dev3.englishaudiobible.Audio34209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the playlist field is replaced, so it compares the service's playlist
        // with the old local one. It is true when the service has no playlist or was already on
        // this one.
        boolean updateService = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSameAs(playlist));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode playlistMode = getPlaylistMode();
        Playlist tempPlaylist = Audio34209_PlaylistManager.getCurrentPlaylist();
        if (tempPlaylist != null) {
          playlist = tempPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistMode;
          syncServicePlaylist(playlist);
          // Update the UI
          updateTrackList();
          updateShuffleIndicator(getPlaylistMode());
          updateRepeatIndicator(getRepeatMode());
          // Save the playlist
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          // Show the current status
          refreshPlaybackUi();
          // A paused session on this playlist restarts the time blinking after the UI refresh.
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (timeBlinkHandler != null) {
              timeBlinkHandler.start();
            }
          }
        }
      } else if ("com.dalvitix.dev3.englishaudiobible.Audio34209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        startPlaylistExpand();
      } else if ("com.dalvitix.dev3.englishaudiobible.Audio34209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // The same handover as for LOADED, without the save, since the expansion was started with
        // SAVE_AFTER_EXPANDING.
        boolean updateService = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSameAs(playlist));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode playlistMode = getPlaylistMode();
        Playlist tempPlaylist = Audio34209_PlaylistManager.getCurrentPlaylist();
        if (tempPlaylist != null) {
          playlist = tempPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistMode;
          syncServicePlaylist(playlist);
          // Update the UI
          updateTrackList();
          updateShuffleIndicator(getPlaylistMode());
          updateRepeatIndicator(getRepeatMode());
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // Stop the progress view
        stopRefreshAction();
      } else if ("com.dalvitix.dev3.englishaudiobible.Audio34209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.dalvitix.dev3.englishaudiobible.Audio34209.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent
            .getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The STATUS extra must be a PlaylistStatus constant name, since Enum.valueOf throws
          // IllegalArgumentException for anything else.
          PlaylistStatus playlistStatus = PlaylistStatus
              .valueOf(status);
          switch (playlistStatus) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              // Only stop progress
              stopRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  // Makes the service use the given playlist, keeping its current track where possible
  private void syncServicePlaylist(Playlist newPlaylist) {
    // With no bound service or no new playlist, nothing happens. When the service's playlist
    // matches the current local one, the index mapping is skipped. Otherwise the method gives up
    // if the service's playlist is not the same as the new one. If it is, it finds the service's
    // current item in the new playlist: first by the service's own index, then by item, then by
    // uri. For example, a service on a track at index 4 whose uri sits at index 7 in the reordered
    // new list makes 7 the new current index. The service's playback state is copied over and the
    // new playlist is then set on the service.
    if (this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches(this.playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int positionInNewPlaylist = servicePlaylist.getCurrentIndex();
          if ((positionInNewPlaylist == -1) ||
              !AudioItem.areSame(servicePlaylist.getItem(positionInNewPlaylist),
                  this.audioService.getCurrentItem())) {
            AudioItem audioItem = this.audioService.getCurrentItem();
            if (audioItem != null) {
              positionInNewPlaylist = newPlaylist.indexOf(audioItem);
              if (positionInNewPlaylist == -1)
                positionInNewPlaylist = newPlaylist.indexOfUri(audioItem.uri);
            } else {
              positionInNewPlaylist = -1;
            }
          }
          // An item not found leaves -1, which isValidIndex rejects, so the new playlist keeps its
          // own current index.
          if (newPlaylist.isValidIndex(positionInNewPlaylist)) {
            newPlaylist.setCurrentIndex(positionInNewPlaylist);
          }
        }
        newPlaylist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

  }

  /**
   * Ignores every broadcast while the service is on another playlist. State changes update the
   * buttons, seek bar, time and blinking and then redraw all rows so the playing row is marked.
   * Position broadcasts move the seek bar, now-playing broadcasts set the title, and errors show
   * their message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
        // The STATE extra must be a PlaybackState constant name; Enum.valueOf throws for a null or
        // unknown string.
        switch (AudioService.PlaybackState.valueOf(stateString)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            resetTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // The seek bar is looked up again here because onStop nulls it. The title is blanked
          // unless it already reads no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            resetTimeBlink();
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            resetTimeBlink();
            break;
          // Pausing starts the blinking of the current time; resetTimeBlink stops it again when
          // playback resumes or stops.
          case Paused:
            updatePlayPauseButtons(false);
            if (timeBlinkHandler != null) {
              timeBlinkHandler.start();
            }
            break;
          default:
            break;
        }
        // Resync the current track
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
        // Positions are applied only once refreshPlaybackUi has found the seek bar.
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        }
      } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. A text that arrives while the service is stopped and a
        // real title is shown is replaced by an empty string, matching the blanking on Stopped.
        if ((nowPlayingText == null) ||
            (nowPlayingText.length() == 0)) {
          nowPlayingText = Audio34209.this.getString(R.string.no_track);
        } else if (audioService != null &&
            audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null &&
            !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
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
      if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Takes the service from the binder's serviceRef and marks it bound, then reconciles playlists.
   * A non-empty service playlist that matches the local one replaces the local field and the
   * adapter's list, so the UI follows the service's current index. An empty or missing one is
   * replaced by the local playlist. A pending auto-play runs afterwards, and the mode indicators
   * are refreshed from the preferences.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();
      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (timeBlinkHandler != null) {
          timeBlinkHandler.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            // Keeping the service's instance means later shuffle and index changes act on the very
            // list the service plays.
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter)
                trackList.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        // An index request plays only when the service is stopped or paused on another playlist,
        // and is cleared either way; a plain request always plays track 0.
        if (pendingAutoPlayIndex >= 0) {
          if (audioService.isStopped() ||
              (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
            playTrack(pendingAutoPlayIndex);
          }
          pendingAutoPlayIndex = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
      // Update the mode indicators
      updateShuffleIndicator(getPlaylistMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }

  };

  /**
   * Selects the shared cache file, merges this screen's own cache file into it, then starts the
   * playlist scan, which needs the service and could not run before this point.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadForMerge("Audio34209_cache.dat");
      startPlaylistCacheTask();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      trackInfoLoader = null;
    }

  };

  /**
   * Each tick shows or hides the current time and flips the flag. The flag starts false, so the
   * first tick hides the time and the next one shows it.
   */
  private BlinkTimer timeBlinkHandler = new BlinkTimer(new Runnable() {

    @Override
    public void run() {
      if (currentTimeView != null) {
        if (timeBlinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeBlinkVisible = !timeBlinkVisible;
      }
    }

  });

  /**
   * Updates the seek bar and time once, and posts itself again after 1000 ms while the service is
   * playing, so the chain ends by itself when playback stops. A position of -1 shows "0:00"; the
   * seek bar clamps the -1 progress to its minimum.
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
   * Play and pause go to the service by intent. Previous and next go to the service when it is on
   * this playlist, and otherwise only move the local current index and redraw the rows, with no
   * playback started. The shuffle indicator toggles between sequential and shuffle, and the repeat
   * indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // The playlist is set on the service first, so the TRACK_INDEX extra refers to this
          // playlist; with no playlist, index 0 is sent.
          audioService.setPlaylist(this.playlist);
          audioService.startPosition = 0;
          // Start the service
          Intent intent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
              this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
          this.startService(intent);
          // Log play
          buildEventName();
          this.getString(R.string.Audio34209_activity_title);
          Analytics.trackEvent("Audio", "Play", "Audio34209");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          // Pause the service
          this.startService(new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          // Stop the service
          this.startService(new Intent(audioService.getStopAction(),
              null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          this.startService(new Intent(audioService.getPreviousAction(),
              null, this, audioService.getClass()));
        } else {
          if (this.playlist != null) {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          this.startService(new Intent(audioService.getNextAction(),
              null, this, audioService.getClass()));
        } else {
          if (this.playlist != null) {
            this.playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) { // Sequential / shuffle
        ShuffleMode playlistMode = this.getPlaylistMode();
        if (playlistMode == ShuffleMode.SEQUENTIAL)
          this.setPlaylistMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
        else
          this.setPlaylistMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) { // Repeat one / repeat all / off
        RepeatMode mode = this.getRepeatMode();
        switch (mode) {
          case OFF:
            this.setRepeatMode(RepeatMode.ONE_TRACK,
                this.getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            this.setRepeatMode(RepeatMode.ALL_TRACKS,
                this.getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            this.setRepeatMode(RepeatMode.OFF, this
                .getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Expands the refresh item's action view to show progress. If the menu is not built yet, it
   * records the request, and onCreateOptionsMenu starts it.
   */
  private void startRefreshAction() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.startProgressWhenReady = false;
    } else {
      this.startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the progress view when the item exists and clears any deferred request either way.
   */
  private void stopRefreshAction() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.startProgressWhenReady = false;
  }

  /**
   * Looks the seek bar up again on every call, since onStop drops it. When the service is on this
   * playlist, it sets the maximum, position, times and title from the service, starts the progress
   * chain while playing and installs the seek listener. Otherwise it disables the seek bar and
   * resets everything to zero and no_track.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // Set the total time
          seekBar.setMax(audioService.getDuration());
          // The title is rewritten only when the view was dropped, nothing was shown yet, or it
          // still shows no_track, so a message already shown is kept.
          if (trackTitleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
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
          int duration = audioService.getDuration();
          // A duration of -1 from the service shows "0:00".
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          // Update progress if the audio is playing
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress,
                                        boolean fromUser) {
            // Only user drags seek. Updates made by progressRunnable call setProgress with
            // fromUser false, so they never feed back into seekTo. A drag while the service is on
            // another playlist changes only the shown time.
            if (fromUser && audioService != null) {
              // Set the audio service position if the playlist is currently
              // set on the service
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              // Adjust the displayed time
              setCurrentTime(TimeFormatter
                  .format(progress));
            }
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // Initialize
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        this.resetTimeBlink();
        RecyclerView.Adapter adapter = this.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Asks the manager to read the saved playlist file if it is no older than maxAge. The answer
   * comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver start an
   * expansion.
   */
  private void loadPlaylist(long maxAge) {
    // Load playlist
    Intent intent = new Intent(
        "com.dalvitix.dev3.englishaudiobible.Audio34209.PlaylistManager.action.LOAD",
        null, this, Audio34209_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
        "Audio34209_playlist.json");
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    this.startService(intent);
  }

  private void savePlaylist() {
    // Save playlist
    Intent intent = new Intent(
        "com.dalvitix.dev3.englishaudiobible.Audio34209.PlaylistManager.action.SAVE",
        null, this, Audio34209_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
        "Audio34209_playlist.json");
    // The manager saves whatever playlist it holds as current, so the local one is handed over
    // before the SAVE intent is sent.
    Audio34209_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }

  /**
   * Pause shows only while playing and the service is on this playlist, and play shows otherwise,
   * so exactly one of the two is visible whenever both are found.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean isPlayingThisPlaylist = isPlaying && this.isPlayingThisPlaylist();
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (isPlayingThisPlaylist) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (isPlayingThisPlaylist) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Sequential shows the shuffle icon in the inactive color. Shuffle keeps the current icon and
   * switches it to the active color.
   */
  private void updateShuffleIndicator(ShuffleMode playlistMode) {
    ImageButton playlistModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (playlistModeIndicator != null) {
      switch (playlistMode) {
        case SEQUENTIAL:
          playlistModeIndicator
              .setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_shuffle_black_24dp));
          playlistModeIndicator.setColorFilter(
              secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          playlistModeIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          playlistModeIndicator
              .setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_shuffle_black_24dp));
          playlistModeIndicator.setColorFilter(
              secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
   * color, and ALL_TRACKS the repeat icon in the active color; the last setColorFilter call
   * decides the tint.
   */
  private void updateRepeatIndicator(RepeatMode repeatMode) {
    ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatModeIndicator != null) {
      switch (repeatMode) {
        case OFF:
          repeatModeIndicator.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          repeatModeIndicator.setColorFilter(
              secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatModeIndicator.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_one_black_24dp));
          repeatModeIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatModeIndicator.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          repeatModeIndicator.setColorFilter(ThemeUtils
              .getAttrColor(this, R.attr.colorPrimary));
          repeatModeIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatModeIndicator.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          repeatModeIndicator.setColorFilter(
              secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Empty or null messages are ignored; otherwise the one Toast gets the new text and is shown
   * again.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "",
            Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * The time views are looked up once and cached; a missing view makes the call do nothing.
   */
  private void setTotalTime(String timeString) {
    if (this.totalTimeView == null) {
      this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(timeString);
    }
  }

  private void setCurrentTime(String timeString) {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(timeString);
    }
  }

  /**
   * statusText is stored even when the view is missing, so onSaveInstanceState and the Stopped
   * handling still see the latest title.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }

  /**
   * Does nothing until the current time view has been found; otherwise it stops the blinking and
   * leaves the time visible.
   */
  private void resetTimeBlink() {
    // Reset blinking
    if (this.timeBlinkHandler != null && this.currentTimeView != null) {
      this.timeBlinkHandler.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Runs off the main thread and reconciles each playlist item's cache entry with the files on
   * disk and the service's playback state. It returns true when it changed anything, so
   * onPostExecute redraws the rows only when needed. The loops check isCancelled between items, so
   * a cancelled scan stops partway.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

    Audio34209 activity;

    @Override
    protected Boolean doInBackground(Object... params) {
      boolean cacheAvailable = false;
      if (this.activity.playlist != null && this.activity.audioCacheService != null) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean useJQueue = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null) {
          // Only the service's current item in this playlist counts as selected; on another
          // playlist the empty item matches nothing.
          boolean playlistIsPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          AudioItem selectedAudioItem = playlistIsPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          for (int i = 0; i < count && !this.isCancelled(); i++) {
            AudioItem audioItem = this.activity.playlist.getItem(i);
            if (audioItem != null) {
              String fileUri = audioItem.uri;
              boolean isSelectedAudioItem = audioItem.isSameAs(selectedAudioItem);
              // Resync download state
              if (this.activity.audioCacheService.hasEntry(fileUri)) {
                CacheItem audioCacheItem = this.activity.audioCacheService.getItem(fileUri);
                // A cached entry whose file is gone, or whose caching is disabled, is marked not
                // in cache. A downloaded but uncached entry is marked cached when its file exists
                // and caching is enabled, and is reset to NONE otherwise.
                if (audioCacheItem.cached) {
                  if (!(cacheEnabled && this.activity.cacheFileExists(fileUri))) {
                    this.activity.audioCacheService.setInCache(fileUri, false);
                    cacheAvailable = true;
                  }
                } else if (audioCacheItem.state
                    == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && this.activity.cacheFileExists(fileUri)) {
                    this.activity.audioCacheService.setInCache(fileUri, true);
                  } else {
                    this.activity.audioCacheService.setState(fileUri, CacheItem.CacheState.NONE);
                  }
                  cacheAvailable = true;
                }
                CacheItem.CacheState state = audioCacheItem.state;
                // With auto-download on, queued downloadable non-stream items are handed to the
                // cache service again. Entries still marked PLAYING or STREAMING that are not the
                // service's current item are set to STOPPED.
                if (useJQueue && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    this.activity.audioCacheService
                        .download(audioItem.uri, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING
                    || state == CacheItem.CacheState.STREAMING)
                    && (!playlistIsPlaying || !isSelectedAudioItem)) {
                  this.activity.audioCacheService.setState(fileUri, CacheItem.CacheState.STOPPED);
                  cacheAvailable = true;
                }
              }
              // Resync play/pause/streaming state
              if (playlistIsPlaying && isSelectedAudioItem) {
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.audioCacheService.setState(fileUri,
                        CacheItem.CacheState.STREAMING);
                  } else {
                    this.activity.audioCacheService.setState(fileUri,
                        CacheItem.CacheState.PLAYING);
                  }
                  cacheAvailable = true;
                } else if (this.activity.audioService.isPaused()) {
                  this.activity.audioCacheService.setState(fileUri,
                      CacheItem.CacheState.PAUSED);
                  cacheAvailable = true;
                }
              }
            }
          }
        } else {
          // Without the audio service, only the download and cache flags are reconciled and
          // playback states are left alone.
          int count = this.activity.playlist.size();
          for (int i = 0; i < count && !this.isCancelled(); i++) {
            AudioItem audioItem = this.activity.playlist
                .getItem(i);
            if (audioItem != null) {
              String fileUri = audioItem.uri;
              // Resync download state
              if (this.activity.audioCacheService.hasEntry(fileUri)) {
                CacheItem audioCacheItem = this.activity.audioCacheService.getItem(fileUri);
                if (audioCacheItem.cached) {
                  if (!(cacheEnabled && this.activity.cacheFileExists(fileUri))) {
                    this.activity.audioCacheService.setInCache(fileUri, false);
                    cacheAvailable = true;
                  }
                } else if (audioCacheItem.state == CacheItem
                    .CacheState.DOWNLOADED) {
                  if (cacheEnabled && this.activity.cacheFileExists(fileUri)) {
                    this.activity.audioCacheService.setInCache(fileUri, true);
                  } else {
                    this.activity.audioCacheService.setState(fileUri,
                        CacheItem.CacheState.NONE);
                  }
                  cacheAvailable = true;
                }
              }
            }
          }
        }
      } else if (this.activity.playlist != null) {
        AudioCacheService service = this.activity.audioCacheService;
      }
      return cacheAvailable;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean cacheAvailable) {
      // A cancelled scan or an unchanged cache leaves the list as it is.
      if (!this.isCancelled() && cacheAvailable.booleanValue() && this.activity.trackList != null) {
        // Update views
        RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * A missing TelephonyManager counts as having phone service; otherwise a phone type of NONE
   * means the device cannot take calls.
   */
  private boolean hasPhoneService() {
    boolean hasPhoneService = false;
    TelephonyManager telephonyManager = (TelephonyManager)
        this.getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      hasPhoneService = telephonyManager.getPhoneType() !=
          TelephonyManager.PHONE_TYPE_NONE;
    } else { // If telephony not supported, assume cell
      hasPhoneService = true;
    }
    return hasPhoneService;
  }

  /**
   * Requires mounted external storage, a playlist, a valid index and an item that is not a live
   * stream. Each failure shows a toast instead. A ringtone also needs phone service, while
   * notification and alarm sounds do not. The item, the playlist folder and the type are then sent
   * to the ringtone service.
   */
  private void setRingtone(int index, int ringtoneType) {
    AudioItem selectedItem = null;
    // Check for SD Card
    if (Environment.MEDIA_MOUNTED.equals(Environment
        .getExternalStorageState())) {
      if (this.playlist != null) {
        if (this.playlist.isValidIndex(index)) {
          selectedItem = this.playlist.getItem(index);
        }
        if (selectedItem != null) {
          if (selectedItem.type.isLiveStream()) {
            Toast.makeText(Audio34209.this,
                getString(R.string.unable_to_set_live_stream,
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent(Audio34209.this, SetRingtoneService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(
          Audio34209.this,
          getString(R.string.unable_to_set_no_external_storage,
              getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types used by the menu have labels; any other value throws
   * IllegalArgumentException.
   */
  private String getTypeLabel(int ringtoneType) {
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }

  /**
   * Builds the title with the non-empty parts of artist, album and year in brackets, joined by ",
   * ", and appends a space and the uri for remote items. For example, title "Psalm 23" with artist
   * "Reader" and album "Psalms" gives "Psalm 23 (Reader, Psalms)". With no title, the uri alone is
   * used; a null item leaves the text empty inside the listening_to string.
   */
  private String getListeningToText(AudioItem item) {
    String msg = "";
    if (item != null) {
      String text = item.title;
      if (text != null && text.length() > 0) {
        String part0 = item.artist;
        String part1 = item.album;
        String part2 = item.year;
        boolean part0Valid = part0 != null && part0.length() > 0;
        boolean part1Valid = part1 != null && part1.length() > 0;
        boolean part2Valid = part2 != null && part2.length() > 0;
        if (part0Valid || part1Valid || part2Valid) {
          text += " (";
          if (part0Valid) {
            text += part0;

            if (part1Valid) {
              text += ", " + part1;
            }
            if (part2Valid) {
              text += ", " + part2;
            }
          } else if (part1Valid) {
            text += part1;
            if (part2Valid) {
              text += ", " + part2;
            }
          } else if (part2Valid) {
            text += part2;
          }
          text += ")";
        }
        msg = text;
        if (item.isRemote()) {
          if (msg.length() > 0)
            msg += " ";
          msg += item.uri;
        }
      } else {
        // Treat uri as text
        text = item.uri;
        if (text != null && text.length() > 0) {
          msg = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, msg);
  }
}
