/*
 * Shows one podcast's tracks in a list and drives playback, downloads, sharing and track-info
 * lookups for them. The playlist is either built at once from resource arrays or, when expandable,
 * loaded or expanded by Podcast35117_PlaylistManager, which reports back through local broadcasts
 * to PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers four
 * local receivers, and onStop saves the playlist and undoes each binding and registration in turn.
 * The playlist, audioService and audioCacheService fields are shared by the receivers, the service
 * connections, the menus and the background CacheUpdateTask, so most methods check each of them
 * for null before use. Track info appears through two managed dialogs, and system-setting sounds
 * go through a chain of permission requests that is carried by pendingRequestType and
 * pendingItemIndex.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * The activity acts as its own click, track-click, track-menu and context-menu listener, so
 * PlaylistAdapter and ContextMenuHelper call back into this one object. In each case the menu item
 * id is a track index and the group id selects the action.
 */
public class Podcast35117 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
  protected RecyclerView recyclerView = null;
  protected LinearLayoutManager layoutManager = null;
  private MenuItem refreshItem = null;
  
  /**
   * Static and false, so the download-and-play and download-only entries in
   * onCreateTrackContextMenu are built only when this is set to true.
   */
  private static boolean cacheMenuEnabled = false;
  
  /**
   * shareEnabled gates the Share entry of the track menu and its handler. The three flags below
   * gate the ringtone, notification-sound and alarm-sound handlers in onContextItemSelected.
   */
  private boolean shareEnabled = true;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  /**
   * When true, onCreateOptionsMenu pins the share item to the action bar with its icon; when
   * false, the share item is removed from the menu.
   */
  private boolean showShareAction = true;

  private AudioService audioService = null;
  private TextView titleView = null;
  private SeekBar seekBar = null;
  private TextView currentTimeView = null;
  
  private int lastProgress = -536870913;
  private int lastDuration = -536870913;
  /**
   * True while the track-info dialog is meant to be visible. It is saved and restored across
   * recreation, set by showTrackInfo, and cleared by either dialog button or by cancelling. In
   * onCreate it also forces an immediate playlist reload.
   */
  boolean showingTrackInfo = false;
  private TrackInfoLoader adapter = null;
  /**
   * Whether the playlist comes from PlaylistManager (expandable) rather than being built directly
   * from resources. It is saved in the instance state so that a recreated activity skips the check
   * while a load is still running.
   */
  private boolean playlistExpandable = false;
  
  /**
   * Holds the group id (GROUP_SET_RINGTONE, GROUP_SET_NOTIFICATION_SOUND or GROUP_SET_ALARM_SOUND)
   * of a sound request that is waiting for a permission. The value -1 means no request is pending.
   */
  private int pendingRequestType = -1;
  
  /**
   * Track index that belongs to pendingRequestType. It is -1 when nothing is pending, and every
   * denial, cancel or result path puts both fields back to -1 together.
   */
  private int pendingItemIndex = -1;
  
  /**
   * The list shown on screen. It is replaced by the instance the service or PlaylistManager holds
   * when they describe the same playlist, so that the current index and playback state are shared.
   */
  private Playlist playlist = null;
  
  /**
   * Re-read from PodcastPreferences on every onStart, so a change made on the preferences screen
   * takes effect when the user returns.
   */
  private PlayerType playerMode = PlayerType.STREAM;
  
  /**
   * One Toast is reused by setRepeatMode, so repeated taps on the repeat indicator replace the
   * text instead of stacking new toasts.
   */
  private Toast toast = null;
  
  private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
  
  /**
   * Asks for track 0 to start once both the playlist and the service are available. It is
   * consumed, and cleared, by onServiceConnected or by refreshList, whichever runs with the
   * service connected.
   */
  private boolean playFirstOnConnect = false;
  
  /**
   * Keeps the refresh menu item; onCreateOptionsMenu removes it when this is false. It is true for
   * expandable playlists.
   */
  private boolean needRefresh = false;
  /**
   * Records that the refresh spinner was requested before the menu item existed.
   * onCreateOptionsMenu replays the request once the item is found.
   */
  private boolean refreshPending = false;
  
  /**
   * Track index passed in the AutoPlayTrack extra, or -1. It is played once, after both the
   * playlist and the service are present, and then reset to -1.
   */
  private int autoPlayIndex = -1;

  private int themeColor;

  @Override
  protected final boolean isHelperEnabled()
  {
    return helper.isEnabled(this, "none");
  }

  @Override
  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Podcast35117_activity_title);
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Restores dialog, status and refresh state first, then gets the playlist: either by asking
   * PlaylistManager asynchronously or by building it now from resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
    setActivityTitle(R.string.Podcast35117_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Set when a saved pending track-info item was restored. Like showingTrackInfo, it makes the
    // saved playlist be reloaded with no age allowance instead of 24 hours.
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) { gettingTrackInfo = true; }
        
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      statusText = savedInstanceState.getString("StatusText");
      // The restored status text is put back into the title view at once, so an earlier error
      // message stays on screen after rotation.
      if (statusText != null)
      {
        showStatusText(statusText);
      }
      
      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null)
    {
      autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    playFirstOnConnect = false;
    // If the manager is already loading or expanding, no new request is made here; the result will
    // come to PlaylistManagerReceiver once onStart registers it.
    boolean playlistLoading = Podcast35117_PlaylistManager.isLoadingOrExpanding(Podcast35117.this);
    if (!playlistLoading)
    {
      playlistExpandable = Playlist.isExpandable(Podcast35117.this,
          R.array.Podcast35117_track_types,
          R.array.Podcast35117_track_files);
      if (playlistExpandable)
      {
        needRefresh = true;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms. This is sent as the MAX_AGE_MILLISECS extra of the
        // LOAD request. It drops to 0 when track info is being shown or fetched.
        long MINIMUM_SAVED_PLAYLIST_AGE = (!showingTrackInfo && !gettingTrackInfo)
            ? (24 * 60 * 60 * 1000) /* 24 hours */ : 0 /* invalidate now */ ;
        loadPlaylist(MINIMUM_SAVED_PLAYLIST_AGE);
      }
      else
      {
        // For a non-expandable playlist the tracks are read straight from the four parallel
        // resource arrays, with manual loading, the current play order and repeat off. Episode
        // taps open Podcast35117_Episode.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast35117/podcast_playlist_254216_214224_35117";
        expander = expander.addTracks(this,
            R.array.Podcast35117_track_files,
            R.array.Podcast35117_track_titles,
            R.array.Podcast35117_track_descriptions,
            R.array.Podcast35117_track_types);
        expander.loadMode = Playlist.LoadMode.MANUAL;
        expander.shuffleMode = currentPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = Podcast35117_Episode.class.getName();
        playlist = expander.build();
        refreshList();
      }
    }
    else
    {
      // After a fresh launch, with no saved state, the expandable check is done here so the
      // refresh item appears while the earlier load is still running. After recreation the value
      // restored from the bundle is kept.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(Podcast35117.this,
            R.array.Podcast35117_track_types,
            R.array.Podcast35117_track_files);
        needRefresh = playlistExpandable;
      }
      // Only an expansion, not a plain load, shows the refresh spinner. The request is queued in
      // refreshPending until the menu exists.
      if (Podcast35117_PlaylistManager.isExpanding(this))
      {
        showRefreshAction();
      }
    }

    // Makes the hardware volume keys control music volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);
    
    // The rotation at creation time is kept in displayRotation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }
  }

  /**
   * Binds the services and registers the receivers. Each step is guarded by its own flag or null
   * check, so a second onStart without an onStop in between does not bind or register twice.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerMode = PodcastPreferences.getDefaultPlayMode(this);

    // serviceBindRequested covers the gap between bindService and onServiceConnected, so no second
    // binding is made while the first is still pending.
    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;
      Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START",
          null, this,
          AudioService.class);
      // The same player type value, 2, is written into the service's playerType field everywhere
      // in this class. The start intent carries it too.
      intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE",
          2);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }
    
    // If the cache service is already bound (for example after onRestart), only the cache files
    // are selected and merged again. Their LOADED broadcast then triggers a cache update.
    if (!cacheBound && !cacheBindRequested)
    {
      cacheBindRequested = true;
      Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START",
          null, getApplicationContext(),
          AudioCacheService.class);
      // calling startService makes it continue to run after unbindService
      startService(intent);
      // BIND_WAIVE_PRIORITY stops this binding from raising the cache service's process priority;
      // startService keeps the service alive on its own.
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
    }
    else if (cacheBound && audioCacheService != null)
    {
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadForMerge("Podcast35117_cache.dat");
    }

    // Each receiver is registered only when its field is null. onStop unregisters it and sets the
    // field back to null, so register and unregister calls stay paired.
    if (cacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.LOADED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null)
      {
        localBroadcastManager.registerReceiver(cacheReceiver, filter);
      }
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    
    // Listens for the results of the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
    // expandPlaylist and savePlaylist.
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Podcast35117.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast35117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast35117.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast35117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast35117.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
  }

  /**
   * Set in onCreate and used by onStart and onStop to register and unregister the four receivers.
   * It must be set before onStart runs.
   */
  private LocalBroadcastManager localBroadcastManager;
  
  /**
   * On return from the background, an expandable playlist is refreshed according to the manager's
   * status. EXPANDED asks for a new expansion, SAVED reloads with a 24-hour age allowance, and any
   * other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Podcast35117_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        long MINIMUM_SAVED_PLAYLIST_AGE = 24 * 60 * 60 * 1000; // 24 hours
        loadPlaylist(MINIMUM_SAVED_PLAYLIST_AGE);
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
   * Saves the list scroll position and the player state every time the screen loses focus, so
   * refreshList can scroll back later.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePosition();
    retainingConfig = false;
  }
  
  @Override
  public final void refreshAds() {
    super.refreshAds();
    
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);
  }

  /**
   * Tears down in a fixed order. First the playlist is saved, unless the manager is already saving
   * or expanding. Then the cache task is cancelled, the audio service is unbound, the cache save
   * is requested and the cache service unbound, the receivers are removed, and finally the cached
   * views are dropped.
   */
  @Override
  protected void onStop() {
    super.onStop();
    
    if (playlistExpandable)
    {
      if (!Podcast35117_PlaylistManager.isSavingOrExpanding(this))
      {
        savePlaylist();
      }
    }
    
    // The background task reads the activity's fields, so it is cancelled before the services it
    // uses are unbound.
    if (cacheUpdateTask != null)
    {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }
    
    if (serviceBound || serviceBindRequested)
    {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    // Runs before the unbind, while the reference is still valid: the cache is saved if it changed.
    AudioCacheService.requestSave(this, audioCacheService);
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      // audioCacheService is cleared only here. Code that runs between a cache disconnect and
      // onStop may still see the old reference.
      audioCacheService = null;
    }
    
    if (cacheReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    
    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropping these views makes showStatusText look them up again after the activity is shown
    // again.
    titleView = null;
    seekBar = null;
    
    // Collapses the refresh spinner. A new onCreateOptionsMenu can restore it only through
    // refreshPending, which this call resets.
    hideRefreshAction();
  }
  
  /**
   * Cancels any running track-info task and drops the pending item and the service reference
   * before the activity is destroyed.
   */
  @Override
  protected void onDestroy() {
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  private boolean retainingConfig = false;

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the instance is being retained across a configuration change. onPause resets it
    // to false.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys that onCreate reads back: the pending item, the dialog flag, every track-info
   * field, the refresh flags and the status text.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    
    if (pendingItem != null)
    {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The dialog's scroll offset is captured only while the dialog is showing. Otherwise the last
    // stored trackInfoScrollY is not saved under this key, and onCreate reads the default 0.
    if (showingTrackInfo)
    {
      if (trackInfoView != null)
      {
        View scrollview = trackInfoView.findViewById(R.id.scrollview);
        if (scrollview != null)
        {
          trackInfoScrollY = scrollview.getScrollY ();
          savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  /**
   * Sets an empty playlist shell (id, modes, activity class) as current in the manager. It then
   * asks the manager to fill it from the resource arrays and save it to the JSON file. The result
   * comes back as PLAYLIST_EXPANDED or as an ERROR with status ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Podcast35117.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Podcast35117_PlaylistManager.class); 
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Podcast35117/podcast_playlist_254216_214224_35117";
    expander.loadMode = Playlist.LoadMode.MANUAL;
    expander.shuffleMode = currentPlayOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.activityClassName = Podcast35117_Episode.class.getName();
    
    // The shell is published through the manager's static setter before startService, so the
    // EXPAND action finds it when it runs.
    Podcast35117_PlaylistManager.setCurrentPlaylist(expander.build());
    
    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
        R.array.Podcast35117_track_files);
    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Podcast35117_track_titles);
    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Podcast35117_track_descriptions);
    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Podcast35117_track_types);
    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", 
        "Podcast35117_playlist.json");
    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(serviceIntent);
    showRefreshAction();
  }
  
  /**
   * Connects the service to this playlist. When the service has no playlist, or an empty one, it
   * is given ours. When the service's playlist describes the same content, we take over its
   * instance. When it is playing some other playlist, the service is left alone.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected (ComponentName className, IBinder binder)
    {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || 0 == servicePlaylist.size())
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setAutoResume(true);
        }
        else if (playlist.isSameAs(servicePlaylist))
        {
          // Using the service's own Playlist object means that index and state changes made by the
          // service show up directly in the adapter.
          playlist = servicePlaylist;
          audioService.playerType = 2;
          audioService.setAutoResume(true);
          PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
          if (a != null)
          {
            a.setPlaylist(servicePlaylist);
          }
        }
        
        startCacheUpdate();
        
        // Automatic playback only starts when the service is stopped, or paused on another
        // playlist. This way a track already playing or paused from this list is not restarted.
        if (autoPlayIndex >= 0)
        {
          if (audioService.isStopped() ||
              (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
          {
            playItem(autoPlayIndex);
          }
          autoPlayIndex = -1;
          playFirstOnConnect = false;
        }
        else if (playFirstOnConnect)
        {
          playItem(0);
          playFirstOnConnect = false;
        }
      }
      
      // Rebuilds the options menu, since the go-to-current-track item depends on audioService.
      invalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  
  private AudioServiceReceiver audioServiceReceiver = null;
  private AudioCacheServiceReceiver cacheReceiver = null;
  private SetRingtoneReceiver ringtoneReceiver = null;
  private PlaylistManagerReceiver playlistReceiver = null;
  
  private boolean labelVisible = false;
  // toggles the current time label on and off
  private BlinkTimer labelBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        if (labelVisible)
        {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        labelVisible = !labelVisible;
      }
    }
  });

  // updates the seek bar and time label once a second while playing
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
          // A position of -1 shows "0:00" instead of formatting a negative time.
          if (position != -1)
          {
            seekBar.setProgress(position);
            showCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            showCurrentTime("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(Podcast35117.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Builds "podcast_event": "Podcast".toLowerCase() gives "podcast", and "_event" is appended.
   */
  private static String eventName()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("Podcast".toLowerCase());
    sb.append("_event");
    return sb.toString();
  }

  /**
   * Finds the time view on first use and keeps it. If the layout has no such view, the text is
   * dropped without error.
   */
  private void showCurrentTime(String time)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(time);
    }
  }

  /**
   * Each call starts a new task and overwrites cacheUpdateTask. onStop cancels only the task held
   * here, which is the most recent one.
   */
  private void startCacheUpdate()
  {
    cacheUpdateTask = new CacheUpdateTask();
    if (cacheUpdateTask != null)
    {
      cacheUpdateTask.execute(new Void[0]);
    }
  }

  // points the audio service at the given playlist, keeping its current track where possible
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        if (!servicePlaylist.matches(playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
          {
            return;
          }
          // The service's own index is trusted only if the item at that index is still the item it
          // is playing. Otherwise the playing item is looked up in the new list, first as the same
          // object and then by uri.
          int servicePosition = servicePlaylist.getCurrentIndex();
          if (servicePosition == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem()))
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              // Example: the service index is 3 but its current item now sits at position 5 of the
              // reloaded list. indexOf gives 5, and the new list is set to index 5. If neither
              // lookup finds the item, the index stays -1 and setCurrentIndex is skipped.
              servicePosition = newPlaylist.indexOf(item);
              if (servicePosition == -1)
              {
                servicePosition = newPlaylist.indexOfUri(item.uri);
              }
            }
            else
            {
              servicePosition = -1;
            }
          }
          if (newPlaylist.isValidIndex(servicePosition))
          {
            newPlaylist.setCurrentIndex(servicePosition);
          }
        }
        // The playback state is copied even when no index could be matched, so the list rows still
        // show whether the service is playing.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }
  
  /**
   * Receives the result of SetRingtoneService started by applyAudioAs. Both actions are matched,
   * and no UI change follows either one.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive (Context context, Intent intent)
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
   * Handles the PlaylistManager results for this podcast. LOADED and EXPANDED replace the shown
   * playlist and pass it to the service. NOT_LOADED falls back to an expansion, and an expansion
   * error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive (Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.dalvitix.dev3.englishaudiobible.Podcast35117.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Worked out before the playlist field is replaced, so it compares against the list that
        // was shown before. A service that has no playlist at all also counts as using this one.
        boolean serviceUsesThisPlaylist = (audioService != null)
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSameAs(playlist));
        
        // Repeat is forced to OFF and the order to currentPlayOrder(), whatever values the loaded
        // file held.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = currentPlayOrder();
        
        Playlist loadedPlaylist = Podcast35117_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
                
          syncServicePlaylist(playlist);
              
          refreshList();
          // Writing the loaded list back to disk at once keeps the saved file in step with the
          // modes that were just applied.
          savePlaylist();
          
          if (serviceUsesThisPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          
          invalidateOptionsMenu();
        }
      }
      else if ("com.dalvitix.dev3.englishaudiobible.Podcast35117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When the manager reports that no usable saved playlist was loaded, the tracks are
        // expanded from the resource arrays instead.
        expandPlaylist();
      }
      else if ("com.dalvitix.dev3.englishaudiobible.Podcast35117.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean serviceUsesThisPlaylist = (audioService != null)
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSameAs(playlist));
        
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = currentPlayOrder();
        
        Playlist loadedPlaylist = Podcast35117_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
                
          syncServicePlaylist(playlist);
          
          refreshList();
          
          if (serviceUsesThisPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          
          invalidateOptionsMenu();
        }
        
        hideRefreshAction();
      }
      else if ("com.dalvitix.dev3.englishaudiobible.Podcast35117.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        /* A playlist file has been saved. */
      }
      else if ("com.dalvitix.dev3.englishaudiobible.Podcast35117.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The STATUS extra must be the name of a PlaylistStatus constant, because Enum.valueOf
        // throws IllegalArgumentException for any other string.
        String statusMessage = intent.getStringExtra(
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
        if (statusMessage != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
          switch (status)
          {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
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

  /**
   * Reacts to AudioService broadcasts only while the service is playing this playlist, so events
   * from another podcast's list do not change this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive (Context context, Intent intent)
    {
      String action = intent.getAction();
      
      boolean serviceUsesThisPlaylist = isPlaylistActive();
      if (!serviceUsesThisPlaylist)
      {
        /* This is a different playlist from what the service is currently playing. */
        return;
      }
        
      if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
        
        // A state change can move the playing marker between rows, so the whole list is redrawn.
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null)
        {
          a.notifyDataSetChanged();
        }
      }
      else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action))
      {
        // The seek position from the broadcast moves the bar and the time label together. A
        // missing extra is read as 0.
        if (seekBar != null)
        {
          int seekPos = intent.getIntExtra(
              "com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          showCurrentTime(TimeFormatter.format(seekPos));
        }
      }
      else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
      }
      else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action))
      {
        // Playback errors go to the title view through showStatusText, so they are also saved
        // across recreation.
        String msg = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
        if (msg != null)
        {
          showStatusText(msg);
        }
      }
    }
  }
  
  /**
   * Keeps the list in step with cache events: status changes and completed cache loads redraw the
   * rows, a deleted file from this playlist raises a toast, and cache errors are shown as toasts.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive (Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null)
        {
          a.notifyDataSetChanged();
        }
      }
      else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED".equals(action))
      {
        String fromUrl = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0 &&
            playlist != null)
        {
          playlist.indexOfUri(fromUrl);
        }
      }
      else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        String fromUrl = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0 &&
            playlist != null)
        {
          playlist.indexOfUri(fromUrl);
        }
      }
      else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED".equals(action))
      {
        String fromUrl = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
        // The toast appears only when the deleted uri belongs to this playlist. The cache service
        // is shared with other screens.
        if (fromUrl != null && fromUrl.length() > 0 &&
            playlist != null &&
            playlist.indexOfUri(fromUrl) != -1)
        {
          Toast.makeText(Podcast35117.this,
              R.string.downloaded_file_deleted,
              Toast.LENGTH_LONG).show();
        }
      }
      else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.LOADED".equals(action))
      {
        // Only the shared cache file and this podcast's own cache file count. After either one
        // loads, the cache states are checked again and the rows are redrawn.
        String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILENAME");
        if (filename != null &&
            (filename.equals("audio_cache.dat") ||
             filename.equals("Podcast35117_cache.dat")))
        {
          startCacheUpdate();
          RecyclerView.Adapter a = recyclerView.getAdapter();
          if (a != null)
          {
            a.notifyDataSetChanged();
          }
        }
      }
      else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED".equals(action))
      {
      }
      else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR".equals(action))
      {
        String msg = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
        if (msg != null && msg.length() > 0)
        {
          Toast.makeText(Podcast35117.this, msg, Toast.LENGTH_LONG).show();
        }
      }
    }
  }
  
  @Override
  protected void onUserLeaveHint() {
  }
  
  /**
   * Track-info dialog texts. They are filled by showTrackInfo, displayed by onPrepareDialog and
   * saved in the instance state. An empty or null field hides its section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll of the track-info dialog. It is saved in onSaveInstanceState and applied again
   * after layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  
  /**
   * Last status or error message shown in the title. It is kept so that onCreate can show it again
   * after recreation.
   */
  private String statusText;
  private View trackInfoView = null;

  /**
   * Shows the current playlist and scrolls back to the position stored by savePosition. If the
   * service is already connected, it also performs any pending automatic playback. Without the
   * service the flags stay set for onServiceConnected.
   */
  private void refreshList() {
    if (recyclerView == null) { return; }

    if (recyclerView.getAdapter() == null)
    {
      // The activity is passed three times as the adapter's callbacks. The first adapter is
      // created here, and later calls only swap its playlist.
      recyclerView.setAdapter(new PlaylistAdapter(
          this, this, this,
          playlist,
          R.layout.podcast_list_row_podcast35117));
    }
    else
    {
      PlaylistAdapter ca = (PlaylistAdapter) recyclerView.getAdapter();
      if (ca != null)
      {
        ca.setPlaylist(playlist);
      }
    }
    
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null)
    {
      // "listIndex" is written by savePosition. The default 0 scrolls to the top on first use.
      int listIndex = settings.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    
    if (playlist != null)
    {
      if (audioService != null)
      {
        // Same rule as in onServiceConnected: play only if the service is stopped, or paused on
        // another playlist. In either case the request is used up.
        if (autoPlayIndex >= 0)
        {
          boolean serviceUsesThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
          boolean stopped = audioService.isStopped();
          
          if (stopped || (
              audioService.isPaused() && !serviceUsesThisPlaylist))
          {
            playItem(autoPlayIndex);
          }
          
          autoPlayIndex = -1;
        }
        else if (playFirstOnConnect)
        {
          boolean serviceUsesThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
          boolean stopped = audioService.isStopped();
          
          if (stopped || (
              audioService.isPaused() && !serviceUsesThisPlaylist))
          {
            playItem(0);
          }
        }
        
        // Cleared only on the path where the service is connected. Without it, the request stays
        // for onServiceConnected.
        playFirstOnConnect = false;
      }
    }
  }

  /**
   * Opens the episode screen for the tapped track after any interstitial ad. CLEAR_TOP reuses an
   * episode screen already in the back stack, and the playlist is handed over through the
   * manager's static holder.
   */
  @Override
  public final void onTrackClicked(int position)
  {
    if (position < 0) { return; }
    
    Intent player = new Intent(this, Podcast35117_Episode.class);
    player.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    player.putExtra("TRACK_INDEX", position);
    Podcast35117_PlaylistManager.setCurrentPlaylist(playlist);
    
    AdManager.showInterstitial(this, new StartActivityAction(this, player));
  }
  
  /**
   * Starts playback of one track. The item comes from the adapter, so nothing plays when the
   * adapter is missing or the position has no item. The service gets this playlist, a play intent
   * with the index, and the saved resume point when the cache service knows one.
   */
  private void playItem(int position)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(position);
    }
    
    PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = a == null
        ? null
        : a.getItem(position);
    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setAutoResume(true);
      
      Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
      
      // Example: the cache service stored progress 45000 for this uri, so SEEK_TO 45000 is sent. A
      // negative value means no stored progress and adds no extra. The rewind menu action sets it
      // to 0.
      if (audioCacheService != null)
      {
        int seekTo = audioCacheService.getProgress(item.uri);
        if (seekTo >= 0)
        {
          intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", seekTo);
        }
      }
      
      startService(intent);
      // Dropping the cached title view makes the next status message look it up again.
      titleView = null;
      // If the service is not bound yet, bind it with the same intent, so onServiceConnected runs
      // and fills audioService.
      if (!serviceBound)
      {
        serviceBindRequested = true;
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
    }
  }
  
  /**
   * Applies a repeat mode in three places: the running service, the shown playlist and the shared
   * preferences. A null or empty toastText shows no toast, which is how the options menu calls it.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    // The repeat mode is stored under the AudioActivity preferences file as the enum name.
    // commit writes it before returning.
    SharedPreferences settings = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0)
    {
      if (toastText != null && toastText.length() > 0)
      {
        if (toast == null)
        {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
          toast.setText(toastText);
          toast.show();
        }
      }
    }
  }
  
  /**
   * The result is always SEQUENTIAL: order is set to that constant before the null test, so the
   * fallbacks to the playlist or the service are never reached.
   */
  private Playlist.ShuffleMode currentPlayOrder() {
    Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
    if (order == null)
    {
      if (playlist != null)
      {
        order = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        order = audioService.getShuffleMode();
      }
      else
      {
        order = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return order;
  }
  
  /**
   * Stores the first fully visible row, with NO_POSITION (-1) becoming 0. It also stores the
   * playlist's playback state name and current index, and commit() writes them before returning.
   */
  private void savePosition ()
  {
    if (layoutManager != null)
    {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION)
      {
        position = 0;
      }
      
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null)
      {
        SharedPreferences.Editor editor = settings.edit();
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
   * Sets up the options menu: the share item is either pinned or removed, and the refresh item is
   * kept only when needRefresh is set. Keeping the refresh item reference lets a spinner request
   * that came before the menu existed take effect now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    
    if (showShareAction)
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

    // refreshItem is stored here and later used by showRefreshAction and hideRefreshAction. When
    // it is null, those methods only update refreshPending.
    if (needRefresh)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshPending)
      {
        showRefreshAction();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.createOptionsMenu(inflater, menu);
  }
  
  /**
   * Shows "go to current track" only when the service is playing this playlist and the playlist
   * has a current index other than -1.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
    if (gotoItem != null)
    {
      if (playlist == null || audioService == null)
      {
        gotoItem.setVisible(false);
      }
      else
      {
        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        int track = playlist.getCurrentIndex();
        gotoItem.setVisible(isCurrentPlaylist && track != -1);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Every item handled here returns true. Shuffle items, repeat items without a playlist, and
   * unknown items go to the superclass instead.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;
        
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        if (playlist == null || audioService == null)
        {
          Toast.makeText(this, R.string.no_current_track,
              Toast.LENGTH_LONG).show();
        }
        else
        {
          boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
          int track = playlist.getCurrentIndex();
          if (isCurrentPlaylist && track != -1)
          {
            Intent player = new Intent(this, Podcast35117_Episode.class);
            player.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            player.putExtra("TRACK_INDEX", track);
            Podcast35117_PlaylistManager.setCurrentPlaylist(playlist);
            startActivity(player);
          }
          else
          {
            Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();
          }
        }
        break;
      case R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        break;      
      case R.id.refresh:
        {
          // The scroll position is saved before expansion, so refreshList can return to the same
          // row once PLAYLIST_EXPANDED replaces the list.
          savePosition();
          expandPlaylist();
            Analytics.trackEvent("Podcast",
                "Refresh",
                "Podcast35117");
            String action = "Refresh";
            String label = null;
            String event = eventName();
            String page = getString(R.string.Podcast35117_activity_title);
            Analytics.trackEvent("Podcast",
                action, label);
        }
        break;      
      case R.id.shuffle_mode_on:
        handled = false;
        break;      
      case R.id.shuffle_mode_off:
        handled = false;
        break;      
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else
        {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else
        {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else
        {
          handled = false;
        }
        break;
      case R.id.share:
        {
          // Builds the share text from the service when it has a track: the "listening to" phrase
          // with the now-playing title, then a space and the item's uri. Otherwise it uses the
          // playlist's current item through describeItem. As a last resort it uses a label for
          // currentPosition.
          String who = "";
          if (audioService != null && audioService.hasTrack())
          {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 &&
                !title.equals(getString(R.string.no_track)))
            {
              who = getString(R.string.listening_to, title);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              if (who.length() > 0)
              {
                who += " ";
              }
              who += currentItem.uri;
            }
          }
          else if (playlist != null)
          {
            if ( playlist.getCurrentIndex() != -1)
            {
              who = describeItem(
                  playlist.getCurrentItem());
            }
          }
          
          if (who.length() == 0)
          {
            who = getString(R.string.listening_to, TrackLabels.getLabel(this, currentPosition));
          }
          
          Intent receiver = new Intent(Intent.ACTION_SEND);
          receiver.setType("text/plain");
          receiver.putExtra(Intent.EXTRA_TEXT, who);
          startActivity(receiver);
        }
        break;
      case R.id.stop:
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(),
              null, this, audioService.getClass()));
        }
        break;
      default:
        handled = false;
        break;
    }
    
    if (!handled)
    {
      handled = super.onOptionsItemSelected(item);
    }
    
    return handled;
  }
  
  /**
   * True only when the service is bound, a playlist is shown, and the service's playlist describes
   * the same content.
   */
  private boolean isPlaylistActive() 
  {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }
  
  /**
   * Formats an item for sharing as title (artist, album, date) uri, leaving out empty parts. With
   * no title it uses only the uri, or an empty label. The result always goes through the
   * "listening to" string resource.
   */
  private String describeItem(AudioItem item)
  {
    String label = "";
    
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String date = item.date;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasDate = date != null && date.length() > 0;
        
        // Example: title "Ep", artist "Ann", album "Vol", no date gives "Ep (Ann, Vol)". With only
        // a date set, it gives "Ep (" + formatted date + ")". The date is parsed by DateParser and
        // shown as an abbreviated date.
        if (hasArtist || hasAlbum || hasDate)
        {
          title += " (";
          
          if (hasArtist)
          {
            title += artist;
            if (hasAlbum)
            {
              title += ", " + album;
            }
            if (hasDate)
            {
              title += ", " + DateUtils.formatDateTime(this,
                  DateParser.parse(date).getTime(),
                  DateUtils.FORMAT_SHOW_DATE |
                  DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasAlbum)
          {
            title += album;
            
            if (hasDate)
            {
              title += ", " + DateUtils.formatDateTime(this,
                  DateParser.parse(date).getTime(),
                  DateUtils.FORMAT_SHOW_DATE |
                  DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasDate)
          {
            title += DateUtils.formatDateTime(this,
                DateParser.parse(date).getTime(),
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_ABBREV_ALL);
          }
          
          title += ")";
        }
        
        // Always true here, because the title is non-empty, so the uri is always separated from
        // the title by one space.
        if (title.length() > 0)
        {
          title += " ";
        }
        label = title + item.uri;
      }
      else
      {
        String url = item.uri;
        if (url != null && url.length() > 0)
        {
          label = item.uri;
        }
      }
    }
    
    return getString(R.string.listening_to, label);
  }

  
  // Handles the player control buttons
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      int id = v.getId();
      if (id == R.id.play)
      {
        // Play gives the service this playlist and starts at the playlist's current index. The
        // index is 0 only when there is no playlist.
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent intent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          int startPosition = 0;
          if (playlist != null)
          {
            startPosition = playlist.getCurrentIndex();
          }
          
          intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
              startPosition);
          intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE",
              2);
          startService(intent);
            String action = "Play";
            String label = "Podcast35117";
            String event = eventName();
            String page = getString(R.string.Podcast35117_activity_title);
            Analytics.trackEvent("Podcast",
                action,
                label);
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(),
              null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        // While the service plays this list, previous and next go to the service. Otherwise only
        // the local cursor moves and the list is redrawn, with nothing played.
        if (isPlaylistActive())
        {
          startService(new Intent(audioService.getPreviousAction(),
              null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter a = recyclerView.getAdapter();
          if (a != null)
          {
            a.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlaylistActive())
        {
          startService(new Intent(audioService.getNextAction(),
              null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter a = recyclerView.getAdapter();
          if (a != null)
          {
            a.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        if (currentPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          getString(R.string.audio_shuffle_is_on);
        }
        else
        {
          getString(R.string.audio_shuffle_is_off);
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Each tap moves the repeat mode one step through the cycle OFF to ONE_TRACK, ONE_TRACK to
        // ALL_TRACKS, ALL_TRACKS to OFF, and shows a toast. Without a playlist it starts from OFF.
        switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
        {
          case OFF:
            {
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
            }
            break;
          case ONE_TRACK:
            {
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
            }
            break;
          case ALL_TRACKS:
            {
              setRepeatMode(Playlist.RepeatMode.OFF,
                  getString(R.string.repeat_is_off));
            }
            break;
          default:
            break;
        }
      }
    }
  }
  
  /**
   * Expands the refresh item's action view as a progress sign. If the menu is not built yet, the
   * request is stored in refreshPending for onCreateOptionsMenu.
   */
  private void showRefreshAction()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.expandActionView(refreshItem);
      refreshPending = false;
    }
    else
    {
      refreshPending = true;
    }
  }
  
  /**
   * refreshPending is cleared even when there is no menu item, so a later onCreateOptionsMenu does
   * not bring back a spinner that is no longer wanted.
   */
  private void hideRefreshAction()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshPending = false;
  }
  
  /**
   * Asks PlaylistManager to load the saved JSON playlist, passing the age allowance in
   * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long minimum_age) {
    Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Podcast35117.PlaylistManager.action.LOAD", null,
        this, Podcast35117_PlaylistManager.class); 
    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
        "Podcast35117_playlist.json");
    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
        minimum_age);
    this.startService(serviceIntent);
  }
  
  /**
   * The playlist is published through the manager's static setter before the SAVE request starts,
   * so the service writes this activity's current list.
   */
  private void savePlaylist() {
    Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Podcast35117.PlaylistManager.action.SAVE", null,
        this, Podcast35117_PlaylistManager.class); 
    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
        "Podcast35117_playlist.json");
    Podcast35117_PlaylistManager.setCurrentPlaylist(playlist);
    this.startService(serviceIntent);
  }
  
  /**
   * Remembers the text for onSaveInstanceState and shows it in the title view. The view is found
   * lazily because onStop and playItem clear the cached reference.
   */
  private void showStatusText(String statusText)
  {
    this.statusText = statusText;
    if (titleView == null)
    {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null)
    {
      titleView.setText(statusText);
    }
  }
  
  /**
   * serviceBound and cacheBound become true in onServiceConnected. The matching ...BindRequested
   * flags are set when bindService is called, and onStop resets all four.
   */
  private boolean serviceBound = false;
  private boolean cacheBound;
  
  private boolean serviceBindRequested = false;
  private boolean cacheBindRequested;
  
  /**
   * Index passed to TrackLabels for the share fallback text. It starts at -1.
   */
  int currentPosition = -1;
  private int displayRotation = -1;
  private AudioCacheService audioCacheService;
  /**
   * On connection it selects the shared cache file and then merges this podcast's own file. If
   * this playlist is the one playing, auto-resume is turned on, and the cache states are checked
   * right away.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected (ComponentName className, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadForMerge("Podcast35117_cache.dat");
      
      if (audioService != null && playlist != null)
      {
        if (playlist.isSameAs(audioService.getPlaylist()))
        {
          audioService.setAutoResume(true);
        }
      }
      
      startCacheUpdate();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      // audioCacheService itself is cleared only in onStop.
      cacheBound = false;
      adapter = null;
    }
  };

  /**
   * Ids of the managed dialogs created by onCreateDialog and filled by onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS_GETTING_TRACK_INFO = 3;
  
  /**
   * Compared in hasNewMetadata and carried across recreation under the "LastBad7Html" key.
   */
  volatile String lastBadHtml;
  /**
   * pendingItem is the track whose info is being fetched. pendingTask is the running fetch. Both
   * are cleared when a result arrives, when the fetch is cancelled, or when it fails.
   */
  AudioItem pendingItem;
  TrackInfoTask pendingTask;
  
  /**
   * Created on the main thread with the activity, so anything posted through it runs on the UI
   * thread.
   */
  private final Handler handler = new Handler();
  
  /**
   * True when the value is non-null and differs from lastBadHtml. Callers pass the item's uri.
   */
  private boolean hasNewMetadata(String html) {
    return html != null && !html.equals(lastBadHtml);
  }
  
  /**
   * Fills the track-info fields and shows the dialog. The work is posted to the main thread
   * because results can come from a background task.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run() {
          removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
          // Identity comparison with ShoutcastMetadata.empty(): that shared instance, or null,
          // means no stream details, so the Shoutcast section stays empty and is hidden.
          if (metadata == null || metadata == ShoutcastMetadata.empty())
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          else
          {
            String nl = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
            {
              // Example: item title "Live" and song title "Song" give "Live", two line separators,
              // then "Song". An empty song title leaves only the item title.
              trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
            }
            else
            {
              trackInfoTitle = item.title;
            }
            // Status line, then current/unique listeners, peak, maximum and bitrate, each on its
            // own line. metadata.status 0 shows offline, and any other value shows online.
            trackInfoShoutcast = getString(metadata.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline)
                    + nl
                    + getString(R.string.metadata_current_listeners,
                        metadata.currentListeners, metadata.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
          }
          // Artist, album and year are always cleared here, so those dialog sections stay hidden
          // for info shown through this method.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          if (hasNewMetadata(item.uri))
          {
            Analytics.trackEvent("Podcast",
                "Show Track Info", "Valid 7.html");
          }
          else
          {
            Analytics.trackEvent("Podcast",
                "Show Track Info", "Invalid 7.html");
          }
        }
      });
    }
  }
  
  /**
   * Managed dialogs are created once for each id and then reused. Each time they are shown,
   * onPrepareDialog fills them again.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    final Dialog dialog;
    switch (id)
    {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this)
            .inflate(R.layout.audio_track_info, null);
        // Both the OK button and cancelling clear showingTrackInfo, so the dialog is not reopened
        // after the next recreation.
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialogInterface, int which)
              {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialogInterface)
              {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case DIALOG_PROGRESS_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the fetch and drops the pending item. showTrackInfo
        // will not run for it, because the result listener checks pendingItem.
        progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                if (pendingTask != null)
                {
                  pendingTask.cancel(true);
                  pendingTask = null;
                  pendingItem = null;
                  removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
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
   * Runs on every showDialog call, including the automatic re-show after recreation. The
   * track-info dialog gets its fields, and the progress dialog starts the fetch for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO)
    {
      // Every section below follows the same rule: its heading, divider and text are shown only
      // when the field is non-empty, and all three are set to GONE otherwise.
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleView = (TextView) trackInfoView.findViewById(
            R.id.title_text);
        if (titleView != null)
        {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
          {
            titleView.setText(trackInfoTitle);
          }
          else
          {
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView) trackInfoView.findViewById(
            R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistView != null)
          {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistView != null)
          {
            artistView.setVisibility(View.GONE);
          }
        }
        
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView) trackInfoView.findViewById(
            R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumView != null)
          {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumView != null)
          {
            albumView.setVisibility(View.GONE);
          }
        }
        
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView) trackInfoView.findViewById(
            R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearView != null)
          {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearView != null)
          {
            yearView.setVisibility(View.GONE);
          }
        }
        
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView) trackInfoView.findViewById(
            R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null)
          {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastView != null)
          {
            shoutcastView.setVisibility(View.GONE);
          }
        }
        
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView) trackInfoView.findViewById(
            R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null)
          {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);
            final ScrollView v = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
              // Posting the scroll waits until the description has been laid out. Scrolling right
              // away would be clamped to the old content height.
              v.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  v.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionView != null)
          {
            descriptionView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == DIALOG_PROGRESS_GETTING_TRACK_INFO)
    {
      // Chooses how to fetch info for the pending item. Live streams use a metadata fetch by uri,
      // or empty metadata if hasNewMetadata is false. Other tracks use an asset or remote task
      // with Podcast35117TrackInfoCallback.
      final AudioItem item = pendingItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          if (hasNewMetadata(item.uri))
          {
            pendingItem = item;
            MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackInfoLoader.ResultListener(){
                @Override
                public void onResult(
                    ShoutcastMetadata metadata) {
                  // A result counts only if its item is still the pending one. After cancelling,
                  // or after a newer request, pendingItem no longer matches and the result is
                  // dropped.
                  if (pendingItem == item)
                  {
                    showTrackInfo(item, metadata);
                  }
                }
                @Override
                public void onError(String url, int code) {
                }});
            pendingTask = metadataTask;
            metadataTask.execute(new String[]{item.uri});
          }
          else
          {
            showTrackInfo(item, ShoutcastMetadata.empty());
          }
        }
        else
        {
          pendingItem = item;
          MetadataCallback l = new Podcast35117TrackInfoCallback(this, item);
          if (item.isAsset())
          {
            AssetInfoTask assetTask = new AssetInfoTask(l);
            pendingTask = assetTask;
            try
            {
              // Assets sit under the playlist's folder when one is set. Example: folder "audio"
              // and uri "a.mp3" open "audio/a.mp3". With a null or empty folder the uri is used as
              // is.
              String path = item.uri;
              String folder = this.playlist.folder;
              if (folder != null && !"".equals(folder))
              {
                path = folder + "/" + path;
              }
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            }
            catch (IOException e)
            {
              // If the asset cannot be opened, the pending state is cleared and an error task is
              // posted instead of starting the fetch.
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (handler != null)
              {
                handler.post(new Podcast35117TrackInfoErrorTask(this, item));
              }
            }
          }
          else
          {
            RemoteInfoTask remoteTask = new RemoteInfoTask(l);
            pendingTask = remoteTask;
            remoteTask.execute(new String[]{item.uri});
          }
        }
      }
      else
      {
        // The progress dialog was shown without an item, for example after recreation when none
        // was saved. A failure task is posted and the case is logged to analytics.
        if (handler != null)
        {
          handler.post(new Podcast35117TrackInfoFailedTask(this));
        }
        Analytics.trackEvent("Podcast",
            "Show Track Info", "Error (AudioItem null)");
      }
    }

  }
  
  /**
   * Returns from the system write-settings screen. If writing is now allowed, the waiting sound
   * request goes on to the storage permission step; otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode)
    {
    case CANCEL_PERMISSIONS:
      if (canWriteSettings())
      {
        if (pendingRequestType != -1 && pendingItemIndex != -1)
        {
          requestStorageThenApply(pendingRequestType, pendingItemIndex);
        }
      }
      else
      {
        pendingRequestType = -1;
        pendingItemIndex = -1;
      }
      break;
    default:
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * Makes a track the ringtone, notification sound or alarm. It refuses when external storage is
   * not mounted, the index is invalid, the track is a live stream, or a ringtone is requested on a
   * device without a phone. Otherwise it hands the work to SetRingtoneService.
   */
  private void applyAudioAs(int position, int type) {
    if (Environment.MEDIA_MOUNTED.equals(
        Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item = playlist.isValidIndex(position)
            ? playlist.getItem(position)
            : null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            StringBuilder msg = new StringBuilder();
            msg.append(getString(R.string.unable_to_set_live_stream,
                typeLabel(type)));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
          }
          // Starts as true, so a missing TelephonyManager does not block the ringtone. Only
          // PHONE_TYPE_NONE marks a device without a phone.
          boolean hasPhone = true;
          TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
          if (manager != null)
          {
            hasPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
          }
          if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent serviceIntent = new Intent(this, SetRingtoneService.class);
          serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
          serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
          startService(serviceIntent);
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      StringBuilder msg = new StringBuilder();
      msg.append(getString(R.string.unable_to_set_no_external_storage,
          typeLabel(type)));
      Toast.makeText(this, msg,
          Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException, so
   * callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
   */
  private String typeLabel(int type) {
    int label;
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        label = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        label = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        label = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    
    return getString(label);
  }
  
  /**
   * Most recent cache check. It is started by startCacheUpdate and cancelled in onStop.
   */
  private CacheUpdateTask cacheUpdateTask = null;
  
  // brings the cache states of the playlist items in line with the files and the player
  final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean>
  {
    public CacheUpdateTask()
    {
    }

    /**
     * Brings each playlist entry's cache record in line with the files on disk and, when the
     * service is connected, with what is playing. It returns whether any record changed, so the
     * list is redrawn only when needed.
     */
    @Override
    protected final Boolean doInBackground(Void...unused)
    {
      boolean cachingEnabled, needsUpdate;
      
      int count;
      Playlist currentPlaylist = Podcast35117.this.playlist;
      final Playlist playlist = currentPlaylist;
      final AudioCacheService audioCacheService = Podcast35117.this.audioCacheService;
      // Runs on a background thread and reads audioService straight from the activity, while
      // playlist and audioCacheService are read once into locals. Without a playlist or a bound
      // cache service there is nothing to check, and it reports no change.
      if (currentPlaylist == null || audioCacheService == null) {
        if (playlist != null)
        {
          AudioCacheService service = audioCacheService;
        }
        return new Boolean(false); }
      // With caching turned off, the file checks below are skipped and "exists" stays false. Every
      // cached entry is then marked as not cached.
      cachingEnabled = CacheSettings.isCacheEnabled();
      boolean preloadEnabled;
      needsUpdate = false;
      preloadEnabled = CacheSettings.isAutoDownloadEnabled();
      AudioItem currentItem;
      if (audioService != null)
      {
        boolean serviceUsesThisPlaylist = playlist.isSameAs(
            audioService.getPlaylist());
        // Items are compared with AudioItem.empty() when the service plays another list, so no
        // item in this list counts as current.
        currentItem = serviceUsesThisPlaylist
            ? audioService.getCurrentItem()
            : AudioItem.empty();
        count = playlist.size();
        for (int t = 0; t < count; t++)
        {
          if (isCancelled()) { break; }
          AudioItem item = playlist.getItem(t);
          if (item == null) { continue; }
          String fromUrl = item.uri;
          boolean isCurrent = item.isSameAs(currentItem);
          if (audioCacheService.hasEntry(fromUrl))
          {
            CacheItem cacheItem = audioCacheService.getItem(fromUrl);
            // A record marked as cached whose file is missing, or that has no file name, is marked
            // as not cached.
            if (cacheItem.cached)
            {
              boolean exists = false;
              if (cachingEnabled && audioCacheService != null &&
                  cacheItem.fileName != null && cacheItem.fileName.length() > 0)
              {
                String fullPath = audioCacheService.getPath(fromUrl);
                File file = new File(fullPath);
                exists = file.exists();
              }
              if (!exists)
              {
                audioCacheService.setInCache(fromUrl, false);
                needsUpdate = true;
              }
            }
            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
            {
              boolean exists = false;
              if (cachingEnabled && audioCacheService != null &&
                  cacheItem.fileName != null && cacheItem.fileName.length() > 0)
              {
                String fullPath = audioCacheService.getPath(fromUrl);
                File file = new File(fullPath);
                exists = file.exists();
              }
              if (exists)
              {
                audioCacheService.setInCache(fromUrl, true);
              }
              else
              {
                audioCacheService.setState(fromUrl, CacheItem.CacheState.NONE);
              }
              needsUpdate = true;
            }
            CacheItem.CacheState currentState = cacheItem.state;
            // Queued entries start downloading only when automatic download is on, and only for
            // remote tracks that are not live streams.
            if (preloadEnabled && currentState == CacheItem.CacheState.QUEUED)
            {
              if (item.isRemote() && !item.type.isLiveStream())
              {
                audioCacheService.download(item.uri, false);
              }
            }
            else if (currentState == CacheItem.CacheState.PLAYING ||
                currentState == CacheItem.CacheState.STREAMING)
            {
              // A row still marked as playing or streaming that is no longer the service's current
              // track is set to STOPPED.
              if (!serviceUsesThisPlaylist || !isCurrent)
              {
                audioCacheService.setState(fromUrl, CacheItem.CacheState.STOPPED);
                needsUpdate = true;
              }
            }
          }
          if (serviceUsesThisPlaylist)
          {
            // The current track's record follows the service: STREAMING or PLAYING while playing,
            // PAUSED while paused. A stopped service leaves the record as it is.
            if (isCurrent)
            {
              if (audioService.isPlaying())
              {
                if (audioService.isStreaming())
                {
                  audioCacheService.setState(fromUrl, CacheItem.CacheState.STREAMING);
                }
                else
                {
                  audioCacheService.setState(fromUrl, CacheItem.CacheState.PLAYING);
                }
                needsUpdate = true;
              }
              else if (audioService.isPaused())
              {
                audioCacheService.setState(fromUrl, CacheItem.CacheState.PAUSED);
                needsUpdate = true;
              }
            }
          }
        }
      }
      else // no audio service connected
      {
        count = playlist.size();
        for (int t = 0; t < count; t++)
        {
          if (isCancelled()) { break; }
          AudioItem item = playlist.getItem(t);
          if (item == null) { continue; }
          String fromUrl = item.uri;
          if (audioCacheService.hasEntry(fromUrl))
          {
            CacheItem cacheItem = audioCacheService.getItem(fromUrl);
            if (cacheItem.cached)
            {
              boolean exists = false;
              if (cachingEnabled && audioCacheService != null &&
                  cacheItem.fileName != null && cacheItem.fileName.length() > 0)
              {
                String fullPath = audioCacheService.getPath(fromUrl);
                File file = new File(fullPath);
                exists = file.exists();
              }
              if (!exists)
              {
                audioCacheService.setInCache(fromUrl, false);
                needsUpdate = true;
              }
            }
            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
            {
              boolean exists = false;
              if (cachingEnabled && audioCacheService != null &&
                  cacheItem.fileName != null && cacheItem.fileName.length() > 0)
              {
                String fullPath = audioCacheService.getPath(fromUrl);
                File file = new File(fullPath);
                exists = file.exists();
              }
              if (exists)
              {
                audioCacheService.setInCache(fromUrl, true);
              }
              else
              {
                audioCacheService.setState(fromUrl, CacheItem.CacheState.NONE);
              }
              needsUpdate = true;
            }
          }
        }
      }
      return new Boolean(needsUpdate);
    }
    
    /**
     * Redraws only if the task was not cancelled and at least one record changed. The view may
     * already be gone, hence the null check.
     */
    @Override
    protected final void onPostExecute(Boolean result)
    {
      if (!isCancelled() && result.booleanValue() &&
          recyclerView != null)
      {
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null)
        {
          a.notifyDataSetChanged();
        }
      }
    }
    
    @Override
    protected final void onCancelled()
    {
      
    }
  }
  
  /**
   * WRITE_SETTINGS became a special permission in API 23 (M). On older versions it is treated as
   * granted.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }
    else
    {
      return true;
    }
  }
  
  /**
   * Stores the request and explains why the permission is needed. OK opens the system screen for
   * this package, and its result comes back to onActivityResult under CANCEL_PERMISSIONS. Cancel,
   * or dismissing the dialog, drops the request.
   */
  private void requestWriteSettings(int type, int itemIndex)
  {
    pendingRequestType = type;
    pendingItemIndex = itemIndex;
    showPermissionRationale(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick (DialogInterface dialog, int which)
              {
                switch (which)
                {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                    startActivityForResult(intent, CANCEL_PERMISSIONS);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dialog)
              {
                pendingRequestType = -1;
                pendingItemIndex = -1;
              }
            });
  }

  /**
   * Request codes are the sound group ids, so a grant for code 2, for example, applies the
   * notification sound to pendingItemIndex. Any result, granted or not, clears the pending request
   * at the end.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
          String permissions[], int[] grantResults) {
    switch (requestCode)
    {
      case GROUP_SET_RINGTONE:
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          applyAudioAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }

        break;
      }
      case GROUP_SET_NOTIFICATION_SOUND:
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          applyAudioAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }

        break;
      }
      case GROUP_SET_ALARM_SOUND:
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          applyAudioAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }

        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestType = -1;
    pendingItemIndex = -1;
  }

  /**
   * The same listener serves both buttons; the "which" argument tells OK from Cancel.
   */
  private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
          DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, listener);
    builder.setNegativeButton(android.R.string.cancel, listener);
    builder.setOnCancelListener(cancelListener);
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Stores the request, then checks storage write permission. When it is missing, the request code
   * is the group id, so onRequestPermissionsResult can tell which sound to apply. When it is
   * granted, the sound is applied at once and the pending state is cleared.
   */
  private void requestStorageThenApply(int type, int index)
  {
    pendingRequestType = type;
    pendingItemIndex = index;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
    {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        showPermissionRationale(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener()
                {
                  @Override
                  public final void onClick (DialogInterface dialog, int which)
                  {
                    switch (which)
                    {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Podcast35117.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestType);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener()
                {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                  }
                });
      }
      else
      {
        // No explanation needed; request the permission.
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
      }
    }
    else
    {
      switch (type)
      {
        case GROUP_SET_RINGTONE:
              applyAudioAs(index, RingtoneManager.TYPE_RINGTONE);
              break;
        case GROUP_SET_NOTIFICATION_SOUND:
              applyAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
              break;
        case GROUP_SET_ALARM_SOUND:
              applyAudioAs(index, RingtoneManager.TYPE_ALARM);
              break;
        default:
          break;
      }
      pendingRequestType = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Request code for the write-settings screen. It stays apart from the sound group ids 1 to 3,
   * which are used as permission request codes.
   */
  private static final int CANCEL_PERMISSIONS = 50;

  /**
   * Builds the long-press menu for one track. Every entry uses the track index as item id and the
   * action as group id. Remote, uncached tracks get download, stream and playback controls based
   * on the service's live state. Other tracks get play, pause, stop, rewind and delete based on
   * the playlist's stored playback state.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int item)
  {
    if (playlist == null || !playlist.isValidIndex(item)) { return; }
    
    AudioItem audioItem = playlist.getItem(item);
    
    if (audioItem != null)
    {
      menu.setHeaderTitle(audioItem.title);
      // Group 6 is GROUP_TRACK_INFO, which onContextItemSelected handles by opening the progress
      // dialog.
      menu.add(6, item, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    
    if (audioCacheService != null)
    {
      if (audioItem != null &&
          audioItem.isRemote() &&
          !audioItem.isAsset() &&
          !audioCacheService.getItem(audioItem.uri).cached)
      {
        if (cacheMenuEnabled)
        {
          CacheItem.CacheState cacheState;
          // Download is offered only when the track is not queued, downloading, downloaded or
          // playing. Download-and-play is also left out while the track is streaming.
          boolean canCache = audioCacheService != null &&
              ((cacheState = audioCacheService.getState(audioItem.uri)) != CacheItem.CacheState.QUEUED &&
              cacheState != CacheItem.CacheState.DOWNLOADING &&
              cacheState != CacheItem.CacheState.DOWNLOADED &&
              cacheState != CacheItem.CacheState.PLAYING);
          if (canCache)
          {
            if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING)
            {
              menu.add(GROUP_DOWNLOAD_AND_PLAY, item, 0, R.string.audio_context_menu_download_and_play);
            }
            menu.add(GROUP_DOWNLOAD_ONLY, item, 0, R.string.audio_context_menu_download);
          }
        }
        boolean isDownloading =
            audioCacheService != null &&
            audioCacheService.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
        if (isDownloading)
        {
          menu.add(GROUP_CANCEL_DOWNLOAD, item, 0, R.string.audio_context_menu_cancel_download);
        }
        CacheItem.CacheState streamState;
        boolean canStream = audioCacheService != null &&
            ((streamState = audioCacheService.getState(audioItem.uri)) != CacheItem.CacheState.STREAMING &&
            streamState != CacheItem.CacheState.DOWNLOADING &&
            streamState != CacheItem.CacheState.DOWNLOADED &&
            streamState != CacheItem.CacheState.PLAYING);
        if (canStream)
        {
          menu.add(GROUP_STREAM_ADD_TO_CACHE, item, 0, R.string.audio_context_menu_stream);
        }
        // True only when the service plays this playlist and this row is its current index. Pause
        // is offered only while it is playing, stop and rewind while it is playing or paused.
        boolean isTrackPlaying = audioService != null &&
            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item);
        if (isTrackPlaying && audioService.isPlaying())
        {
          menu.add(GROUP_PAUSE_ITEM, item, 0, R.string.audio_context_menu_pause);
        }
        if (isTrackPlaying && (audioService.isPlaying() || audioService.isPaused()))
        {
          menu.add(GROUP_STOP_ITEM, item, 0, R.string.audio_context_menu_stop);
          if (audioService != null && audioService.getCurrentPosition() > 0)
          {
            menu.add(GROUP_REWIND_ITEM, item, 0, R.string.audio_context_menu_rewind);
          }
        }
        else if (audioCacheService.getProgress(audioItem.uri) > 0)
        {
          menu.add(GROUP_REWIND_ITEM, item, 0, R.string.audio_context_menu_rewind);
        }
      }
      else
      {
        boolean isTrackPlaying = audioService != null &&
            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item);
        // This branch uses the state copied into the playlist by syncServicePlaylist, not a live
        // query to the service. Play is offered unless this track is the one playing.
        AudioService.PlaybackState playerState = playlist.playbackState;
        if (!isTrackPlaying || playerState != AudioService.PlaybackState.Playing)
        {
          menu.add(GROUP_PLAY_ITEM, item, 0, R.string.audio_context_menu_play);
        }
        if (isTrackPlaying)
        {
          if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing)
          {
            menu.add(GROUP_PAUSE_ITEM, item, 0, R.string.audio_context_menu_pause);
          }
          if (playerState != AudioService.PlaybackState.Stopped)
          {
            menu.add(GROUP_STOP_ITEM, item, 0, R.string.audio_context_menu_stop);
          }
          if (audioService != null && audioService.getCurrentPosition() > 0)
          {
            menu.add(GROUP_REWIND_ITEM, item, 0, R.string.audio_context_menu_rewind);
          }
        }
        else if (audioCacheService.getProgress(audioItem.uri) > 0)
        {
          menu.add(GROUP_REWIND_ITEM, item, 0, R.string.audio_context_menu_rewind);
        }
        if (audioItem != null && audioCacheService.getItem(audioItem.uri).cached)
        {
          menu.add(GROUP_DELETE_FILE, item, 0, R.string.audio_context_menu_delete);
        }
      }
    }
    
    if (shareEnabled)
    {
      menu.add(GROUP_SHARE, item, 0, R.string.audio_context_menu_share);
    }
  }
  
  /**
   * Menu group ids for the track menu. Ids 1 to 3 are also used as permission request codes and as
   * pendingRequestType values.
   */
  private static final int
          GROUP_SET_RINGTONE = 1,
          GROUP_SET_NOTIFICATION_SOUND = 2,
          GROUP_SET_ALARM_SOUND = 3,
          GROUP_SHARE = 4,
          GROUP_TRACK_INFO = 6,
          GROUP_DOWNLOAD_AND_PLAY = 11,
          GROUP_DOWNLOAD_ONLY = 12,
          GROUP_CANCEL_DOWNLOAD = 13,
          GROUP_STREAM_ADD_TO_CACHE = 14,
          GROUP_PLAY_ITEM = 15,
          GROUP_PAUSE_ITEM = 16,
          GROUP_STOP_ITEM = 17,
          GROUP_REWIND_ITEM = 18,
          GROUP_DELETE_FILE = 19;
  
  /**
   * Runs the chosen track-menu action. The item id is the track index, and -1 goes to the
   * superclass. Handled groups return true, and unknown groups go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    if (position == -1)
    {
      return super.onContextItemSelected(item);
    }
    final int itemIndex = position;
    
    switch (item.getGroupId())
    {
      case GROUP_TRACK_INFO:
        if (playlist != null)
        {
          AudioItem selectedItem = playlist.getItem(itemIndex);
          if (selectedItem != null)
          {
            selectedItem.type.isLiveStream();
            // Setting pendingItem before showDialog is required: onPrepareDialog reads it to start
            // the fetch, and shows a failure when it is null.
            pendingItem = selectedItem;
            showDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
          }
        }
        break;
      case GROUP_SET_RINGTONE:
        if (ringtoneEnabled)
        {
          // If settings may already be written, it goes on to the storage permission. Otherwise it
          // first sends the user to the write-settings screen.
          if (canWriteSettings())
          {
            requestStorageThenApply(GROUP_SET_RINGTONE,
                    itemIndex);
          }
          else
          {
            requestWriteSettings(GROUP_SET_RINGTONE,
                    itemIndex);
          }
        }
        break;
      case GROUP_SET_NOTIFICATION_SOUND:
        if (notificationEnabled)
        {
          if (canWriteSettings())
          {
            requestStorageThenApply(GROUP_SET_NOTIFICATION_SOUND,
                    itemIndex);
          }
          else
          {
            requestWriteSettings(GROUP_SET_NOTIFICATION_SOUND,
                    itemIndex);
          }
        }
        break;
      case GROUP_SET_ALARM_SOUND:
        if (alarmEnabled)
        {
          if (canWriteSettings())
          {
            requestStorageThenApply(GROUP_SET_ALARM_SOUND,
                    itemIndex);
          }
          else
          {
            requestWriteSettings(GROUP_SET_ALARM_SOUND,
                    itemIndex);
          }
        }
        break;
      case GROUP_SHARE:
        if (shareEnabled)
        {
          Intent sendIntent = null;
          if (playlist != null)
          {
            AudioItem selectedItem = playlist.getItem(itemIndex);
            if (selectedItem != null)
            {
              String who = describeItem(selectedItem);
              if (who.length() == 0)
              {
                who = getString(R.string.listening_to, TrackLabels.getLabel(this, currentPosition));
              }

              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, who);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          
          if (sendIntent != null)
          {
            startActivity(sendIntent);
          }
        }
        break;
      case GROUP_DOWNLOAD_AND_PLAY:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null && audioItem.isRemote() &&
              !audioItem.type.isLiveStream())
          {
            // Each autoplay PendingIntent gets a fresh request code. Without FLAG_UPDATE_CURRENT, an equal intent
            // with the same code would return the earlier PendingIntent unchanged.
            int requestCode = RequestCodes.next();
            // The PendingIntent asks AudioService to play this track once the download ends. When
            // the cache service is not bound, the same request goes as a DOWNLOAD intent with
            // AUTOPLAY set.
            PendingIntent autoPlayIntent = createPlayIntent(this, playlist, itemIndex, audioItem.title, requestCode);
            if (autoPlayIntent != null)
            {
              if (audioCacheService != null)
              {
                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
              }
              else
              {
                Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class); 
                serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                    audioItem.uri);
                serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT",
                    autoPlayIntent);
                startService(serviceIntent);
              }
              String action = "Play";
              String label = "Podcast35117";
              String event = eventName();
              String page = getString(R.string.Podcast35117_activity_title);
              Analytics.trackEvent("Podcast",
                  action,
                  label);
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case GROUP_DOWNLOAD_ONLY:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null && audioItem.isRemote() &&
              !audioItem.type.isLiveStream())
          {
            if (audioCacheService != null)
            {
              audioCacheService.download(audioItem.uri, false);
            }
            else
            {
              Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                  audioItem.uri);
              serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
              startService(serviceIntent);
            }
          }
        }
        break;
      case GROUP_CANCEL_DOWNLOAD:
        if (playlist != null && audioCacheService != null)
        {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null)
          {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case GROUP_STREAM_ADD_TO_CACHE:
        {
          // Streaming is ordinary playback through playItem, which also sends any stored resume
          // point.
          playItem(itemIndex);
          String action = "Play";
          String label = "Podcast35117";
          String event = eventName();
          String page = getString(R.string.Podcast35117_activity_title);
          Analytics.trackEvent("Podcast",
              action,
              label);
        }
        break;
      case GROUP_STOP_ITEM:
        if (audioService != null && playlist != null)
        {
          boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
          // Stop, pause and rewind act on the service only if it is playing this playlist with
          // this row as its current track.
          boolean isTrackPlaying = playlistIsPlaying ? playlist.isCurrentIndex(itemIndex) : false;
          if (isTrackPlaying)
          {
            audioService.playerType = 2;
            audioService.setAutoResume(true);
            startService(new Intent(audioService.getStopAction(),
                null, this, audioService.getClass()));
          }
        }
        break;
      case GROUP_PAUSE_ITEM:
        if (audioService != null && playlist != null)
        {
          boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
          boolean isTrackPlaying = playlistIsPlaying ? playlist.isCurrentIndex(itemIndex) : false;
          if (isTrackPlaying)
          {
            audioService.playerType = 2;
            audioService.setAutoResume(true);
            startService(new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass()));
          }
        }
        break;
      case GROUP_PLAY_ITEM:
        {
          playItem(itemIndex);
          String action = "Play";
          String label = "Podcast35117";
          String event = eventName();
          String page = getString(R.string.Podcast35117_activity_title);
          Analytics.trackEvent("Podcast",
              action,
              label);
        }
        break;
      case GROUP_REWIND_ITEM:
        if (audioService != null && playlist != null)
        {
          boolean handled = false;
          boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
          boolean isTrackPlaying = playlistIsPlaying ? playlist.isCurrentIndex(itemIndex) : false;
          if (isTrackPlaying)
          {
            audioService.playerType = 2;
            audioService.setAutoResume(true);
            // Seeking to 0 and resetting the stored progress keeps a later playItem from resuming
            // at the old point. For a track that is not playing, only the stored progress is
            // reset.
            audioService.seekTo(0);
            if (audioCacheService != null)
            {
              audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
            }
            handled = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
            handled = true;
          }
          if (handled)
          {
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null)
            {
              a.notifyDataSetChanged();
            }
          }
        }
        break;
      case GROUP_DELETE_FILE:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null)
          {
            if (audioCacheService != null)
            {
              // Deletion goes through the cache service, which reports DELETED.
              // AudioCacheServiceReceiver then shows the toast.
              audioCacheService.deleteCachedFile(audioItem.uri);
            }
            else
            {
              Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                  audioItem.uri);
              startService(serviceIntent);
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
   * Builds an immutable PendingIntent that makes AudioService play one track of this podcast. It
   * carries the index, player type, playlist id, manager action prefix and title. It also holds a
   * nested PendingIntent that loads the saved playlist file, so the service can rebuild the list
   * when this activity is gone.
   */
  static PendingIntent createPlayIntent(Context context, Playlist playlist, int itemIndex, String itemTitle, int requestCode) {
    Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null,
        context, AudioService.class);
    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", itemIndex);
    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE",
        2);
    if (playlist != null)
    {
      serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
    }
    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast35117_PlaylistManager.getActionPrefix());
    // The title extra is added only when the title is non-empty. A null playlist simply leaves out
    // the playlist id.
    if (itemTitle != null && !itemTitle.isEmpty())
    {
      serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", itemTitle);
    }
    
    Intent load = Podcast35117_PlaylistManager.createLoadIntent(context, "Podcast35117_playlist.json");
        
    // Without FLAG_UPDATE_CURRENT an existing matching PendingIntent is returned as it is, so the load intent also gets its
    // own request code.
    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context,
        RequestCodes.next(), load, PendingIntent.FLAG_IMMUTABLE));
    
    PendingIntent autoPlayIntent = PendingIntent.getService(context,
        requestCode, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
    return autoPlayIntent;
  }

  /**
   * -1 means no color was given, so the theme color is left as it is. The secondary color is not
   * stored.
   */
  @Override
  protected final void applyColors(int color, int secondaryColor)
  {
    if (color != -1)
    {
      this.themeColor = color;
    }
  }

  @Override
  protected final boolean isRootActivity()
  {
    // Reports that this screen is not the app's root activity.
    return false;
  }

  @Override
  protected final String getActivityType()
  {
    return "Podcast";
  }
}
