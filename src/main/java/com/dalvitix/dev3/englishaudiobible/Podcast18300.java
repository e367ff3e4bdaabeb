/*
 * Runs a podcast episode list screen: it builds or loads a Playlist from resource arrays, shows it
 * in a RecyclerView, and turns taps, options and long-press menu choices into requests to
 * AudioService and AudioCacheService. onStart binds both services and registers four local
 * broadcast receivers, and onStop saves the list, unbinds, unregisters and clears
 * audioCacheService, so service references may be null in any handler.
 * Podcast18300_PlaylistManager loads, expands and saves the playlist in the background and answers
 * through PlaylistManagerReceiver, whose result goes through syncPlaylist and refreshList.
 * CacheRefreshTask reconciles download states with files on disk and the player, while a
 * track-info dialog and the ringtone permission chain complete the screen.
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast18300 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
  /**
   * One helper is held statically and shared by every instance; isHelperEnabled asks it with the
   * literal "none".
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

  // Enables the download entries of the context menu
  private static boolean downloadEnabled;

  @Override protected final boolean isHelperEnabled() { return activityHelper.isEnabled(this, "none"); }

  @Override public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

  /**
   * Last error text put in the track title view by showStatusText. It is saved under "StatusText",
   * and onCreate shows it again after recreation.
   */
  private String statusText;
  @Override protected final String getActivityType() { return "Podcast"; }
  @Override protected final String getActivityTitle() { return getString(R.string.Podcast18300_activity_title); }
  @Override protected final boolean isRootActivity() { return false; }

  /**
   * A newMessage of -1 leaves statusCode unchanged, and the second argument is not read here.
   */
  @Override protected final void applyColors(int newMessage, int newStatus) {
    if (newMessage != -1)
      statusCode = newMessage;
  }

  @Override protected final void setContentLayout() { setContentView(R.layout.audio_main); }
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * bindService is called as soon as audioStarting is set, while audioBound turns true only on
   * connection. onStop unbinds when either flag is set, because a binding request exists in both
   * cases.
   */
  private boolean audioBound = false;
  private boolean audioStarting = false;
  /**
   * Same two-step scheme as the audio flags, for the AudioCacheService binding.
   */
  private boolean cacheBound;
  private boolean cacheStarting;

  /**
   * Holds the most recently started refresh task. onStop cancels the task held here and clears the
   * reference.
   */
  private CacheRefreshTask cacheTask;
  private View trackInfoView;
  /**
   * Saved scroll offset of the track-info dialog, and the texts it shows below. All of them
   * survive recreation through the "TrackInfo..." keys in onSaveInstanceState.
   */
  int trackInfoScrollY;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;

  /**
   * Item whose track info is being fetched. While it is non-null a fetch counts as pending, and it
   * is saved as a Parcelable so that onCreate can see the pending state after recreation.
   */
  AudioItem gettingTrackItem;

  TrackInfoTask trackInfoTask;
  /**
   * Compared with an item's uri by isNewHtml. A live stream whose uri equals this value skips the
   * metadata fetch. It is saved under the key "LastBad7Html".
   */
  volatile String lastBadHtml;

  /**
   * True when the resource arrays describe an expandable playlist. It decides whether onCreate
   * loads from the manager or builds the list in place, and whether onStop saves and onRestart
   * reloads.
   */
  private boolean playlistExpandable;
  private boolean startPlaybackPending;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Remembers a refresh-spinner request made before the options menu existed. onCreateOptionsMenu
   * replays it once the refresh item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the refresh menu entry is kept or removed when the options menu is built.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private TrackInfoLoader cacheList;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private int statusCode;

  int lastIndex = -1;

  /**
   * Ringtone action and row waiting on a permission, with -1 meaning none. Every path that ends
   * the permission flow resets both values.
   */
  private int pendingAction = -1;
  private int pendingTrack = -1;
  /**
   * These codes serve three roles: permission request codes, values of pendingAction, and
   * selectors mapped to RingtoneManager types in ensureStoragePermission and
   * onRequestPermissionsResult.
   */
  private static final int PERMISSION_RINGTONE = 1;
  private static final int PERMISSION_NOTIFICATION_SOUND = 2;
  private static final int PERMISSION_ALARM_SOUND = 3;

  /**
   * Request code for the system write-settings screen, matched in onActivityResult.
   */
  private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
  /**
   * Player type written to AudioService.playerType and put into play and start intents.
   */
  private static final int PODCAST_PLAYER_TYPE = 2;

  /**
   * Replaced in each onStart by PodcastPreferences.getDefaultPlayMode.
   */
  private PlayerType playbackMode = PlayerType.STREAM;
  private Toast toast = null;
  private int shuffleChoiceResId = -536870913;
  private int repeatChoiceResId = -536870913;

  /**
   * Group ids of the per-track context menu. onContextItemSelected switches on the literal values
   * 11 to 19, so a change here needs the same change there.
   */
  private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int GROUP_DOWNLOAD = 12;
  private static final int GROUP_CANCEL_DOWNLOAD = 13;
  private static final int GROUP_STREAM = 14;
  private static final int GROUP_PLAY = 15;
  private static final int GROUP_PAUSE = 16;
  private static final int GROUP_STOP = 17;
  private static final int GROUP_REWIND = 18;
  private static final int GROUP_DELETE_FILE = 19;

  /**
   * While these are false, context groups 1 to 3 do nothing. onCreateTrackContextMenu never adds them.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  // Share entry of the context menu
  private boolean contextShareEnabled = true;
  // Share entry of the options menu
  private boolean shareOptionEnabled = true;

  /**
   * Runs once the audio service is bound and lines up the service's playlist with this screen's
   * playlist before playback can start.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      audioBound = true;
      // A non-empty service playlist that isSameAs ours is adopted as our object, so the screen
      // and the service share one current index and state, and the adapter is repointed at it. A
      // different non-empty playlist in the service is left alone. Only a null or empty one is
      // replaced by ours.
      if (playlist != null && audioService != null) {
        // Use the service's playlist if it holds the same one, otherwise hand ours to the service
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
          if (playlist.isSameAs(audioServicePlaylist)) {
            playlist = audioServicePlaylist;
            audioService.playerType = PODCAST_PLAYER_TYPE;
            audioService.setAutoResume(true);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(audioServicePlaylist);
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = PODCAST_PLAYER_TYPE;
          audioService.setAutoResume(true);
        }
        // Starts a cache refresh now that the service's current track can be read.
        cacheTask = new CacheRefreshTask();
        if (cacheTask != null)
          cacheTask.execute();
        // The track from the "AutoPlayTrack" extra plays only when the service is stopped, or
        // paused on another playlist. A paused track of this playlist keeps its place. The index
        // is reset to -1 so it runs once, whichever of this callback and refreshList gets there
        // first.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() ||
              (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          startPlaybackPending = false;
        } else if (startPlaybackPending) {
          playTrack(0);
          startPlaybackPending = false;
        }
      }
      // Rebuilds the menu so onPrepareOptionsMenu recomputes the current-track entry against the
      // new service state.
      invalidateOptionsMenu();
    }

    // Only the flag is cleared; the audioService reference stays set until onDestroy.
    @Override public final void onServiceDisconnected(ComponentName name) { audioBound = false; }
  };

  /**
   * On connection it selects "audio_cache.dat" and merges "Podcast18300_cache.dat".
   * AudioCacheServiceReceiver starts a further refresh when the LOADED broadcast for either file
   * arrives.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadForMerge("Podcast18300_cache.dat");
      // Re-enables auto-resume only when the service already holds this screen's playlist.
      if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
        audioService.setAutoResume(true);

      cacheTask = new CacheRefreshTask();
      if (cacheTask != null)
        cacheTask.execute();
    }

    // Disconnection clears the flag, so the next onStart binds again.
    @Override public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheList = null;
    }
  };

  /**
   * Each tick applies blinkVisible and then flips it, so ticks alternate between showing and
   * hiding the current time.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();

  /**
   * Copies the service position into the seek bar and time label. A position of -1 means no
   * position, and the label shows "0:00". It reschedules itself every 1000 ms only while the
   * service is playing, so the loop ends when playback stops or pauses.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override public final void run() {
      if (audioService == null || seekBar == null)
        return;
      final int position = audioService.getCurrentPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        if (currentTimeView == null)
          currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
          currentTimeView.setText(TimeFormatter.format(position));
      } else {
        seekBar.setProgress(position);
        if (currentTimeView == null)
          currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
          currentTimeView.setText("0:00");
      }
      if (audioService.isPlaying())
        seekBar.postDelayed(progressUpdater, 1000L);
    }
  };
  /**
   * Display rotation captured at creation, -1 until read.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent, or -1 for none. It is consumed by audioConnection or
   * refreshList once both the playlist and the service exist.
   */
  private int autoPlayTrack = -1;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Podcast18300_activity_title);

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Becomes true when the dialog was showing or a fetch was running at save time. It then
    // selects a playlist age limit of 0 below.
    boolean trackInfoPending;
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch that was running at save time also counts as pending track info.
      if (gettingTrackItem != null)
        trackInfoPending = true;
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        showStatusText(statusText);

      // The spinner request, the refresh entry and expandability are all restored, so the menu
      // matches the state before recreation.
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else
      trackInfoPending = false;

    final Intent intent = getIntent();
    if (intent != null) {
      // The notification flag is read here, but the result is not kept.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    startPlaybackPending = false;

    // Load the last playlist, expand if needed
    if (!Podcast18300_PlaylistManager.isLoadingOrExpanding(this)) {
      // Only when the manager is idle does this screen load or build the list itself; otherwise it
      // waits for the manager's broadcast.
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18300_track_types, R.array.Podcast18300_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Sent as MAX_AGE_MILLISECS: DateUtils.DAY_IN_MILLIS (86,400,000 ms) normally, and 0 when
        // track info was showing or pending at save time.
        long maxPlaylistAgeMillis = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
        loadPlaylist(maxPlaylistAgeMillis);
      } else {
        // Create a playlist for this activity
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This statePath must match the one set in expandPlaylist.
        expander.id = "Podcast18300/podcast_playlist_254216_214224_18300";
        // Uses the same four resource arrays that expandPlaylist sends to the manager, and loads
        // no file.
        Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Podcast18300_track_files, R.array.Podcast18300_track_titles,
            R.array.Podcast18300_track_descriptions, R.array.Podcast18300_track_types);
        tracks.loadMode = Playlist.LoadMode.MANUAL;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = Playlist.RepeatMode.OFF;
        tracks.activityClassName = "com.dalvitix.dev3.englishaudiobible.Podcast18300_Episode";
        playlist = tracks.build();
        // The built list is shown at once, without waiting for any broadcast.
        refreshList();
      }
    } else {
      // With saved state, expandability and the refresh entry were already restored above, so they
      // are recomputed only on a fresh start.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18300_track_types, R.array.Podcast18300_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Restarts the spinner for an expansion that is still running. If the menu is not built yet,
      // startRefreshAnimation only records the request.
      if (Podcast18300_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Banner Ad
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();
  }

  /**
   * Lowercases the activity type and appends "_event", giving "podcast_event".
   */
  private static String eventName() { return "Podcast".toLowerCase() + "_event"; }

  @Override protected void onStart() {
    super.onStart();

    // Default play mode is read from preferences on each start.
    playbackMode = PodcastPreferences.getDefaultPlayMode(this);

    // Bind to AudioService to receive playback updates and status changes
    if (!audioBound && !audioStarting) {
      // audioStarting is set before binding, so a second onStart before the connection arrives
      // does not bind again. BIND_AUTO_CREATE creates the service if needed.
      audioStarting = true;
      final Intent startIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
      bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
    }

    // Start (and bind to) AudioCacheService to receive download updates
    if (!cacheBound && !cacheStarting) {
      cacheStarting = true;
      final Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      // The cache service is started as well as bound, so it keeps running after onStop unbinds.
      // BIND_IMPORTANT raises its priority while bound.
      startService(cacheIntent);
      bindService(cacheIntent, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
    } else if (cacheBound && audioCacheService != null) {
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadForMerge("Podcast18300_cache.dat");
    }

    // Register so we get AudioCacheService updates
    if (audioCacheReceiver == null) {
      final IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.LOADED");
      cacheFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null)
        localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
    }

    // Register so we get AudioService updates
    if (audioServiceReceiver == null) {
      final IntentFilter serviceFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
      serviceFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
      serviceFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
      serviceFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
      serviceFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
      serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
    }

    // Need to register so we get notification of ringtones that get set in the background
    if (ringtoneReceiver == null) {
      final IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
    }

    // Register so we get Podcast18300_PlaylistManager updates
    if (playlistReceiver == null) {
      final IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Podcast18300.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast18300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast18300.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast18300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast18300.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
    }
  }

  @Override protected void onRestart() {
    super.onRestart();

    // An expanded result is expanded again, a saved result is loaded with a one-day age limit, and
    // any other status does nothing.
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus playlistStatus = Podcast18300_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (playlistStatus == PlaylistStatus.SAVED)
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override protected void onResume() {
    super.onResume();
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  @Override protected void onUserLeaveHint() {
  }

  @Override protected void onPause() {
    super.onPause();

    // List position, player state and current track are written on every pause.
    savePlaybackState();

    retainingConfig = false;
  }

  @Override public final void refreshAds() {
    super.refreshAds();

    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override protected void onStop() {
    super.onStop();

    // The save is skipped while the manager reports saving or expanding.
    if (playlistExpandable) {
      if (!Podcast18300_PlaylistManager.isSavingOrExpanding(this))
        savePlaylist();
    }

    // doInBackground checks isCancelled between tracks, so the loop ends early after this call.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (audioBound || audioStarting) {
      unbindService(audioConnection);
      audioBound = false;
      audioStarting = false;
    }

    // requestSave receives the reference before it is cleared below.
    AudioCacheService.requestSave(this, audioCacheService);
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheStarting = false;
      audioCacheService = null;
    }

    if (audioCacheReceiver != null) {
      // Stop getting AudioCacheService notifications
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }

    if (audioServiceReceiver != null) {
      // Stop getting AudioService notifications
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      // Stop getting SetRingtone notifications
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      // Stop getting Podcast18300_PlaylistManager notifications
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropped views are looked up again by showStatusText and the progress code when next needed.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override protected void onDestroy() {
    // Cancels a track-info fetch still running when the screen is destroyed.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    gettingTrackItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override public Object onRetainCustomNonConfigurationInstance() {
    // onPause sets this back to false.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The keys written here are the same ones read in onCreate; the dialog scroll offset is
    // refreshed only while the dialog is showing.
    if (gettingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }


  private void expandPlaylist() {
    // Need to expand the playlist from the raw resource arrays.
    final Intent expandIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Podcast18300.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast18300_PlaylistManager.class);
    String uniquePlaylistStatePath = "Podcast18300/podcast_playlist_254216_214224_18300";

    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = uniquePlaylistStatePath;
    expander.loadMode = Playlist.LoadMode.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.activityClassName = "com.dalvitix.dev3.englishaudiobible.Podcast18300_Episode";
    Podcast18300_PlaylistManager.setLoadedPlaylist(expander.build());

    expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast18300_track_files);
    expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast18300_track_titles);
    expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast18300_track_descriptions);
    expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast18300_track_types);

    // SAVE_AFTER_EXPANDING makes the manager write the result to "Podcast18300_playlist.json", the
    // file loadPlaylist reads.
    expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Podcast18300_playlist.json");
    expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    // The spinner stops on PLAYLIST_EXPANDED or on an ERROR broadcast with status ERROR_EXPANDING.
    startRefreshAnimation();
  }

  private void refreshList() {
    if (recyclerView == null)
      return; // not created yet

    // The first call creates the adapter with this activity as all three listeners; later calls
    // only swap the playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.podcast_list_row_podcast18300));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Jump to the last saved location
    final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
    // Same auto-play rule as audioConnection: with autoPlayTrack 3 and the service paused on
    // another playlist, track 3 plays; paused on this playlist, nothing restarts. Without an
    // auto-play track, track 0 plays only if startPlaybackPending is set, and the early return
    // leaves that flag unchanged.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        final boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      } else {
        if (!startPlaybackPending)
          return;
        final boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying))
          playTrack(0);
      }
      startPlaybackPending = false;
    }
  }

  /**
   * Hands a newly received playlist to the service, keeping the service's current track when the
   * service holds the same playlist. A different playlist in the service stops the hand-over.
   */
  private void syncPlaylist(Playlist incomingPlaylist) {
    if (audioService != null && incomingPlaylist != null) {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        Playlist.prepare();
        // Callers assign playlist before calling, so this compares the service's list against the
        // incoming one. Only a same-identity list with changed content needs its index realigned.
        if (!audioServicePlaylist.matches(playlist)) {
          if (!audioServicePlaylist.isSameAs(incomingPlaylist))
            return;
          // Line the index up with the track the service is playing
          int currentIndex = audioServicePlaylist.getCurrentIndex();
          // The service's index is kept when its item is the service's current item; otherwise the
          // current item is searched in the new list, first by item and then by uri. Example:
          // index 5 holds another item and the current item sits at 7 in the new list, so 7 is
          // used.
          if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex),
              audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              currentIndex = incomingPlaylist.indexOf(audioItem);
              if (currentIndex == -1)
                currentIndex = incomingPlaylist.indexOfUri(audioItem.uri);
            } else
              currentIndex = -1;
          }

          // An index not found (-1) or out of range leaves the incoming current index unchanged.
          if (incomingPlaylist.isValidIndex(currentIndex)) {
            incomingPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The incoming playlist takes over the service's playback state, so menus built from
        // playlist.playbackState match the player.
        incomingPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(incomingPlaylist);
      audioService.playerType = PODCAST_PLAYER_TYPE;
    }
  }

  @Override public final void onTrackClicked(int trackIndex) {
    // Negative indexes, such as a row with no position, are ignored.
    if (trackIndex < 0)
      return;
    final Intent intent = new Intent(this, Podcast18300_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", trackIndex);
    // The episode screen receives the playlist through the manager's static slot, and only its
    // index through the intent.
    Podcast18300_PlaylistManager.setLoadedPlaylist(playlist);
    // The start is wrapped in a StartActivityAction and handed to AdManager.showInterstitial
    // rather than started directly.
    AdManager.showInterstitial(this, new StartActivityAction(this, intent));
  }

  private void playTrack(int trackIndex) {
    // The current index moves even when the service is not bound.
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);
    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    // The item is taken from the adapter, so a row index the adapter cannot resolve plays nothing.
    final AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = PODCAST_PLAYER_TYPE;
      audioService.setAutoResume(true);
      final Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playTrackIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
      if (audioCacheService != null) {
        // Resume from the saved position if there is one
        final int seekTo = audioCacheService.getProgress(audioItem.uri);
        if (seekTo >= 0)
          playTrackIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", seekTo);
      }
      startService(playTrackIntent);

      // Cleared so showStatusText looks the title view up again.
      trackTitleView = null;
      // A play request while unbound binds with the same intent, and audioConnection then
      // reconciles playlists.
      if (!audioBound) {
        audioStarting = true;
        bindService(playTrackIntent, audioConnection, BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Applies the mode to both the service and the playlist. It stores the mode under REPEAT_MODE in
   * the AudioActivity preferences file, and commit() writes synchronously.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;

    final SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    // One Toast object is kept and reused, so repeated taps update the same toast. Menu callers
    // pass null and show nothing.
    if (message != null && message.length() > 0) {
      if (message != null && message.length() > 0) {
        if (toast == null)
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
          toast.setText(message);
          toast.show();
        }
      }
    }
  }

  /**
   * Gives the shuffle mode used for playlists built here and for playlists received from the
   * manager.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null) {
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // findFirstCompletelyVisibleItemPosition gives NO_POSITION (-1) when no row is fully
      // visible, and that case is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
        listIndex = 0;

      final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          // Player state and current track are written only when a playlist exists; commit writes
          // synchronously.
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    // The share entry is pinned to the action bar with the share icon, or removed when sharing is
    // off.
    if (shareOptionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else
      menu.removeItem(R.id.share);

    // Keeping the refresh entry stores it in refreshItem for the spinner; a deferred spinner
    // request is replayed here. Without the entry, refreshItem is null, so later spinner requests
    // are only recorded.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        startRefreshAnimation();
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The menu result comes from the base class's createOptionsMenu helper, not from the platform
    // default.
    return super.createOptionsMenu(inflater, menu);
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    // Shown only when the service holds this playlist and a current index exists; any missing
    // service or playlist hides it.
    final MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
    if (currentTrackItem != null) {
      boolean enabled = false;
      if (playlist != null && audioService != null) {
        boolean currentlyPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
        int trackIndex = playlist.getCurrentIndex();
        enabled = currentlyPlayingPlaylist && trackIndex != -1;
        currentTrackItem.setVisible(enabled);
      } else
        currentTrackItem.setVisible(false);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        handled = true;
        // Opens the episode screen only under the same condition that makes the entry visible;
        // otherwise a "no current track" toast appears.
        if (playlist != null && audioService != null) {
          boolean currentlyPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
          int trackIndex = playlist.getCurrentIndex();
          if (currentlyPlayingPlaylist && trackIndex != -1) {
            final Intent intent = new Intent(this, Podcast18300_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast18300_PlaylistManager.setLoadedPlaylist(playlist);
            startActivity(intent);
          } else
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.repeat_mode_off:
        // Repeat entries count as handled only with a playlist, otherwise they fall through to
        // super.
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;

      case R.id.shuffle_mode_off:
        Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        break;

      case R.id.shuffle_mode_on:
        newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
        break;

      case R.id.preferences:
        handled = true;
        final Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        break;

      case R.id.refresh:
        handled = true;
        // List position is saved before the playlist is rebuilt from resources.
        savePlaybackState();
        expandPlaylist();
        eventName();
        getString(R.string.Podcast18300_activity_title);
        Analytics.trackEvent("Podcast", "Refresh", "Podcast18300");
        Analytics.trackEvent("Podcast", "Refresh", null);
        break;

      case R.id.share:
        handled = true;
        String text = "";
        // The text prefers the service's now-playing title, skipping the no_track placeholder,
        // followed by the current item's uri. Example: title "Episode 3" gives listening_to filled
        // with "Episode 3", then a space and the uri.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0
              && !title.equals(getString(R.string.no_track)))
            text = getString(R.string.listening_to, title);
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (text.length() > 0) text += " ";
            text += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = describeTrack(playlist.getCurrentItem());
        }
        // With no text at all, a label for lastIndex from TrackLabels is shared instead.
        if (text.length() == 0)
          text = getString(R.string.listening_to, TrackLabels.getLabel(this, lastIndex));
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        break;

      case R.id.stop:
        handled = true;
        if (audioService != null) {
          // Stop goes to the service as a start-service intent with its stop action.
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
    }

    // Unhandled ids, including shuffle choices and repeat entries with no playlist, go to the base
    // class.
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * True only when the service is bound and holds a playlist that isSameAs this one; with either
   * reference null it is false.
   */
  private boolean isPlayingPlaylist() {
    boolean playingPlaylist = false;
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      playingPlaylist = playlist.isSameAs(servicePlaylist);
    }
    return playingPlaylist;
  }

  @Override public final void onCreateTrackContextMenu(ContextMenu menu, int adapterPosition) {
    // Row positions outside the playlist get no entries at all.
    if (playlist != null && playlist.isValidIndex(adapterPosition)) {
      AudioItem audioItem = playlist.getItem(adapterPosition);
      if (audioItem != null)
        menu.setHeaderTitle(audioItem.title);
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      // Group 6 (track info) is added for every valid row, even when the item is null.
      menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);

      // Entries that need download or progress state appear only while the cache service is bound.
      if (audioCacheService != null) {
        boolean downloadAndPlayVisible = false;
        boolean downloadVisible = false;
        boolean cancelDownloadVisible = false;
        boolean streamVisible = false;
        boolean playVisible = false;
        boolean pauseVisible = false;
        boolean stopVisible = false;
        boolean rewindVisible = false;
        boolean deleteFileVisible = false;

        boolean onCurrentTrack = isPlayingPlaylist() && playlist.isCurrentIndex(adapterPosition);
        // Remote, non-asset tracks with no cached file get download, stream and player entries;
        // assets, local and cached tracks take the else branch.
        if (audioItem != null && audioItem.isRemote() && !audioItem.isAsset() && !audioCacheService.getItem(audioItem.uri).cached) {
          if (downloadEnabled) {
            CacheItem.CacheState cacheState = audioCacheService.getState(audioItem.uri);
            // Download is offered only when the track is not queued, downloading, downloaded or
            // playing. Download-and-play is also hidden while streaming.
            if (cacheState != CacheItem.CacheState.QUEUED
                && cacheState != CacheItem.CacheState.DOWNLOADING
                && cacheState != CacheItem.CacheState.DOWNLOADED
                && cacheState != CacheItem.CacheState.PLAYING) {
              downloadAndPlayVisible = audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING;
              downloadVisible = true;
            }
          }
          cancelDownloadVisible = audioCacheService.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
          CacheItem.CacheState cacheState = audioCacheService.getState(audioItem.uri);
          // Stream is offered unless the track is streaming, downloading, downloaded or playing.
          streamVisible = cacheState != CacheItem.CacheState.STREAMING
              && cacheState != CacheItem.CacheState.DOWNLOADING
              && cacheState != CacheItem.CacheState.DOWNLOADED
              && cacheState != CacheItem.CacheState.PLAYING;
          pauseVisible = onCurrentTrack && audioService.isPlaying();
          // On the current track, rewind depends on the live position; on any other row it depends
          // on the saved progress in the cache service.
          if (onCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
            stopVisible = true;
            rewindVisible = audioService != null && audioService.getCurrentPosition() > 0;
          } else
            rewindVisible = audioCacheService.getProgress(audioItem.uri) > 0;
        } else {
          // States here come from playlist.playbackState, not from the service. Example: a cached
          // current track in Paused shows Play, Stop, Delete, and Rewind when the position is
          // above 0, but not Pause.
          AudioService.PlaybackState playbackState = playlist.playbackState;
          playVisible = !onCurrentTrack || playbackState != AudioService.PlaybackState.Playing;
          if (onCurrentTrack) {
            pauseVisible = playbackState == AudioService.PlaybackState.Playing
                || playbackState == AudioService.PlaybackState.Preparing;
            stopVisible = playbackState != AudioService.PlaybackState.Stopped;
            rewindVisible = audioService != null && audioService.getCurrentPosition() > 0;
          } else
            rewindVisible = audioCacheService.getProgress(audioItem.uri) > 0;
          deleteFileVisible = audioItem != null && audioCacheService.getItem(audioItem.uri).cached;
        }

        // Entries are added in a fixed order, and each carries the row position as its item id.
        if (downloadAndPlayVisible)
          menu.add(GROUP_DOWNLOAD_AND_PLAY, adapterPosition, 0, R.string.audio_context_menu_download_and_play);
        if (downloadVisible)
          menu.add(GROUP_DOWNLOAD, adapterPosition, 0, R.string.audio_context_menu_download);
        if (cancelDownloadVisible)
          menu.add(GROUP_CANCEL_DOWNLOAD, adapterPosition, 0, R.string.audio_context_menu_cancel_download);
        if (streamVisible)
          menu.add(GROUP_STREAM, adapterPosition, 0, R.string.audio_context_menu_stream);
        if (playVisible)
          menu.add(GROUP_PLAY, adapterPosition, 0, R.string.audio_context_menu_play);
        if (pauseVisible)
          menu.add(GROUP_PAUSE, adapterPosition, 0, R.string.audio_context_menu_pause);
        if (stopVisible)
          menu.add(GROUP_STOP, adapterPosition, 0, R.string.audio_context_menu_stop);
        if (rewindVisible)
          menu.add(GROUP_REWIND, adapterPosition, 0, R.string.audio_context_menu_rewind);
        if (deleteFileVisible)
          menu.add(GROUP_DELETE_FILE, adapterPosition, 0, R.string.audio_context_menu_delete);
      }

      if (contextShareEnabled) {
        menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override public boolean onContextItemSelected(MenuItem item) {
    // onCreateTrackContextMenu stores the row's adapter position as the item id, so the position is
    // read from getItemId rather than a menu resource id.
    int adapterPosition = item.getItemId();
    // group ids:
    // 1: Ringtone, 2: Notification sound, 3: Alarm sound, 4: Share, 6: Track info
    // 11: Download and Play, 12: Download, 13: Cancel Download, 14: Stream, 15: Play
    // 16: Pause, 17: Stop, 18: Rewind, 19: Delete file
    if (adapterPosition != RecyclerView.NO_POSITION) {
      // Group 6 (track info) is handled in the else branch further down.
      int groupId = item.getGroupId();
      if (groupId != 6) {
        switch (groupId) {
          case 11: // Download/Play
          {
            // Download-and-play applies only to remote tracks that are not live streams. It uses
            // the bound service, or else a DOWNLOAD start intent that carries the auto-play
            // PendingIntent.
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(adapterPosition);
              if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                // Each download gets its own request code. PendingIntent.getService without FLAG_UPDATE_CURRENT
                // returns an existing PendingIntent when the request code and intent match, and
                // extras are not part of that match. A shared code could therefore reuse an
                // earlier track's play intent.
                int requestCode = RequestCodes.next();
                final PendingIntent autoPlayIntent = buildPlayIntent(this, playlist, adapterPosition, audioItem.title, requestCode);
                if (autoPlayIntent != null) {
                  if (audioCacheService != null)
                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                  else {
                    final Intent downloadAndPlayIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadAndPlayIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                    downloadAndPlayIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                    downloadAndPlayIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(downloadAndPlayIntent);
                  }
                  eventName();
                  getString(R.string.Podcast18300_activity_title);
                  Analytics.trackEvent("Podcast", "Play", "Podcast18300");
                } else
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
            break;
          }

          case 12: // Download
          {
            // Without a binding, the download goes through a DOWNLOAD start intent with AUTOPLAY
            // false.
            if (playlist != null) {
              AudioItem audioItem = playlist
                  .getItem(adapterPosition);
              if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                if (audioCacheService != null)
                  audioCacheService.download(audioItem.uri, false);
                else {
                  final Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                }
              }
            }
            break;
          }

          case 13: // cancel download
          {
            // Cancelling needs the bound cache service; without it the choice does nothing.
            if (playlist != null && audioCacheService != null) {
              final AudioItem audioItem = playlist
                  .getItem(adapterPosition);
              if (audioItem != null) {
                audioCacheService.cancelDownload(audioItem.uri);
              }
            }
            break;
          }

          case 14: // stream
          {
            // Stream and play both go through playTrack; the player decides whether to stream or
            // use a cached file.
            playTrack(adapterPosition);
            eventName();
            getString(R.string.Podcast18300_activity_title);
            Analytics.trackEvent("Podcast", "Play", "Podcast18300");
            break;
          }

          case 15: // play
          {
            playTrack(adapterPosition);
            eventName();
            getString(R.string.Podcast18300_activity_title);
            Analytics.trackEvent("Podcast", "Play", "Podcast18300");
            break;
          }

          case 16: // pause
          {
            // isPlayingPlaylist is true only with a bound service, so audioService is non-null
            // inside this branch. Rows other than the current track are ignored.
            if (isPlayingPlaylist() && playlist.isCurrentIndex(adapterPosition)) {
              audioService.playerType = PODCAST_PLAYER_TYPE;
              audioService.setAutoResume(true);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
          }

          case 17: // stop
          {
            if (isPlayingPlaylist() && playlist.isCurrentIndex(adapterPosition)) {
              audioService.playerType = PODCAST_PLAYER_TYPE;
              audioService.setAutoResume(true);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
          }

          case 18: // rewind
          {
            // The current track seeks the live player to 0 and clears its saved progress. Other
            // rows only clear saved progress, which needs the cache service. The list is redrawn
            // only when something was rewound.
            if (audioService != null && playlist != null) {
              boolean rewound = false;
              if (isPlayingPlaylist() && playlist.isCurrentIndex(adapterPosition)) {
                audioService.playerType = PODCAST_PLAYER_TYPE;
                audioService.setAutoResume(true);
                audioService.seekTo(0);
                if (audioCacheService != null)
                  audioCacheService.setProgress(playlist.getUri(adapterPosition), 0);
                rewound = true;
              } else if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(adapterPosition), 0);
                rewound = true;
              }
              if (rewound) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                  adapter.notifyDataSetChanged();
              }
            }
            break;
          }

          case 19: // delete file
          {
            if (playlist != null) {
              AudioItem audioItem = playlist
                  .getItem(adapterPosition);
              if (audioItem != null) {
                // Deletion uses the bound service, or else a DELETE start intent.
                if (audioCacheService != null)
                  audioCacheService.deleteCachedFile(audioItem.uri);
                else {
                  Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                  startService(deleteIntent);
                }
              }
            }
            break;
          }

          case 1: // ringtone
          {
            // When settings are writable, the flow goes straight to the storage permission.
            // Otherwise it asks for write-settings first, and onActivityResult continues to the
            // storage step.
            if (ringtoneEnabled) {
              if (canWriteSettings())
                ensureStoragePermission(PERMISSION_RINGTONE, adapterPosition);
              else
                ensureWriteSettingsPermission(PERMISSION_RINGTONE, adapterPosition);
            }
            break;
          }

          case 2: // notification sound
          {
            if (notificationEnabled) {
              if (canWriteSettings())
                ensureStoragePermission(PERMISSION_NOTIFICATION_SOUND, adapterPosition);
              else
                ensureWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND, adapterPosition);
            }
            break;
          }

          case 3: // alarm sound
          {
            if (alarmEnabled) {
              if (canWriteSettings())
                ensureStoragePermission(PERMISSION_ALARM_SOUND, adapterPosition);
              else
                ensureWriteSettingsPermission(PERMISSION_ALARM_SOUND, adapterPosition);
            }
            break;
          }

          case 4: // share
          {
            // The text comes from describeTrack, with the TrackLabels label as fallback. A null
            // item or a missing playlist shows an error toast instead.
            if (contextShareEnabled) {
              Intent emailIntent = null;
              if (playlist != null) {
                AudioItem trackItem = playlist
                    .getItem(adapterPosition);
                if (trackItem != null) {
                  String text = describeTrack(trackItem);
                  if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, lastIndex));
                  }
                  emailIntent = new Intent(Intent.ACTION_SEND);
                  emailIntent.setType("text/plain");
                  emailIntent.putExtra(Intent.EXTRA_TEXT, text);
                } else
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

              if (emailIntent != null)
                startActivity(emailIntent);
            }
            break;
          }

          default:
            // Unknown groups go to the base class without consuming the event.
            return super.onContextItemSelected(item);
        }
      } else if (playlist != null) {
        // track info
        AudioItem trackItem = playlist
            .getItem(adapterPosition);
        // The item is stored before showDialog, because onPrepareDialog reads gettingTrackItem to
        // choose and start the fetch.
        if (trackItem != null) {
          trackItem.type.isLiveStream();
          gettingTrackItem = trackItem;
          showDialog(GET_TRACK_INFO_DIALOG_ID);
        }
      }
      // Every choice for a valid position is reported as consumed, even when nothing was done.
      return true;
    }
    return super.onContextItemSelected(item);
  }

  static final int SHOW_TRACK_INFO_DIALOG_ID = 2;
  static final int GET_TRACK_INFO_DIALOG_ID = 3;

  // Builds the intent that plays the track once its download completes
  static PendingIntent buildPlayIntent(Context context, Playlist playlist, int position, String name, int id) {
    // Static, so it depends only on its arguments. The play intent carries the track index, the
    // player type, the playlist id when a playlist is given, the manager's action prefix and an
    // optional non-empty title. It also carries a second PendingIntent that loads
    // Podcast18300_playlist.json, the same file used by loadPlaylist and savePlaylist. Both
    // PendingIntents use FLAG_IMMUTABLE.
    Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, context, AudioService.class);
    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
    if (playlist != null)
      playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Podcast18300_PlaylistManager.getActionPrefix());
    if (name != null && !name.isEmpty())
      playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", name);
    final Intent loadIntent = Podcast18300_PlaylistManager.createLoadIntent(context, "Podcast18300_playlist.json");
    // The nested load PendingIntent gets its own code from RequestCodes.next(), while the play
    // PendingIntent uses the caller's id.
    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
    return PendingIntent.getService(context, id, playIntent, PendingIntent.FLAG_IMMUTABLE);
  }

  private void ensureStoragePermission(int reqCode, int adapterPos) {
    // The action and row are stored before any dialog, because the dialog callbacks and
    // onRequestPermissionsResult read them afterwards.
    pendingAction = reqCode;
    pendingTrack = adapterPos;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // The rationale dialog appears only when the system asks for one. Its OK button requests the
      // permission with pendingAction, which equals reqCode here.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                  @Override public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Podcast18300.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingAction);
                        break;

                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        pendingAction = -1;
                        pendingTrack = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override public final void onCancel(DialogInterface dialogInterface) {
                    pendingAction = -1;
                    pendingTrack = -1;
                  }
                });
      } else
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, reqCode);
    } else {
      // We have access.
      switch (reqCode) {
        case Podcast18300.PERMISSION_RINGTONE:
          setAsRingtone(adapterPos, RingtoneManager.TYPE_RINGTONE);
          break;

        case Podcast18300.PERMISSION_NOTIFICATION_SOUND:
          setAsRingtone(adapterPos, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case Podcast18300.PERMISSION_ALARM_SOUND:
          setAsRingtone(adapterPos, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }
      pendingAction = -1;
      pendingTrack = -1;
    }
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both OK and Cancel and tells them apart by the which argument.
    final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveListener)
            .setNegativeButton(android.R.string.cancel, positiveListener)
            .setOnCancelListener(cancelListener)
            .create();
    dialog.show();
  }

  @Override public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
    switch (reqCode) {
      case PERMISSION_RINGTONE:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
        break;

      case PERMISSION_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case PERMISSION_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
        break;

      default:
        super.onRequestPermissionsResult(reqCode, permissions, grantResults);
        break;
    }

    // Pending state is cleared after every result, including codes passed to super.
    pendingAction = -1;
    pendingTrack = -1;
  }

  private void ensureWriteSettingsPermission(int reqCode, int adapterPos) {
    pendingAction = reqCode;
    pendingTrack = adapterPos;
    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(
        message,
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // Opens the system write-settings page for this package; the answer arrives in
                // onActivityResult with WRITE_SETTINGS_REQUEST_CODE, and the pending values are
                // kept until then.
                final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingAction = -1;
                pendingTrack = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            pendingAction = -1;
            pendingTrack = -1;
          }
        });
  }

  private boolean canWriteSettings() {
    // Before Android M there is no runtime check, and the result is true.
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      canWriteSettings = Settings.System.canWrite(this);
    return canWriteSettings;
  }

  void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
    // The task and item are cleared at once, while the UI work is posted to handler, which was
    // created with the activity.
    trackInfoTask = null;
    gettingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override public final void run() {
          removeDialog(GET_TRACK_INFO_DIALOG_ID);
          // Real metadata adds the song title after two line separators. Example: title "Live" and
          // song "Song A" give "Live", a blank line, "Song A". Online or offline status and the
          // listener, peak, max and bitrate lines follow.
          if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0)
              trackTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            else
              trackTitle = item.title;

            String currentStatus = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackShoutcast = currentStatus + lineSeparator +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, metadata.bitrate);
          } else {
            // Without metadata, the Shoutcast text is empty, so onPrepareDialog hides that
            // section.
            trackTitle = item.title;
            trackShoutcast = "";
          }
          // Artist, album and year are blanked so their sections are hidden; the scroll offset
          // resets to the top.
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(SHOW_TRACK_INFO_DIALOG_ID);
          // The analytics label depends on whether the uri differs from lastBadHtml.
          if (isNewHtml(item.uri))
            Analytics.trackEvent("Podcast", "Show Track Info", "Valid 7.html");
          else
            Analytics.trackEvent("Podcast", "Show Track Info", "Invalid 7.html");
        }
      });
    }
  }

  private boolean isNewHtml(String htmlFile) {
    // A null uri, or one equal to lastBadHtml, counts as not new.
    return htmlFile != null && !htmlFile.equals(lastBadHtml);
  }

  @Override protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case SHOW_TRACK_INFO_DIALOG_ID:
        // The view is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState can reach
        // its fields and scroll view.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              // Closing the info dialog by OK or cancel clears showingTrackInfo, so recreation
              // does not treat it as open.
              @Override public final void onClick(DialogInterface dialogInterface, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override public final void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;

      case GET_TRACK_INFO_DIALOG_ID: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the running fetch and drops the pending item. With
        // no task running, cancelling does nothing here.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public final void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackItem = null;
              removeDialog(GET_TRACK_INFO_DIALOG_ID);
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

  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == SHOW_TRACK_INFO_DIALOG_ID) {
      // Each section is shown only when its text is non-empty and hidden otherwise. An empty title
      // falls back to track_has_no_title.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackTitle != null && trackTitle.length() > 0)
            titleText.setText(trackTitle);
          else
            titleText.setText(getString(R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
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
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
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
        if (trackYear != null && trackYear.length() > 0) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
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
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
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
        if (trackDescription != null && trackDescription.length() > 0) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // Restore the scroll position once the text is laid out
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        } else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
        return;
      }
    } else if (id == GET_TRACK_INFO_DIALOG_ID) {
      final AudioItem requestedItem = gettingTrackItem;
      if (requestedItem != null) {
        // Live streams fetch Shoutcast metadata, except for a uri equal to lastBadHtml, which is
        // shown at once with empty metadata.
        if (requestedItem.type.isLiveStream()) {
          if (isNewHtml(requestedItem.uri)) {
            gettingTrackItem = requestedItem;
            MetadataFetchTask metadataTask = new MetadataFetchTask(new Podcast18300TrackDownloadListener(this, requestedItem));
            trackInfoTask = metadataTask;
            metadataTask.execute(new String[] { requestedItem.uri });
            return;
          }
          showTrackInfo(requestedItem, ShoutcastMetadata.empty());
          return;
        }
        gettingTrackItem = requestedItem;
        // Non-live tracks read their tags from an asset descriptor or from the remote uri; both
        // report to the same callback.
        MetadataCallback tagsListener = new Podcast18300TrackInfoCallback(this, requestedItem);
        if (requestedItem.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
          trackInfoTask = assetTask;
          try {
            String fileName = requestedItem.uri;
            String folder = playlist.folder;
            // The asset path joins the playlist folder and the uri. Example: folder "audio" and
            // uri "a.mp3" give "audio/a.mp3"; a null or empty folder uses the uri alone.
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            gettingTrackItem = null;
            if (handler != null) {
              handler.post(new Podcast18300TrackInfoErrorTask(this, requestedItem));
            }
            return;
          }
        }
        RemoteInfoTask urlTask = new RemoteInfoTask(tagsListener);
        trackInfoTask = urlTask;
        urlTask.execute(new String[] { requestedItem.uri });
        return;
      }
      // With no item to look up, the progress dialog is closed with a toast, and an analytics
      // event is recorded.
      if (handler != null) {
        handler.post(new Podcast18300TrackInfoFailedTask(this));
      }
      Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
    }
  }

  private void setAsRingtone(int trackIndex, int ringtoneType) {
    // The checks run in order: external storage mounted, playlist present, valid index, not a live
    // stream, and a phone for the ringtone type. Each failure shows its own toast and stops.
    boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    if (mounted) {
      if (playlist != null) {
        AudioItem audioItem;
        if (playlist.isValidIndex(trackIndex))
          audioItem = playlist.getItem(trackIndex);
        else
          audioItem = null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
          // A null TelephonyManager counts as having a phone. Only the ringtone type is refused on
          // devices with no phone type; notification and alarm sounds still proceed.
          boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
          if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The item, folder and type go to SetRingtoneService, which reports back through
          // SetRingtoneReceiver.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  private String getRingtoneTypeName(int ringtoneType) {
    // Alarm is checked first; ringtone and notification go through the switch, and any other type
    // throws IllegalArgumentException.
    if (ringtoneType != RingtoneManager.TYPE_ALARM) {
      switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
          return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
          return getString(R.string.notification_sound);
        default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return getString(R.string.alarm_sound);
  }

  private String describeTrack(AudioItem item) {
    // Builds "title (artist, album, date) uri", leaving out missing parts, then wraps it in
    // listening_to. Example: title "Ep 1", no artist, album "Season 2" and a date give "Ep 1
    // (Season 2, <abbreviated date>) <uri>".
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String pubDate = item.date;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasDate = pubDate != null && pubDate.length() > 0;
        if (hasArtist || hasAlbum || hasDate) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasDate)
              details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          } else if (hasAlbum) {
            details = details + album;
            if (hasDate)
              details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          } else if (hasDate) {
            details = details + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          title = details + ")";
        }
        text = (title.length() > 0 ? title + " " : title) + item.uri;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
          text = item.uri;
      }
    }
    return getString(R.string.listening_to, text);
  }

  @Override public void onClick(View view) {
    if (view != null) {
      int id = view.getId();

      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = PODCAST_PLAYER_TYPE;
          final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Play uses the playlist's current index, or 0 with no playlist.
          intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
          startService(intent);
          eventName();
          getString(R.string.Podcast18300_activity_title);
          Analytics.trackEvent("Podcast", "Play", "Podcast18300");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }

      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

      } else if (id == R.id.prev) {
        // Previous and next go to the service when it plays this playlist; otherwise they move the
        // local current index and redraw the list.
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

      } else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        String shuffleeMsg;
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          shuffleeMsg = getString(R.string.audio_shuffle_is_on);
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          shuffleeMsg = getString(R.string.audio_shuffle_is_off);
        }

      } else if (id == R.id.indicator_repeat) {
        // Cycle through the enum values
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and shows a toast with
        // the new mode.
        switch (repeatMode) {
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
  }

  private boolean cachedFileExists(AudioCacheService audioCacheService, String filename) {
    // False for a missing cache service or an empty name; otherwise the name is resolved through
    // getPath and checked on disk.
    return audioCacheService != null && filename != null && filename.length() > 0
        && new File(audioCacheService.getPath(filename)).exists();
  }

  /**
   * Reconciles each track's cache entry with the files on disk and with the audio service's state.
   * It runs on a worker thread and reads audioService directly, audioCacheService once. It returns
   * Boolean.TRUE when any entry changed, so that onPostExecute knows the list needs redrawing.
   */
  final class CacheRefreshTask extends AsyncTask {
    public CacheRefreshTask() { super(); }

    @Override protected final Object doInBackground(Object[] args) {
      // Runs in worker thread, not main thread
      final AudioCacheService audioCacheService = Podcast18300.this.audioCacheService;
      boolean requestedUpdateUI = false;
      if (playlist != null && audioCacheService != null) {
        final boolean autoDeleteUnlistedFiles = CacheSettings.isCacheEnabled();
        final boolean downloadQueuedFiles = CacheSettings.isAutoDownloadEnabled();

        if (audioService != null) {
          // When the service holds another playlist, the current item is replaced by
          // AudioItem.empty() for the comparisons below.
          boolean onCorrectService = playlist.isSameAs(audioService.getPlaylist());
          AudioItem serviceCurrentItem;
          if (onCorrectService)
            serviceCurrentItem = audioService.getCurrentItem();
          else
            serviceCurrentItem = AudioItem.empty();

          int numTracks = playlist.size();
          for (int trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem == null)
              continue;
            String fromURI = audioItem.uri;
            boolean currentItem = audioItem.isSameAs(serviceCurrentItem);
            if (audioCacheService.hasEntry(fromURI)) {
              CacheItem cacheItem = audioCacheService.getItem(fromURI);
              // A cached entry stays cached only while CacheSettings.isCacheEnabled() is true and
              // its file exists. Example: caching enabled and the file deleted from disk, so the
              // entry is unmarked and the list redraws. A DOWNLOADED entry not yet marked is
              // marked if its file exists under the same rule, otherwise reset to NONE.
              if (cacheItem.cached) {
                // Drop the downloaded mark if the file is gone
                if (!(autoDeleteUnlistedFiles && cachedFileExists(audioCacheService, fromURI))) {
                  audioCacheService.setInCache(fromURI, false);
                  requestedUpdateUI = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (autoDeleteUnlistedFiles && cachedFileExists(audioCacheService, fromURI))
                  audioCacheService.setInCache(fromURI, true);
                else
                  audioCacheService.setState(fromURI, CacheItem.CacheState.NONE);
                requestedUpdateUI = true;
              }
              CacheItem.CacheState cacheState = cacheItem.state;
              // Queued remote, non-live tracks start downloading when auto-download is enabled.
              if (downloadQueuedFiles && cacheState == CacheItem.CacheState.QUEUED) {
                if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                  audioCacheService.download(audioItem.uri, false);
              } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                  && (!onCorrectService || !currentItem)) {
                // Marked as playing, but it isn't the service's current track
                audioCacheService.setState(fromURI, CacheItem.CacheState.STOPPED);
                requestedUpdateUI = true;
              }
            }
            // Mark the service's current track as streaming, playing or paused
            if (onCorrectService && currentItem) {
              // The service's current track gets STREAMING, PLAYING or PAUSED from the live
              // player; a stopped player leaves its state unchanged.
              if (audioService.isPlaying()) {
                if (audioService.isStreaming())
                  audioCacheService.setState(fromURI, CacheItem.CacheState.STREAMING);
                else
                  audioCacheService.setState(fromURI, CacheItem.CacheState.PLAYING);
                requestedUpdateUI = true;
              } else if (audioService.isPaused()) {
                audioCacheService.setState(fromURI, CacheItem.CacheState.PAUSED);
                requestedUpdateUI = true;
              }
            }
          }
        } else {
          // The audio service is not bound

          int numTracks = playlist.size();
          // Without the audio service only the file checks run, since no player state is
          // available.
          for (int trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem == null)
              continue;
            String fromURI = audioItem.uri;
            if (!audioCacheService.hasEntry(fromURI))
              continue;

            CacheItem cacheItem = audioCacheService.getItem(fromURI);
            if (cacheItem.cached) {
              if (!(autoDeleteUnlistedFiles && cachedFileExists(audioCacheService, fromURI))) {
                audioCacheService.setInCache(fromURI, false);
                requestedUpdateUI = true;
              }
            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              if (autoDeleteUnlistedFiles && cachedFileExists(audioCacheService, fromURI))
                audioCacheService.setInCache(fromURI, true);
              else
                audioCacheService.setState(fromURI, CacheItem.CacheState.NONE);
              requestedUpdateUI = true;
            }
          }
        }
      } else if (playlist != null) {
        AudioCacheService cacheService = audioCacheService;
      }
      return Boolean.valueOf(requestedUpdateUI);
    }

    @Override protected final void onPostExecute(Object result) {
      boolean updateUI = (Boolean)result;
      // A cancelled task or one with no changes leaves the list as it is.
      if (!isCancelled() && updateUI) {
        if (recyclerView != null) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }

    @Override protected final void onCancelled() {

    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
      // If write access was granted and an action is still pending, the chain continues to the
      // storage permission; a refusal clears the pending action.
      if (canWriteSettings()) {
        if (pendingAction != -1 && pendingTrack != -1)
          ensureStoragePermission(pendingAction, pendingTrack);
      } else {
        pendingAction = -1;
        pendingTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is ignored unless the service is bound and playing this playlist.
      if (!isPlayingPlaylist())
        return;
      if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
        // The position comes from SEEK_POSITION, default 0, and updates the seek bar and the time
        // label.
        if (seekBar != null) {
          int trackPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
          seekBar.setProgress(trackPosition);
          if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
          if (currentTimeView != null)
            currentTimeView.setText(TimeFormatter.format(trackPosition));
        }

      } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

      } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
        // A non-null error message replaces the track title text through showStatusText.
        String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          showStatusText(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // A status change redraws every row, since any row's download state may have changed.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromURI = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
        if (fromURI != null && fromURI.length() > 0 && playlist != null) {
          playlist.indexOfUri(fromURI);
        }
      } else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED".equals(action)) {
        String fromURI = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
        // The deletion toast appears only for uris found in this playlist.
        if (fromURI != null && fromURI.length() > 0
            && playlist != null && playlist.indexOfUri(fromURI) != -1)
          Toast.makeText(Podcast18300.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
      } else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILENAME");
        if (filename != null) {
          // Only the two cache files this screen selects start a refresh and a redraw.
          if (filename.equals("audio_cache.dat") || filename.equals("Podcast18300_cache.dat")) {
            cacheTask = new CacheRefreshTask();
            if (cacheTask != null)
              cacheTask.execute();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
      } else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED".equals(action)) {

      } else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
        // Empty or missing error messages produce no toast.
        if (errorMessage != null && errorMessage.length() > 0) {
          Toast.makeText(Podcast18300.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Registered in onStart for the two SetRingtoneService actions; receiving either changes nothing
   * on this screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
        ;
      else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action))
        ;
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dalvitix.dev3.englishaudiobible.Podcast18300.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean startAudioService = false;
        // The service decision is made before the playlist is replaced, so it compares the service
        // with the old playlist. A service holding no playlist, or the old one, gets the new one.
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
          startAudioService = true;

        // Loaded playlists start with repeat OFF and the getShuffleMode value, not with their
        // saved modes.
        Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

        Playlist incomingPlaylist = Podcast18300_PlaylistManager.getLoadedPlaylist();
        if (incomingPlaylist != null) {
          playlist = incomingPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;
          syncPlaylist(playlist);
          refreshList();

          // Only a loaded playlist is saved again; an expanded one was saved by the manager via
          // SAVE_AFTER_EXPANDING.
          savePlaylist();
          if (startAudioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PODCAST_PLAYER_TYPE;
          }
          invalidateOptionsMenu();
        }
      } else if ("com.dalvitix.dev3.englishaudiobible.Podcast18300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no saved playlist could be loaded, the list is rebuilt from resources.
        expandPlaylist();
      } else if ("com.dalvitix.dev3.englishaudiobible.Podcast18300.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean startAudioService = false;
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
          startAudioService = true;
        Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

        Playlist incomingPlaylist = Podcast18300_PlaylistManager.getLoadedPlaylist();
        if (incomingPlaylist != null) {
          playlist = incomingPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;
          syncPlaylist(playlist);
          refreshList();

          if (startAudioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PODCAST_PLAYER_TYPE;
          }
          invalidateOptionsMenu();
        }
        stopRefreshAnimation();
      } else if ("com.dalvitix.dev3.englishaudiobible.Podcast18300.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.dalvitix.dev3.englishaudiobible.Podcast18300.PlaylistManager.broadcast.ERROR".equals(action)) {
        String playlistStatusName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
        if (playlistStatusName != null) {
          // Enum valueOf throws IllegalArgumentException for a name with no PlaylistStatus
          // constant. Of the error statuses, only ERROR_EXPANDING stops the spinner.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
          switch (playlistStatus) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  private void startRefreshAnimation() {
    // Without a menu item yet, the request is stored in startProgressWhenReady for
    // onCreateOptionsMenu.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else
      startProgressWhenReady = true;
  }

  private void stopRefreshAnimation() {
    // The flag is cleared even when no item exists, so a deferred request is dropped.
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    startProgressWhenReady = false;
  }

  private void loadPlaylist(long maxPlaylistAgeMillis) {
    // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expansion.
    Intent loadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Podcast18300.PlaylistManager.action.LOAD", null, this, Podcast18300_PlaylistManager.class);
    loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Podcast18300_playlist.json");
    loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
    startService(loadIntent);
  }

  private void savePlaylist() {
    Intent saveIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Podcast18300.PlaylistManager.action.SAVE", null, this, Podcast18300_PlaylistManager.class);
    saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Podcast18300_playlist.json");
    // The save intent carries only the file name, so the playlist is passed through
    // setLoadedPlaylist first.
    Podcast18300_PlaylistManager.setLoadedPlaylist(playlist);

    startService(saveIntent);
  }

  private void showStatusText(String message) {
    // The text is kept in statusText for saving, and the title view is looked up again if it was
    // cleared.
    statusText = message;
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(message);
  }
}
