/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService, keeping the
 * seek bar, time labels, title and play/pause buttons in step with the service's local broadcasts.
 * The playlist is either built at once from resource arrays or, when it can expand, loaded and
 * expanded by Audio113411_PlaylistManager, whose results come back as broadcasts that replace the
 * playlist field and re-sync the service. A bound AudioCacheService tracks downloaded (pinned)
 * tracks, and CacheSyncTask reconciles its entries with files on disk and with what the player is
 * doing. Per-track context actions cover track info dialogs, setting a ringtone, notification or
 * alarm sound after permission checks, caching and sharing. Binding, receiver registration and
 * cache syncing are set up in onStart and torn down in onStop, so every one of them is paired
 * within a start/stop cycle.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.annotation.TargetApi;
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

/**
 * Activity that acts as click listener for its own playback buttons and as track click, track menu
 * and context menu callback for the PlaylistAdapter rows, so all list and button input funnels
 * into the methods below.
 */
public class Audio113411
extends AndromoActivity
implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener,
        ContextMenuHelper.ContextItemCallback
{
	private static boolean initialFlag = true;
	/**
	 * Shared by every instance of this activity; isHelperEnabled asks it whether the helper is on
	 * for this activity.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	
	/**
	 * Background colour for the playback controls, set only when applyColors(int, int) receives a
	 * primary colour other than -1.
	 */
	private int controlsBackgroundColor;
	/**
	 * Null until audioConnection connects, and cleared in onDestroy; every use below checks it
	 * first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between cacheConnection connecting and onStop unbinding it.
	 */
	private boolean cacheServiceBound;
	/**
	 * Stays set after unbinding, so later code may still reach the last cache service instance.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied by
	 * onPrepareDialog after the dialog's description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog (id 2); showTrackInfo fills them and
	 * onSaveInstanceState keeps them, so a recreated activity can show the same dialog again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while the progress dialog (id 3) is up; non-null in a
	 * saved state makes onCreate treat the start as a reload.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info fetch, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isInfoUrlChanged against a track URI; when they match, a live stream's info is
	 * shown without a metadata fetch. Volatile so a write on one thread is seen by reads on
	 * another.
	 */
	volatile String lastInvalidInfoUrl;
	/**
	 * True when the resource arrays describe tracks that must be expanded by the playlist manager
	 * rather than read straight from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when a configuration change retains the instance and reset on the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Refresh action item from the options menu; null before the menu exists or when the refresh
	 * action was removed, which is why beginRefresh may have to defer.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh began before the menu item existed, so onCreateOptionsMenu can start
	 * the progress view once it does.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action; it follows playlistExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; its OK and cancel handlers reset
	 * it.
	 */
	boolean showingTrackInfo;
	private TrackInfoLoader cacheObserver;
	/**
	 * Track id passed to TrackLabels for the fallback share text when no better text could be
	 * built.
	 */
	int lastTrackId = -1;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
	 * grant; -1 means nothing is pending. They carry the request across dialogs, the system
	 * settings screen and the permission callback.
	 */
	private int pendingPermissionType = -1;
	private int pendingItemId = -1;
	/**
	 * Tints for the controls; applyColors replaces them with colours read from the toolbar theme
	 * when it resolves one.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is set on connection, bindPending from bindService until onStop; together they
	 * stop onStart and playTrack from binding twice and let onStop unbind a binding still in
	 * progress.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * These flags gate both the context menu items and their handling in onContextItemSelected; a
	 * false flag hides an action and also ignores it if selected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Toggled on each blink tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that builds the
	 * activity and may touch views.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
	 * consumed once, by whichever of the service connection or refreshTrackList sees a service and
	 * playlist first.
	 */
	private int autoPlayTrackIndex = -1;
	
	/**
	 * Handles the audio service binding: it updates the UI, then reconciles the activity's
	 * playlist with the one the service holds, then handles any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service; the result is null-checked before any
			// playback decision below.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist reconciliation, so the controls first reflect whatever the
			// service is already playing.
			updatePlaybackUi();
			// A service paused on this same playlist makes the current-time label blink, as the
			// Paused broadcast would.
			if(audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if(titleBlinker != null) titleBlinker.start();
			}
			
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with an empty or missing playlist is handed this activity's playlist
				// instead, at start position 0 and without auto-resume.
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Adopt the service's instance if it holds the same playlist.
					if(playlist.isSameAs(servicePlaylist))
					{
						// Sharing the service's instance means index and shuffle order changes
						// made by the service show directly in this list.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				
				if(autoPlayTrackIndex >= 0)
				{
					// Auto-play only starts when it won't cut into playback of this playlist: when
					// the service is stopped, or paused on a different playlist. For example
					// AutoPlayTrack=3 with the service paused on this same playlist plays nothing,
					// but the index is still cleared.
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					// Cleared here as well, so refreshTrackList does not start track 0 after the
					// auto-play request was handled.
					startPlaybackOnLoad = false;
				}
				else if(startPlaybackOnLoad)
				{
					// Deferred start requested before the service was bound.
					playTrack(0);
					startPlaybackOnLoad = false;
				}
			}
			
			// Icons are read from stored preferences, so they are correct whether or not a
			// playlist was synced above.
			updateModeIcons();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps the last instance until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Binds the cache service used by the context menu cache actions and by CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			// The cache store is selected before this activity's own store is loaded for merging;
			// the scan is started last because startPlaylistCacheTask does nothing while
			// cacheService is null.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadForMerge("Audio113411_cache.dat");
			startPlaylistCacheTask();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// Dropping the observer along with the binding.
			cacheObserver = null;
		}
	};
	
@Override
protected final boolean isHelperEnabled()
{
	// Delegates to the shared helper with the fixed key "none".
	return activityHelper.isEnabled(this, "none");
}

@Override
public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }
@Override
protected final String getActivityTitle() { return getString(R.string.Audio113411_activity_title); }
	
@Override
protected final void setContentLayout()
{
	// Layout containing the recycler list, the ad container and the stub for playback controls.
	this.setContentView(R.layout.audio_main);
}

/** Called when the activity is first created. */
@Override
public void onCreate(Bundle savedInstanceState)
{
	// Sets up the controls and list, restores saved state, then decides whether the playlist is
	// built locally, loaded, or left to a playlist manager already at work.
	super.onCreate(savedInstanceState);
	
	// Fetched first because onStart registers every receiver through it.
	localBroadcastManager = LocalBroadcastManager.getInstance(this);
	
	setActivityTitle(R.string.Audio113411_activity_title);
	
	// Get the media playback controls from the view stub.
	ViewStub playerControlsStub = (ViewStub)findViewById(R.id.music_controls);
	// Layouts without the stub simply get no playback controls.
	if(playerControlsStub != null)
	{
		// Inflate the playback controls layout into the stub.
		playerControlsStub.setLayoutResource(R.layout.music_controls);
		playerControlsStub.setInflatedId(View.NO_ID);	// -1 means that the inflated layout keeps its own ID.
		
		View layout = playerControlsStub.inflate();
		// Hides the stub when inflating produced no view.
		if(layout == null) playerControlsStub.setVisibility(View.GONE);
	}
	
	// Buttons may already be cached from updatePlayButtons; each lookup is null-checked because a
	// layout may lack any of them.
	if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
	if(playButton != null) playButton.setOnClickListener(this);
	if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
	if(pauseButton != null) pauseButton.setOnClickListener(this);
	ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
	if(prevButton != null) prevButton.setOnClickListener(this);
	ImageButton nextButton = (ImageButton)findViewById(R.id.next);
	if(nextButton != null) nextButton.setOnClickListener(this);
	ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
	if(shuffleButton != null) shuffleButton.setOnClickListener(this);
	ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
	if(repeatButton != null) repeatButton.setOnClickListener(this);
	
	// The list view is required: it is used without a null check here and in playTrack.
	recyclerView = (RecyclerView)findViewById(R.id.recycler);
	// Lets the list skip re-measuring itself when only its items change.
	recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);
	
	boolean isReloading = false;
	// Keys here match those written in onSaveInstanceState.
	if(savedInstanceState != null)
	{
		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");
		pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
		// A fetch that was running when state was saved makes the playlist load with a maximum age
		// of 0.
		if(pendingTrackInfoItem != null) isReloading = true;
		
		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		
		statusText = savedInstanceState.getString("StatusText");
		// Restores the title label text without asking the service, which may not be bound yet.
		if(statusText != null) setTrackTitle(statusText);
		
		startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}
	
	Intent i = getIntent();
	if(i != null)
	{
		// -1 when the extra is absent, which leaves auto-play off.
		autoPlayTrackIndex = i.getIntExtra("AutoPlayTrack", -1);
		i.getBooleanExtra("fromNotification", false);
	}
	
	// We need a reference to the playlist, regardless of how it's retrieved.
	startPlaybackOnLoad = false;
	// When the playlist manager is idle this activity decides how to get its playlist; when it is
	// busy, its broadcast will deliver the playlist later.
	if(!Audio113411_PlaylistManager.isLoadingOrExpanding(this))
	{
		// Check the playlist for generators.
		playlistExpandable = Playlist.isExpandable(this, R.array.Audio113411_track_types, R.array.Audio113411_track_files);
		// Expandable playlists are requested from the manager with a maximum age of 86,400,000 ms
		// (24 hours), or 0 when reloading or when the info dialog was showing.
		if(playlistExpandable)
		{
			needRefreshAction = true;
			loadPlaylist(isReloading || showingTrackInfo ? 0L : 86400000L);
		}
		else // This is a static playlist.
		{
			// If the playlist has no generator, there's no need for file IO.
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			// Same path and id as expandPlaylist uses, so playlists built either way are tagged
			// alike.
			expander.path = "Audio113411/playlist_254216_214224_113411";
			Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio113411_track_files, R.array.Audio113411_track_titles, R.array.Audio113411_track_descriptions, R.array.Audio113411_track_types);
			// Shuffle and repeat modes come from preferences rather than the resources, so the
			// user's last choice survives a restart.
			resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
			resourceExpander.shuffleMode = loadPlaylistMode();
			resourceExpander.repeatMode = loadRepeatMode();
			resourceExpander.id = getClass().getName();
			playlist = resourceExpander.build();
			// Attaches the built playlist to the list right away, as no broadcast will arrive for
			// a static playlist.
			refreshTrackList();
		}
	}
	else
	{
		// On a fresh start the flags are computed here; after recreation the values restored from
		// the bundle are kept.
		if(savedInstanceState == null)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio113411_track_types, R.array.Audio113411_track_files);
			needRefreshAction = playlistExpandable;
		}
		
		// Shows the refresh progress if an expansion is already running.
		if(Audio113411_PlaylistManager.isExpanding(this)) beginRefresh();
	}
	
	// Volume keys then change the music stream while this screen is in front.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	
	// Loads an ad into the content ad container.
	AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // Records the display rotation at creation.
    if(display != null) rotation = display.getRotation();
	
	// -1 asks applyColors to read the colour from the toolbar theme.
	applyColors(-1);
}


