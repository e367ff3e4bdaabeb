/*
 * Shows a playlist of audio tracks, plays them through a bound AudioService and keeps each track's
 * download state in step with a bound AudioCacheService. onCreate either builds the playlist at
 * once from resource arrays or asks Audio113406_PlaylistManager to load or expand it; that answer
 * comes back as a local broadcast to PlaylistManagerReceiver. onStart binds both services and
 * registers three local receivers, and onStop reverses those steps, so broadcasts reach the
 * activity only while it is started. The transport buttons, the options menu and the per-track
 * context menu send intents to the services, and AudioServiceReceiver redraws the seek bar,
 * buttons and title from the player's broadcasts. Track details are fetched by background tasks
 * behind a progress dialog, then shown in a second dialog whose fields survive recreation through
 * the saved state.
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

public class Audio113406
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
  private static boolean firstLaunch = true;
  /**
   * Static, so every instance of this activity shares one helper and it outlives recreation;
   * isHelperEnabled queries it with the key "none".
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

  /**
   * Read only as the index passed to TrackLabels.getLabel when the share text built from the
   * service or the playlist comes out empty; it starts at -1.
   */
  int currentTrackIndex = -1;
  /**
   * With pendingPermissionItemId, remembers which sound type (1 ringtone, 2 notification, 3 alarm,
   * the same numbers as the context-menu groups) and which track position a permission flow is
   * for. That covers the rationale dialog, the system write-settings screen and the runtime
   * request. Both go back to -1 whenever the flow ends, whether it was granted, refused or
   * cancelled.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionItemId = -1;
  /**
   * Refreshed in onStart from PodcastPreferences; the intents built in this class put a literal 0
   * in the PLAYER_TYPE extra rather than this value.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * applyThemeColors overwrites both colours, and onCreate calls it. primaryColor tints the
   * transport buttons and the time and title labels; secondaryColor tints the shuffle and repeat
   * indicators while their mode is off.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * serviceBinding is set before bindService and is not cleared on connection, so onStart binds
   * only once per start. onStop unbinds when either flag is set, which also undoes a bind that has
   * not connected yet.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These three flags gate the ringtone, notification and alarm entries of the track context menu
   * and the handlers behind them; with these initial values none of the three entries is added.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  /**
   * shareEnabled gates the share entry of the track context menu; shareActionEnabled decides in
   * onCreateOptionsMenu whether the share item is forced into the action bar or removed.
   */
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;
  private boolean blinkToggle = false;
  /**
   * Created on the thread that builds the activity, which is the main thread. Runnables posted
   * from background task callbacks in showTrackInfo and onPrepareDialog therefore touch dialogs
   * and views on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read at the end of onCreate; it stays -1 if no display is returned.
   */
  private int lastRotation = -1;
  /**
   * Track index from the AutoPlayTrack intent extra, or -1 for none. Whichever of
   * onServiceConnected and updateAdapter first sees both the playlist and the service consumes it
   * once and resets it to -1.
   */
  private int autoPlayTrack = -1;
  private int controlsBackgroundColor;
  /**
   * Last text passed to setStatusText. It is saved and restored with the instance state, and
   * compared with R.string.no_track to decide whether the title line may be overwritten or
   * cleared.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Obtained in onCreate. onStart registers the three receivers with it and onStop unregisters
   * them, so they only receive broadcasts while the activity is started.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * At most one scan is kept here; startPlaylistCacheTask and onStop cancel the previous one.
   */
  private CacheUpdateTask cacheUpdateTask;

  /**
   * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
   * service is bound.
   */
  private void startPlaylistCacheTask() {
    if (audioCacheService != null) {
      // Cancelling the previous scan keeps two tasks from walking the playlist and writing cache
      // states at once. doInBackground checks isCancelled before each item, so a cancelled scan
      // stops at the next track.
      if (cacheUpdateTask != null) {
        cacheUpdateTask.cancel(true);
      }
      cacheUpdateTask = new CacheUpdateTask();
      // Must be set before execute, because doInBackground and onPostExecute read the activity's
      // playlist, services and recycler view through this field without a null check.
      cacheUpdateTask.activity = this;
      cacheUpdateTask.execute();
    }
  }
  /**
   * Inflated when dialog 2 is first created; onPrepareDialog fills it from the trackInfo fields,
   * and onSaveInstanceState reads the offset of its scroll view.
   */
  private View trackInfoView;
  /**
   * Vertical offset of the track-info text. It is saved while the dialog shows and reapplied by a
   * posted scrollTo in onPrepareDialog; each new fetch resets it to 0.
   */
  int trackInfoScrollY;
  /**
   * The six trackInfo strings are what dialog 2 displays. showTrackInfo or the metadata callback
   * in onPrepareDialog writes them, onSaveInstanceState saves them and onCreate restores them, so
   * the dialog can be rebuilt after recreation. A null or empty string hides its section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose details are being fetched while progress dialog 3 is up. onContextItemSelected
   * sets it before showDialog(3), onPrepareDialog reads it to start the fetch, and the result
   * handlers clear it. It is saved as a parcelable so it survives recreation.
   */
  AudioItem gettingTrackInfo;
  /**
   * The running fetch task. It is cancelled when progress dialog 3 is cancelled and in onDestroy,
   * and cleared when a result arrives.
   */
  TrackInfoTask loaderTask;
  /**
   * Volatile, so a write made on one thread is seen by reads on another. hasNewBadHtml compares
   * item URIs with it, and the saved state keeps it under "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True when Playlist.isExpandable reports that the resource arrays must be expanded by
   * Audio113406_PlaylistManager. It picks the load, save and expand paths in onCreate, onRestart
   * and onStop, and it is saved as "PlaylistIsExpandable".
   */
  private boolean playlistExpandable;
  /**
   * When set and no autoPlayTrack is pending, the first track plays once both the playlist and the
   * service are available; each consumer clears it.
   */
  private boolean pendingScroll;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action. It is null before the options menu exists or when refresh was removed.
   * startRefreshing and stopRefreshing expand and collapse its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a startRefreshing call made before the menu existed. onCreateOptionsMenu replays it,
   * and it is saved so the progress shows again after recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from playlistExpandable.
   */
  private boolean needRefreshAction;
  /**
   * True from the moment dialog 2 is requested until its OK button or a cancel. It is saved so
   * onCreate and onSaveInstanceState know the dialog is up.
   */
  boolean showingTrackInfo;
  /**
   * The activity's list of tracks. onServiceConnected may replace it with the service's own
   * instance when both describe the same playlist. PlaylistManagerReceiver replaces it with the
   * loaded or expanded one, and then points the adapter and the service at the new instance.
   */
  private Playlist playlist;
  private TrackInfoLoader cacheHelper;
  /**
   * These view fields are looked up lazily and cached; onStop clears seekBar and trackTitleView so
   * the next refresh finds them again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * On connection, takes the service, refreshes the controls and reconciles the two playlists. It
   * then plays any pending auto-play track and updates the mode icons.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service; the null checks below allow for get()
      // returning null.
      Audio113406.this.audioService = ((AudioService)((ServiceBinder)binder).serviceRef.get());
      Audio113406.this.serviceBound = true;
      Audio113406.this.refreshPlayerUi();

      // A paused service on this playlist makes the elapsed time blink.
      if ((Audio113406.this.audioService != null) && (Audio113406.this.isPlayingPlaylist()) && (Audio113406.this.audioService.getState() == AudioService.PlaybackState.Paused))
      {
        if (Audio113406.this.blinkTimer != null) {
          Audio113406.this.blinkTimer.start();
        }
      }

      if ((Audio113406.this.playlist != null) && (Audio113406.this.audioService != null))
      {
        Playlist servicePlaylist = Audio113406.this.audioService.getPlaylist();
        // A service with no tracks takes this playlist. If the service holds the same playlist,
        // the activity adopts the service's instance so the index and state shown match what is
        // playing, and switches the adapter to it. A different playlist in the service is left
        // alone.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          Audio113406.this.audioService.setPlaylist(Audio113406.this.playlist);
          Audio113406.this.audioService.startPosition = 0;
          Audio113406.this.audioService.setAutoResume(false);
        }
        else if (Audio113406.this.playlist.isSameAs(servicePlaylist))
        {
          Audio113406.this.playlist = servicePlaylist;
          Audio113406.this.audioService.startPosition = 0;
          Audio113406.this.audioService.setAutoResume(false);

          PlaylistAdapter adapter = (PlaylistAdapter)Audio113406.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // A pending auto-play track starts only when the service is stopped, or is paused on
        // another playlist, so audio that is already playing is not cut off. Either way the
        // request is dropped. For example, with autoPlayTrack 3 while another playlist plays,
        // nothing starts and the field returns to -1.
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

      // The icons follow the modes stored in preferences, which getPlaylistMode and getRepeatMode
      // read first.
      Audio113406.this.updateShuffleIcon(Audio113406.this.getPlaylistMode());
      Audio113406.this.updateRepeatIcon(Audio113406.this.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its value until onDestroy.
      Audio113406.this.serviceBound = false;
    }
  };
  /**
   * On connection, selects one cache file and merges another, and only after both calls starts the
   * playlist cache scan.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Audio113406.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      Audio113406.this.cacheServiceBound = true;
      Audio113406.this.audioCacheService.selectCache("audio_cache.dat");
      Audio113406.this.audioCacheService.loadForMerge("Audio113406_cache.dat");
      startPlaylistCacheTask();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio113406.this.cacheServiceBound = false;
      Audio113406.this.cacheHelper = null;
    }
  };
  /**
   * Each tick flips the elapsed-time label between visible and invisible. It is started while
   * playback is paused, and startBlinking stops it and leaves the label visible.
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
          int position = Audio113406.this.audioService.getCurrentPosition();
          // A position of -1 means none is known; SeekBar clamps the -1 progress to 0 and the
          // label shows 0:00.
          if (position != -1) {
            Audio113406.this.seekBar.setProgress(position);
            Audio113406.this.setCurrentTime(TimeFormatter.format(position));
          } else {
            Audio113406.this.seekBar.setProgress(position);
            Audio113406.this.setCurrentTime("0:00");
          }
          // The runnable reposts itself one second later only while the service is playing, so a
          // pause or stop ends the loop.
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
  protected final void applyColors(int backgroundColor, int themeColor) {
    // A background of -1 means none was supplied, and the controls keep their colour. The theme
    // colour is passed on either way, where -1 again means read it from the toolbar theme.
    if (backgroundColor != -1) {
      controlsBackgroundColor = backgroundColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyThemeColors(themeColor);
  }

  /**
   * Builds "audio_event" from the activity type string.
   */
  private static String getEventKey() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Inflates the controls, restores saved fields and then gets the playlist. It is either built at
   * once from resource arrays, or requested from Audio113406_PlaylistManager when it must be
   * expanded; in that case it arrives later through PlaylistManagerReceiver.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio113406_activity_title);

    // The controls come from a ViewStub. With NO_ID the inflated root keeps the id from its own
    // layout instead of taking the stub's, and a null result hides the stub.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);

      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Each button is looked up only if not already cached, then gets this activity as click
    // listener; onClick tells the buttons apart by view id.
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

    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null)
    {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.next);
    if (button != null)
    {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null)
    {
      button.setOnClickListener(this);
    }

    // The recycler view is used here without a null check; updateAdapter attaches the adapter
    // later.
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      // restoringTrackInfo is local. It only sets the playlist's maximum age further down, while
      // showingTrackInfo keeps the saved value.
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // restoringTrackInfo ends up true when track info was on screen or still being fetched.
      if (gettingTrackInfo != null)
      {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setStatusText(statusText);
      }
      // The refresh flags are restored so progress that was running before recreation shows again
      // when the menu is built.
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack is -1 when the launching intent names no track.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingScroll = false;

    // When the playlist manager is already loading or expanding, its result will arrive as a
    // broadcast, so only the flags and progress are set here. Otherwise the playlist is requested
    // or built now.
    if (!Audio113406_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio113406_track_types, R.array.Audio113406_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // A saved playlist is accepted if at most 86400000 ms (24 hours) old. While track info is
        // on screen or being restored, the maximum age passed is 0 instead.
        loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else
      {
        // A playlist that needs no expansion is built synchronously from the four resource arrays.
        // Its modes come from preferences, and it uses the class name as id and the same path that
        // expandPlaylist uses.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio113406/playlist_254216_214224_113406";

        expander = expander.addTracks(this, R.array.Audio113406_track_files, R.array.Audio113406_track_titles, R.array.Audio113406_track_descriptions, R.array.Audio113406_track_types);

        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        playlist = expander.build();
        updateAdapter();
      }
    } else {
      // Only a fresh start recomputes these flags; after recreation the saved values stand.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio113406_track_types, R.array.Audio113406_track_files);
        needRefreshAction = this.playlistExpandable;
      }
      if (Audio113406_PlaylistManager.isExpanding(this))
      {
        startRefreshing();
      }
    }

    // Volume keys then adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // Passing -1 takes the colours from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * With themeColor -1, the primary colour becomes the text colour of the toolbar theme if that
   * attribute resolves; otherwise the given colour is used. The secondary colour starts equal to
   * the primary and becomes its inactive variant when the toolbar theme exists. For example, with
   * -1 and no toolbar theme, both end up as the previous primaryColor.
   */
  private void applyThemeColors(int themeColor)
  {
    if (themeColor == -1) {
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
      }
    }
    else {
      primaryColor = themeColor;
    }
    secondaryColor = primaryColor;
    int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
    }

    ImageView button = (ImageView)findViewById(R.id.play);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    button = (ImageView)findViewById(R.id.pause);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView label = (TextView)findViewById(R.id.track_title);
    if (label != null) {
      label.setTextColor(primaryColor);
    }

    label = (TextView)findViewById(R.id.time_current);
    if (label != null) {
      label.setTextColor(primaryColor);
    }

    button = (ImageView)findViewById(R.id.prev);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    button = (ImageView)findViewById(R.id.next);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    button = (ImageView)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    button = (ImageView)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    label = (TextView)findViewById(R.id.time_total);
    if (label != null)
      label.setTextColor(primaryColor);
  }

  /**
   * Binds the player and cache services and registers the three local receivers; onStop undoes
   * each of these steps.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // serviceBinding blocks a second bind while the first is still pending.
    if ((!serviceBound) && (!serviceBinding)) {
      serviceBinding = true;
      Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is started as well as bound, so a download goes on after onStop
    // unbinds it.
    Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    startService(cacheIntent);
    bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

    IntentFilter intentFilter;
    // Each receiver is registered only when its field is null, and onStop nulls the field after
    // unregistering, so each start registers it exactly once.
    if (audioServiceReceiver == null) {
      intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // The controls are drawn from whatever service state is known now; onServiceConnected
    // refreshes them again once the service arrives.
    refreshPlayerUi();
  }

  /**
   * For an expandable playlist, refreshes the ads and follows the manager's status. EXPANDED
   * starts expandPlaylist again and SAVED loads the file if it is at most 86400000 ms old; any
   * other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Audio113406_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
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

  /**
   * Saves the list position and playback state on every pause, so updateAdapter can scroll back to
   * the same row.
   */
  @Override
  protected void onPause()
  {
    super.onPause();

    savePlaybackState();
    // Cleared here; onRetainCustomNonConfigurationInstance sets it when the activity is retained
    // across a configuration change.
    configChanging = false;
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Undoes onStart. It saves an expandable playlist, stops the cache scan, unbinds both services,
   * unregisters the receivers and stops the refresh progress.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    // The save is skipped while the manager reports that it is saving or expanding.
    if ((playlistExpandable) && (!Audio113406_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }

    // The scan reads audioCacheService from a worker thread, so it is cancelled before the service
    // is unbound.
    if (cacheUpdateTask != null) {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }

    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    // onStart always binds the cache connection, so it is unbound here without a flag check.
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

    // Clearing trackTitleView also makes the next refreshPlayerUi take the status text from the
    // service again.
    trackTitleView = null;
    seekBar = null;
    stopRefreshing();
  }

  /**
   * Cancels the track-info fetch, drops the service reference and stops the blink timer before the
   * superclass tears the activity down.
   */
  @Override
  protected void onDestroy()
  {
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

  /**
   * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog view only
   * while track info is showing; otherwise no offset is stored.
   */
  @Override
  public void onSaveInstanceState(Bundle savedState)
  {
    super.onSaveInstanceState(savedState);

    if (gettingTrackInfo != null) {
      savedState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }
    savedState.putString("LastBad7Html", lastBadHtml);
    savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if ((showingTrackInfo) && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedState.putString("TrackInfoTitle", trackInfoTitle);
    savedState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedState.putString("TrackInfoArtist", trackInfoArtist);
    savedState.putString("TrackInfoYear", trackInfoYear);
    savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedState.putString("TrackInfoDescription", trackInfoDescription);

    savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState)
  {
    super.onRestoreInstanceState(savedState);
  }

  /**
   * Asks Audio113406_PlaylistManager to expand the resource arrays into a playlist. The template
   * playlist goes through the static setLastPlaylist rather than the intent, the array ids and
   * file name travel as extras, and SAVE_AFTER_EXPANDING is set to true. The outcome comes back as
   * PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which stops the refresh progress
   * started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio113406_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio113406/playlist_254216_214224_113406";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();

    Audio113406_PlaylistManager.setLastPlaylist(expander.build());

    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113406_track_files);

    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113406_track_titles);

    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113406_track_descriptions);

    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113406_track_types);

    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113406_playlist.json");

    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshing();
  }

  /**
   * Shows the current playlist in the recycler view, starts a cache scan for it and scrolls to the
   * row saved by savePlaybackState. If the service is bound, it also consumes a pending auto-play
   * track or pendingScroll.
   */
  private void updateAdapter()
  {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio113406);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    startPlaylistCacheTask();

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // listIndex is the first fully visible row from the last pause, or 0 if none was saved.
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
    if ((playlist != null) && (audioService != null))
    {
      // Same rule as in onServiceConnected: play only when stopped, or when paused on a different
      // playlist. A service paused on this same playlist keeps its pause.
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else {
        // With no pending request there is nothing to clear, so the method ends here.
        if (!pendingScroll) return;
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
        {
          playTrack(0);
        }
      }
      pendingScroll = false;
    }
  }

  @Override
  public final void onTrackClicked(int position)
  {
    // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventKey();
    getString(R.string.Audio113406_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio113406");
  }

  /**
   * Selects the track in the playlist, then asks the service to play it. Nothing is sent when the
   * adapter has no item at that position or the service is not bound yet, although the playlist
   * index has already changed.
   */
  private void playTrack(int position)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if (item == null) {
      return;
    }

    if (audioService != null) {
      audioService.setPlaylist(playlist);
      // startPosition is reset to 0 and auto-resume is turned off before the play intent is sent,
      // as in the context-menu pause, stop and reset paths.
      audioService.startPosition = 0;
      audioService.setAutoResume(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);

      startService(intent);
      trackTitleView = null;
      // If the connection has dropped, the play intent doubles as the bind intent.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlayerUi();
      }
    }
  }

  /**
   * A named preferences file, unlike getPreferences, so the stored shuffle and repeat choices are
   * not tied to this activity's class name.
   */
  private SharedPreferences getActivityPreferences()
  {
    return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies the repeat mode to the service and the playlist, then updates the icon. It stores the
   * mode name under REPEAT_MODE with a synchronous commit and shows the message if one is given;
   * menu choices pass null for no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayMessage)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getActivityPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if ((displayMessage != null) && (displayMessage.length() > 0))
      showToast(displayMessage);
  }

  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String displayMessage)
  {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    // The service's playlist is shuffled only if its order differs from the activity's. When
    // onServiceConnected has made both fields one instance, the shuffle above has already
    // reordered it, so it is not shuffled a second time.
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          if (!servicePlaylist.hasSameOrder(playlist))
            servicePlaylist.shuffle();
        }
        else servicePlaylist.shuffle();
      }
    }

    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs = getActivityPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if ((displayMessage != null) && (displayMessage.length() > 0))
      showToast(displayMessage);
  }

  /**
   * Preferences come first: a stored REPEAT_MODE name is parsed, with OFF as the default when
   * nothing is stored. The playlist and the service are consulted only when the preferences object
   * is null. Enum.valueOf throws for a stored name that is not a RepeatMode constant.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences prefs = getActivityPreferences();
    Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

    if (repeatMode == null)
    {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else repeatMode = Playlist.RepeatMode.OFF;
    }

    return repeatMode;
  }

  /**
   * Same lookup order as getRepeatMode, with the key PLAYLIST_MODE and SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    SharedPreferences prefs = getActivityPreferences();
    Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

    if (shuffleMode == null)
    {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  /**
   * Writes the list position to this activity's own preferences, where updateAdapter reads it,
   * together with the playlist's playback-state name and current index.
   */
  private void savePlaybackState()
  {
    SharedPreferences prefs;
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as with an
      // empty list; 0 is stored instead.
      if (listIndex == -1) {
        listIndex = 0;
      }
      prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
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
   * Share is forced into the action bar or removed according to shareActionEnabled. Refresh is
   * kept only when needRefreshAction is set, and a startRefreshing request made before the menu
   * existed is replayed once refreshMenuItem is set.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        startRefreshing();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Each time the menu opens, checks the submenu entries that match the stored modes; any repeat
   * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
    if (modeItem != null) {
      SubMenu subMenu = modeItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    modeItem = menu.findItem(R.id.repeat_mode);
    if (modeItem != null) {
      SubMenu subMenu = modeItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles the options menu. The shuffle cases leave handled false, so after changing the mode
   * the item is also passed to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // This entry only shows a message; it does not scroll the list.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The list position is saved before expansion replaces the playlist, so updateAdapter
        // scrolls back to it afterwards.
        savePlaybackState();
        expandPlaylist();

        getEventKey();
        getString(R.string.Audio113406_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio113406");
        Analytics.trackEvent("Audio", "Refresh", null);
        handled = true;
        break;
      case R.id.repeat_mode_all:
        // Without a playlist the repeat choices are not handled here and fall through to the
        // superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.share:
        String share = "";

        // With a loaded track, the share text is the service's now-playing text formatted with
        // R.string.listening_to, unless that text is the no-track message, followed by the URI for
        // remote items. Otherwise it is the selected playlist item run through buildShareText. If
        // both give nothing, a label from TrackLabels is used.
        if ((audioService != null) && (audioService.hasTrack())) {
          String currentTrack = audioService.getNowPlayingText();
          if ((currentTrack != null) && (currentTrack.length() > 0) && (!currentTrack.equals(getString(R.string.no_track)))) {
            share = getString(R.string.listening_to, new Object[] { currentTrack });
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && (currentItem.isRemote())) {
            if (share.length() > 0) share = share + " ";
            share = share + currentItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          share = buildShareText(playlist.getCurrentItem());
        }

        String shareText = share.length() == 0 ? getString(R.string.listening_to, new Object[] { TrackLabels.getLabel(this, currentTrackIndex) }) : share;

        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * True only when the service is bound and holds the same playlist as this activity; the
   * transport controls and the seek bar act on the service only then.
   */
  private boolean isPlayingPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Builds the long-press menu for one row. Each entry's item id is the track position and its
   * group id names the action: 6 track info, 1 to 3 the sound types, 4 share.
   * PlaylistAdapter.addCacheMenuItems adds the cache entries for this item.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also requires telephony, checked by hasPhoneService.
      if ((ringtoneEnabled) && (hasPhoneService())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      // The last argument tells the helper whether this row is the track the service is playing
      // from this playlist.
      PlaylistAdapter.addCacheMenuItems(menu, position, item, audioCacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(position));

      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Dispatches context-menu choices by group id, using the item id as the track position.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    // An id of -1 is not a track position, so the item goes to the superclass.
    if (id == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // For track info, the item is stored in gettingTrackInfo and progress dialog 3 is shown;
    // onPrepareDialog for that dialog starts the fetch.
    if (groupId == 6) {
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(id);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          gettingTrackInfo = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId) {
      case 1:
        // Setting a sound needs write-settings access first, then storage access. Without
        // write-settings access the user is sent to the system screen, and onActivityResult then
        // continues with requestStoragePermission.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(1, id);
          } else {
            requestWriteSettings(1, id);
          }
        }
        break;
      case 2:
        if (notificationSoundEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(2, id);
          } else {
            requestWriteSettings(2, id);
          }
        }
        break;
      case 3:
        if (alarmSoundEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(3, id);
          } else {
            requestWriteSettings(3, id);
          }
        }
        break;
      case 4:
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              String share = buildShareText(audioItem);
              String shareText = share.length() == 0 ? getString(R.string.listening_to, new Object[] { TrackLabels.getLabel(this, currentTrackIndex) }) : share;

              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      // Download, then play. The play intent for this track, with the playlist id and a pending
      // load intent for the playlist file, is wrapped in an immutable PendingIntent and passed
      // with the download request. Each PendingIntent takes its own request code from
      // RequestCodes.next, so the two do not replace each other.
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", id);
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio113406_PlaylistManager.getActionPrefix());
            if ((title != null) && (!title.isEmpty())) {
              playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
            }
            Intent loadIntent = Audio113406_PlaylistManager.createLoadIntent(this, "Audio113406_playlist.json");

            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

            if (pendingIntent != null) {
              // When the cache service is not bound, the same request goes out as a DOWNLOAD
              // intent with AUTOPLAY true and the pending intent as an extra.
              if (audioCacheService != null)
                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
              else {
                Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);

                startService(downloadIntent);
              }
              getEventKey();
              getString(R.string.Audio113406_activity_title);
              Analytics.trackEvent("Audio", "Play", "Audio113406");
            }
            else
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;
      // Download only, without autoplay; live streams and items that are not downloadable are
      // skipped.
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
          {
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri, false);
            } else {
              Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      // Cancelling a download needs the bound cache service; without it nothing happens.
      case 13:
        if ((playlist != null) && (audioCacheService != null)) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      // Groups 14 and 15 both play the track and log the same event.
      case 14:
        playTrack(id);

        getEventKey();
        getString(R.string.Audio113406_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio113406");
        break;
      case 15:
        playTrack(id);

        getEventKey();
        getString(R.string.Audio113406_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio113406");
        break;
      // Pause here and stop below act only when the service is on this playlist and this row is
      // its current track.
      case 16:
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(id))) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(id))) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // Resets the saved progress to 0. For this playlist's current track the service also seeks
      // to 0. For any other row only the cache service's stored progress is reset, which needs
      // that service bound. The rows are redrawn only if something changed.
      case 18:
        if ((audioService != null) && (playlist != null)) {
          boolean changed = false;
          if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(id))) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(id), 0);
            }
            changed = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(id), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      // Deletes the cached file directly, or through a DELETE intent when the cache service is not
      // bound.
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(audioItem.uri);
            } else {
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

    return true;
  }

  /**
   * Asks for external-storage write access, then sets the sound. The type doubles as the
   * permission request code, so onRequestPermissionsResult knows which sound to set. For example,
   * type 2 comes back as request code 2 and leads to setAsSound with TYPE_NOTIFICATION.
   */
  private void requestStoragePermission(int type, int itemId) {
    pendingPermissionType = type;
    pendingPermissionItemId = itemId;

    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // If the user refused before, an explanation dialog comes first: OK sends the same request,
      // while Cancel or back clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int button) {
            switch (button) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio113406.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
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
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionItemId = -1;
          }
        });
      }
      else {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      }
    }
    else
    {
      // When access is already granted, the sound is set at once and the pending request cleared.
      switch (type)
      {
        case 1:
          setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(itemId, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      pendingPermissionType = -1;
      pendingPermissionItemId = -1;
    }
  }

  /**
   * One listener serves both buttons; the callers switch on the button value to tell OK from
   * Cancel.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
  }

  /**
   * Request codes 1 to 3 are the sound types from requestStoragePermission. The item position
   * comes from pendingPermissionItemId, since the result carries no item. The pending request is
   * cleared in every case, whether granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingPermissionItemId, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingPermissionItemId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingPermissionItemId, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingPermissionType = -1;
    pendingPermissionItemId = -1;
  }

  /**
   * Explains why write-settings access is needed. On OK it opens the system screen for this
   * package with request code 50, and onActivityResult continues from there.
   */
  private void requestWriteSettings(int type, int itemId) {
    pendingPermissionType = type;
    pendingPermissionItemId = itemId;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int button) {
        switch (button) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
            Audio113406.this.startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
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
      public final void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionItemId = -1;
      }
    });
  }

  /**
   * Below Build.VERSION_CODES.M there is no runtime check for writing system settings, so true is
   * returned.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Ends the fetch and shows dialog 2 with the item's title and description, plus a Shoutcast
   * summary when real metadata came back. The work is posted to the main-thread handler, so
   * callers on a background thread are allowed.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastMetadata trackMetadata)
  {
    loaderTask = null;
    gettingTrackInfo = null;

    if (handler != null)
      handler.post(new Runnable()
      {
        @Override
        public final void run() {
          Audio113406.this.removeDialog(3);

          // Only real metadata fills the Shoutcast section; the empty instance leaves that section
          // blank and the title alone.
          if ((trackMetadata != null) && (trackMetadata != ShoutcastMetadata.empty())) {
            String separator = System.getProperty("line.separator");

            if (trackMetadata.getSongTitle().length() > 0) {
              // A known song title is appended after a blank line: the item title, two line
              // separators, then the song title.
              trackInfoTitle = (item.title + separator + separator + trackMetadata.getSongTitle());
            } else {
              trackInfoTitle = item.title;
            }
            // One line each for online or offline status (offline when status is 0), current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = (getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners) }) + separator + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(trackMetadata.peakListeners) }) + separator + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(trackMetadata.maxListeners) }) + separator + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(trackMetadata.bitrate) }));
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          // This path sets no artist, album or year, so those sections are hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";

          trackInfoDescription = item.description;

          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          // The analytics label depends on whether the item's URI differs from lastBadHtml.
          if (hasNewBadHtml(item.uri)) {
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
  private boolean hasNewBadHtml(String url)
  {
    return (url != null) && (!url.equals(lastBadHtml));
  }

  /**
   * Dialog 2 shows the inflated track-info view with an OK button, and dialog 3 is the
   * indeterminate progress shown while fetching. Closing dialog 2 by OK or by cancelling clears
   * showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id) {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            Audio113406.this.showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            Audio113406.this.showingTrackInfo = false;
          }
        })
        .create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);

      // Cancelling the progress dialog cancels a running fetch and removes the dialog, so the next
      // showDialog(3) builds a fresh one.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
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
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * For dialog 2, copies the trackInfo fields into the view; for dialog 3, starts the fetch for
   * gettingTrackInfo. This runs each time a dialog is shown, so every showDialog(3) starts a new
   * fetch.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if ((id == 2) && (showingTrackInfo) && (trackInfoView != null)) {
      TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (titleView != null) {
        // A missing title shows the no-title text instead.
        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
          titleView.setText(trackInfoTitle);
        else {
          titleView.setText(getString(R.string.track_has_no_title));
        }
      }

      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
      // Each optional section's heading, divider and text are shown together when its field is
      // non-empty, and hidden together otherwise.
      if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
          artistText.setText(trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      }

      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
      if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumText != null) {
          albumText.setText(trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (albumText != null) {
          albumText.setVisibility(View.GONE);
        }
      }

      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
      if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearText != null) {
          yearText.setText(trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (yearText != null) {
          yearText.setVisibility(View.GONE);
        }
      }

      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null) {
          shoutcastText.setText(trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (shoutcastText != null) {
          shoutcastText.setVisibility(View.GONE);
        }
      }

      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
      if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null) {
          descriptionText.setText(trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          // The saved offset is applied in a posted runnable, so it runs after the new text has
          // been laid out.
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
            scrollView.post(new Runnable()
            {
              @Override
              public final void run() {
                scrollView.scrollTo(0, Audio113406.this.trackInfoScrollY);
              }
            });
        }
      }
      else
      {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.GONE);
        }
        if (descriptionText != null)
          descriptionText.setVisibility(View.GONE);
      }
    }
    else if (id == 3) {
      final AudioItem item = gettingTrackInfo;
      if (item != null) {
        // Live streams get Shoutcast metadata from MetadataFetchTask. If the URI equals
        // lastBadHtml, no request is made and the dialog opens with empty metadata.
        if (item.type.isLiveStream()) {
          if (hasNewBadHtml(item.uri)) {
            gettingTrackInfo = item;
            MetadataFetchTask task = new MetadataFetchTask(new Audio113406TrackDownloadListener(this, item));
            loaderTask = task;
            task.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, ShoutcastMetadata.empty());
          return;
        }
        gettingTrackInfo = item;
        // Other items get their tags read. The callback clears the fetch state and posts the
        // dialog update to the main thread.
        MetadataCallback loadCallback = new MetadataCallback()
        {
          @Override
          public final void onMetadata(TrackMetadata metadata)
          {
            // No tags, or none readable, leave the tag fields empty.
            final TrackMetadata tags = metadata != null ? metadata : new TrackMetadata();
            loaderTask = null;
            gettingTrackInfo = null;
            if (handler != null) {
              handler.post(new Runnable()
              {
                @Override
                public final void run() {
                  Audio113406.this.removeDialog(3);
                  // A non-empty tag title takes precedence over the playlist title.
                  trackInfoTitle = (tags.title != null) && (tags.title.length() > 0) ? tags.title : item.title;
                  trackInfoArtist = tags.artist;
                  trackInfoAlbum = tags.album;
                  trackInfoYear = tags.year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  Audio113406.this.showDialog(2);
                }
              });
            }
          }
        };
        // Assets are opened from the playlist's folder inside the app's assets; remote items go to
        // RemoteInfoTask with their URI.
        if (item.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(loadCallback);
          loaderTask = task;
          try
          {
            String fileName = item.uri;
            String fileDir = playlist != null ? playlist.folder : null;
            // For example, folder "music" and uri "t.mp3" give "music/t.mp3"; a null or empty
            // folder uses the uri alone.
            String filePath = (fileDir != null) && (!"".equals(fileDir)) ? fileDir + "/" + fileName : fileName;

            task.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
          } catch (IOException e) {
            e.printStackTrace();
            loaderTask = null;
            gettingTrackInfo = null;
            if (handler != null) {
              handler.post(new Audio113406TrackInfoErrorTask(this, item));
            }
          }
          return;
        }
        RemoteInfoTask task = new RemoteInfoTask(loadCallback);
        loaderTask = task;
        task.execute(new String[] { item.uri });
      } else {
        // Without an item, a failure task is posted and the error is logged.
        if (handler != null) {
          handler.post(new Audio113406TrackInfoFailedTask(this));
        }
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 is the return from the write-settings screen. If access is now allowed and a
    // request is pending, it continues with the storage permission; otherwise the pending request
    // is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingPermissionType != -1) && (pendingPermissionItemId != -1))
          requestStoragePermission(pendingPermissionType, pendingPermissionItemId);
      }
      else {
        pendingPermissionType = -1;
        pendingPermissionItemId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    // A null telephony manager counts as having phone service; otherwise any phone type other than
    // NONE does.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * ringtoneType is a RingtoneManager type: 1 ringtone, 2 notification, 4 alarm. It needs mounted
   * external storage and a non-live item, and ringtones also need telephony. SetRingtoneService
   * does the work.
   */
  private void setAsSound(int itemPosition, int ringtoneType)
  {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        // An out-of-range position gives no item, and the could-not-get-item message is shown.
        AudioItem item = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;
        if (item != null) {
          if (!item.type.isLiveStream()) {
            // Notification and alarm sounds are allowed without telephony; only the ringtone
            // requires it.
            if ((hasPhoneService()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
            {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);

              intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

              intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          } else Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to display names and throws IllegalArgumentException for
   * any other value; the callers here pass only those three.
   */
  private String getSoundTypeName(int ringtoneType)
  {
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
  }

  /**
   * Builds "title (artist, album, year)" from whichever parts are present and appends the URI for
   * remote items. With no title, the URI alone is used. For example, title "T", no artist, album
   * "B" and year "Y" give "T (B, Y)". The result is always formatted through
   * R.string.listening_to.
   */
  private String buildShareText(AudioItem item)
  {
    String text = "";

    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear)) {
          title = title + " (";
          if (hasArtist) {
            title = title + artist;
            if (hasAlbum)
              title = title + ", " + album;
            if (hasYear)
              title = title + ", " + year;
          }
          else if (hasAlbum) {
            title = title + album;
            if (hasYear)
              title = title + ", " + year;
          }
          else if (hasYear) {
            title = title + year;
          }
          title = title + ")";
        }

        if (item.isRemote())
        {
          if (title.length() > 0)
            title = title + " ";
          title = title + item.uri;
        }
        text = title;
      } else {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
          text = item.uri;
      }
    }
    return getString(R.string.listening_to, new Object[] { text });
  }

  /**
   * Handles the transport buttons and the shuffle and repeat indicators, told apart by view id.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // Play hands the activity's playlist to the service and starts at the playlist's current
        // index, or at 0 without a playlist.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

        startService(intent);

        getEventKey();
        getString(R.string.Audio113406_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio113406");
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // When the service is on this playlist, previous and next go to the service. Otherwise only
      // the selection in the activity's playlist moves and the rows are redrawn, without starting
      // playback.
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
      // The indicator toggles between sequential and shuffle, with a toast naming the new state.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
      switch (getRepeatMode()) {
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
   * Shows refresh progress by expanding the refresh item's action view. Before the menu exists it
   * only records the request in startProgressWhenReady for onCreateOptionsMenu.
   */
  private void startRefreshing()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the action view and drops any deferred request.
   */
  private void stopRefreshing() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Rebuilds the seek bar, times, title and play/pause buttons from the service. They are active
   * only while the service holds this playlist; otherwise everything is reset, the title shows the
   * no-track text and the rows are redrawn.
   */
  private void refreshPlayerUi() {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null) {
      if ((audioService != null) && (isPlayingPlaylist())) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // Max and progress both come from the service, as duration and position, so a seek-bar
          // value maps directly to a playback position.
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only when the view is not cached yet, or the
          // status is null or the no-track text; a more recent status, such as an error, is kept.
          if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
          {
            setStatusText(audioService.getNowPlayingText());
          }

          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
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
          // Starts the once-a-second progress loop while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags are acted on. The service seeks only when it holds this playlist,
            // but the time label follows the thumb either way.
            if ((fromUser) && (audioService != null)) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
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
        setPlayButtonVisible(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayButtonVisible(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");

        setStatusText(getString(R.string.no_track));

        startBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * maxAgeMillis is the maximum age of the saved file in ms. The answer comes as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.action.LOAD", null, this, Audio113406_PlaylistManager.class);

    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113406_playlist.json");

    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  /**
   * Passes the playlist through the static setLastPlaylist and asks the manager to save it to
   * Audio113406_playlist.json.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.action.SAVE", null, this, Audio113406_PlaylistManager.class);

    intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113406_playlist.json");

    Audio113406_PlaylistManager.setLastPlaylist(playlist);
    startService(intent);
  }

  /**
   * The argument means playing: true hides Play and shows Pause. It is forced to false unless the
   * service holds this playlist, so another playlist's playback never shows Pause here.
   */
  private void setPlayButtonVisible(boolean isPlaying)
  {
    isPlaying = (isPlaying) && (isPlayingPlaylist());

    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (isPlaying)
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
      if (isPlaying)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Sequential or any other mode shows the shuffle icon in secondaryColor; SHUFFLE only changes
   * the tint to primaryColor and keeps the current drawable.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (shuffleMode) {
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
        }
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
    if (image != null) {
      switch (repeatMode) {
        case OFF:
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        // The second setColorFilter replaces the first, so the all-tracks icon ends up tinted with
        // primaryColor in SRC_IN mode.
        case ALL_TRACKS:
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * A single Toast is reused, so quick repeated taps replace its text instead of queueing several
   * toasts; null or empty messages are ignored.
   */
  private void showToast(String message)
  {
    if (message != null)
      if (message.length() > 0) {
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(message);
          toast.show();
        }
      }
  }

  private void setTotalTime(String totalTime)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null)
      totalTimeView.setText(totalTime);
  }

  private void setCurrentTime(String currentTime)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null)
      currentTimeView.setText(currentTime);
  }

  private void setStatusText(String text) {
    // The text is stored even when the title view is missing, so it can still be saved and
    // compared later.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  /**
   * Stops the blink timer and leaves the elapsed time visible; the Preparing, Stopped and Playing
   * states call it.
   */
  private void startBlinking() {
    if ((blinkTimer != null) && (currentTimeView != null)) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private boolean isCachedFileAvailable(String uri)
  {
    // True only when the cache service is bound, the URI is non-empty and a file exists at the
    // cache path for that URI.
    return (audioCacheService != null) && (uri != null) && (uri.length() > 0) && (new File(audioCacheService.getPath(uri)).exists());
  }

  // Points the service at the given playlist, keeping the track it is currently playing selected
  private void syncPlaylist(Playlist newPlaylist)
  {
    // A service with no playlist is handed the new one directly. If the service's playlist matches
    // the activity's old one, only the playback state is copied before the swap. A service
    // playlist unrelated to both is left untouched, because the early return skips setPlaylist.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();

        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // The playing track is found by the current index, or, when that is -1 or points at
          // another item, by searching the new playlist for the service's current item, first by
          // item and then by URI.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);

              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }

          // An index not found in the new playlist leaves its selection unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        newPlaylist.playbackState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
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
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies results from Audio113406_PlaylistManager, which hands playlists over through the
   * static getLastPlaylist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // samePlaylist is computed before the swap: true when the service is bound and has either
        // no playlist or the same one as the activity. For example, an empty service gives true, a
        // service on another playlist gives false, and no service gives false.
        boolean samePlaylist = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Audio113406_PlaylistManager.getLastPlaylist();

        if (loadedPlaylist != null) {
          Audio113406.this.playlist = loadedPlaylist;
          Audio113406.this.playlist.repeatMode = repeatMode;
          Audio113406.this.playlist.shuffleMode = shuffleMode;

          // The loaded playlist keeps the modes from preferences, is synced with the service and
          // shown, and is then saved again through savePlaylist.
          Audio113406.this.syncPlaylist(Audio113406.this.playlist);
          Audio113406.this.updateAdapter();
          Audio113406.this.updateShuffleIcon(Audio113406.this.getPlaylistMode());
          Audio113406.this.updateRepeatIcon(Audio113406.this.getRepeatMode());

          Audio113406.this.savePlaylist();

          // Only a service that was on this playlist, or had none, is switched to the new
          // instance.
          if (samePlaylist) {
            Audio113406.this.audioService.setPlaylist(Audio113406.this.playlist);
            Audio113406.this.audioService.startPosition = 0;
          }

          Audio113406.this.refreshPlayerUi();
          // A paused service on this playlist restarts the elapsed-time blink.
          if ((Audio113406.this.audioService != null) && (Audio113406.this.isPlayingPlaylist()) && (Audio113406.this.audioService.getState() == AudioService.PlaybackState.Paused))
          {
            if (Audio113406.this.blinkTimer != null) {
              Audio113406.this.blinkTimer.start();
            }
          }
        }
        return;
      }
      // With no saved playlist loaded, it is expanded from the resource arrays instead.
      if ("com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Audio113406.this.expandPlaylist();
        return;
      }
      // Same handling as a load but without a further save; the refresh progress is stopped
      // whether or not a playlist came back.
      if ("com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean samePlaylist = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Audio113406_PlaylistManager.getLastPlaylist();

        if (loadedPlaylist != null) {
          Audio113406.this.playlist = loadedPlaylist;
          Audio113406.this.playlist.repeatMode = repeatMode;
          Audio113406.this.playlist.shuffleMode = shuffleMode;

          Audio113406.this.syncPlaylist(Audio113406.this.playlist);
          Audio113406.this.updateAdapter();
          Audio113406.this.updateShuffleIcon(Audio113406.this.getPlaylistMode());
          Audio113406.this.updateRepeatIcon(Audio113406.this.getRepeatMode());

          if (samePlaylist) {
            Audio113406.this.audioService.setPlaylist(Audio113406.this.playlist);
            Audio113406.this.audioService.startPosition = 0;
          }
        }

        Audio113406.this.stopRefreshing();
        return;
      }
      // Reached for ERROR broadcasts. Only an expansion error stops the refresh progress; saving
      // and loading errors return without any action.
      if ((!"com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("com.dalvitix.dev3.englishaudiobible.Audio113406.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");

        if (statusName != null) {
          switch (PlaylistStatus.valueOf(statusName)) {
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
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Updates the controls from the player's broadcasts, but only while the service holds this
   * playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) return;

      if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

        // Preparing and Playing show Pause and stop the blinking. Stopped resets the time and
        // shows Play, and Paused shows Play and makes the time blink. Every state change redraws
        // the rows.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setStatusText(audioService.getNowPlayingText());
            }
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
            // A real track title is cleared on stop, while the no-track text stays.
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
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates move the seek bar and time label only when the seek bar is cached.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);

          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
        // An empty text shows the no-track message. A non-empty text that arrives while the
        // service is stopped clears the title instead, unless the title already shows no-track.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
          nowPlayingText = "";
        }
        setStatusText(nowPlayingText);
      } else if ((!"com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action))
          && ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action))) {
        // For ERROR broadcasts the service's message replaces the title when present.
        String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setStatusText(errorMessage);
      }
    }
  }

  /**
   * Background scan that brings each playlist row's cache entry in line with the files on disk and
   * with what the player is doing. It reads the activity's fields from a worker thread and reports
   * whether any entry changed, so onPostExecute redraws the list only then.
   */
  final class CacheUpdateTask extends AsyncTask
  {
    Audio113406 activity;

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if ((playlist != null) && (activity.audioCacheService != null)) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

        // With the player bound, entries are reconciled and playback states updated; without it,
        // only the file checks in the else branch run.
        if (activity.audioService != null) {
          boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service is on another playlist the current item is AudioItem.empty(). Every
          // current-track branch below also requires isThisPlaylist, so no row is marked as
          // playing then.
          AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.audioCacheService.hasEntry(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.cached) {
                  // An entry marked cached loses that mark when caching is off or its file is
                  // gone.
                  if (!((cacheEnabled) && (activity.isCachedFileAvailable(uri))))
                  {
                    activity.audioCacheService.setInCache(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A DOWNLOADED entry not yet marked cached becomes cached if caching is on and
                  // its file exists; otherwise it goes back to NONE.
                  if ((cacheEnabled) && (activity.isCachedFileAvailable(uri)))
                  {
                    activity.audioCacheService.setInCache(uri, true);
                  } else {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, queued items are downloaded. A row left in PLAYING or
                // STREAMING that is not the service's current track on this playlist is set to
                // STOPPED.
                if ((autoDownloadEnabled) && (state == CacheItem.CacheState.QUEUED)) {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                    activity.audioCacheService.download(item.uri, false);
                  }
                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isThisPlaylist) || (!isCurrent))) {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current track gets STREAMING or PLAYING while playing and PAUSED
              // while paused; a stopped track is skipped and does not count as a change.
              if ((isThisPlaylist) && (isCurrent)) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        } else {
          // The same file checks as above for cached and DOWNLOADED entries; entries in any other
          // state are skipped.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.hasEntry(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.cached) {
                  if ((cacheEnabled) && (activity.isCachedFileAvailable(uri))) {
                    continue;
                  }
                  activity.audioCacheService.setInCache(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((cacheEnabled) && (activity.isCachedFileAvailable(uri)))
                  {
                    activity.audioCacheService.setInCache(uri, true);
                  } else {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }

      // Boxed as an Object because the AsyncTask is used as a raw type.
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      // Runs on the main thread; a cancelled scan, or one that changed nothing, leaves the list as
      // it is.
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed) &&
        (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
