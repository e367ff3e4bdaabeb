/*
 * Runs one audio playlist screen: it shows the tracks in a list, drives playback through a bound
 * AudioService and keeps per-track download state through a bound AudioCacheService. The playlist
 * is built in one of two ways. It is built on the spot from resource arrays, or it is loaded or
 * expanded by Audio34193_PlaylistManager in the background, which hands the result back through a
 * static slot and a local broadcast. The service, the playlist manager and the ringtone service
 * report back through local broadcasts. Receivers for these are registered in onStart and removed
 * in onStop, and they update the shared playlist, seek bar, buttons and title. Track-info dialogs,
 * share text, cache actions and the settings-then-storage permission flow for setting a track as a
 * sound all start from per-track context menu entries.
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
 * The activity is its own listener for the control buttons and for the per-track click, menu and
 * context-menu callbacks raised by PlaylistAdapter, so every user action on a track comes back
 * into the methods below.
 */
public class Audio34193 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
  private static boolean autoResumeEnabled = true;
  /**
   * A single helper is shared by every instance of the screen because it is static;
   * isHelperEnabled asks it with the key "none".
   */
  private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
  /**
   * Passed to TrackLabels.getLabel to build the fallback share text when no text can be built from
   * the service or the playlist.
   */
  int currentTrackIndex = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  @Override
  protected final boolean isHelperEnabled()
  {
    return helper.isEnabled(this, "none");
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio34193_activity_title);
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Holds which sound type is waiting on a permission: 1 for ringtone, 2 for notification sound, 3
   * for alarm, and -1 for none. The same value doubles as the runtime permission request code, so
   * onRequestPermissionsResult can switch on it.
   */
  private int pendingRequestType = -1;
  /**
   * Vertical scroll offset of the track-info dialog, saved with the instance state so a recreated
   * dialog reopens at the same place.
   */
  int trackInfoScrollY;
  /**
   * Root view of the track-info dialog. It is inflated in onCreateDialog and read by
   * onPrepareDialog and onSaveInstanceState.
   */
  View trackInfoView;
  /**
   * The trackInfo strings are the text shown in dialog 2. They are filled by showTrackInfo and
   * written to and read from the saved state so the dialog can be rebuilt after recreation.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * When set, refreshPlaylistView or the service connection starts track 0 if the service is idle,
   * then clears the flag.
   */
  private boolean startFromFirstTrack;
  /**
   * Receivers register with the local broadcast manager, so they only hear broadcasts sent inside
   * this app's process through the same manager.
   */
  private LocalBroadcastManager broadcastManager;

  @Override
  protected final boolean isRootActivity()
  {
    return false;
  }

  protected void onUserLeaveHint() {
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  /**
   * Setup order matters here. The controls are inflated and wired first, then the saved state is
   * restored, then the playlist is built or requested, and theme colors are applied last so they
   * reach the newly inflated control views.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio34193_activity_title);
 // The control bar is inflated from a stub. With NO_ID the inflated root keeps whatever id the
 // music_controls layout gives it, which is what applyColors looks up later.
 ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Play and pause buttons are cached in fields so updatePlayButtons can switch their visibility
    // without looking them up again.
    if (this.playButton == null) {
      this.playButton = ((ImageButton)this.findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)this.findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton)this.findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    // The audio_main layout must contain the recycler view, because it is used here without a null
    // check.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // Becomes true when the saved state holds a track whose info was still being fetched. That,
    // like a visible info dialog, makes the first playlist load use a max age of zero instead of
    // one day.
    boolean getTrackInfo = false;
    // Restores every value onSaveInstanceState writes; the keys here must match the ones written
    // there.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null) {
        getTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // A restored status line is pushed back into the title view so the text survives rotation
      // before the service reconnects.
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // AutoPlayTrack names a track index to start once both the playlist and the service are ready;
    // -1 means none. It is consumed once by refreshPlaylistView or by the service connection.
    Intent activityIntent = getIntent();
    if (activityIntent != null) {
      this.autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
      activityIntent.getBooleanExtra("fromNotification", false);
    }
    this.startFromFirstTrack = false;
    // When the playlist manager is idle, this screen decides how to get its list; when it is
    // already busy, the result arrives later through PlaylistManagerReceiver.
    if (!Audio34193_PlaylistManager.isLoadingOrExpanding(this)) {
      // An expandable list is fetched asynchronously, so the refresh action is needed. The
      // interval 86400000 ms is 24 hours (24 × 60 × 60 × 1000) and is used as the max age of the
      // saved list.
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio34193_track_types, R.array.Audio34193_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        long refreshInterval = 0L;
        if ((!this.showingTrackInfo) && (!getTrackInfo)) {
          refreshInterval = 86400000L;
        }
        loadPlaylist(refreshInterval);
      } else {
        // For a list that cannot be expanded, the playlist is built right away from the four
        // resource arrays with the saved shuffle and repeat modes, and is shown without waiting on
        // any service.
        Playlist.PlaylistExpander ape = new Playlist.PlaylistExpander(this);
        ape.path = "Audio34193/playlist_254216_214224_34193";
        ape = ape.addTracks(this, R.array.Audio34193_track_files, 
          R.array.Audio34193_track_titles, 
          R.array.Audio34193_track_descriptions, 
          R.array.Audio34193_track_types);
        ape.loadMode = Playlist.LoadMode.AUTOMATIC;
        ape.shuffleMode = getShuffleMode();
        ape.repeatMode = getRepeatMode();
        // The class name serves as the playlist id, which is what later isSameAs checks and the
        // PLAYLIST_ID extra refer to.
        ape.id = getClass().getName();
        this.playlist = ape.build();
        refreshPlaylistView();
      }
    } else {
      // On a fresh start the flags are recomputed; on recreation the restored values stand. While
      // an expansion is still running, the progress action is shown again.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio34193_track_types, R.array.Audio34193_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Audio34193_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // Volume keys adjust the music stream while this screen is in front, even before anything
    // plays.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }

    // Passing -1 asks applyThemeColors to take the active color from the toolbar theme instead of
    // a given tint.
    applyThemeColors(-1);
  }

  /**
   * Picks the active color, either from the toolbar theme's text color when tintColor is -1 or
   * from the tint itself. It then derives a dimmer inactive color from it through ThemeUtils. If
   * the theme id is 0 and tintColor is -1, activeColor keeps its earlier value. Play, pause, prev,
   * next and the time and title texts get the active color; the shuffle and repeat indicators
   * start inactive until updateShuffleIcon and updateRepeatIcon recolor them.
   */
  private void applyThemeColors(int tintColor) {
    if (tintColor == -1) {
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
      }
    } else {
      this.activeColor = tintColor;
    }
    this.inactiveColor = this.activeColor;
    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
    }
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.activeColor);
    }
    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(this.activeColor);
    }
    ImageView prevImage = (ImageView)findViewById(R.id.prev);
    if (prevImage != null) {
      prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImage = (ImageView)findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      indicatorShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      indicatorRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null)
      timeTotal.setTextColor(this.activeColor);
  }

  @Override
  protected final void applyColors(int primaryColor, int tintColor)
  {
    // A primaryColor of -1 leaves the control bar background unchanged; any other value is stored
    // and painted on the bar.
    if (primaryColor != -1) {
      this.controlsBackgroundColor = primaryColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.controlsBackgroundColor);
      }
    }
    applyThemeColors(tintColor);
  }

  @Override
  public final void refreshAds()
  {
    super.refreshAds();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Lowercases "Audio" and appends "_event", which gives "audio_event".
   */
  private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
  }

  /**
   * Every onStart is paired with the teardown in onStop. Binding, service start and receiver
   * registration here are matched one for one by unbinding and unregistering there.
   */
  protected void onStart()
  {
    super.onStart();

    // The default play mode is read again on each start, so a preference changed elsewhere takes
    // effect when the screen comes back.
    this.playbackSource = PodcastPreferences.getDefaultPlayMode(this);
    // bindRequested guards against a second bind while the first connection is still pending.
    // onServiceConnected then sets serviceBound.
    if ((!this.serviceBound) && (!this.bindRequested)) {
      this.bindRequested = true;
      Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);

      // Player type 0 is also sent with play intents from onClick and from the context menu.
      intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

      bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is started as well as bound, so a download goes on after onStop
    // unbinds it.
    Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    startService(cacheIntent);
    bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

    // Each receiver is registered only when its field is null. onStop nulls the fields after
    // unregistering, so a start–stop–start cycle registers each receiver exactly once.
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");

      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }

    // These are the replies from the playlist manager service to the LOAD, SAVE and EXPAND
    // requests this class sends.
    if (this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34193.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34193.PlaylistManager.broadcast.PLAYLIST_SAVED");

      filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34193.PlaylistManager.broadcast.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
    }
    // Brings the seek bar and buttons in line with whatever the already-bound service is doing; if
    // the service is not bound yet, the controls show the idle state.
    refreshPlayerControls();
  }

  /**
   * On return from the background, only an expandable list is revisited. An EXPANDED status
   * triggers a new expansion, a SAVED status reloads the file with a one-day max age, and any
   * other status leaves things alone.
   */
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus state = Audio34193_PlaylistManager.getStatus(this);
      if (state == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (state == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  protected void onResume()
  {
    super.onResume();
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Stores the list scroll position and playback state on every pause and clears the flag set by
   * onRetainCustomNonConfigurationInstance.
   */
  protected void onPause()
  {
    super.onPause();

    savePlaybackPosition();
    this.retainingConfig = false;
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding it, so two
   * writes do not overlap. A running cache sync is cancelled before the services it reads from are
   * unbound.
   */
  protected void onStop()
  {
    super.onStop();
    if (this.playlistExpandable) {
      boolean suspending = Audio34193_PlaylistManager.isSavingOrExpanding(this);
      if (!suspending) {
        savePlaylist();
      }
    }

    if (this.syncTask != null) {
      this.syncTask.cancel(true);
      this.syncTask = null;
    }

    // bindRequested also covers a bind whose connection has not arrived yet. bindService was
    // already called in that case, so it is unbound too.
    if (this.serviceBound || this.bindRequested) {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    // The cache service is bound unconditionally in every onStart, so it is unbound
    // unconditionally here.
    unbindService(cacheConnection);

    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // The title view and seek bar are dropped so refreshPlayerControls and setTrackTitle look them
    // up again after the next start.
    this.trackTitleView = null;
    this.seekBar = null;

    hideRefreshAction();
  }

  /**
   * The running track-info task is cancelled and the pending item dropped before teardown. The
   * blink timer is stopped so it no longer touches the time view.
   */
  protected void onDestroy()
  {
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;

    if (this.blinkTimer != null) {
      this.blinkTimer.stop();
    }
    super.onDestroy();
  }

  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause, which marks a pass
   * through a configuration change.
   */
  private boolean retainingConfig;
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * A pending track is written only when one exists, so onCreate can tell from its presence that a
   * fetch was in progress. The dialog's scroll offset is read only while the info dialog is up;
   * otherwise the key is left out and onCreate falls back to 0.
   */
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View child = this.trackInfoView.findViewById(R.id.scrollview);
      if (child != null) {
        this.trackInfoScrollY = child.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Hands the manager an empty skeleton playlist with this screen's path, id and modes through its
   * static slot. It then asks it to fill the list from the resource arrays and save it. The result
   * comes back as PLAYLIST_EXPANDED, or ERROR, to PlaylistManagerReceiver. The progress action
   * starts now, or as soon as the menu exists.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34193.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio34193_PlaylistManager.class);
    Playlist.PlaylistExpander ape = new Playlist.PlaylistExpander(this);
    ape.path = "Audio34193/playlist_254216_214224_34193";
    ape.loadMode = Playlist.LoadMode.AUTOMATIC;
    ape.shuffleMode = getShuffleMode();
    ape.repeatMode = getRepeatMode();
    ape.id = getClass().getName();
    Audio34193_PlaylistManager.setLoadedPlaylist(ape.build());
    expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio34193_track_files);
    expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio34193_track_titles);
    expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio34193_track_descriptions);
    expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio34193_track_types);
    expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34193_playlist.json");
    expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);
    showRefreshAction();
  }

  /**
   * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
   * service is bound.
   */
  private void startPlaylistCacheTask() {
    if (cacheService != null) {
      if (syncTask != null) {
        // Cancelling the old task also makes its onPostExecute skip the list refresh, because that
        // checks isCancelled.
        syncTask.cancel(true);
      }
      syncTask = new CacheSyncTask();
      // The task reads the playlist, the cache service and the audio service through its owner
      // field.
      syncTask.owner = this;
      syncTask.execute();
    }
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist. It starts a cache
   * sync, scrolls to the saved row, and then may start playback.
   */
  private void refreshPlaylistView() {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio34193);
      this.recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    startPlaylistCacheTask();

    SharedPreferences config = getPreferences(Context.MODE_PRIVATE);
    if (config != null) {
      // The row saved by savePlaybackPosition in the activity's own preferences, or 0 when nothing
      // was saved.
      int listIndex = config.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    // Automatic playback needs both the playlist and the service. If the service is not bound yet,
    // autoPlayTrack is kept for onServiceConnected.
    if ((this.playlist != null) && (this.audioService != null)) {
      if (this.autoPlayTrack >= 0) {
        Playlist currentPlaylist = this.audioService.getPlaylist();
        boolean isPlayingSelectedPlaylist = this.playlist.isSameAs(currentPlaylist);
        // The requested track starts only if the service is idle or paused on another playlist, so
        // a paused track of this same list is not restarted. Example: autoPlayTrack 3 while paused
        // on this list does not play, but the request is still cleared.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isPlayingSelectedPlaylist)))
        {
          playTrack(this.autoPlayTrack);
        }this.autoPlayTrack = -1;
      } else {
        if (!this.startFromFirstTrack) {
          return;
        }
        Playlist currentPlaylist = this.audioService.getPlaylist();
        boolean isPlayingSelectedPlaylist = this.playlist.isSameAs(currentPlaylist);
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isPlayingSelectedPlaylist)))
        {
          playTrack(0);
        }
      }

      this.startFromFirstTrack = false;
    }
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
   */
  @Override
  public final void onTrackClicked(int position)
  {
    if (position < 0) {
      return;
    }
    playTrack(position);

    Audio34193.getEventName();
    getString(R.string.Audio34193_activity_title);
    // Records a Play event for this screen.
    Analytics.trackEvent("Audio", "Play", "Audio34193");
  }

  /**
   * Moves the playlist's current index first, so the row highlight follows even when the service
   * is missing. Playback starts only when the adapter has an item at that index and the service is
   * bound.
   */
  private void playTrack(int trackIndex) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) item = adapter.getItem(trackIndex);
    if (item != null) {
      if (this.audioService != null) {
        // The service gets this playlist, a start position of 0 and no auto-resume, so the chosen
        // track starts from its beginning.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;

        this.audioService.setAutoResume(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
        // The service is started rather than only bound, so playback can outlive this activity's
        // binding.
        startService(intent);

        // Clearing the cached title view makes refreshPlayerControls fetch the service's
        // now-playing text again.
        this.trackTitleView = null;

        // If the connection was lost, binding again with the same play intent reconnects, and
        // onServiceConnected refreshes the controls. Otherwise they are refreshed now.
        if (!this.serviceBound) {
          this.bindRequested = true;
          bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshPlayerControls();
        }
      }
    }
  }

  /**
   * A named preferences file holds repeat and shuffle, unlike getPreferences, which keys the list
   * position to this activity class.
   */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies the repeat mode to the service and the local playlist, updates the icon and stores the
   * mode name with a synchronous commit. A toast appears only for non-empty text, so menu choices,
   * which pass null, stay silent.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }

    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor prefEditor = prefs.edit();

      if (prefEditor != null) {
        prefEditor.putString("REPEAT_MODE", repeatMode.name());

        prefEditor.commit();
      }
    }
    if ((toastString != null) && (toastString.length() > 0))
      showStatusToast(toastString);
  }

  /**
   * Sets and shuffles the local playlist first. The service's list is then shuffled only if it
   * lacks the same order as the local one, so a list shared with the service is not reshuffled a
   * second time. The mode name is stored under PLAYLIST_MODE.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist currentPlaylist = null;
    if (this.audioService != null) {
      currentPlaylist = this.audioService.getPlaylist();
    }
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = shuffleMode;
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (
        (this.playlist == null) || 
        (!currentPlaylist.hasSameOrder(this.playlist)))) {
        currentPlaylist.shuffle();
      }
    }

    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor prefEditor = prefs.edit();

      if (prefEditor != null) {
        prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());

        prefEditor.commit();
      }
    }
    if ((toastString != null) && (toastString.length() > 0))
      showStatusToast(toastString);
  }

  /**
   * The stored name is turned back into the enum. valueOf throws if the stored text is not a
   * constant name. With preferences present the default OFF keeps mode non-null, so the playlist,
   * service and OFF fallbacks apply only when preferences are null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same lookup as getRepeatMode, with SEQUENTIAL as both the stored default and the last
   * fallback.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible and NO_POSITION (-1)
   * comes back. When a playlist exists it also stores the playback state name and the current
   * index.
   */
  private void savePlaybackPosition() {
    if (this.layoutManager != null) {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences config = getPreferences(Context.MODE_PRIVATE);
      if (config != null) {
        SharedPreferences.Editor configEditor = config.edit();

        if (configEditor != null) {
          configEditor.putInt("listIndex", listIndex);
          if (this.playlist != null) {
            configEditor.putString("playerState", this.playlist.playbackState.name());
            configEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          configEditor.commit();
        }
      }
    }
  }

  /**
   * The share item is pinned to the action bar or removed. The refresh item is kept only when an
   * expandable list needs it, and its reference is kept so showRefreshAction can expand it. A
   * progress request that came in before the menu existed is carried out here.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (this.showShareAction) {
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

    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
        showRefreshAction();
    }
    else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(menuInflater, menu);
  }

  /**
   * Checks the radio item matching the stored shuffle and repeat modes each time the menu opens.
   * Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
   */
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
      if (shuffleSubMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        int submenuId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem selectedItem = shuffleSubMenu.findItem(submenuId);
        if (selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatSubMenu = repeatItem.getSubMenu();
      if (repeatSubMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int submenuId = R.id.repeat_mode_off;
        switch (mode) {
        case ONE_TRACK:
          submenuId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          submenuId = R.id.repeat_mode_all;
        }
        MenuItem selectedItem = repeatSubMenu.findItem(submenuId);
        if (selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Items that set actionTaken are consumed here; the others, including the shuffle choices, are
   * also passed on to the base class.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean actionTaken = false;
    switch (item.getItemId()) {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      actionTaken = true;

      break;
    // Share text comes from the first source that yields something: the service's now-playing
    // text, unless it is the no_track text, plus a remote track's uri; then the local playlist's
    // current item; then a label for currentTrackIndex. Example: now-playing "Track A" with a
    // remote uri gives the listening_to text for "Track A" followed by a space and the uri.
    case R.id.share:
      String shareText = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlayingText = this.audioService.getNowPlayingText();
        if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track)))) {
          shareText = getString(R.string.listening_to, new Object[] { nowPlayingText });
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote())) {
          if (shareText.length() > 0) {
            shareText = shareText + " ";
          }
          shareText = shareText + currentItem.uri;
        }
      } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
        shareText = buildShareText(this.playlist.getCurrentItem());
      }
      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to, new Object[] { TrackLabels.getLabel(this, this.currentTrackIndex) });
      }
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      actionTaken = true;

      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    // Repeat choices take effect only when a playlist exists; otherwise the base class handles the
    // item.
    case R.id.repeat_mode_single:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        actionTaken = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        actionTaken = true;
      }
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        actionTaken = true;
      }
      break;
    // Asks the service to stop through a started-service intent built from the service's own stop
    // action and class.
    case R.id.stop:
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

        startService(intent);
      }
      actionTaken = true;

      break;
    // The list position is saved before expanding, so refreshPlaylistView can scroll back to it
    // when PLAYLIST_EXPANDED arrives.
    case R.id.refresh:
      savePlaybackPosition();
      expandPlaylist();

      Audio34193.getEventName();
      getString(R.string.Audio34193_activity_title);
      Analytics.trackEvent("Audio", "Refresh", "Audio34193");
      Analytics.trackEvent("Audio", "Refresh", null);
      actionTaken = true;
    }

    return (actionTaken) || (super.onOptionsItemSelected(item));
  }

  /**
   * True only when the service is bound, a playlist exists and the service's playlist isSameAs
   * this one. Most control updates and broadcast handling depend on this check.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean playingCurrent = false;
    if ((this.audioService != null) && (this.playlist != null)) {
      Playlist currentPlaylist = this.audioService.getPlaylist();
      playingCurrent = this.playlist.isSameAs(currentPlaylist);
    }
    return playingCurrent;
  }

  /**
   * Each item's id carries the track position and its group id picks the action, which
   * onContextItemSelected decodes. Group 6 is track info, 1 to 3 are the sound types, 4 is share,
   * and the cache entries come from PlaylistAdapter. Sound entries appear only when their enabled
   * flags are set, and the ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position)
  {
    if ((this.playlist == null) || (!this.playlist.isValidIndex(position))) {
      return;
    }
    AudioItem item = this.playlist.getItem(position);
    if (item != null) {
      contextMenu.setHeaderTitle(item.title);
      contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if ((this.ringtoneEnabled) && (hasPhoneService()))
      contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    if (this.notificationSoundEnabled) {
      contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (this.alarmSoundEnabled)
      contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    PlaylistAdapter.addCacheMenuItems(contextMenu, position, item, cacheService, audioService, isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position));
    if (this.shareEnabled)
      contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
  }
  /**
   * The item id is the track position and the group id chooses the action. A position of -1 skips
   * the switch and returns the base class result; every listed group returns true.
   */
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    AudioItem audioItem;
    if (position != -1)
      switch (item.getGroupId()) {
      // Download-then-play for a downloadable track that is not a live stream. It builds a PLAY
      // intent for AudioService carrying the index, playlist id, manager prefix, title and a
      // pending reload of the saved playlist file. The cache service fires it when the download is
      // done; if the cache service is not bound, the same request goes out as a DOWNLOAD intent
      // with AUTOPLAY set.
      case 11:
        if (this.playlist != null) {
          audioItem = this.playlist.getItem(position);
          if ((audioItem != null) && (audioItem.isDownloadable())) {
            AudioItem.TrackType linkStatus = audioItem.type;
            if (!linkStatus.isLiveStream())
            {
              int requestCode = RequestCodes.next();
              Playlist playlist = this.playlist;
              String trackTitle = audioItem.title;
              Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);

              playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

              if (playlist != null) {
                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
              }
              playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio34193_PlaylistManager.getActionPrefix());

              if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", trackTitle);
              }

              Intent playlistLoadIntent = Audio34193_PlaylistManager.createLoadIntent(this, "Audio34193_playlist.json");

              // Each PendingIntent gets its own request code from RequestCodes.next().
              // PendingIntent matching ignores extras, so a reused code could hand back an earlier
              // intent carrying another track's extras.
              playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE));

              PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
              if (pendingIntent != null) {
                if (this.cacheService != null) {
                  this.cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                } else {
                  Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                  cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);

                  cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(cacheIntent);
                }
                Audio34193.getEventName();
                getString(R.string.Audio34193_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34193");
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
        }break;
      // Download only, with the same downloadable and non-live checks and no autoplay. It falls
      // back to a DOWNLOAD intent when the cache service is not bound.
      case 12:
        if (this.playlist != null) {
          audioItem = this.playlist.getItem(position);
          if ((audioItem != null) && (audioItem.isDownloadable())) {
            AudioItem.TrackType linkStatus = audioItem.type;
            if (!linkStatus.isLiveStream())
            {
              if (this.cacheService != null) {
                this.cacheService.download(audioItem.uri, false);
              } else {
                Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);

                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
        }break;
      // Cancelling needs the bound cache service; there is no intent fallback for it.
      case 13:
        if ((this.playlist != null) && (this.cacheService != null)) {
          audioItem = this.playlist.getItem(position);
          if (audioItem != null) {
            this.cacheService.cancelDownload(audioItem.uri);
          }
        }break;
      case 14:
        playTrack(position);

        Audio34193.getEventName();
        getString(R.string.Audio34193_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio34193");

        break;
      case 15:
        playTrack(position);

        Audio34193.getEventName();
        getString(R.string.Audio34193_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio34193");

        break;
      case 16:
        // Pause is sent only when the chosen row is the current track of the playlist the service
        // is playing; for any other row the choice does nothing.
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean playingSelectedTrack = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));
          if (playingSelectedTrack) {
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);

            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

            startService(intent);
          }
        }break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean playingSelectedTrack = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));
          if (playingSelectedTrack) {
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);

            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

            startService(intent);
          }
        }break;
      // Restart from the beginning. For the playing track it seeks to 0 and resets the stored
      // progress; for any other track only the stored progress is reset. The list is redrawn when
      // something changed.
      case 18:
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean playingSelectedTrack = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));
          boolean refreshList = false;
          if (playingSelectedTrack) {
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            this.audioService.seekTo(0);
            refreshList = true;
            if (this.cacheService != null)
              this.cacheService.setProgress(this.playlist.getUri(position), 0);
          }
          else if (this.cacheService != null) {
            this.cacheService.setProgress(this.playlist.getUri(position), 0);
            refreshList = true;
          }
          if (refreshList) {
            RecyclerView.Adapter rva = this.recyclerView.getAdapter();
            if (rva != null)
              rva.notifyDataSetChanged();
          }
        }break;
      // Deletes the cached file through the bound service, or sends a DELETE intent when the
      // service is not bound.
      case 19:
        if (this.playlist != null) {
          audioItem = this.playlist.getItem(position);
          if (audioItem != null)
          {
            if (this.cacheService != null) {
              this.cacheService.deleteCachedFile(audioItem.uri);
            } else {
              Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

              cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
              startService(cacheIntent);
            }
          }
        }break;
      // Stores the track and shows progress dialog 3. Its onPrepareDialog reads pendingItem to
      // start the right info loader.
      case 6:
        if (this.playlist != null) {
          audioItem = this.playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            this.pendingItem = audioItem;
            showDialog(3);
          }
        }

        break;
      case 4:
        if (this.shareEnabled) {
          Intent shareIntent = null;
          if (this.playlist != null) {
            audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
              String shareText = buildShareText(audioItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, new Object[] { TrackLabels.getLabel(this, this.currentTrackIndex) });
              }
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }break;
      // Sound requests first need WRITE_SETTINGS, which is granted on a separate system screen.
      // Only after that is the storage permission asked for, and finally the sound is set.
      case 1:
        if (this.ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(1, position);
          } else
            requestWriteSettingsPermission(1, position);
        }
        break;
      case 2:
        if (this.notificationSoundEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(2, position);
          } else
            requestWriteSettingsPermission(2, position);
        }
        break;
      case 3:
        if (this.alarmSoundEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(3, position);
          } else
            requestWriteSettingsPermission(3, position);
        }
        break;
      default:
        return super.onContextItemSelected(item);
      }
    return (position != -1) || (super.onContextItemSelected(item));
  }

  /**
   * Remembers the sound type and track, then sets the sound right away when storage access is
   * already granted. Otherwise it shows a rationale dialog or asks directly. The type serves as
   * request code, so onRequestPermissionsResult picks the sound type from it.
   */
  private void requestStoragePermission(int requestType, int trackIndex) {
    this.pendingRequestType = requestType;
    this.pendingRequestTrack = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int i)
          {
            // Only the positive button asks for the permission; the negative button or any other
            // outcome clears the pending request, so a later result cannot act on stale values.
            switch (i) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio34193.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio34193.this.pendingRequestType);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              Audio34193.this.pendingRequestType = -1;
              Audio34193.this.pendingRequestTrack = -1;
              break;
            default:
              Audio34193.this.pendingRequestType = -1;
              Audio34193.this.pendingRequestTrack = -1;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialog)
          {
            Audio34193.this.pendingRequestType = -1;
            Audio34193.this.pendingRequestTrack = -1;
          }
        });
      }
      else
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
    }
    else
    {
      // With permission already granted, the mapping from request type to RingtoneManager type is
      // the same one onRequestPermissionsResult uses. Pending values are cleared right after.
      switch (requestType) {
      case 1:
        setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
      }

      this.pendingRequestType = -1;
      this.pendingRequestTrack = -1;
    }
  }

  /**
   * One click listener serves both buttons and tells them apart by the button constant it
   * receives; a back-press cancel goes to the separate cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * Request codes 1 to 3 come from requestStoragePermission. An empty grantResults array, which
   * the system delivers when the request is interrupted, sets nothing. The pending values are
   * cleared whatever the outcome.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
        switch (requestCode) {
        case 1:
          if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            setTrackAsSound(this.pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
          }
          break;
        case 2:
          if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            setTrackAsSound(this.pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        case 3:
          if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            setTrackAsSound(this.pendingRequestTrack, RingtoneManager.TYPE_ALARM);
          }
          break;
        default:
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestType = -1;
        this.pendingRequestTrack = -1;
      }

      /**
       * Opens the system screen where the user grants WRITE_SETTINGS for this package. The result
       * comes back to onActivityResult under request code 50, where the permission is checked
       * again.
       */
      private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingRequestTrack = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int i)
          {
            switch (i) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

              intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));

              Audio34193.this.startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              Audio34193.this.pendingRequestType = -1;
              Audio34193.this.pendingRequestTrack = -1;
              break;
            default:
              Audio34193.this.pendingRequestType = -1;
              Audio34193.this.pendingRequestTrack = -1;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialog)
          {
            Audio34193.this.pendingRequestType = -1;
            Audio34193.this.pendingRequestTrack = -1;
          }
        });
      }

      /**
       * Below API 23 (M) the permission is granted at install time, so true is returned without
       * asking.
       */
      private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
      }
      /**
       * Track whose info is being fetched. It is set by the track-info menu choice, read by
       * onPrepareDialog for dialog 3, saved with the instance state and cleared when a result
       * arrives or the fetch is cancelled.
       */
      AudioItem pendingItem;
      /**
       * Called by the info loaders. It clears the task and pending item right away, then does all
       * view work through the main-thread handler. The handler dismisses the progress dialog,
       * fills the trackInfo fields and opens dialog 2.
       */
      void showTrackInfo(AudioItem audioItem, ShoutcastMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null)
          this.handler.post(new Runnable()
          {
            public final void run() {
              Audio34193.this.removeDialog(3);

              // Without metadata, or with the empty() instance, only the track title is shown.
              // Otherwise the song title goes under the track title after a blank line, e.g.
              // "Track A", line break, line break, "Song B". A status block lists online state,
              // listeners, peak, maximum and bitrate, one per line.
              if ((metadata == null) || (metadata == ShoutcastMetadata.empty())) {
                Audio34193.this.trackInfoTitle = audioItem.title;
                Audio34193.this.trackInfoShoutcast = "";
              } else {
                String cr = System.getProperty("line.separator");
                String title = metadata.getSongTitle();
                if (title.length() > 0)
                  Audio34193.this.trackInfoTitle = (audioItem.title + cr + cr + title);
                else {
                  Audio34193.this.trackInfoTitle = audioItem.title;
                }String status = Audio34193.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                Audio34193.this.trackInfoShoutcast = (status + cr + Audio34193.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners) }) + cr + Audio34193.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(metadata.peakListeners) }) + cr + Audio34193.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(metadata.maxListeners) }) + cr + Audio34193.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(metadata.bitrate) }));
              }
              // Artist, album and year are cleared, so onPrepareDialog hides those sections for
              // this dialog.
              Audio34193.this.trackInfoArtist = "";
              Audio34193.this.trackInfoAlbum = "";
              Audio34193.this.trackInfoYear = "";

              Audio34193.this.trackInfoDescription = audioItem.description;
              Audio34193.this.trackInfoScrollY = 0;

              Audio34193.this.showingTrackInfo = true;
              Audio34193.this.showDialog(2);

              // Records whether the track's uri differs from the last uri marked bad.
              boolean isNewHtml = Audio34193.this.isNewHtml(audioItem.uri);
              if (isNewHtml)
                Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
              else
                Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
            }
          });
      }

      /**
       * True when the given uri is non-null and differs from lastBadHtml. Example: with
       * lastBadHtml null, any non-null uri counts as new.
       */
      private boolean isNewHtml(String html) {
        boolean newHtml = false;
        if ((html != null) && (!html.equals(this.lastBadHtml)))
          newHtml = true;
        return newHtml;
      }

      protected Dialog onCreateDialog(int id)
      {
        switch (id) {
        // Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the loader and
        // removes the dialog, so the next request builds a fresh one.
        case 3:
          ProgressDialog dialog = new ProgressDialog(this);
          dialog.setMessage(getString(R.string.getting_track_info));
          dialog.setIndeterminate(true);
          dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            public final void onCancel(DialogInterface dialog)
            {
              if (Audio34193.this.trackInfoTask != null) {
                Audio34193.this.trackInfoTask.cancel(true);
                Audio34193.this.trackInfoTask = null;
                Audio34193.this.pendingItem = null;
                Audio34193.this.removeDialog(3);
              }
            }
          });
          return dialog;
        // Dialog 2 inflates the info layout and keeps its root in trackInfoView. OK and cancel
        // both clear showingTrackInfo, so a later saved state no longer marks the dialog as open.
        case 2:
          LayoutInflater layoutInflater = LayoutInflater.from(this);

          this.trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(R.string.track_info_dialog_title);
          builder.setView(this.trackInfoView);
          builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            public final void onClick(DialogInterface dialog, int i) {
              Audio34193.this.showingTrackInfo = false;
            }
          });
          builder.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            public final void onCancel(DialogInterface dialog) {
              Audio34193.this.showingTrackInfo = false;
            }
          });
          return builder.create();
        }
        return super.onCreateDialog(id);
      }

      /**
       * Each time dialog 2 opens, its sections are filled from the trackInfo fields. Each section
       * — artist, album, year, stream metadata, description — shows its heading, divider and text
       * only when its text is non-empty, and hides all three otherwise. Dialog 3 starts the
       * matching info loader.
       */
      protected void onPrepareDialog(int id, Dialog dialog)
      {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
          if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
              // An empty or missing title shows the track_has_no_title text instead of a blank
              // line.
              if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                titleTextView.setText(this.trackInfoTitle);
              else {
                titleTextView.setText(getString(R.string.track_has_no_title));
              }
            }
            View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
              if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.VISIBLE);
              }
              if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
              }
              if (artistTextView != null) {
                artistTextView.setText(this.trackInfoArtist);
                artistTextView.setVisibility(View.VISIBLE);
              }
            } else {
              if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.GONE);
              }
              if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
              }
              if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
              }
            }
            View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
              if (albumHeadingView != null) {
                albumHeadingView.setVisibility(View.VISIBLE);
              }
              if (albumLineView != null) {
                albumLineView.setVisibility(View.VISIBLE);
              }
              if (albumTextView != null) {
                albumTextView.setText(this.trackInfoAlbum);
                albumTextView.setVisibility(View.VISIBLE);
              }
            } else {
              if (albumHeadingView != null) {
                albumHeadingView.setVisibility(View.GONE);
              }
              if (albumLineView != null) {
                albumLineView.setVisibility(View.GONE);
              }
              if (albumTextView != null) {
                albumTextView.setVisibility(View.GONE);
              }
            }
            View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
              if (yearHeadingView != null) {
                yearHeadingView.setVisibility(View.VISIBLE);
              }
              if (yearLineView != null) {
                yearLineView.setVisibility(View.VISIBLE);
              }
              if (yearTextView != null) {
                yearTextView.setText(this.trackInfoYear);
                yearTextView.setVisibility(View.VISIBLE);
              }
            } else {
              if (yearHeadingView != null) {
                yearHeadingView.setVisibility(View.GONE);
              }
              if (yearLineView != null) {
                yearLineView.setVisibility(View.GONE);
              }
              if (yearTextView != null) {
                yearTextView.setVisibility(View.GONE);
              }
            }
            View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
              if (shoutcastHeadingView != null) {
                shoutcastHeadingView.setVisibility(View.VISIBLE);
              }
              if (shoutcastLineView != null) {
                shoutcastLineView.setVisibility(View.VISIBLE);
              }
              if (shoutcastTextView != null) {
                shoutcastTextView.setText(this.trackInfoShoutcast);
                shoutcastTextView.setVisibility(View.VISIBLE);
              }
            } else {
              if (shoutcastHeadingView != null) {
                shoutcastHeadingView.setVisibility(View.GONE);
              }
              if (shoutcastLineView != null) {
                shoutcastLineView.setVisibility(View.GONE);
              }
              if (shoutcastTextView != null) {
                shoutcastTextView.setVisibility(View.GONE);
              }
            }
            View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
              if (descriptionHeadingView != null) {
                descriptionHeadingView.setVisibility(View.VISIBLE);
              }
              if (descriptionLineView != null) {
                descriptionLineView.setVisibility(View.VISIBLE);
              }
              if (descriptionTextView != null) {
                descriptionTextView.setText(this.trackInfoDescription);
                descriptionTextView.setVisibility(View.VISIBLE);

                // Scrolling is posted so it runs after the dialog is laid out; before layout the
                // scroll view has no content height to scroll into. The offset is restored only
                // when a description is shown.
                final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                  scrollView.post(new Runnable()
                  {
                    public final void run() {
                      scrollView.scrollTo(0, Audio34193.this.trackInfoScrollY);
                    }
                  });
              }
            }
            else {
              if (descriptionHeadingView != null) {
                descriptionHeadingView.setVisibility(View.GONE);
              }
              if (descriptionLineView != null) {
                descriptionLineView.setVisibility(View.GONE);
              }
              if (descriptionTextView != null) {
                descriptionTextView.setVisibility(View.GONE);
              }
            }
          }
        }
        else if (id == 3) {
          // Picks a loader by track type. Live streams with a uri other than the last bad one get
          // a MetadataFetchTask; a stream whose uri was marked bad shows basic info at once.
          // Assets are read from an asset file descriptor, and every other track uses
          // RemoteInfoTask.
          if (this.pendingItem != null) {
            AudioItem audioItem = this.pendingItem;
            AudioItem.TrackType linkStatus = audioItem.type;
            if (linkStatus.isLiveStream())
            {
              boolean isNewHtml = isNewHtml(audioItem.uri);
              if (isNewHtml) {
                this.pendingItem = audioItem;
                TrackInfoLoader.ResultListener listener = new Audio34193TrackDownloadListener(this, audioItem);
                MetadataFetchTask mft = new MetadataFetchTask(listener);
                this.trackInfoTask = mft;
                mft.execute(new String[] { audioItem.uri });
              } else {
                showTrackInfo(audioItem, ShoutcastMetadata.empty());
              }
            } else {
              this.pendingItem = audioItem;

              MetadataCallback listener = new Audio34193TrackInfoCallback(this, audioItem);
              if (audioItem.isAsset())
              {
                AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                this.trackInfoTask = assetInfoTask;
                try {
                  String filename = audioItem.uri;

                  // Asset paths are prefixed with the playlist folder when it is non-empty.
                  // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                  String assetFolder = this.playlist != null ? this.playlist.folder : null;
                  if ((assetFolder != null) && (!"".equals(assetFolder))) {
                    filename = assetFolder + "/" + filename;
                  }
                  AssetFileDescriptor afd = getAssets().openFd(filename);
                  assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                } catch (IOException e) {
                  e.printStackTrace();
                  this.trackInfoTask = null;
                  this.pendingItem = null;
                  if (this.handler != null)
                    this.handler.post(new Runnable() {
                      public final void run() {
                        Audio34193.this.showTrackInfo(audioItem, ShoutcastMetadata.empty());
                      }
                    });
                }
              }
              else {
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] { audioItem.uri });
              }
            }
          }
          else {
            // With no pending item, for example after it was cleared by a cancel, a failure task
            // is posted and the case is recorded in analytics.
            if (this.handler != null)
              this.handler.post(new Audio34193TrackInfoFailedTask(this));
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
          }
        }
      }

      /**
       * Request code 50 returns from the system write-settings screen. The permission is checked
       * again; when granted and a request is pending, the storage step follows, otherwise the
       * pending request is dropped.
       */
      protected void onActivityResult(int requestCode, int resultCode, Intent data)
      {
        switch (requestCode) {
        case 50:
          boolean granted = canWriteSettings();
          if (granted) {
            if ((this.pendingRequestType != -1) && 
              (this.pendingRequestTrack != -1))
              requestStoragePermission(this.pendingRequestType, this.pendingRequestTrack);
          }
          else
          {
            this.pendingRequestType = -1;
            this.pendingRequestTrack = -1;
          }
        }

        super.onActivityResult(requestCode, resultCode, data);
      }

      /**
       * Reports telephony as present when no TelephonyManager is available; otherwise it checks
       * that the phone type is not PHONE_TYPE_NONE.
       */
      private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhoneService = true;
        if (manager != null) {
          hasPhoneService = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhoneService;
      }

      /**
       * Checks in order: external storage mounted, playlist present, valid index, not a live
       * stream, and, for ringtones only, telephony present. Each failure shows a toast naming the
       * sound type. When all checks pass, SetRingtoneService gets the item, the playlist folder
       * and the type, and reports back through the RINGTONE_SET and ERROR broadcasts.
       */
      private void setTrackAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
          if (this.playlist != null) {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(trackIndex)) {
              audioItem = this.playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
              AudioItem.TrackType linkStatus = audioItem.type;
              if (linkStatus.isLiveStream())
              {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
              }
              else
              {
                boolean hasPhoneService = hasPhoneService();
                if ((!hasPhoneService) && (type == RingtoneManager.TYPE_RINGTONE)) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);

                  intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                  intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);

                  intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(intent);
                }
              } } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
        }
      }

      /**
       * Maps the three RingtoneManager types to their display names. Any other type throws
       * IllegalArgumentException; every call here passes one of the three.
       */
      private String getSoundTypeName(int type)
      {
        String result = null;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
          result = getString(R.string.ringtone);
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          result = getString(R.string.notification_sound);
          break;
        case RingtoneManager.TYPE_ALARM:
          result = getString(R.string.alarm_sound);
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
      }

      /**
       * Puts the title and any of artist, album and year in parentheses, joined by ", ". Example:
       * title "T", artist "A", no album, year "Y" gives "T (A, Y)". A remote track's uri follows
       * after a space; a track without a title falls back to its uri alone. The result is then
       * wrapped in the listening_to format.
       */
      private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
          String trackTitle = audioItem.title;
          if ((trackTitle != null) && (trackTitle.length() > 0)) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            if ((hasArtist) || (hasAlbum) || (hasYear)) {
              String trackTitleLine = trackTitle + " (";
              if (hasArtist) {
                trackTitleLine = trackTitleLine + artist;
                if (hasAlbum) {
                  trackTitleLine = trackTitleLine + ", " + album;
                }
                if (hasYear)
                  trackTitleLine = trackTitleLine + ", " + year;
              }
              else if (hasAlbum) {
                trackTitleLine = trackTitleLine + album;
                if (hasYear)
                  trackTitleLine = trackTitleLine + ", " + year;
              }
              else if (hasYear) {
                trackTitleLine = trackTitleLine + year;
              }
              trackTitleLine = trackTitleLine + ")";
              trackTitle = trackTitleLine;
            }
            String url = audioItem.uri;
            if (audioItem.isRemote())
            {
              if (trackTitle.length() > 0) {
                trackTitle = trackTitle + " ";
              }
              trackTitle = trackTitle + url;
            }
            shareText = trackTitle;
          } else {
            String url = audioItem.uri;

            if ((url != null) && (url.length() > 0))
              shareText = audioItem.uri;
          }
        }
        shareText = getString(R.string.listening_to, new Object[] { shareText });
        return shareText;
      }

      /**
       * Handles the control bar. Play starts the playlist's current index, or 0 without a
       * playlist. Pause and stop go to the service. Previous and next go to the service when it is
       * on this list, and otherwise only move the local index and redraw.
       */
      public void onClick(View view) {
        if (view != null) {
          int id = view.getId();
          if (id == R.id.play) {
            if (this.audioService != null) {
              // The service is given this playlist before the play intent, so the index in the
              // intent refers to this list.
              this.audioService.setPlaylist(this.playlist);
              this.audioService.startPosition = 0;

              Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

              intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);

              intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

              startService(intent);
              Audio34193.getEventName();
              getString(R.string.Audio34193_activity_title);
              Analytics.trackEvent("Audio", "Play", "Audio34193");
            }
          } else {
            if (id == R.id.pause) {
              if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

                startService(intent);
              }
              return;
            }
            if (id == R.id.stop) {
              if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

                startService(intent);
              }
              return;
            }if (id == R.id.prev) {
              // When the service is on another list, prev only moves this list's index, which
              // shows up in the redrawn rows; nothing starts playing.
              if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());

                startService(intent);
              } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter rva = this.recyclerView.getAdapter();
                if (rva != null)
                  rva.notifyDataSetChanged();
              }
              else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }

            }
            else if (id == R.id.next) {
              if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());

                startService(intent);
              }
              else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter rva = this.recyclerView.getAdapter();
                if (rva != null)
                  rva.notifyDataSetChanged();
              }
              else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
            } else if (id == R.id.indicator_shuffle) {
              // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
              // state.
              Playlist.ShuffleMode mode = getShuffleMode();
              if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
              }
              else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
              }

            }
            else if (id == R.id.indicator_repeat) {
              // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
              // for each step.
              Playlist.RepeatMode mode = getRepeatMode();
              switch (mode) {
              case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
              case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
              case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              }

              return;
            }
          }
        }
      }

      /**
       * Expands the refresh item's action view when the menu exists. Otherwise it sets
       * startProgressWhenReady so onCreateOptionsMenu expands it once the menu is built.
       */
      private void showRefreshAction()
      {
        if (this.refreshMenuItem != null) {
          MenuItemCompat.expandActionView(this.refreshMenuItem);
          this.startProgressWhenReady = false;
        } else {
          this.startProgressWhenReady = true;
        }
      }

      /**
       * Collapses the action view if present and clears any deferred request, so a menu built
       * later does not start progress.
       */
      private void hideRefreshAction()
      {
        if (this.refreshMenuItem != null) {
          MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
      }

      /**
       * Set when bindService is called and cleared in onStop. It keeps onStart from binding twice
       * while a connection is still pending.
       */
      private boolean bindRequested = false;
      private PlayerType playbackSource = PlayerType.STREAM;
      private AudioService audioService;
      /**
       * Connection to AudioService. On connect it stores the service and refreshes the controls,
       * then settles which playlist object both sides share and carries out any pending auto-play.
       */
      private ServiceConnection playerConnection = new ServiceConnection()
      {
        public final void onServiceConnected(ComponentName name, IBinder service) {
          ServiceBinder binder = (ServiceBinder)service;
          AudioService playerService = (AudioService)binder.serviceRef.get();
          Audio34193.this.audioService = playerService;
          Audio34193.this.serviceBound = true;
          Audio34193.this.refreshPlayerControls();

          // Restarts the blinking time display if the service is paused on this list.
          if ((Audio34193.this.audioService != null) && 
            (Audio34193.this.isPlayingCurrentPlaylist()) && (Audio34193.this.audioService.getState() == AudioService.PlaybackState.Paused) && 
            (Audio34193.this.blinkTimer != null)) {
            Audio34193.this.blinkTimer.start();
          }

          if ((Audio34193.this.playlist != null) && (Audio34193.this.audioService != null)) {
            Playlist currentPlaylist = Audio34193.this.audioService.getPlaylist();
            // A service with no playlist, or an empty one, is given this screen's list with a
            // start position of 0 and no auto-resume.
            if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
              Audio34193.this.audioService.setPlaylist(Audio34193.this.playlist);
              Audio34193.this.audioService.startPosition = 0;
              Audio34193.this.audioService.setAutoResume(false);
            } else if (Audio34193.this.playlist.isSameAs(currentPlaylist))
            {
              Playlist playlist = currentPlaylist;
              Audio34193.this.playlist = playlist;
              Audio34193.this.audioService.startPosition = 0;
              Audio34193.this.audioService.setAutoResume(false);
              PlaylistAdapter rva = (PlaylistAdapter)Audio34193.this.recyclerView.getAdapter();
              if (rva != null) {
                rva.setPlaylist(playlist);
              }
            }
            // Auto-play is consumed once, under the same idle-or-other-list condition as
            // refreshPlaylistView, and it also cancels a pending start from the first track.
            if (Audio34193.this.autoPlayTrack >= 0) {
              if (Audio34193.this.audioService.isStopped() ||
                  (Audio34193.this.audioService.isPaused() && !Audio34193.this.playlist.isSameAs(Audio34193.this.audioService.getPlaylist()))) {
                Audio34193.this.playTrack(Audio34193.this.autoPlayTrack);
              }
              Audio34193.this.autoPlayTrack = -1;
              Audio34193.this.startFromFirstTrack = false;
            } else if (Audio34193.this.startFromFirstTrack) {
              Audio34193.this.playTrack(0);
              Audio34193.this.startFromFirstTrack = false;
            }
          }
          Audio34193.this.updateShuffleIcon(Audio34193.this.getShuffleMode());
          Audio34193.this.updateRepeatIcon(Audio34193.this.getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        public final void onServiceDisconnected(ComponentName name) {
          Audio34193.this.serviceBound = false;
        }
      };

      /**
       * Set when progress was requested before the menu existed; onCreateOptionsMenu acts on it,
       * and it is saved with the instance state.
       */
      private boolean startProgressWhenReady;
      /**
       * True only for expandable playlists; it decides whether the refresh item stays in the menu.
       */
      private boolean needRefreshAction;
      private MenuItem refreshMenuItem;
      /**
       * Whether the list comes from the playlist manager rather than straight from resource
       * arrays; onRestart and onStop only do manager work when it is set.
       */
      private boolean playlistExpandable;
      private boolean cacheServiceBound;
      private AudioCacheService cacheService;
      /**
       * Connection to AudioCacheService. On connect it selects the shared cache file and merges in
       * this screen's cache file before starting a cache sync, so the sync sees the merged
       * entries.
       */
      private ServiceConnection cacheConnection = new ServiceConnection()
      {
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
          ServiceBinder binder = (ServiceBinder)service;
          Audio34193.this.cacheService = ((AudioCacheService)binder.serviceRef.get());
          Audio34193.this.cacheServiceBound = true;

          Audio34193.this.cacheService.selectCache("audio_cache.dat");

          Audio34193.this.cacheService.loadForMerge("Audio34193_cache.dat");
          startPlaylistCacheTask();
        }

        public final void onServiceDisconnected(ComponentName name)
        {
          // On disconnect, cacheService keeps its reference; only the bound flag and the listener
          // are cleared.
          Audio34193.this.cacheServiceBound = false;
          Audio34193.this.cacheListener = null;
        }
      };
      private TrackInfoLoader cacheListener;
      private int pendingRequestTrack = -1;

      /**
       * Starting colors used until applyThemeColors replaces them from the theme or the tint.
       */
      private int activeColor = -536870913;
      private int inactiveColor = -536870913;
      private boolean serviceBound = false;

      private SeekBar seekBar;
      private TextView currentTimeView;
      private TextView totalTimeView;
      private TextView trackTitleView;
      private ImageButton playButton;
      private ImageButton pauseButton;
      private Toast statusToast = null;
      private boolean ringtoneEnabled = false;
      private boolean notificationSoundEnabled = false;
      private boolean alarmSoundEnabled = false;

      private boolean shareEnabled = true;
      private boolean showShareAction = true;

      private SetRingtoneReceiver setRingtoneReceiver;

      private AudioServiceReceiver audioServiceReceiver;

      /**
       * Flips on every blink tick; the runnable shows the time view when it is true and hides it
       * when it is false.
       */
      private boolean blinkVisible = false;
      /**
       * Created on the main thread together with the activity, so runnables posted to it from
       * loader callbacks touch views on the main thread.
       */
      private final Handler handler = new Handler();
      /**
       * The timer's runnable alternates the current-time view between visible and invisible to
       * flag a paused track. stopTimeBlink makes the view visible again when blinking ends.
       */
      private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
      {
        public final void run() {
          if (Audio34193.this.currentTimeView != null) {
            if (Audio34193.this.blinkVisible) {
              Audio34193.this.currentTimeView.setVisibility(View.VISIBLE);
            } else {
              Audio34193.this.currentTimeView.setVisibility(View.INVISIBLE);
            }
            Audio34193.this.blinkVisible = (!Audio34193.this.blinkVisible);
          }
        }
      });

      private int displayRotation = -1;

      private CacheSyncTask syncTask;

      private int controlsBackgroundColor;

      private PlaylistManagerReceiver playlistManagerReceiver;

      /**
       * Track index from the launching intent that is waiting to be played, or -1.
       */
      private int autoPlayTrack = -1;

      /**
       * Updates the seek bar and time once per second while the service plays. It reschedules
       * itself only while isPlaying is true, so pausing or stopping ends the loop. A position of
       * -1 shows "0:00".
       */
      private Runnable progressUpdater = new Runnable()
      {
        public final void run() {
          if (Audio34193.this.audioService != null) {
            if (Audio34193.this.seekBar != null) {
              int progress = Audio34193.this.audioService.getCurrentPosition();
              if (progress != -1) {
                Audio34193.this.seekBar.setProgress(progress);
                Audio34193.this.setCurrentTime(TimeFormatter.format(progress));
              } else {
                Audio34193.this.seekBar.setProgress(progress);
                Audio34193.this.setCurrentTime("0:00");
              }
              if (Audio34193.this.audioService.isPlaying())
                Audio34193.this.seekBar.postDelayed(Audio34193.this.progressUpdater, 1000L);
            }
          }
        }
      };
      private String statusText;
      boolean showingTrackInfo;
      private Playlist playlist;
      /**
       * Uri of the last stream whose metadata could not be read; isNewHtml compares against it. It
       * is volatile so a value written on another thread is seen on the main thread.
       */
      volatile String lastBadHtml;
      /**
       * The running info loader, kept so cancelling dialog 3 or onDestroy can cancel it.
       */
      TrackInfoTask trackInfoTask;

      /**
       * Looks up the seek bar again on each call and does nothing if the layout has none. Controls
       * are live only when the service is bound and on this list; otherwise the bar is disabled
       * and reset, the buttons show play, the times read "0:00" and the title shows no_track.
       */
      private void refreshPlayerControls()
      {
        this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
        if (this.seekBar != null) {
          boolean showingCurrentPlaylist = isPlayingCurrentPlaylist();
          if ((this.audioService != null) && (showingCurrentPlaylist)) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
              this.seekBar.setMax(this.audioService.getDuration());
              // The now-playing text replaces the title only when no title view is cached yet or
              // the status is empty or no_track, so a text already set by a broadcast is kept.
              if ((this.trackTitleView == null) || (this.statusText == null) || 
                (this.statusText.equals(getString(R.string.no_track))))
              {
                String nowPlayingText = this.audioService.getNowPlayingText();
                setTrackTitle(nowPlayingText);
              }
              int seekPos = this.audioService.getCurrentPosition();
              if (seekPos != -1) {
                this.seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormatter.format(seekPos));
              } else {
                this.seekBar.setProgress(0);
                setCurrentTime("0:00");
              }
              int duration = this.audioService.getDuration();
              if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
              } else {
                setTotalTime("0:00");
              }
              // Starts the progress loop only while playing; the paused and stopped states leave
              // the bar where it is.
              if (this.audioService.isPlaying())
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
            else {
              this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
              public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only when the service plays this list. The time label
                // still follows the thumb.
                if ((fromUser) && (Audio34193.this.audioService != null)) {
                  if (Audio34193.this.isPlayingCurrentPlaylist()) {
                    Audio34193.this.audioService.seekTo(progress);
                  }
                  Audio34193.this.setCurrentTime(TimeFormatter.format(progress));
                }
              }

              public void onStartTrackingTouch(SeekBar seekBar)
              {
              }

              public void onStopTrackingTouch(SeekBar seekBar)
              {
              }
            });
            updatePlayButtons(this.audioService.isPlaying());
          } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter rva = Audio34193.this.recyclerView.getAdapter();
            if (rva != null)
              rva.notifyDataSetChanged();
          }
        }
      }

      /**
       * Asks the playlist manager to load the saved list file if it is no older than
       * refreshInterval milliseconds. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
       * leads to an expansion.
       */
      private void loadPlaylist(long refreshInterval)
      {
        Intent loadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34193.PlaylistManager.action.LOAD", null, this, Audio34193_PlaylistManager.class);

        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34193_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshInterval);
        startService(loadIntent);
      }

      /**
       * The list goes through the manager's static slot before the SAVE intent is sent, because
       * the manager reads it from there.
       */
      private void savePlaylist() {
        Intent saveIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34193.PlaylistManager.action.SAVE", null, this, Audio34193_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34193_playlist.json");

        Audio34193_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(saveIntent);
      }

      /**
       * Pause shows, and play hides, only when the service plays and is on this list; in every
       * other case play shows.
       */
      private void updatePlayButtons(boolean playing) {
        boolean playingCurrent = playing;
        if (playingCurrent) {
          boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
          playingCurrent = (playing) && (playingCurrentPlaylist);
        }
        if (this.playButton == null) {
          this.playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (this.playButton != null)
          if (playingCurrent)
            this.playButton.setVisibility(View.GONE);
          else {
            this.playButton.setVisibility(View.VISIBLE);
          }
        if (this.pauseButton == null) {
          this.pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (this.pauseButton != null)
          if (playingCurrent)
            this.pauseButton.setVisibility(View.VISIBLE);
          else
            this.pauseButton.setVisibility(View.GONE);
      }

      /**
       * SHUFFLE only recolors the button and keeps its current drawable. SEQUENTIAL and any other
       * value reset the drawable and use the inactive color.
       */
      private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
      {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
          switch (shuffleMode) {
          case SEQUENTIAL:
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
          case SHUFFLE:
            shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
          default:
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          }
        }
      }

      /**
       * ALL_TRACKS uses the plain repeat icon in the active color; the later setColorFilter call
       * replaces the colorPrimary filter set just before it.
       */
      private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
      {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
          switch (repeatMode) {
          case OFF:
            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
          case ONE_TRACK:
            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
          case ALL_TRACKS:
            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

            repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
          default:
            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          }
        }
      }

      /**
       * One Toast is reused, so quick repeated taps replace its text instead of queueing several
       * toasts.
       */
      private void showStatusToast(String statusText) {
        if ((statusText != null) && (statusText.length() > 0)) {
          if (this.statusToast == null) {
            this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
          }
          if (this.statusToast != null) {
            this.statusToast.setText(statusText);
            this.statusToast.show();
          }
        }
      }

      /**
       * Looks up and caches the total-time view the first time it is needed; nothing happens if
       * the layout lacks it.
       */
      private void setTotalTime(String displayTime)
      {
        if (this.totalTimeView == null) {
          this.totalTimeView = ((TextView)findViewById(R.id.time_total));
        }
        if (this.totalTimeView != null)
          this.totalTimeView.setText(displayTime);
      }

      private void setCurrentTime(String displayTime)
      {
        if (this.currentTimeView == null) {
          this.currentTimeView = ((TextView)findViewById(R.id.time_current));
        }
        if (this.currentTimeView != null)
          this.currentTimeView.setText(displayTime);
      }

      /**
       * statusText is stored even when no title view exists; it is saved with the instance state
       * and compared against no_track elsewhere.
       */
      private void setTrackTitle(String title)
      {
        this.statusText = title;
        if (this.trackTitleView == null) {
          this.trackTitleView = ((TextView)findViewById(R.id.track_title));
        }
        if (this.trackTitleView != null)
          this.trackTitleView.setText(title);
      }

      /**
       * Stops blinking and forces the time view visible, since the timer may have stopped while it
       * was hidden.
       */
      private void stopTimeBlink()
      {
        if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
          this.blinkTimer.stop();
          this.currentTimeView.setVisibility(View.VISIBLE);
        }
      }

      // Hands the given playlist to the service, keeping the service's current track and state when both lists match.
      private void syncServicePlaylist(Playlist playlist)
      {
        if ((this.audioService != null) && (playlist != null)) {
          Playlist servicePlaylist = this.audioService.getPlaylist();
          if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service's list does not match this one but is the same playlist, the
            // service's current track is found in the new list. The service's index is trusted
            // only if its item is the service's current item; otherwise the item is searched, then
            // its uri. Example: the service's current track sitting at index 5 of the new list
            // moves the new list to 5.
            if (!servicePlaylist.matches(this.playlist)) {
              // A service playing an unrelated playlist is left alone.
              if (!servicePlaylist.isSameAs(playlist)) {
                return;
              }
              int currentTrack = servicePlaylist.getCurrentIndex();
              if ((currentTrack == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentTrack), this.audioService.getCurrentItem())))
              {
                AudioItem serviceItem = this.audioService.getCurrentItem();
                if (serviceItem != null) {
                  currentTrack = playlist.indexOf(serviceItem);
                  if (currentTrack == -1)
                    currentTrack = playlist.indexOfUri(serviceItem.uri);
                }
                else {
                  currentTrack = -1;
                }
              }
              if (playlist.isValidIndex(currentTrack)) {
                playlist.setCurrentIndex(currentTrack);
              }
            }
            // The new list takes over the service's playback state before it replaces the
            // service's list.
            playlist.playbackState = this.audioService.getState();
          }
          this.audioService.setPlaylist(playlist);
          this.audioService.startPosition = 0;
        }
      }

      /**
       * Receives the ringtone service's outcome broadcasts registered in onStart.
       */
      public class SetRingtoneReceiver extends BroadcastReceiver
      {
        public SetRingtoneReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
          String action = intent.getAction();
          if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
          {
          }
          else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action))
          {
          }
        }
      }

      /**
       * Updates controls from the service's broadcasts. Every broadcast is ignored unless the
       * service plays this screen's list, so another list's playback never changes this screen.
       */
      public class AudioServiceReceiver extends BroadcastReceiver
      {
        public AudioServiceReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
          String action = intent.getAction();
          if (!Audio34193.this.isPlayingCurrentPlaylist()) {
            return;
          }
          if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
            intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

            // valueOf throws on a missing or unknown state name, so the service must send a
            // PlaybackState constant name.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
            switch (playbackState) {
            // Preparing shows the new title, switches to the pause button and resets the time,
            // before the real position is known.
            case Preparing:
              if (Audio34193.this.audioService != null) {
                String nowPlayingText = Audio34193.this.audioService.getNowPlayingText();
                Audio34193.this.setTrackTitle(nowPlayingText);
              }
              Audio34193.this.updatePlayButtons(true);
              Audio34193.this.stopTimeBlink();
              if (Audio34193.this.seekBar != null)
                Audio34193.this.seekBar.setProgress(0);
              Audio34193.this.setCurrentTime("0:00");
              break;
            case Playing:
              Audio34193.this.refreshPlayerControls();
              Audio34193.this.updatePlayButtons(true);
              Audio34193.this.stopTimeBlink();
              break;
            // Paused keeps the position and starts the blinking time.
            case Paused:
              Audio34193.this.updatePlayButtons(false);
              if (Audio34193.this.blinkTimer != null)
                Audio34193.this.blinkTimer.start();
              break;
            // Stopped resets bar and time, and blanks the title unless it already reads no_track.
            case Stopped:
              if (Audio34193.this.seekBar == null) {
                Audio34193.this.seekBar = ((SeekBar)Audio34193.this.findViewById(R.id.seekbar));
              }
              if (Audio34193.this.seekBar != null) {
                Audio34193.this.seekBar.setProgress(0);
              }
              Audio34193.this.setCurrentTime("0:00");
              Audio34193.this.updatePlayButtons(false);
              Audio34193.this.stopTimeBlink();
              if ((Audio34193.this.statusText != null) && (!Audio34193.this.statusText.equals(Audio34193.this.getString(R.string.no_track))))
              {
                String nowPlayingText = "";
                Audio34193.this.setTrackTitle(nowPlayingText);
              }
              break;
            }

            // Row state follows playback, so the list is redrawn after every state change.
            RecyclerView.Adapter rva = Audio34193.this.recyclerView.getAdapter();
            if (rva != null)
              rva.notifyDataSetChanged();
          }
          else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
            if (Audio34193.this.seekBar != null) {
              int seekPos = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
              Audio34193.this.seekBar.setProgress(seekPos);
              Audio34193.this.setCurrentTime(TimeFormatter.format(seekPos));
            }
          }
          else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track. While stopped with a title other than no_track, the
            // incoming text is replaced by a blank, as in the Stopped branch.
            if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
              nowPlayingText = Audio34193.this.getString(R.string.no_track);
            } else if ((Audio34193.this.audioService != null) && (Audio34193.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio34193.this.statusText != null) && (!Audio34193.this.statusText.equals(Audio34193.this.getString(R.string.no_track))))
            {
              nowPlayingText = "";
            }
            Audio34193.this.setTrackTitle(nowPlayingText);
          } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action))
          {
          }
          else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
            if (nowPlayingText != null) {
              Audio34193.this.setTrackTitle(nowPlayingText);
            }
          }
        }
      }

      /**
       * Applies the playlist manager's results. A loaded or expanded list replaces this screen's
       * list, gets the stored repeat and shuffle modes back, and is synced to the service. A
       * missing saved list starts an expansion.
       */
      public class PlaylistManagerReceiver extends BroadcastReceiver
      {
        public PlaylistManagerReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
          String action = intent.getAction();

          if ("com.dalvitix.dev3.englishaudiobible.Audio34193.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
          {
            // Computed before the list is replaced. It is true only when the service is bound and
            // either has no list or isSameAs the old one, so only a service already on this
            // playlist is handed the new object.
            boolean playingSelectedPlaylist = !((Audio34193.this.audioService == null) || ((Audio34193.this.audioService.getPlaylist() != null) && (!Audio34193.this.audioService.getPlaylist().isSameAs(Audio34193.this.playlist))));

            Playlist.RepeatMode repeatMode = Audio34193.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio34193.this.getShuffleMode();

            Playlist currentPlaylist = Audio34193_PlaylistManager.getLoadedPlaylist();
            if (currentPlaylist != null) {
              Audio34193.this.playlist = currentPlaylist;
              Audio34193.this.playlist.repeatMode = repeatMode;
              Audio34193.this.playlist.shuffleMode = shuffleMode;

              Audio34193.this.syncServicePlaylist(Audio34193.this.playlist);
              Audio34193.this.refreshPlaylistView();
              Audio34193.this.updateShuffleIcon(Audio34193.this.getShuffleMode());
              Audio34193.this.updateRepeatIcon(Audio34193.this.getRepeatMode());

              // A freshly loaded list is saved back at once through savePlaylist.
              Audio34193.this.savePlaylist();
              if (playingSelectedPlaylist) {
                Audio34193.this.audioService.setPlaylist(Audio34193.this.playlist);
                Audio34193.this.audioService.startPosition = 0;
              }
              Audio34193.this.refreshPlayerControls();
              if ((Audio34193.this.audioService != null) && (Audio34193.this.isPlayingCurrentPlaylist()) && (Audio34193.this.audioService.getState() == AudioService.PlaybackState.Paused) && (Audio34193.this.blinkTimer != null)) {
                Audio34193.this.blinkTimer.start();
              }
            }
          }
          else if ("com.dalvitix.dev3.englishaudiobible.Audio34193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
          {
            // With no usable saved list, the list is built from the resource arrays instead.
            Audio34193.this.expandPlaylist();
          } else if ("com.dalvitix.dev3.englishaudiobible.Audio34193.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
          {
            boolean playingSelectedPlaylist = !((Audio34193.this.audioService == null) || ((Audio34193.this.audioService.getPlaylist() != null) && (!Audio34193.this.audioService.getPlaylist().isSameAs(Audio34193.this.playlist))));

            Playlist.RepeatMode repeatMode = Audio34193.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio34193.this.getShuffleMode();
            Playlist currentPlaylist = Audio34193_PlaylistManager.getLoadedPlaylist();
            if (currentPlaylist != null) {
              Audio34193.this.playlist = currentPlaylist;
              Audio34193.this.playlist.repeatMode = repeatMode;
              Audio34193.this.playlist.shuffleMode = shuffleMode;

              Audio34193.this.syncServicePlaylist(Audio34193.this.playlist);
              Audio34193.this.refreshPlaylistView();
              Audio34193.this.updateShuffleIcon(Audio34193.this.getShuffleMode());
              Audio34193.this.updateRepeatIcon(Audio34193.this.getRepeatMode());

              // The expanded list is not saved here because the EXPAND request already asks the
              // manager to save after expanding; the progress action is hidden either way.
              if (playingSelectedPlaylist) {
                Audio34193.this.audioService.setPlaylist(Audio34193.this.playlist);
                Audio34193.this.audioService.startPosition = 0;
              }
            }
            Audio34193.this.hideRefreshAction();
          }
          else if ("com.dalvitix.dev3.englishaudiobible.Audio34193.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
          }
          else if ("com.dalvitix.dev3.englishaudiobible.Audio34193.PlaylistManager.broadcast.ERROR".equals(action))
          {
            // Only an expansion error hides the progress action; saving and loading errors leave
            // the screen unchanged.
            String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
            if (status != null) {
              PlaylistStatus status_enum = PlaylistStatus.valueOf(status);
              switch (status_enum) {
              case ERROR_EXPANDING:
                Audio34193.this.hideRefreshAction();
                break;
              case ERROR_SAVING:
                break;
              case ERROR_LOADING:
              }
            }
          }
        }
      }

      public class AudioCacheServiceReceiver extends BroadcastReceiver
      {
        public AudioCacheServiceReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
        }
      }

      /**
       * Background pass that brings each track's cache entry in line with the files on disk and
       * with the service's playback. It reads the playlist, cache service and audio service
       * through owner. It reports whether any entry changed, so onPostExecute redraws the list
       * only when needed.
       */
      final class CacheSyncTask extends AsyncTask
      {
        Audio34193 owner;

        CacheSyncTask()
        {
        }

        protected final void onCancelled()
        {
        }

        protected final Object doInBackground(Object[] voids)
        {
          boolean changed = false;
          if ((this.owner.playlist != null) && (this.owner.cacheService != null)) {
            // The file checks below count a cached file as present only when caching is enabled,
            // the entry has a file name and the file exists at the service's path.
            boolean useExternalStorage = CacheSettings.isCacheEnabled();

            boolean downloadQueuedTracks = CacheSettings.isAutoDownloadEnabled();

            if (this.owner.audioService != null) {
              boolean playingPlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
              AudioItem currentItem;
              // When the service is on another list, isCurrentItem is only ever used together with
              // playingPlaylist, which is false, so the placeholder item makes no track current.
              if (playingPlaylist) currentItem = this.owner.audioService.getCurrentItem(); else
                currentItem = AudioItem.empty();
              int trackCount = this.owner.playlist.size();
              for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                AudioItem audioItem = this.owner.playlist.getItem(i);
                if (audioItem != null) {
                  String trackUrl = audioItem.uri;
                  boolean isCurrentItem = audioItem.isSameAs(currentItem);
                  if (this.owner.cacheService.hasEntry(trackUrl)) {
                    CacheItem cacheItem = this.owner.cacheService.getItem(trackUrl);

                    // An entry marked cached whose file is missing, or whose caching is off, is
                    // marked as not in the cache.
                    if (cacheItem.cached) {
                      boolean usingExternalStorage = false;
                      if ((useExternalStorage) && 
                        (this.owner.cacheService != null) && 
                        (cacheItem.fileName != null) && 
                        (cacheItem.fileName.length() > 0)) {
                        String filePath = this.owner.cacheService.getPath(trackUrl);
                        File fileCheck = new File(filePath);
                        if (fileCheck.exists()) {
                          usingExternalStorage = true;
                        }
                      }

                      if (!usingExternalStorage) {
                        this.owner.cacheService.setInCache(trackUrl, false);
                        changed = true;
                      }
                    }
                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                      boolean usingExternalStorage = false;
                      if ((useExternalStorage) && 
                        (this.owner.cacheService != null) && 
                        (cacheItem.fileName != null) && 
                        (cacheItem.fileName.length() > 0)) {
                        String filePath = this.owner.cacheService.getPath(trackUrl);
                        File fileCheck = new File(filePath);
                        if (fileCheck.exists()) {
                          usingExternalStorage = true;
                        }
                      }

                      if (usingExternalStorage) {
                        this.owner.cacheService.setInCache(trackUrl, true);
                      } else {
                        this.owner.cacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                      }
                      changed = true;
                    }

                    CacheItem.CacheState cacheItemState = cacheItem.state;
                    // With auto-download on, queued tracks that are downloadable and not live
                    // streams are handed to the downloader during the sync.
                    if ((downloadQueuedTracks) && (cacheItemState == CacheItem.CacheState.QUEUED)) {
                      if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        this.owner.cacheService.download(audioItem.uri, false);
                      }
                    }
                    else if ((cacheItemState == CacheItem.CacheState.PLAYING) || (cacheItemState == CacheItem.CacheState.STREAMING))
                    {
                      // A PLAYING or STREAMING mark left on a track that is no longer the one
                      // playing from this list is reset to STOPPED.
                      if ((!playingPlaylist) || (!isCurrentItem))
                      {
                        this.owner.cacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
                        changed = true;
                      }
                    }

                  }

                  // The track the service is currently playing from this list is marked STREAMING
                  // or PLAYING from the service's state, or PAUSED when paused.
                  if ((playingPlaylist) && (isCurrentItem)) {
                    if (this.owner.audioService.isPlaying()) {
                      if (this.owner.audioService.isStreaming())
                        this.owner.cacheService.setState(trackUrl, CacheItem.CacheState.STREAMING);
                      else {
                        this.owner.cacheService.setState(trackUrl, CacheItem.CacheState.PLAYING);
                      }
                      changed = true;
                    }
                    else if (this.owner.audioService.isPaused()) {
                      this.owner.cacheService.setState(trackUrl, CacheItem.CacheState.PAUSED);
                      changed = true;
                    }
                  }
                }
              }
            }
            else {
              // Without a bound audio service only the file checks run; queued downloads and
              // playback marks are left as they are.
              int trackCount = this.owner.playlist.size();
              for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                AudioItem audioItem = this.owner.playlist.getItem(i);
                if (audioItem != null) {
                  String trackUrl = audioItem.uri;
                  if (this.owner.cacheService.hasEntry(trackUrl)) {
                    CacheItem cacheItem = this.owner.cacheService.getItem(trackUrl);

                    if (cacheItem.cached) {
                      boolean usingExternalStorage = false;
                      if ((useExternalStorage) && 
                        (this.owner.cacheService != null) && 
                        (cacheItem.fileName != null) && 
                        (cacheItem.fileName.length() > 0)) {
                        String filePath = this.owner.cacheService.getPath(trackUrl);
                        File fileCheck = new File(filePath);
                        if (fileCheck.exists()) {
                          usingExternalStorage = true;
                        }
                      }

                      if (!usingExternalStorage) {
                        this.owner.cacheService.setInCache(trackUrl, false);
                        changed = true;
                      }
                    }
                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                      boolean usingExternalStorage = false;
                      if ((useExternalStorage) && 
                        (this.owner.cacheService != null) && 
                        (cacheItem.fileName != null) && 
                        (cacheItem.fileName.length() > 0)) {
                        String filePath = this.owner.cacheService.getPath(trackUrl);
                        File fileCheck = new File(filePath);
                        if (fileCheck.exists()) {
                          usingExternalStorage = true;
                        }
                      }

                      if (usingExternalStorage) {
                        this.owner.cacheService.setInCache(trackUrl, true);
                      } else {
                        this.owner.cacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                      }
                      changed = true;
                    }
                  }
                }
              }
            }
          }
          else if (this.owner.playlist != null) {
            AudioCacheService cacheService = this.owner.cacheService;
          }

          // The change flag is boxed because the raw AsyncTask passes its result as an Object.
          return new Boolean(changed);
        }

        /**
         * Skips the redraw if the task was cancelled, for example by a newer sync or onStop, or if
         * nothing changed.
         */
        protected final void onPostExecute(Object result)
        {
          boolean changed = ((Boolean)result).booleanValue();
          if ((!isCancelled()) && 
            (changed) && (this.owner.recyclerView != null)) {
            RecyclerView.Adapter rva = this.owner.recyclerView.getAdapter();
            if (rva != null)
              rva.notifyDataSetChanged();
          }
        }
      }
    }