/**
 * Resolves the primary tint (from the toolbar theme's text colour when given -1, else the
 * argument) and an inactive secondary tint, then applies them to every playback control that
 * exists. Shuffle and repeat start with the secondary tint; updateShuffleIcon and updateRepeatIcon
 * switch them to primary when the mode is on.
 */
@SuppressWarnings("deprecation")
private void applyColors(int secondaryThemeColor)
{
	if(secondaryThemeColor == -1)
	{
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(themeResId != 0) primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
	}
	else primaryColor = secondaryThemeColor;
	// Secondary defaults to primary and only changes when a toolbar theme resolves.
	secondaryColor = primaryColor;
	int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	if(themeResId != 0) secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
	
	ImageView playImage = (ImageView)findViewById(R.id.play);
	// SRC_IN repaints the icon in the tint while keeping its shape from the drawable's alpha.
	if(playImage != null) playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	ImageView pauseImage = (ImageView)findViewById(R.id.pause);
	if(pauseImage != null) pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	TextView trackText = (TextView)findViewById(R.id.track_title);
	if(trackText != null) trackText.setTextColor(primaryColor);
	TextView timeCurrent = (TextView)findViewById(R.id.time_current);
	if(timeCurrent != null) timeCurrent.setTextColor(primaryColor);
	
	ImageView prevImage = (ImageView)findViewById(R.id.prev);
	if(prevImage != null) prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	ImageView nextImage = (ImageView)findViewById(R.id.next);
	if(nextImage != null) nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
	if(shuffleImage != null) shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
	if(repeatImage != null) repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	
	TextView timeTotal = (TextView)findViewById(R.id.time_total);
	if(timeTotal != null) timeTotal.setTextColor(primaryColor);
}

/**
 * A primary colour of -1 leaves the controls background untouched; the secondary colour is passed
 * on, so -1 there still means the toolbar theme colour.
 */
@Override
protected final void applyColors(int primaryThemeColor, int secondaryThemeColor)
{
	if(primaryThemeColor != -1)
	{
		controlsBackgroundColor = primaryThemeColor;
		LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
		if(controls != null) controls.setBackgroundColor(controlsBackgroundColor);
	}
	
	applyColors(secondaryThemeColor);
}

/**
 * Yields "audio_event".
 */
private static String getEventPrefix() { return "Audio".toLowerCase() + "_event"; }

@Override
protected void onStart()
{
	// Binds both services, reads the default player type and registers the three local receivers;
	// onStop undoes each of these.
	super.onStart();
	// The cache service is started as well as bound, so a download goes on after onStop
	// unbinds it.
	Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	startService(cacheIntent);
	// BIND_AUTO_CREATE creates the service if the start above has not yet done so.
	bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
	
	// Overwrites the field default with the stored preference each time the activity becomes
	// visible.
	playerType = PodcastPreferences.getDefaultPlayMode(this);
	
	// Bind to the audio service unless already bound or binding.
	if(!serviceBound && !bindPending)
	{
		// Set before binding so onStop unbinds even if the connection never completed.
		bindPending = true;
		
		Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
		// The start intent is only used to bind here; it is not passed to startService.
		i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
		
		bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
	}
	
	// Each receiver is registered only while its field is null, and onStop unregisters and nulls
	// it, so registration never doubles.
	if(audioServiceReceiver == null)
	{
		IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
		filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
		filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
		filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		if(audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
	}
	if(setRingtoneReceiver == null)
	{
		IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		
		setRingtoneReceiver = new SetRingtoneReceiver();
		if(setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
	}
	if(playlistManagerReceiver == null)
	{
		IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager.broadcast.PLAYLIST_SAVED");
		filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		
		playlistManagerReceiver = new PlaylistManagerReceiver();
		if(playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
	}

	// The service may not be bound yet, in which case this shows the no-track state until the
	// connection updates it.
	updatePlaybackUi();
}

@Override
protected void onRestart()
{
	// On return from the stopped state, an expandable playlist picks up work the manager finished
	// in the meantime.
	super.onRestart();
	
	if(playlistExpandable)
	{
		AdManager.refresh();
		
		// When re-launched, notice if the playlist manager has finished its work.
		PlaylistStatus status = Audio113411_PlaylistManager.getStatus(this);
		// EXPANDED starts another expansion, while SAVED reloads the saved file with a maximum age
		// of 86,400,000 ms.
		if(status == PlaylistStatus.EXPANDED) expandPlaylist();
		else if(status == PlaylistStatus.SAVED) loadPlaylist(86400000L);
	}
}

@Override
protected void onResume()
{
	super.onResume();
}

@Override public void onBackPressed() { super.onBackPressed(); }

@Override
protected void onPause()
{
	super.onPause();
	
	// Saving here covers every way the activity leaves the foreground, before onStop.
	saveListState();
	
	// Cleared because a retained instance only matters across the configuration change just done.
	retainingInstance = false;
}

@Override
public final void refreshAds()
{
	super.refreshAds();
	
	// Reloads the content ad after the base refresh.
	AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
}

@Override
protected void onStop()
{
	// Tears down in the reverse of onStart: cache binding, playlist save, the sync task, the audio
	// binding, then the receivers.
	super.onStop();
	unbindService(cacheConnection);
	cacheServiceBound = false;
	
	// Expandable playlists are saved unless the manager is already saving or expanding, when it
	// will write the file itself.
	if(playlistExpandable && !Audio113411_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
	
	// If a cache sync is underway, stop it.
	if(cacheSyncTask != null)
	{
		// cancel(true) interrupts the scan, and doInBackground also stops at the next isCancelled
		// check.
		cacheSyncTask.cancel(true);
		cacheSyncTask = null;
	}
	
	// Unbinds if bound or still binding; bindService followed by unbindService is allowed either
	// way.
	if(serviceBound || bindPending)
	{
		unbindService(audioConnection);
		serviceBound = false;
		bindPending = false;
	}
	if(audioServiceReceiver != null)
	{
		localBroadcastManager.unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
	}
	if(setRingtoneReceiver != null)
	{
		localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
		setRingtoneReceiver = null;
	}
	if(playlistManagerReceiver != null)
	{
		localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		playlistManagerReceiver = null;
	}
	
	// These views are looked up again when next needed.
	trackTitleView = null;
	// A null seekBar also ends the progressUpdater chain, since it reposts only while seekBar is
	// set.
	seekBar = null;
	
	// Collapses the refresh progress view and clears any deferred start.
	endRefresh();
}

@Override
protected void onDestroy()
{
	// Cancels the info fetch so its callback finds no pending item after the activity is gone.
	if(trackInfoTask != null)
	{
		trackInfoTask.cancel(true);
		trackInfoTask = null;
	}
	pendingTrackInfoItem = null;
	
	audioService = null;
	
	if (titleBlinker != null)
	{
		// Stops the blink timer so it no longer toggles a view of a destroyed activity.
		titleBlinker.stop();
	}
	super.onDestroy();
}

@Override
public Object onRetainCustomNonConfigurationInstance()
{
	// Marks that the instance is being retained across a configuration change.
	retainingInstance = true;
	return super.onRetainCustomNonConfigurationInstance();
}

@Override
public void onSaveInstanceState(Bundle savedInstanceState)
{
	// Writes the keys onCreate reads back; the scroll offset is only captured while the info
	// dialog is showing.
	super.onSaveInstanceState(savedInstanceState);
	
	// Only written when a fetch is running, so a missing key later reads as null.
	if(pendingTrackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
	savedInstanceState.putString("LastBad7Html", lastInvalidInfoUrl);
	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	if(showingTrackInfo)
	{
		if(trackInfoView != null)
		{
			View scrollViewRecord = trackInfoView.findViewById(R.id.scrollview);
			if(scrollViewRecord != null)
			{
				trackInfoScrollY = scrollViewRecord.getScrollY();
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
	savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
	savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	savedInstanceState.putString("StatusText", statusText);
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState)
{
	super.onRestoreInstanceState(savedInstanceState);
}

/**
 * Starts new track data loader, without clearing the current list.
 */
private void expandPlaylist()
{
	// Requests expansion from the playlist manager: an empty playlist carrying the path, id and
	// stored modes is set as the manager's current playlist, then the EXPAND action names the four
	// resource arrays and the save file. The result arrives as PLAYLIST_EXPANDED, or ERROR with
	// ERROR_EXPANDING; the manager is also told to save after expanding.
	Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio113411_PlaylistManager.class);
	
	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	expander.path = "Audio113411/playlist_254216_214224_113411";
	expander.loadMode = Playlist.LoadMode.AUTOMATIC;
	expander.shuffleMode = loadPlaylistMode();
	expander.repeatMode = loadRepeatMode();
	expander.id = getClass().getName();
	// Must be set before startService, because the manager expands this current playlist.
	Audio113411_PlaylistManager.setCurrentPlaylist(expander.build());
	
	i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113411_track_files);
	i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113411_track_titles);
	i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113411_track_descriptions);
	i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113411_track_types);
	i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113411_playlist.json");
	i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	
	startService(i);
	
	// Shows progress now or, if the menu isn't ready, once onCreateOptionsMenu runs.
	beginRefresh();
}

/**
 * Assigns the data loader results and signals the adapter to update.
 */
private void refreshTrackList()
{
	// Attaches the current playlist to the list, starts a cache scan, restores the saved scroll
	// position and handles pending auto-play or start-on-load.
	if(recyclerView == null) return;
	
	// Set up the adapter and/or refresh data
	if(recyclerView.getAdapter() == null)
	{
	    // The activity serves as context, click listener and menu listener for the rows.
	    recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio113411));
	}
	else
	{
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null) adapter.setPlaylist(playlist);
	}
	// Only runs if the cache service is bound; otherwise the cache connection starts the scan when
	// it arrives.
	startPlaylistCacheTask();

	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	if(prefs != null)
	{
		// Restores the first visible row saved by saveListState; 0 when nothing was saved.
		int savedIndex = prefs.getInt("listIndex", 0);
		if(layoutManager != null) layoutManager.scrollToPosition(savedIndex);
	}
	
	if(playlist != null && audioService != null)
	{
		// Same rule as in the service connection: only start when the service is stopped or paused
		// on another playlist, and clear the index either way.
		if(autoPlayTrackIndex >= 0)
		{
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
			{
				playTrack(autoPlayTrackIndex);
			}
			
			// Clear the index so we don't auto-play again.
			autoPlayTrackIndex = -1;
		}
		else
		{
			if(startPlaybackOnLoad)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Starts the first track when a start-on-load was requested and the service is
				// free.
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) playTrack(0);
			}
			else return;
		}
		
		// Only cleared once the service is known; without a service the flag waits for the
		// connection.
		startPlaybackOnLoad = false;
	}
}

@Override
// A track in the list was clicked.
public final void onTrackClicked(int position)
{
	// Negative positions, such as a row no longer in the adapter, are ignored.
	if(position < 0) return;
	playTrack(position);
	getEventPrefix();
	getString(R.string.Audio113411_activity_title);
	// Records a play event for this activity.
	Analytics.trackEvent("Audio", "Play", "Audio113411");
}

/**
 * Starts playback of indicated track.
 *
 * @param position Index of track to be played, relative to current media set.
 */
private void playTrack(int position)
{
	// The playlist's current index moves even when the service is not bound, so the list still
	// marks the track.
	if(playlist != null) playlist.setCurrentIndex(position);
	
	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	AudioItem item = adapter != null ? adapter.getItem(position) : null;
	// Positions with no item in the adapter start nothing.
	if(item == null) return;

	if(audioService != null) {
		// The service is given this playlist first, so TRACK_INDEX refers to a track in it.
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoResume(false);
		// Playback is requested through an intent to the service's own play action rather than a
		// direct call, so the service runs as a started service.
		Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
		
		startService(i);
		
		// Clearing the cached view makes updatePlaybackUi take the title from the service again.
		trackTitleView = null;
		
		// If the service isn't bound, bind it now.
		if(!serviceBound)
		{
			// Binding through the same intent restores callbacks when the connection was lost.
			bindPending = true;
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else updatePlaybackUi();
	}
}

/**
 * A fixed preferences file not named after this class, unlike getPreferences, so repeat and
 * shuffle choices stored here are read by any code using the same file.
 */
private SharedPreferences getAudioPrefs() { return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE); }

/**
 * Applies a repeat mode to the service and the local playlist, updates the icon, stores the mode's
 * name under REPEAT_MODE, and shows the message when it is non-empty.
 */
private void setRepeatMode(Playlist.RepeatMode mode, String message)
{
	if(audioService != null) audioService.setRepeatMode(mode);
	if(playlist != null) playlist.repeatMode = mode;
	
	// Update the toolbar button icon.
	updateRepeatIcon(mode);
	
	// Save the repeat mode so the user doesn't have to change it every time the service restarts.
	SharedPreferences prefs = getAudioPrefs();
	if(prefs != null)
	{
		SharedPreferences.Editor editor = prefs.edit();
		if(editor != null)
		{
			editor.putString("REPEAT_MODE", mode.name());
			// commit writes synchronously, so loadRepeatMode right after sees the new value.
			editor.commit();
		}
	}
	
	// Show a message to the user only if they need to know what just happened.
	if(message != null && message.length() > 0) showToast(message);
}

/**
 * Applies a shuffle mode to both the local and the service playlist and stores it under
 * PLAYLIST_MODE.
 */
private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
{
	if(playlist != null)
	{
		playlist.shuffleMode = mode;
		if(mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
	}
	
	Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
	if(servicePlaylist != null)
	{
		servicePlaylist.shuffleMode = mode;
		// The service's playlist is only reshuffled when its order differs from the local one;
		// when both fields hold the same object, the shuffle above already changed it and a second
		// shuffle is skipped.
		if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			servicePlaylist.shuffle();
	}
	
	// Update the toolbar button icon.
	updateShuffleIcon(mode);
	
	// Save the shuffle mode so the user doesn't have to change it every time the service restarts.
	SharedPreferences prefs = getAudioPrefs();
	if(prefs != null)
	{
		SharedPreferences.Editor editor = prefs.edit();
		if(editor != null)
		{
			editor.putString("PLAYLIST_MODE", mode.name());
			editor.commit();
		}
	}
	
	// Show a message to the user only if they need to know what just happened.
	if(message != null && message.length() > 0) showToast(message);
}

/**
 * Loads the repeat mode from preferences, and uses current playlist, or default, if not found.
 */
private Playlist.RepeatMode loadRepeatMode()
{
	SharedPreferences prefs = getAudioPrefs();
	// A missing key reads as OFF; a stored name that matches no constant makes valueOf throw. The
	// fallbacks below are only reached when no preferences object is returned.
	Playlist.RepeatMode result = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	if(result == null)
	{
		if(playlist != null) result = playlist.repeatMode;
		else if(audioService != null) result = audioService.getRepeatMode();
		else result = Playlist.RepeatMode.OFF;
	}
	
	return result;
}

/**
 * Loads the shuffle mode from preferences, and uses current playlist, or default, if not found.
 */
private Playlist.ShuffleMode loadPlaylistMode()
{
	SharedPreferences prefs = getAudioPrefs();
	// A missing key reads as SEQUENTIAL; the playlist, service and default fallbacks only apply
	// when no preferences object is returned.
	Playlist.ShuffleMode result = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	if(result == null)
	{
		if(playlist != null) result = playlist.shuffleMode;
		else if(audioService != null) result = audioService.getShuffleMode();
		else result = Playlist.ShuffleMode.SEQUENTIAL;
	}

	return result;
}

/**
 * Save the first visible list item, so that the view can jump back to
 * the same location when restarted.
 */
private void saveListState()
{
	// NO_POSITION, returned when no row is fully visible, is stored as 0; these activity-private
	// prefs also record the playback state name and current index.
	if(layoutManager != null) {
		int savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(savedIndex == RecyclerView.NO_POSITION) savedIndex = 0;
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putInt("listIndex", savedIndex);

				if(playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}
}

@Override
public boolean onCreateOptionsMenu(Menu menu)
{
	// Inflates the options menu, pins Share to the action bar, and keeps Refresh only for
	// expandable playlists.
	MenuInflater menuInflater = getMenuInflater();
	menuInflater.inflate(R.menu.audio_list_options_menu, menu);

	if(showShareAction)
	{
		MenuItem item = menu.findItem(R.id.share);
		if(item != null)
		{
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            
			if(item != null)
			{
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
            }
		}
	}
	else menu.removeItem(R.id.share);
	
	if(needRefreshAction)
	{
		refreshMenuItem = menu.findItem(R.id.refresh);
		// Starts the progress view that beginRefresh could not start before this item existed.
		if(startProgressWhenReady) beginRefresh();
	}
	else
	{
		refreshMenuItem = null;
		menu.removeItem(R.id.refresh);
	}
	
	// The base class finishes menu setup with the same inflater.
	return super.createOptionsMenu(menuInflater, menu);
}

@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
	// Check the playlist mode
	MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
	if(menuItem != null)
	{
		SubMenu subMenu = menuItem.getSubMenu();
		if(subMenu != null)
		{
			Playlist.ShuffleMode mode = loadPlaylistMode();
			// Any mode other than SEQUENTIAL checks the "on" entry.
			int menuItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
			MenuItem subMenuItem = subMenu.findItem(menuItemId);
			if(subMenuItem != null) subMenuItem.setChecked(true);
		}
	}
	
	// Check the repeat mode.
	menuItem = menu.findItem(R.id.repeat_mode);
	if(menuItem != null)
	{
		SubMenu subMenu = menuItem.getSubMenu();
		if(subMenu != null)
		{
			Playlist.RepeatMode mode = loadRepeatMode();
			int menuItemId = R.id.repeat_mode_off;
			switch(mode)
			{
			case ONE_TRACK:		menuItemId = R.id.repeat_mode_single;	break;
			case ALL_TRACKS:	menuItemId = R.id.repeat_mode_all;		break;

			case OFF:
			default:
				menuItemId = R.id.repeat_mode_off;	break;
			}
			
			MenuItem subMenuItem = subMenu.findItem(menuItemId);
			if(subMenuItem != null) subMenuItem.setChecked(true);
		}
	}
	
	return super.onPrepareOptionsMenu(menu);
}

@Override
public boolean onOptionsItemSelected(MenuItem item)
{
	// The repeat, stop, share, go-to and refresh items mark themselves handled; anything left
	// unhandled goes to the base class.
	boolean handled = false;
	switch(item.getItemId())
	{
	case R.id.shuffle_mode_off:
		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		break;

	case R.id.shuffle_mode_on:
		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		break;

	case R.id.repeat_mode_off:
		// Repeat changes need a playlist; without one the item goes to the base class.
		if(playlist != null) { setRepeatMode(Playlist.RepeatMode.OFF, null); handled = true; }
		break;
	case R.id.repeat_mode_single:
		if(playlist != null) { setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); handled = true; }
		break;
	case R.id.repeat_mode_all:
		if(playlist != null) { setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); handled = true; }
		break;

	case R.id.stop: {
		// Stops through the service's stop action; nothing happens without a bound service.
		if(audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		handled = true;
	}	break;

	case R.id.share: {
		// Share text prefers the service's now-playing text plus a remote track's URI, then the
		// local current track, and finally a label for lastTrackId.
		String text = "";
		
		if(audioService != null && audioService.hasTrack())
		{
			String title = audioService.getNowPlayingText();
			// The placeholder no-track text is never shared as a title.
			if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				text = getString(R.string.listening_to, title);
			
			AudioItem currentItem = audioService.getCurrentItem();
			if(currentItem != null)
			{
				if(currentItem.isRemote())
				{
					if(text.length() > 0) text += " ";
					text += currentItem.uri;
				}
			}
		}
		else if(playlist != null && playlist.getCurrentIndex() != -1) text = buildListeningText(playlist.getCurrentItem());
		if(text.length() == 0) text = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackId));
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(shareIntent);
		
		handled = true;
	}	break;

	case R.id.goto_current_track: {
		// This action only reports that there is no current track.
		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		handled = true;
	}	break;
	
	case R.id.refresh: {
		// Saved first so refreshTrackList can scroll back to the same row after the expanded
		// playlist arrives.
		saveListState();
		expandPlaylist();
		
		getEventPrefix();
		getString(R.string.Audio113411_activity_title);
		Analytics.trackEvent("Audio", "Refresh", "Audio113411");
		Analytics.trackEvent("Audio", "Refresh", null);
		
		handled = true;
	}	break;
	}
	
	return handled || super.onOptionsItemSelected(item);
}

/**
 * True only when the service holds a playlist the local one reports as the same.
 */
private boolean isCurrentPlaylistActive()
{
	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
}

@Override
public final void onCreateTrackContextMenu(ContextMenu menu, int index)
{
	// Invalid indexes get no menu items at all.
	if(playlist == null || !playlist.isValidIndex(index)) return;
	
	AudioItem item = playlist.getItem(index);
	if(item != null)
	{
		menu.setHeaderTitle(item.title);
		// Group 6 opens the track info dialog.
		menu.add(6, index, 0, R.string.audio_context_menu_track_info);
	}
	else menu.setHeaderTitle(R.string.audio_context_menu_title);
	
	if(ringtoneAllowed)
	{
		// Only display this on phone devices.
		if(isPhoneDevice()) menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
	}
	
	if(notificationAllowed) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
	if(alarmAllowed) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
	// The adapter adds the cache actions for this item, told whether the track is the one now
	// active in the service.
	PlaylistAdapter.addCacheMenuItems(menu, index, item, cacheService, audioService, isCurrentPlaylistActive() && playlist.isCurrentIndex(index));
	if(shareAllowed) menu.add(4, index, 0, R.string.audio_context_menu_share);
}

@Override
public boolean onContextItemSelected(MenuItem menuItem)
{
	// The item id carries the track index; -1 marks items not added by this activity.
	int index = menuItem.getItemId();
	if(index == -1) return super.onContextItemSelected(menuItem);
	
	boolean invoked = false;
	int type = menuItem.getGroupId();
	boolean hasPermission = false;
	// Groups 1 to 3 set a ringtone, notification or alarm sound: write-settings permission is
	// checked first, then storage permission, and the same number is used as the permission
	// request code.
	switch(type)
	{
	case 1:
		if(!ringtoneAllowed) break;
		
		hasPermission = canWriteSystemSettings();
		if(hasPermission) ensureStoragePermission(type, index);
		else ensureWriteSettingsPermission(type, index);
		break;
		
	case 2:
		if(!notificationAllowed) break;
		
		hasPermission = canWriteSystemSettings();
		if(hasPermission) ensureStoragePermission(type, index);
		else ensureWriteSettingsPermission(type, index);
		break;
		
	case 3:
		if(!alarmAllowed) break;
		
		hasPermission = canWriteSystemSettings();
		if(hasPermission) ensureStoragePermission(type, index);
		else ensureWriteSettingsPermission(type, index);
		
		break;
		
	// Shares a single track; errors are reported by toast and no intent is started.
	case 4: {
		if(!shareAllowed) break;
		
		Intent intent = null;
		if(playlist != null)
		{
			AudioItem item = playlist.getItem(index);
			if(item != null)
			{
				String text = buildListeningText(item);
				if(text.length() == 0) text = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackId));
				
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
			}
			else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		
		if(intent != null) startActivity(intent);
	}	break;
	
	case 6:
		if(playlist == null) break;

		AudioItem item = playlist.getItem(index);
		if(item != null)
		{
			item.type.isLiveStream();
			// Stored before showDialog(3) because onPrepareDialog reads it to start the fetch.
			pendingTrackInfoItem = item;
			showDialog(3);
		}

		break;
		
	case 11: // Pin and play.
		if(playlist == null) break;
		
		item = playlist.getItem(index);
		// Tracks that cannot be downloaded, and live streams, are consumed without doing anything.
		if(item == null || !item.isDownloadable()) return true;
		else if(item.type.isLiveStream()) return true;
		
		// This action first downloads the track if necessary, and then dispatches the
		// play intent.
		Intent playIntent;
		
		// Request code for the play PendingIntent, distinct from the one used for the load intent
		// below.
		int requestId = RequestCodes.next();
		Playlist plist = playlist;
		String trackTitle = item.title;
		boolean autoPlay = true;
		
		// The play intent names the track, playlist id and playlist manager prefix, so the service
		// can find the playlist after the download.
		playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
		playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
		playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
		
		Intent loadIntent;
		PendingIntent pendingLoadIntent, pendingPlayIntent;
		
		if(plist != null) playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", plist.id);
		playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio113411_PlaylistManager.getActionPrefix());
		if(trackTitle != null && !trackTitle.isEmpty()) playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", trackTitle);
		// Lets the service load the saved playlist file through the playlist manager when it needs
		// it.
		loadIntent = Audio113411_PlaylistManager.createLoadIntent(this, "Audio113411_playlist.json");
		
		// Use a fresh request code so this request doesn't reuse an older one.
		pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
		
		playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
		
		// FLAG_IMMUTABLE stops the receiver of the PendingIntent from changing its extras.
		pendingPlayIntent = PendingIntent.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
		if(pendingPlayIntent != null)
		{
			// A bound cache service starts the download directly; otherwise the same request is
			// sent as a DOWNLOAD intent that carries the play intent.
			if(cacheService != null) cacheService.startDownload(item.uri, false, true, pendingPlayIntent);
			else
			{
				// Only dispatch this intent if a connection hasn't been established.
				Intent startPlaylistIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				startPlaylistIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
				startPlaylistIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", autoPlay);
				if(autoPlay) startPlaylistIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingPlayIntent);
				startService(startPlaylistIntent);
			}

			getEventPrefix();
			getString(R.string.Audio113411_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio113411");
		}
		else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		break;
		
	case 12: // Pin it.
		if(playlist == null) break;
		
		item = playlist.getItem(index);
		if(item == null || !item.isDownloadable()) return true;
		else if(item.type.isLiveStream()) return true;
		// Pins the track without playing it.
		if(cacheService != null) cacheService.download(item.uri, false);
		else
		{
			// Only dispatch this intent if a connection hasn't been established.
			Intent startPlaylistIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			startPlaylistIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
			startPlaylistIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
			startService(startPlaylistIntent);
		}
		
		break;
		
	case 13: // Uncache it.
		// Cancelling needs the bound service; there is no intent fallback for this action.
		if(playlist == null || cacheService == null) break;
		
		item = playlist.getItem(index);
		if(item != null) cacheService.cancelDownload(item.uri);
		break;
		
	case 14: // Queue and Play
		// Groups 14 and 15 both play the track and record the same event.
		playTrack(index);
		
		getEventPrefix();
		getString(R.string.Audio113411_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio113411");
		
		break;
	
	case 15: // Queue and Play
		playTrack(index);
		
		getEventPrefix();
		getString(R.string.Audio113411_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio113411");

		break;
		
	case 16: // Pause
		// Pause and stop only act on the current track of the playlist the service holds.
		if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
		{
			if(!playlist.isCurrentIndex(index)) break;
			
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		
		break;
		
	case 17: // Stop
		if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
		{
			if(!playlist.isCurrentIndex(index)) break;
			
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		
		break;
		
	// The current track of the active playlist is rewound in the player and its stored progress
	// cleared; any other track only has its stored progress cleared, which needs the cache
	// service.
	case 18: // Reset Position
		if(audioService != null && playlist != null)
		{
			if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				audioService.seekTo(0);
				if(cacheService != null) cacheService.setProgress(playlist.getUri(index), 0);
				invoked = true;
			}
			else if(cacheService != null)
			{
				cacheService.setProgress(playlist.getUri(index), 0);
				invoked = true;
			}
			
			// Update the UI.
			if(invoked)
			{
				// Refreshes the rows so the reset progress shows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
		}
		
		break;

	case 19: // Remove from Cache
		if(playlist == null) break;
		
		item = playlist.getItem(index);
		if(item != null)
		{
			// A bound service deletes at once; otherwise a DELETE intent asks the service to do
			// it.
			if(cacheService != null) cacheService.deleteCachedFile(item.uri);
			else
			{
				// Only dispatch this intent if a connection hasn't been established.
				Intent startPlaylistIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				startPlaylistIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
				startService(startPlaylistIntent);
			}
		}
		
		break;
		
	// Unknown groups go to the base class.
	default: return super.onContextItemSelected(menuItem);
	}
	
	return true;
}

/**
 * Runs the ringtone request once storage permission is present; otherwise it keeps the request in
 * the pending fields and asks for the permission, using the ringtone type (1 to 3) as request code
 * so onRequestPermissionsResult can continue it.
 */
private void ensureStoragePermission(int permissionType, int index)
{
	pendingPermissionType = permissionType;
	pendingItemId = index;
	
	if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
	{
		// When the system suggests a rationale, a confirm dialog comes first; declining or
		// cancelling clears the pending request.
		if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
		{
			showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int button)
						{
							switch(button)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the pending type rather than the parameter because this
								// runs later, from the dialog.
								ActivityCompat.requestPermissions(Audio113411.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingItemId = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingItemId = -1;
						}
					});
		}
		else
		{
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
		}
		
		// The action continues in onRequestPermissionsResult after the user answers.
		return;
	}
	
	switch(permissionType)
	{
	case 1: // Ringtone
		startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
		break;
		
	case 2: // Notification
		startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
		break;
		
	case 3: // Alarm
		startSetRingtone(index, RingtoneManager.TYPE_ALARM);
		break;
	}
	
	// Cleared after a direct start, since no callback will follow.
	pendingPermissionType = -1;
	pendingItemId = -1;
}

private void showConfirmDialog(String rString, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
{
	// One listener serves both buttons and tells them apart by the button constant.
	new android.support.v7.app.AlertDialog.Builder(this).setMessage(rString).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
{
	switch(requestCode)
	{
	case 1: // Ringtone
		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			startSetRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
		break;
		
	case 2: // Notification
		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			startSetRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
		break;
		
	case 3: // Alarm
		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			startSetRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
		break;
		
	default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
	}
	
	pendingPermissionType = -1;
	pendingItemId = -1;
}

/**
 * Request code for the system write-settings screen, checked in onActivityResult.
 */
static final int WRITE_SETTINGS_REQUEST = 50;

/**
 * Keeps the request pending and, after confirmation, opens the system page where the user can let
 * this package write system settings; onActivityResult then moves on to the storage permission
 * step.
 */
private void ensureWriteSettingsPermission(final int permissionType, final int index)
{
	pendingPermissionType = permissionType;
	pendingItemId = index;

	showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
	{
		@Override
		public final void onClick(DialogInterface dialog, int button)
		{
			switch(button)
			{
			case DialogInterface.BUTTON_POSITIVE:
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
				startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
				break;
				
			case DialogInterface.BUTTON_NEGATIVE:
			default:
				pendingPermissionType = -1;
				pendingItemId = -1;
				break;
			}
		}
	},
	new DialogInterface.OnCancelListener()
	{
		@Override
		public final void onCancel(DialogInterface dialog)
		{
			pendingPermissionType = -1;
			pendingItemId = -1;
		}
	});
}

@TargetApi(Build.VERSION_CODES.M)
private boolean canWriteSystemSettings()
{
	// Android versions prior to 6 just assume this permission was granted at install.
	return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
}

/**
 * Clears the fetch state, then on mainHandler replaces the progress dialog with the info dialog
 * built from the item and any stream metadata.
 */
void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
{
	trackInfoTask = null;
	pendingTrackInfoItem = null;
	
	if(mainHandler != null)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				removeDialog(3);
				
				// Compared by identity with the shared empty metadata object.
				if(metadata != null && metadata != ShoutcastMetadata.empty())
				{
					String newLine = java.lang.System.getProperty("line.separator");
					
					// With a song title the dialog title becomes the track title, a blank line and
					// the song, e.g. "Station" and "Song" give "Station", an empty line, then
					// "Song".
					if(metadata.getSongTitle().length() > 0) trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
					else trackInfoTitle = item.title;
					
					// Five lines: online or offline status, current and unique listeners, peak,
					// maximum, and bitrate.
					trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
											+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
											+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
											+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
											+ getString(R.string.metadata_bitrate, metadata.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				// These fields are never filled here, so onPrepareDialog hides their sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				
				// A new dialog always opens scrolled to the top.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				
				// The event label records whether the track's URI differs from the last invalid
				// info URL.
				if(isInfoUrlChanged(item.uri))
				{
					Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
				}
				else Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
			}
		});
	}
}

/**
 * A null URL counts as unchanged.
 */
private boolean isInfoUrlChanged(String url) { return url != null && !url.equals(lastInvalidInfoUrl); }
	
@Override
protected Dialog onCreateDialog(int id)
{
	Dialog dialog;
	switch(id)
	{
	case 2:
		LayoutInflater factory = LayoutInflater.from(this);
		// Kept in a field because onPrepareDialog fills this view and onSaveInstanceState reads
		// its scroll position.
		trackInfoView = factory.inflate(R.layout.audio_track_info, null);
		dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
									.setView(trackInfoView)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
									{
										@Override
										public final void onClick(DialogInterface dialog, int button) { showingTrackInfo = false; }
									})
									.setOnCancelListener(new DialogInterface.OnCancelListener()
									{
										@Override
										public final void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
									})
									.create();
		break;
		
	case 3:
		ProgressDialog progressDialog = new ProgressDialog(this);
		dialog = progressDialog;
		
		// message: Getting track info
		progressDialog.setMessage(getString(R.string.getting_track_info));
		progressDialog.setIndeterminate(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				// Cancelling only tears down when a task is running; then the task, pending item
				// and dialog go together.
				if(trackInfoTask != null)
				{
					trackInfoTask.cancel(true);
					trackInfoTask = null;
					pendingTrackInfoItem = null;
					removeDialog(3);
				}
			}
		});
		break;
		
	default: dialog = super.onCreateDialog(id); break;
	}
	
	return dialog;
}

@Override
protected void onPrepareDialog(int id, Dialog dialog)
{
	super.onPrepareDialog(id, dialog);
	
	if(id == 2)
	{
		if(showingTrackInfo && trackInfoView != null)
		{
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if(titleText != null)
			{
				// An empty title falls back to a placeholder string.
				if(trackInfoTitle != null && trackInfoTitle.length() > 0) titleText.setText(trackInfoTitle);
				else titleText.setText(getString(R.string.track_has_no_title));
			}
			
			View heading, line;
			TextView field;
			
			// Each optional section is a heading, a divider line and a text field that are shown
			// or hidden together.
			heading = trackInfoView.findViewById(R.id.artist_heading);
			line = trackInfoView.findViewById(R.id.artist_line);
			field = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if(trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if(heading != null) heading.setVisibility(View.VISIBLE);
				if(line != null) line.setVisibility(View.VISIBLE);
				if(field != null)
				{
					field.setText(trackInfoArtist);
					field.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(heading != null) heading.setVisibility(View.GONE);
				if(line != null) line.setVisibility(View.GONE);
				if(field != null) field.setVisibility(View.GONE);
			}
			
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			field = (TextView)trackInfoView.findViewById(R.id.album_text);
			if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if(heading != null) heading.setVisibility(View.VISIBLE);
				if(line != null) line.setVisibility(View.VISIBLE);
				if(field != null)
				{
					field.setText(trackInfoAlbum);
					field.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(heading != null) heading.setVisibility(View.GONE);
				if(line != null) line.setVisibility(View.GONE);
				if(field != null) field.setVisibility(View.GONE);
			}
			
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			field = (TextView)trackInfoView.findViewById(R.id.year_text);
			if(trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if(heading != null) heading.setVisibility(View.VISIBLE);
				if(line != null) line.setVisibility(View.VISIBLE);
				if(field != null)
				{
					field.setText(trackInfoYear);
					field.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(heading != null) heading.setVisibility(View.GONE);
				if(line != null) line.setVisibility(View.GONE);
				if(field != null) field.setVisibility(View.GONE);
			}
			
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			field = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if(heading != null) heading.setVisibility(View.VISIBLE);
				if(line != null) line.setVisibility(View.VISIBLE);
				if(field != null)
				{
					field.setText(trackInfoShoutcast);
					field.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(heading != null) heading.setVisibility(View.GONE);
				if(line != null) line.setVisibility(View.GONE);
				if(field != null) field.setVisibility(View.GONE);
			}
			
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			field = (TextView)trackInfoView.findViewById(R.id.description_text);
			if(trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if(heading != null) heading.setVisibility(View.VISIBLE);
				if(line != null) line.setVisibility(View.VISIBLE);
				if(field != null)
				{
					field.setText(trackInfoDescription);
					field.setVisibility(View.VISIBLE);
					
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if(scrollView != null)
					{
						// Posted so the scroll is applied after the new text has been laid out.
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if(heading != null) heading.setVisibility(View.GONE);
				if(line != null) line.setVisibility(View.GONE);
				if(field != null) field.setVisibility(View.GONE);
			}
		}
	}
	else if(id == 3)
	{
		// Query HTML and Metadata.
		final AudioItem item = pendingTrackInfoItem;
		if(item != null)
		{
			// Live streams only get a metadata fetch if their URI isn't the last known invalid
			// one; otherwise the dialog opens at once with empty metadata.
			if(item.type.isLiveStream())
			{
				// Only query the stream if its info page hasn't already been found invalid.
				if(isInfoUrlChanged(item.uri))
				{
					pendingTrackInfoItem = item;
					TrackInfoLoader.ResultListener metadataListener = new Audio113411TrackDownloadListener(this, item);
					MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
					
					trackInfoTask = metadataTask;
					metadataTask.execute(new String[]{item.uri});
				}
				else showTrackInfo(item, ShoutcastMetadata.empty());
			}
			else
			{
				pendingTrackInfoItem = item;
				MetadataCallback listener = new Audio113411TrackInfoCallback(this, item);
				// Bundled assets are read through a file descriptor; other tracks are fetched by
				// URI.
				if(item.isAsset())
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					trackInfoTask = assetInfoTask;

					try
					{
						String path = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// A playlist folder is prefixed to the asset path, e.g. folder "tracks"
						// and URI "a.mp3" open "tracks/a.mp3".
						if(folder != null && !"".equals(folder)) path = folder + "/" + path;
						// openFd throws IOException for a missing asset or one stored compressed.
						// The handler below then clears the task and shows the title and description.
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					}
					catch(IOException e)
					{
						e.printStackTrace();
						
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						// The error task is posted so it runs on mainHandler's thread.
						if(mainHandler != null) mainHandler.post(new Audio113411TrackInfoErrorTask(this, item));
					}
				}
				else
				{
					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
					trackInfoTask = remoteInfoTask;
					remoteInfoTask.execute(new String[]{item.uri});
				}
			}
		}
		else
		{
			// With no pending item the progress dialog is removed and an error shown.
			if(mainHandler != null) mainHandler.post(new Runnable() { @Override public void run() { removeDialog(3); Toast.makeText(Audio113411.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); } });
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
	switch(requestCode)
	{
	case WRITE_SETTINGS_REQUEST:
		// The grant is read back with canWriteSystemSettings rather than from resultCode; a
		// pending request then goes on to the storage permission step.
		if(canWriteSystemSettings())
		{
			if(pendingPermissionType != -1 && pendingItemId != -1) ensureStoragePermission(pendingPermissionType, pendingItemId);
		}
		else
		{
			pendingPermissionType = -1;
			pendingItemId = -1;
		}
		
		break;
	}
	
	super.onActivityResult(requestCode, resultCode, data);
}

private boolean isPhoneDevice()
{
	// A missing telephony service is treated as a phone; only PHONE_TYPE_NONE rules a device out.
	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
}

/**
 * Checks external storage, the playlist, the item, live streams and phone support in that order,
 * reporting the first failure by toast, then starts SetRingtoneService with the item, folder and
 * ringtone type.
 */
private void startSetRingtone(int index, int ringtoneType)
{
	if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
	{
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		return;
	}
	
	if(playlist == null)
	{
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		return;
	}
	
	AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
	if(item == null)
	{
		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		return;
	}
	
	if(item.type.isLiveStream())
	{
		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		return;
	}
	
	// Only the ringtone type needs a phone; notification and alarm sounds are allowed on any
	// device.
	if(!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
	{
		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		return;
	}
	
	Intent intent = new Intent(this, SetRingtoneService.class);
	intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
	intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	startService(intent);
}

/**
 * Callers in this activity pass only the three RingtoneManager types; any other value throws.
 */
private String getRingtoneTypeName(int ringtoneType)
{
	switch(ringtoneType)
	{
	case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
	case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
	case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
	default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}
}

/**
 * Builds the "listening to" text for sharing a track.
 */
private String buildListeningText(AudioItem item)
{
	// Builds "title (artist, album, year)" from whichever parts are non-empty; e.g. title "Psalm",
	// artist "Reader" and album "Vol" give "Psalm (Reader, Vol)". Remote items append their URI,
	// and an empty title uses the URI alone.
	String text = "";
	if(item != null)
	{
		String title = item.title;
		if(title != null && title.length() > 0)
		{
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			
			if(hasArtist || hasAlbum || hasYear)
			{
				String details = title + " (";
				if(hasArtist)
				{
					details += artist;
					if(hasAlbum) details += ", " + album;
					if(hasYear) details += ", " + year;
				}
				else if(hasAlbum)
				{
					details += album;
					if(hasYear) details += ", " + year;
				}
				else if(hasYear) details += year;
				title = details + ")";
			}
			
			// The title is non-empty here, so a space always separates it from the URI.
			text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
		}
		else
		{
			if(item.uri != null && item.uri.length() > 0) text = item.uri;
		}
	}
	
	// The result is always wrapped in the listening_to format, even when text is empty.
	return getString(R.string.listening_to, text);
}

@Override
public void onClick(View view)
{
	if(view == null) return;
	
	int id = view.getId();
	if(id == R.id.play)
	{
		if(audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// Without a playlist the service is asked for track 0.
			i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			startService(i);
			
			getEventPrefix();
			getString(R.string.Audio113411_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio113411");
		}
	}
	else if(id == R.id.pause)
	{
		if(audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	}
	else if(id == R.id.stop)
	{
		if(audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	}
	else if(id == R.id.prev)
	{
		if(isCurrentPlaylistActive()) startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
		else if(playlist != null)
		{
			// Without an active service only the selection moves; the list is redrawn to show it.
			playlist.previous();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) adapter.notifyDataSetChanged();
		}
		else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
	else if(id == R.id.next)
	{
		if(isCurrentPlaylistActive()) startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
		else if(playlist != null)
		{
			playlist.next(Playlist.AdvanceReason.MANUAL);
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) adapter.notifyDataSetChanged();
		}
		else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
	else if(id == R.id.indicator_shuffle)
	{
		// Toggles from the stored mode, not the playlist's, so the toggle follows what the icon
		// shows.
		if(loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		else setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	}
	else if(id == R.id.indicator_repeat)
	{
		Playlist.RepeatMode mode = loadRepeatMode();
		// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
		switch(mode)
		{
		case OFF:			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));	break;
		case ONE_TRACK:		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));	break;
		case ALL_TRACKS:	setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));	break;
		default: break;
		}
	}
}

/**
 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
 * service is bound.
 */
private void startPlaylistCacheTask() {
    if (cacheService != null) {
        if (cacheSyncTask != null) {
            // The older scan is cancelled before a new one starts, so at most one task is held.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // Set before execute, because doInBackground reads the playlist and services through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }
}

/**
 * Reconciles the cache service's entries for every track in the playlist with the files on disk
 * and, when the service is bound, with the player's state. Returns true when any entry changed so
 * the list is redrawn.
 */
final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
{
	Audio113411 activity;
	
	@Override
	protected final Boolean doInBackground(Void... params)
	{
		boolean result = false;
		
		if(activity.playlist != null && activity.cacheService != null)
		{
			// Read once per run; with caching disabled every pinned or downloaded entry is reset.
			boolean useCachePath = CacheSettings.isCacheEnabled();
			boolean shouldQueue = CacheSettings.isAutoDownloadEnabled();
			
			if(activity.audioService != null)
			{
				boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// With a different playlist the current track is compared to an empty item rather
				// than the service's track.
				AudioItem playingTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				
				int length = activity.playlist.size();
				for(int i = 0; i < length; i++)
				{
					if(isCancelled()) break;
					
					AudioItem item = activity.playlist.getItem(i);
					if(item == null) continue;
					
					String url = item.uri;
					boolean currentTrack = item.isSameAs(playingTrack);
					
					// If it's cached, make sure its recorded state matches the files and the player.
					if(activity.cacheService.hasEntry(url))
					{
						CacheItem status = activity.cacheService.getItem(url);
						if(status.cached)
						{
							// If it's pinned but the file doesn't exist, unpin it.
							String filePath = url;
							// Caching disabled also counts as a missing file.
							if(!useCachePath || !isCachedFile(activity, filePath))
							{
								activity.cacheService.setInCache(url, false);
								result = true;
							}
						}
						else if(status.state == CacheItem.CacheState.DOWNLOADED)
						{
							// If it's downloaded, mark it as pinned, or reset it if the file is not found.
							String filePath = url;
							// A downloaded entry with its file present becomes pinned, otherwise
							// it goes back to NONE; either way the list needs a redraw.
							if(!useCachePath || !isCachedFile(activity, filePath))
							{
								activity.cacheService.setState(url, CacheItem.CacheState.NONE);
							}
							else activity.cacheService.setInCache(url, true);
							result = true;
						}
						
						// Uses the state read at the start of this entry.
						CacheItem.CacheState state = status.state;
						// Queued downloads are resubmitted only when auto-download is on and the
						// track is downloadable and not live.
						if(shouldQueue && state == CacheItem.CacheState.QUEUED)
						{
							// Resubmit the queued download request.
							if(item.isDownloadable() && !item.type.isLiveStream()) activity.cacheService.download(item.uri, false);
						}
						else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
						{
							// It's in one of our playing states, but is not actually playing. Reset its status.
							if(!samePlaylist || !currentTrack)
							{
								activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}
					}
					
					// The active track is marked STREAMING, PLAYING or PAUSED to match the player;
					// a stopped player leaves its entry as it is.
					if(samePlaylist && currentTrack)
					{
						// If the audio service is playing this track, set its status as such.
						if(activity.audioService.isPlaying())
						{
							if(activity.audioService.isStreaming()) activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
							else activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
							result = true;
						}
						else if(activity.audioService.isPaused())
						{
							// If the audio service is paused on this track, set its status as such.
							activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
							result = true;
						}
					}
				}
			}
			else // (audioService == null)
			{
				// Without an audio service only the file checks run; player states are left alone.
				int length = activity.playlist.size();
				for(int i = 0; i < length; i++)
				{
					if(isCancelled()) break;
					
					AudioItem item = activity.playlist.getItem(i);
					if(item == null) continue;
					
					String url = item.uri;
					
					if(activity.cacheService.hasEntry(url))
					{
						CacheItem status = activity.cacheService.getItem(url);
						if(status.cached)
						{
							// If it's pinned but the file doesn't exist, unpin it.
							String filePath = url;
							if(!useCachePath || !isCachedFile(activity, filePath))
							{
								activity.cacheService.setInCache(url, false);
								result = true;
							}
						}
						else if(status.state == CacheItem.CacheState.DOWNLOADED)
						{
							// If it's downloaded, mark it as pinned, or reset it if the file is not found.
							String filePath = url;
							if(!useCachePath || !isCachedFile(activity, filePath))
							{
								activity.cacheService.setState(url, CacheItem.CacheState.NONE);
							}
							else activity.cacheService.setInCache(url, true);
							result = true;
						}
					}
				}
			}
		}
		else if(activity.playlist != null)
		{
			AudioCacheService cacheService = activity.cacheService;
		}
		
		return new Boolean(result);
	}
	
	@Override
	protected final void onCancelled() { }
	
	@Override
	protected final void onPostExecute(Boolean updateListRequested)
	{
		// Force the RecyclerView to update.
		if(!isCancelled() && updateListRequested && activity.recyclerView != null)
		{
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if(adapter != null) adapter.notifyDataSetChanged();
		}
	}
}

private static boolean isCachedFile(Audio113411 activity, String filePath)
{
	// Empty paths count as not cached; the file path comes from the cache service.
	return activity.cacheService != null && filePath != null && filePath.length() > 0 && new File(activity.cacheService.getPath(filePath)).exists();
}

/**
 * Hands the given playlist to the audio service, keeping the service's current track selected.
 */
private void syncServicePlaylist(Playlist newPlaylist)
{
	if(audioService != null && newPlaylist != null)
	{
		Playlist servicePlaylist = audioService.getPlaylist();
		if(servicePlaylist != null)
		{
			Playlist.prepare();
			// When the service's playlist no longer matches the local one, the current track is
			// carried into the new playlist: first by item, then by URI. For example, a service
			// track at index 4 that sits at index 6 in the new list makes 6 the new current index.
			if(!servicePlaylist.matches(playlist))
			{
				// A service playlist that is a different playlist is left untouched.
				if(!servicePlaylist.isSameAs(newPlaylist)) return;
				
				int index = servicePlaylist.getCurrentIndex();
				if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem current = audioService.getCurrentItem();
					if(current != null)
					{
						index = newPlaylist.indexOf(current);
						if(index == -1) index = newPlaylist.indexOfUri(current.uri);
					}
					else index = -1;
				}
				
				if(newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
			}
			// The new playlist takes over the service's playback state.
			newPlaylist.playbackState = audioService.getState();
		}
		
		// Reached whenever both are non-null, even when no index was moved.
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}
}

private void updateModeIcons()
{
	// Both icons come from stored preferences.
	updateShuffleIcon(loadPlaylistMode());
	updateRepeatIcon(loadRepeatMode());
}

private void beginRefresh() {
	// Without the menu item yet, the request is remembered for onCreateOptionsMenu.
	if(refreshMenuItem != null) {
		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		startProgressWhenReady = false;
	} else {
		startProgressWhenReady = true;
	}
}

private void endRefresh() {
	// Also cancels a deferred start that never reached the menu.
	if(refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	startProgressWhenReady = false;
}

private void updatePlaybackUi()
{
	// Looked up afresh because onStop clears seekBar; a layout without a seek bar leaves the UI as
	// it is.
	seekBar = (SeekBar)findViewById(R.id.seekbar);
	if(seekBar != null)
	{
		// When nothing of this playlist is active, the controls show zero times, the no-track
		// title and the play button.
		if(audioService == null || !isCurrentPlaylistActive())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			
			// Force the RecyclerView to update.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) adapter.notifyDataSetChanged();
		}
		else
		{
			seekBar.setEnabled(true);
			if(audioService.hasTrack())
			{
				int total = audioService.getDuration();
				// The seek bar's range is the duration, so progress values are positions in the
				// same units.
				seekBar.setMax(total);

				// The title is only replaced when none is known or it is the no-track text, which
				// keeps an error text on screen.
				if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				
				int current = audioService.getCurrentPosition();
				if(current != -1)
				{
					seekBar.setProgress(current);
					setCurrentTimeText(com.dalvitix.dev3.englishaudiobible.TimeFormatter.format(current));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				total = audioService.getDuration();
				if(total != -1) setTotalTimeText(com.dalvitix.dev3.englishaudiobible.TimeFormatter.format(total));
				else setTotalTimeText("0:00");
				
				boolean isPlaying = audioService.isPlaying();
				// Starts the once-a-second progress updates while the track plays.
				if(isPlaying) seekBar.postDelayed(progressUpdater, 1000L);
			}
			else seekBar.setProgress(0);
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
				{
					// Only user drags seek, and only while this playlist is active; programmatic
					// setProgress calls are ignored.
					if(fromTouch)
					{
						if(audioService != null)
						{
							if(isCurrentPlaylistActive()) audioService.seekTo(progress);
							
							setCurrentTimeText(com.dalvitix.dev3.englishaudiobible.TimeFormatter.format(progress));
						}
					}
				}
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) { }
				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) { }
			});

			updatePlayButtons(audioService.isPlaying());
		}
	}
}

private void loadPlaylist(long maxAgeMillis)
{
	// Asks the manager for the saved playlist file; it answers with PLAYLIST_LOADED or
	// PLAYLIST_NOT_LOADED, and the latter starts an expansion.
	Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager.action.LOAD", null, this, Audio113411_PlaylistManager.class);
	i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113411_playlist.json");
	i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	startService(i);
}

private void savePlaylist()
{
	Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager.action.SAVE", null, this, Audio113411_PlaylistManager.class);
	i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113411_playlist.json");
	// Set before startService because the manager saves its current playlist.
	Audio113411_PlaylistManager.setCurrentPlaylist(playlist);
	startService(i);
}

private void updatePlayButtons(boolean playing)
{
	// The pause button shows only while this playlist is playing in the service; the two buttons
	// are always shown one at a time.
	boolean showPause = playing && isCurrentPlaylistActive();
	
	if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
	if(playButton != null)
	{
		if(showPause) playButton.setVisibility(View.GONE);
		else playButton.setVisibility(View.VISIBLE);
	}
	
	if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
	if(pauseButton != null)
	{
		if(showPause) pauseButton.setVisibility(View.VISIBLE);
		else pauseButton.setVisibility(View.GONE);
	}
}

@SuppressWarnings("deprecation")
private void updateShuffleIcon(Playlist.ShuffleMode mode)
{
	ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
	if(shuffleButton != null)
	{
		switch(mode)
		{
		// SEQUENTIAL resets the shuffle drawable and dims it; SHUFFLE only changes the tint.
		case SEQUENTIAL:
			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		case SHUFFLE:
			shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}
}

@SuppressWarnings("deprecation")
private void updateRepeatIcon(Playlist.RepeatMode mode)
{
	ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
	if(repeatImage != null)
	{
		switch(mode)
		{
		case OFF:
			// OFF and ALL_TRACKS share the plain repeat drawable and differ in tint; ONE_TRACK
			// uses its own drawable.
			repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
			repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
			repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}
}

/**
 * Each tick flips the current-time label between visible and invisible; it runs while paused, and
 * stopBlinking leaves the label visible.
 */
private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
{
	@Override
	public final void run()
	{
		if(currentTimeView != null)
		{
			if(titleBlinkVisible) currentTimeView.setVisibility(View.VISIBLE);
			else currentTimeView.setVisibility(View.INVISIBLE);
			titleBlinkVisible = !titleBlinkVisible;
		}
	}
});

/**
 * Applies the audio service's local broadcasts to the controls, ignoring all of them unless the
 * service holds this playlist.
 */
public class AudioServiceReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Ignore updates from the audio service if it isn't playing this playlist.
		String action = intent.getAction();
		if(!isCurrentPlaylistActive()) return;
		
		if("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action))
		{
			String stateText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
			intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			
			// Adjust the button states to active or inactive.
			AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
			switch(state)
			{
				case Preparing:
					// Preparing shows the pause button early, clears the position and stops
					// blinking.
					if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
					
					updatePlayButtons(true);
					stopBlinking();
					if(seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayButtons(true);
					stopBlinking();
					
					break;
				case Paused:
					updatePlayButtons(false);
					if(titleBlinker != null) titleBlinker.start();
					
					break;
				case Stopped:
					if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
					if(seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					
					updatePlayButtons(false);
					stopBlinking();
					
					// Erase the track info when we finish playback.
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
					
					break;
				default:
					break;
			}
			
			// Force the RecyclerView to update.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) adapter.notifyDataSetChanged();
		}
		else if("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action))
		{
			if(seekBar != null)
			{
				// Position missing from the broadcast reads as 0.
				int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
				setCurrentTimeText(com.dalvitix.dev3.englishaudiobible.TimeFormatter.format(position));
			}
		}
		else if("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
			// An empty text shows the no-track placeholder; a text arriving while stopped with a
			// title shown is replaced by an empty title.
			if(text == null || text.length() == 0) text = getString(R.string.no_track);
			else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) text = "";
			
			setTrackTitle(text);
		}
		else if("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) { }
		else if("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action))
		{
			String errorMsg = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
			// Errors replace the track title.
			if(errorMsg != null) setTrackTitle(errorMsg);
		}
	}
};

public class AudioCacheServiceReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
};

@Override
protected final String getActivityType() { return "Audio"; }

/**
 * Registered in onStart and unregistered in onStop; both of its actions are recognised but need no
 * UI change.
 */
public class SetRingtoneReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) { }
	}
};

/**
 * Takes the playlist manager's results: loaded and expanded playlists replace the local one and
 * are synced to the service, a missing file starts an expansion, and an expansion error ends the
 * progress view.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if("com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Hand the new playlist to the service only if it has none or holds the same one.
			boolean playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
			
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			Playlist.ShuffleMode playlistMode = loadPlaylistMode();
			
			Playlist loadedPlaylist = Audio113411_PlaylistManager.getCurrentPlaylist();
			if(loadedPlaylist != null)
			{
				playlist = loadedPlaylist;
				// Stored preferences override the modes saved with the playlist.
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = playlistMode;
				
				// Sync the service playlist and UI with its state.
				syncServicePlaylist(playlist);
				refreshTrackList();
				updateModeIcons();
				// The loaded playlist is written back straight away.
				savePlaylist();
				
				if(playlistChanged)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
				}
				
				updatePlaybackUi();
				if(audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if(titleBlinker != null) titleBlinker.start();
				}
			}
		}
		else if("com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// With no usable saved file the playlist is built by expansion instead.
			expandPlaylist();
		}
		else if("com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			// Hand the new playlist to the service only if it has none or holds the same one.
			boolean playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
			
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			Playlist.ShuffleMode playlistMode = loadPlaylistMode();
			
			Playlist expandedPlaylist = Audio113411_PlaylistManager.getCurrentPlaylist();
			if(expandedPlaylist != null)
			{
				playlist = expandedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = playlistMode;
				
				// Sync the service playlist and UI with its state.
				syncServicePlaylist(playlist);
				refreshTrackList();
				updateModeIcons();
				
				// No save here, as the expand request already asked the manager to save after
				// expanding.
				if(playlistChanged)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
				}
			}
			
			// Progress ends even when the manager returned no playlist.
			endRefresh();
		}
		else if("com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { }
		else if("com.dalvitix.dev3.englishaudiobible.Audio113411.PlaylistManager.broadcast.ERROR".equals(action))
		{
			// This local statusText hides the field of the same name inside this block.
			String statusText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
			if(statusText == null) return;
			
			PlaylistStatus status = PlaylistStatus.valueOf(statusText);
			switch(status)
			{
			case ERROR_SAVING: return;
			case ERROR_LOADING: return;
			// Only an expansion error stops the refresh progress; save and load errors are
			// ignored.
			case ERROR_EXPANDING:
				endRefresh();
				break;
			default:
				break;
			}
		}
	}
};

/**
 * Requests playback of track 0 once both playlist and service are present; refreshTrackList and
 * the service connection clear it.
 */
private boolean startPlaybackOnLoad;

/**
 * The one running cache scan, if any; replaced by startPlaylistCacheTask and cancelled in onStop.
 */
private Audio113411.CacheSyncTask cacheSyncTask;
/**
 * Updates the seek bar and time label every 1000 ms; the chain stops when playback stops, the
 * service goes away or seekBar is cleared.
 */
private Runnable progressUpdater = new Runnable()
{
	@Override
	public final void run()
	{
		if(audioService != null)
		{
			if(seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				if(position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(com.dalvitix.dev3.englishaudiobible.TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				
				if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	}
};

private void setTotalTimeText(String text)
{
	// The view is looked up once and then reused.
	if(totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
	if(totalTimeView != null) totalTimeView.setText(text);
}
private void setCurrentTimeText(String text)
{
	if(currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
	if(currentTimeView != null) currentTimeView.setText(text);
}

private void setTrackTitle(String text)
{
	// Stored even when the view is missing, so the text is saved in instance state and restored by
	// onCreate.
	statusText = text;
	if(trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
	if(trackTitleView != null) trackTitleView.setText(text);
}
private String statusText;

private void stopBlinking()
{
	// Only acts once the current-time view has been found.
	if(titleBlinker != null && currentTimeView != null)
	{
		titleBlinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}
}

/**
 * One toast is reused, so a new message replaces the one on screen instead of queuing after it.
 */
private Toast statusToast = null;
private void showToast(String text)
{
	if(text == null || text.length() == 0) return;
	
	if(statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	if(statusToast != null)
	{
		statusToast.setText(text);
		statusToast.show();
	}
}

@Override
protected final boolean isRootActivity() { return false; }

@Override
protected void onUserLeaveHint() { }

private int rotation = -1;

/**
 * Replaced from preferences in onStart.
 */
private PlayerType playerType = PlayerType.STREAM;
	
/**
 * Set in onCreate; CacheSyncTask also reaches it through its activity field.
 */
protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;

/** Represents the tracks currently in the list. */
private Playlist playlist;

/**
 * Cached after the first lookup; updatePlayButtons and onCreate look them up only while null.
 */
private ImageButton playButton, pauseButton;
private TextView totalTimeView, currentTimeView;
private TextView trackTitleView;
private SeekBar seekBar;
}
