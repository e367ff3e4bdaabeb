/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while an AudioCacheService keeps per-track download state. The playlist is either built at once
 * from resource arrays, or loaded and expanded by Audio26580_PlaylistManager and delivered by
 * local broadcast to PlaylistManagerReceiver. That receiver merges the new playlist into the
 * service and rebuilds the adapter. Service state broadcasts reach AudioServiceReceiver, which
 * updates the seek bar, times, title, play/pause buttons and the paused blink. onStart binds both
 * services and registers all receivers, and onStop undoes each step, so broadcasts are handled
 * only while the activity is started. Context menu actions cover track info dialogs fed by
 * background tasks, a permission chain that ends in setting a ringtone, cache queue operations,
 * and play, pause, stop and restart of single tracks.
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
 * Serves as its own listener for the player buttons, for track taps and track context menus raised
 * by PlaylistAdapter, and for the ContextMenuHelper callbacks, so each of those paths ends in a
 * method of this class.
 */
public class Audio26580 extends AndromoActivity 
	implements View.OnClickListener, 
			PlaylistAdapter.TrackClickListener,
			PlaylistAdapter.TrackMenuListener,
			ContextMenuHelper.ContextMenuListener, 
			ContextMenuHelper.ContextItemCallback
{
	/** dialog ids */
	private static final int ID_TRACK_INFO = 2;
	/**
	 * Ids passed to showDialog: ID_GETTING_TRACK_INFO shows a spinner whose onPrepareDialog starts
	 * the metadata fetch, and the fetch ends by removing it and showing ID_TRACK_INFO.
	 */
	private static final int ID_GETTING_TRACK_INFO = 3;

	/** permission request codes */
	private static final int RINGTONE_REQUEST = 1;
	/**
	 * Codes 1 to 3 are stored in pendingRequestCode, used as the runtime permission request code,
	 * and mapped to a RingtoneManager type in both requestStorageThenSet and
	 * onRequestPermissionsResult.
	 */
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen; it comes back through onActivityResult
	 * rather than onRequestPermissionsResult, so it is kept apart from codes 1 to 3.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/** context menu groups */
	private static final int RINGTONE_MENU_GROUP_ID = 1;
	/**
	 * Context menu items carry the action in their group id and the track index in their item id;
	 * onContextItemSelected switches on the group.
	 */
	private static final int NOTIFICATION_MENU_GROUP_ID = 2;
	private static final int ALARM_MENU_GROUP_ID = 3;
	private static final int SHARE_MENU_GROUP_ID = 4;
	private static final int MENU_GROUP_TITLE_ID = 6;
	/**
	 * Groups 11 to 19 are handled in onContextItemSelected, but onCreateTrackContextMenu adds only
	 * the title, ringtone, notification, alarm and share groups itself.
	 */
	private static final int ADD_TO_QUEUE_AND_PLAY_MENU_GROUP_ID = 11;
	private static final int ADD_TO_QUEUE_MENU_GROUP_ID = 12;
	private static final int QUEUE_REMOVAL_MENU_GROUP_ID = 13;
	private static final int PLAY_MENU_GROUP_ID = 14;
	private static final int RESUME_MENU_GROUP_ID = 15;
	private static final int PAUSE_MENU_GROUP_ID = 16;
	private static final int STOP_MENU_GROUP_ID = 17;
	private static final int RESTART_MENU_GROUP_ID = 18;
	private static final int REMOVE_FROM_CACHE_MENU_GROUP_ID = 19;

	/** view controls */
	private TextView 		totalTimeView 		= null;
	private TextView 		currentTimeView 	= null;
	private TextView 		trackTitleView 		= null;
	private SeekBar			seekBar 			= null;
	private ImageButton 	playButton 			= null;
	private ImageButton 	pauseButton 		= null;
	/**
	 * Nothing in this class assigns it after its -1 start; the share fallbacks pass it to
	 * TrackLabels.getLabel.
	 */
	int						currentTrackIndex 	= -1;
	/**
	 * Vertical scroll of the track-info dialog, written in onSaveInstanceState, restored from the
	 * bundle and reapplied by onPrepareDialog; fresh info resets it to 0.
	 */
	int						trackInfoScrollY;

	/**
	 * Expected to be non-null after onCreate, since most methods call getAdapter on it without a
	 * null check.
	 */
	protected RecyclerView			recyclerView;
	protected LinearLayoutManager	layoutManager;

	/**
	 * Remember which sound type and track wait while a rationale dialog, the permission prompt or
	 * the settings screen is up; -1 means nothing is pending, and every outcome resets both.
	 */
	private int				pendingRequestCode = -1;
	private int				pendingTrackIndex = -1;
	
	/**
	 * A single Toast kept for showToast, created on first use.
	 */
	private Toast     		toast = null;
	
	private int				musicControlsColor;
	/**
	 * Replaced by applyColors from the toolbar theme; the inactive variant tints the shuffle and
	 * repeat indicators while their mode is off.
	 */
	private int				themeColor = 0xDFFFFFFF;
	private int				themeColorInactive = 0xDFFFFFFF;
	
	/**
	 * At most one cache scan is tracked; startPlaylistCacheTask cancels the old one before
	 * starting a new one, and onStop cancels it.
	 */
	private CacheSyncTask	cacheSyncTask = null;
	
	/** context menu options that are enabled */
	private boolean 		ringtoneEnabled = false;
	private boolean 		notificationEnabled = false;
	private boolean 		alarmEnabled = false;
	private boolean			shareEnabled = true;
	/**
	 * shareOptionEnabled controls the share action in the options menu, shareEnabled the share
	 * entry in each track's context menu.
	 */
	private boolean			shareOptionEnabled = true;
	
	/** blinking effect for paused view */
	private boolean			blinkVisible = false;
	/**
	 * Started whenever this playlist is paused and stopped through stopBlink; the tick does
	 * nothing while currentTimeView has not yet been looked up.
	 */
	private BlinkTimer		blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** back end services */
	private boolean			serviceBound = false;
	/**
	 * True from bindService until onStop, so onStart does not bind a second time while the first
	 * connection is still on its way.
	 */
	private boolean			serviceBinding = false;
	private AudioServiceReceiver	audioServiceReceiver;
	private SetRingtoneReceiver		setRingtoneReceiver;
	private LocalBroadcastManager	broadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created during construction on the main thread, so showTrackInfo can post UI work to it from
	 * any thread.
	 */
	private final Handler	handler = new Handler();
	/**
	 * Polls the service every 1000 ms while it is playing; the chain ends by itself as soon as
	 * isPlaying is false, and updatePlayerUi or a Playing broadcast starts it again.
	 */
	private Runnable		progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (Audio26580.this.seekBar != null)
				{
					int seekPosition = audioService.getCurrentPosition();
					// A position of -1 means the service has none, so the shown time falls back to
					// 0:00.
					if (seekPosition != -1)
					{
						Audio26580.this.seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						Audio26580.this.seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						// Posting on the seek bar ties the next tick to that view; without this
						// repost the bar would update only once per updatePlayerUi call.
						Audio26580.this.seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * On connection the service is taken from the binder, the UI is redrawn, the blink is
	 * restarted for a paused track of this playlist, the playlists are reconciled, pending
	 * autoplay runs once, and the mode icons are redrawn.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updatePlayerUi();

			// After rotation or a return to the activity the pause blink has to be restarted,
			// because the Paused broadcast was sent while no receiver was registered.
			if (audioService != null && 
				isPlayingPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// apply loaded playlist to service, if it isn't already there
			if (playlist != null && audioService != null)
			{
				Playlist aServicePlaylist = audioService.getPlaylist();
				// A service without tracks gets this playlist from the start, with position 0 and
				// no automatic resume.
				if (aServicePlaylist == null || aServicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					// For the same playlist, the activity adopts the service's instance so both
					// share one current index and state, and the adapter is switched to it; a
					// different playlist in the service is left alone.
					if (playlist.isSameAs(aServicePlaylist))
					{
						playlist = aServicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) Audio26580.this.recyclerView.getAdapter();
						if (adapter != null) 
						{
							adapter.setPlaylist(aServicePlaylist);
						}
					}
				}
				// An AutoPlayTrack extra plays only if the service is stopped or paused on another
				// playlist, so a track already running from this playlist is not restarted; e.g.
				// extra 3 with the service stopped calls playTrack(3), and the value is then
				// cleared so it runs once.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// With a pending autoplay and no explicit track, playback starts at the first
					// track.
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The mode icons are redrawn after binding so they match the stored shuffle and repeat
			// modes.
			updateShuffleIcon(currentShuffleMode());
			updateRepeatIcon(currentRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/*
	 * BroadcastReceiver to handle broadcast from AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Handles the AudioService broadcasts registered in onStart; every action is ignored
			// unless the service is playing this playlist.
			String action = intent.getAction();
			
			// ignore if user isn't playing this playlist
			if (!isPlayingPlaylist())
			{
				return;
			}
			
			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) 
			{
				// state change
				String stateStr = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				// valueOf throws if the extra is missing or names no constant, so the service has
				// to send a valid state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) 
				{
					// A new track is being prepared: the title is taken from the service and the
					// bar and time are reset before any position arrives.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayControls(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						
						break;
					}
					case Stopped:
					{
						// stopped
						if (seekBar == null)
						{
							// onStop nulls seekBar, so the view is looked up again before it is
							// reset.
							seekBar = (SeekBar) Audio26580.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayControls(false);
						stopBlink();
						// The title is blanked on stop unless it already shows the no-track text,
						// so that text is never replaced by an empty line.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						
						break;
					}
					case Playing:
					{
						// A full refresh re-reads the duration and restarts the progress ticker
						// for the new track.
						updatePlayerUi();
						setPlayControls(true);
						stopBlink();
						break;
					}
					case Paused:
					{
						// paused
						setPlayControls(false);
						// The paused position blinks until a Preparing, Stopped or Playing state
						// calls stopBlink.
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					}
				}

				// Rows show per-track playback state, so the list is redrawn after every state
				// change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) 
				{
					adapter.notifyDataSetChanged();
				}

			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) 
			{
				// position change
				if (seekBar != null)
				{
					// Position updates move the bar and time label directly, without asking the
					// service.
					int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
			{
				// track title change
				String title = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty title shows the no-track text; e.g. NOW_PLAYING_TEXT "" becomes the
				// no_track string.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					// While stopped, a real title is blanked the same way the Stopped branch does,
					// so a late title broadcast cannot bring an old title back.
					if (audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action))
			{
				// error: display error in title bar
				String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				// Errors are shown in the title line, and the next title or state change
				// overwrites them.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	};

		
	/*
	 * BroadcastReceiver to handle broadcast from SetRingtoneService
	 */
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
	};
	
	/*
	 * BroadcastReceiver to handle broadcast from AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	};

	
	/** services */
	private AudioService audioService;

	/**
	 * Null until cacheConnection connects; the cache menu actions then fall back to sending
	 * intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;

	private boolean			cacheBound;
	/**
	 * Selects the shared cache file and loads this activity's own cache file for merging before
	 * the scan starts; startPlaylistCacheTask does nothing until audioCacheService is set here.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadForMerge("Audio26580_cache.dat");
			startPlaylistCacheTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	private static boolean	firstLaunch = true;

	private PlayerType		playerType = PlayerType.STREAM;
	/** display rotation when the activity was created */
	private int lastRotation = -1;

	private MenuItem		refreshMenuItem;
	/**
	 * Set when expandRefresh runs before the refresh menu item exists; onCreateOptionsMenu then
	 * expands the item. Kept across recreation in the bundle.
	 */
	private boolean 		startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is true whenever the playlist is expandable.
	 */
	private boolean 		needRefresh;
	/**
	 * True when the track arrays hold entries that must be expanded by the playlist manager
	 * instead of being used directly.
	 */
	private boolean 		playlistExpandable;
	private boolean 		autoPlayPending;
	/**
	 * Track index from the AutoPlayTrack extra, or -1; onServiceConnected or
	 * refreshPlaylistAdapter consumes it, whichever first finds both a playlist and a service.
	 */
	private int				autoPlayTrack = -1;
	private boolean 		retainingConfig;

	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	
	@Override
	protected final boolean isHelperEnabled()
	{
		return activityHelper.isEnabled(this, "none");
	}
	
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final boolean isRootActivity()
	{
		return false;
	}
	
	@Override
	protected final String getActivityTitle() 
	{
		return getString(R.string.Audio26580_activity_title);
	}
	
	@Override
	protected final String getActivityType() 
	{
		return "Audio";
	}
	
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the controls, wires buttons and the list, restores saved state, then either asks
	 * the playlist manager for the playlist or builds it directly, and finally applies ads and
	 * colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio26580_activity_title);
		
		// Inflate music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// An inflated id of NO_ID lets the inflated root keep the id from its own layout
			// instead of having it replaced.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View music_controls = stub.inflate();
			if (music_controls == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		/** immediately check for play / pause buttons, and set their listeners */
		if (playButton == null)
		{
			// The buttons are cached in fields so setPlayControls can switch them later without
			// new lookups.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);	
		}
		
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}
		
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			indicatorRepeat.setOnClickListener(this);
		}
		
		// A fixed size lets the list skip relayout of itself when only row contents change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		/** setup layout manager */
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Becomes true when a track-info fetch was in flight before recreation; the playlist is
		// then loaded without the age limit below.
		boolean updateAudio = false;
		/** read previous state */
		if (savedInstanceState != null)
		{
			// Keys match onSaveInstanceState exactly; a renamed key in only one of them silently
			// loses that value.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pendingItem means the progress dialog will be reshown, and its
			// onPrepareDialog starts the fetch again.
			if (pendingItem != null)
			{
				updateAudio = true;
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
				// The saved title is shown at once so the control bar is not blank until the
				// service connects.
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		/** check for intent options that pass in playlist / track index */
		autoPlayPending = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// Read here but acted on only once a playlist and a service are both available.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// A playlist the manager is still loading or expanding arrives by broadcast. needRefresh and playlistExpandable are
		// recomputed only on a fresh start; after recreation they come from the saved bundle.
		if (Audio26580_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio26580_track_types, R.array.Audio26580_track_files);
			}
			// While the manager is still expanding, the refresh item shows progress, or
			// expandRefresh remembers to do so once the menu exists.
			if (Audio26580_PlaylistManager.isExpanding(this))
			{
				expandRefresh();
			}
		}
		else
		{
			// No manager work is in progress, so expandability is decided now from the track type
			// and file arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio26580_track_types, R.array.Audio26580_track_files);
			if (playlistExpandable) 
			{
				/** spawn thread to expand URL playlists */
				needRefresh = true;
				
				/** check cache age if no rotation in progress */
				long maxAgeMillis = 0L;
				if (!showingTrackInfo && !updateAudio)
				{
					// 24 × 60 × 60 × 1000 = 86,400,000 ms is passed as the maximum playlist age on
					// a plain start; after recreation with a track-info dialog showing or loading,
					// 0 is passed instead.
					maxAgeMillis = 24L * 60L * 60L * 1000L;
				}
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// build playlist
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Plain playlists are built at once from the resource arrays; the path, mode and
				// id values match those used in startPlaylistExpand.
				builder.path = "Audio26580/playlist_254216_214224_26580";
				Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audio26580_track_files,
						R.array.Audio26580_track_titles,
						R.array.Audio26580_track_descriptions,
						R.array.Audio26580_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = currentRepeatMode();
				// The class name serves as the playlist id, which the ADD_TO_QUEUE_AND_PLAY intent
				// also sends to the service.
				expander.id = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}
		
		// Allow user to change volume with buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Loads the ad into the content ad layout; refreshAds calls the same load again.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 tells applyColors to read the text colour from the toolbar theme instead of taking a
		// given colour.
		applyColors(-1);
	}

	/**
	 * -1 means look up the toolbar theme's text colour; any other value is used as is. The
	 * inactive colour is derived from it, the main controls get the active tint and the shuffle
	 * and repeat indicators the inactive one.
	 */
	private void applyColors(int aToolbarThemeColor)
	{
		if (aToolbarThemeColor == -1)
		{
			int attrAudioItemContent = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attrAudioItemContent != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrAudioItemContent));
			}
		}
		else
		{
			themeColor = aToolbarThemeColor;
		}

		themeColorInactive = themeColor;
		// Without a toolbar theme attribute the inactive colour stays equal to the active one, so
		// the indicators look the same in both states.
		int attrAudioItemContent = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attrAudioItemContent != 0)
		{
			themeColorInactive = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attrAudioItemContent), themeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(themeColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(themeColor);
		}

		ImageView previous = (ImageView) findViewById(R.id.prev);
		if (previous != null)
		{
			previous.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			// Indicators start inactive; updateShuffleIcon and updateRepeatIcon switch them to the
			// active colour when their mode is on.
			shuffle.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(themeColor);
		}
	}

	@Override
	protected final void applyColors(int color, int toolbarThemeColor)
	{
		// A colour of -1 keeps the current background of the control bar; only the tints are
		// reapplied.
		if (color != -1)
		{
			musicControlsColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(musicControlsColor);
			}
		}

		applyColors(toolbarThemeColor);
	}

	/**
	 * Binding and receiver registration here are undone one for one in onStop, which is why each
	 * receiver field is nulled there and rechecked here.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// The default play mode is re-read on each start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent playerService = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, Audio26580.this,
					AudioService.class);
			playerService.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			bindService(playerService, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		// Started as well as bound, so the cache service outlives the unbind in onStop.
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		
		// Registering only when the field is null keeps each receiver from being added twice,
		// since onStop sets the fields back to null.
		if (audioServiceReceiver == null)
		{
			// hook up receiver to update UI
			IntentFilter playFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			playFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			playFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			playFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			playFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, playFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter pmFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio26580.PlaylistManager.broadcast.PLAYLIST_LOADED");
			pmFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			pmFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26580.PlaylistManager.broadcast.PLAYLIST_SAVED");
			pmFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			pmFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26580.PlaylistManager.broadcast.ERROR");
			pmFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, pmFilter);
			}
		}
		
		// Runs before any new binding completes; without a service it draws the idle state, and
		// onServiceConnected redraws when the connection arrives.
		updatePlayerUi();
	}
	
	@Override
	protected void onRestart()
	{
		// After returning from the background, an expandable playlist is re-expanded when the
		// manager last expanded it, or reloaded with the 86,400,000 ms age limit when it was last
		// saved.
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio26580_PlaylistManager.loadStatus(Audio26580.this);
			if (status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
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
		
		// Stores the list scroll position and playback state so refreshPlaylistAdapter can scroll
		// back to the same row.
		savePlaylistPosition();
		
		retainingConfig = false;
	}
	
	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved only when the manager is neither saving nor expanding, so a save
		// cannot run on top of its own work.
		if (playlistExpandable &&
			!Audio26580_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		// A running cache scan is cancelled, because it would otherwise keep working with the
		// service references after unbinding.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// A bind that was issued but has not yet connected must also be unbound, hence the check
		// of serviceBinding.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Every onStart binds the cache service, so every onStop unbinds it without a check.
		unbindService(cacheConnection);
		cacheBound = false;
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Clearing the cached views makes the next update look them up again after restart.
		trackTitleView = null;
		seekBar = null;
		// The refresh spinner is collapsed and any deferred expand request is dropped.
		collapseRefresh();
	}
	
	@Override
	protected void onDestroy()
	{
		// A metadata task still running is cancelled so its callback cannot show a dialog on a
		// destroyed activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		if (blinker != null)
		{
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks the instance as being kept for a configuration change; onPause resets the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) 
	{
		super.onSaveInstanceState(state);

		if (pendingItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		state.putString("LastBad7Html", lastBadHtml);
		
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog scroll offset is captured only while the info dialog is showing and its view
		// exists.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefresh);

		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Hands the manager a playlist with path, modes and id but no tracks, sends the track arrays'
	 * resource ids in the intent, and asks for the result to be saved to the JSON file; the
	 * finished playlist arrives as PLAYLIST_EXPANDED.
	 */
	private void startPlaylistExpand()
	{
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26580.PlaylistManager.action.EXPAND", null, Audio26580.this.getApplicationContext(), Audio26580_PlaylistManager.class);
		
		// build playlist
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio26580/playlist_254216_214224_26580";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.id = getClass().getName();
		// The manager reads this shell playlist through a static, so it has to be set before
		// startService.
		Audio26580_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio26580_track_files);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio26580_track_titles);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio26580_track_descriptions);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio26580_track_types);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26580_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows the refresh progress now, or defers it until the options menu exists.
		expandRefresh();
	}

	/**
	 * Creates the adapter on first use or swaps the playlist into it, starts a cache scan,
	 * restores the saved scroll row, and then runs any pending autoplay once a service is bound.
	 */
	private void refreshPlaylistAdapter()
	{
		if (this.recyclerView == null)
		{
			return;
		}
		// The adapter is created only once; later playlists are swapped into it so the list keeps
		// its scroll position.
		if (Audio26580.this.recyclerView.getAdapter() == null)
		{
			Audio26580.this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio26580));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) Audio26580.this.recyclerView.getAdapter();
			if (adapter != null) 
			{
				adapter.setPlaylist(playlist);
			}
		}
		startPlaylistCacheTask();

		// Activity-private preferences written by savePlaylistPosition; row 0 is used when none is
		// saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Without a playlist or service, autoplay stays pending and onServiceConnected handles it
		// later.
		if (playlist == null || audioService == null)
		{
			return;
		}
		// Same rule as in onServiceConnected: play only when stopped, or paused on another
		// playlist.
		if (autoPlayTrack >= 0)
		{
			boolean isMatch = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() ||
				(audioService.isPaused() && !isMatch))
			{
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (!autoPlayPending)
		{
			// Nothing pending: autoPlayPending is left unchanged.
			return;
		}
		else
		{
			boolean isMatch = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() ||
				(audioService.isPaused() && !isMatch))
			{
				playTrack(0);
			}
		}
		autoPlayPending = false;
	}

	/*
	 * Start audio playback of selected track
	 * 
	 * @param trackIndex
	 */
	@Override
	public final void onTrackClicked(int trackIndex) 
	{
		// Negative indices, such as a no-position from the adapter, are ignored.
		if (trackIndex < 0)
		{
			return;
		}
		
		playTrack(trackIndex);
		Analytics.trackEvent("Audio", "Play", "Audio26580");
	}

	/**
	 * Set playlist current index; notify service
	 * 
	 * @param trackIndex Index of track to start playing
	 */
	private void playTrack(int trackIndex)
	{
		// Sets the playlist index, refuses indices the adapter has no item for, hands the playlist
		// to the service and starts playback by intent, binding first if needed.
		if (playlist != null)
		{
			// The index changes even when the track is then refused or no service is bound.
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) Audio26580.this.recyclerView.getAdapter();
		AudioItem playlistItem = null;
		if (adapter != null) 
		{
			playlistItem = adapter.getItem(trackIndex);
		}
		if (playlistItem == null)
		{
			// bad track; refuse to play it
			return;
		}

		// Without a bound service nothing plays; only the playlist index has changed.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// Playback is started through an intent carrying the track index rather than by a
			// direct method call.
			Intent intent = new Intent(audioService.getPlayAction(),
				null, Audio26580.this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
			startService(intent);
		
			// Clearing the cached title view makes updatePlayerUi replace the title with the
			// service's now-playing text.
			trackTitleView = null;
		
			// If the service is not bound yet, the same intent is also used to bind it, and
			// onServiceConnected then redraws.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
		}
	}

	/**
	 * A fixed-name preferences file for the shuffle and repeat modes, separate from the
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences prefs()
	{
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Applies the mode to the service and the playlist, redraws the icon and stores the mode name;
	 * the toast appears only for non-empty text, and the options menu passes null.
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
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = prefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so a mode read right after this returns sees the
				// new value.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Shuffles this playlist, then the service's playlist only if its order still differs, redraws
	 * the icon and stores the mode; turning shuffle off only records the mode and reorders nothing
	 * here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist aServicePlaylist = null;
		if (audioService != null)
		{
			aServicePlaylist = audioService.getPlaylist();
		}
		if (aServicePlaylist != null)
		{
			aServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean needsShuffle = true;
				if (playlist != null)
				{
					// When both fields hold the same instance, as after onServiceConnected adopts
					// the service's playlist, the first shuffle already reordered it and
					// hasSameOrder prevents a second shuffle.
					needsShuffle = !aServicePlaylist.hasSameOrder(playlist);
				}
				if (needsShuffle)
				{
					aServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = prefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * The stored name wins, with OFF as default; valueOf throws on a stored name that is no
	 * RepeatMode constant. The playlist, service and OFF fallbacks are used only when the
	 * preferences file is null.
	 */
	private Playlist.RepeatMode currentRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = prefs();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as currentRepeatMode, for the shuffle mode with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = prefs();
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePlaylistPosition()
	{
		if (layoutManager == null)
		{
			return;
		}
		// The first fully visible row is saved; NO_POSITION, e.g. an empty list or one row taller
		// than the screen, is stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION)
		{
			listIndex = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				if (playlist != null)
				{
					// The playback state and current index are stored next to the row only when a
					// playlist exists.
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	
	/**
	 * Keeps share as a toolbar action when enabled, keeps the refresh item only for expandable
	 * playlists and stores it for expandRefresh, and runs a deferred expand request now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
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
		
		// The refresh item exists only when needRefresh is set; otherwise refreshMenuItem is
		// nulled so expandRefresh defers instead.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				expandRefresh();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the radio item that matches the stored modes each time the menu opens; any shuffle
	 * mode other than SEQUENTIAL counts as on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		SubMenu submenu;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				int idChecked = R.id.shuffle_mode_off;
				if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
				{
					idChecked = R.id.shuffle_mode_on;
				}
				item = submenu.findItem(idChecked);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				int idChecked = R.id.repeat_mode_off;
				// Each repeat mode maps to one radio id; OFF is also the initial value in case
				// none matches.
				switch (repeatMode)
				{
					case OFF:
					{
						idChecked = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK:
					{
						idChecked = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						idChecked = R.id.repeat_mode_all;
						break;
					}
				}
				item = submenu.findItem(idChecked);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Options that stay unhandled go to the superclass; repeat choices count as handled only when
	 * a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) 
		{
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			// Shuffle choices leave handled false, so the item is also passed to the superclass
			// after the mode changes.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						Audio26580.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			// Builds the share text from the service's now-playing text plus a remote item's URI,
			// else from the playlist's current item, else from a track label, and opens a
			// plain-text send intent.
			case R.id.share:
			{
				String musicTitle = "";

				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && 
						title.length() > 0 && 
						!title.equals(getString(R.string.no_track)))
					{
						musicTitle = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.isRemote())
						{
							if (musicTitle.length() > 0)
							{
								musicTitle += " ";
							}
							musicTitle += currentItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a track in the service, the highlighted track of this playlist is
					// described instead.
					musicTitle = playingDescription(playlist.getCurrentItem());
				}
				// Last fallback when no text was built from the service or playlist.
				if (musicTitle.length() == 0)
				{
					musicTitle = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
				}
				
				// share to app of user's choosing
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, musicTitle);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved first, so the refreshed list can scroll back to it.
				savePlaylistPosition();
				startPlaylistExpand();
				Analytics.trackEvent("Audio", "Refresh", "Audio26580");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			}
			// Only shows a toast; the list is not scrolled.
			case R.id.goto_current_track:
			{
				Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * True only when a service is bound and its playlist is the same as this one; most playback UI
	 * and broadcast handling depends on it.
	 */
	private boolean isPlayingPlaylist()
	{
		if (audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Builds the long-press menu for one track: a header, an info entry, optional sound and share
	 * entries, and the cache entries from PlaylistAdapter, each carrying the track index as its
	 * item id.
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int trackIndex) 
	{
		// Invalid indices get no menu at all.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
		{
			// do not show context menu if track index is invalid
			return;
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// The info entry is offered only when the playlist has an item at this index.
			menu.add(MENU_GROUP_TITLE_ID, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// A ringtone entry is offered only on devices with telephony.
		if ( ringtoneEnabled && hasPhone() ) 
		{
			menu.add(RINGTONE_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		
		if ( notificationEnabled )
		{
			menu.add(NOTIFICATION_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		
		if ( alarmEnabled )
		{
			menu.add(ALARM_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		// The last flag tells the helper whether this row is the track now playing from this
		// playlist.
		PlaylistAdapter.addCacheMenuItems(menu, trackIndex, item, audioCacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(trackIndex));
		
		if ( shareEnabled )
		{
			menu.add(SHARE_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * The item id holds the track index and the group id the action; -1 and unknown groups go to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem aItem)
	{
		// Item ids are track indices, so a menu entry for index -1 is passed to the superclass.
		final int trackIndex = aItem.getItemId();
		if (trackIndex != -1)
		{
			switch (aItem.getGroupId())
			{
				case MENU_GROUP_TITLE_ID:
				{
					if (playlist == null)
					{
						break;
					}
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) 
					{
						item.type.isLiveStream();
						// The item is stored for onPrepareDialog, which starts the fetch when the
						// progress dialog is shown.
						pendingItem = item;
						showDialog(ID_GETTING_TRACK_INFO);
					}
					break;
				}
				case RINGTONE_MENU_GROUP_ID:
				{
					// On newer systems the write-settings screen comes first, then the storage
					// permission, and setRingtone runs only after both are granted.
					if (ringtoneEnabled)
					{
						/** check for write settings permission on newer APIs */
						if (canWriteSettings())
						{
							requestStorageThenSet(RINGTONE_REQUEST, trackIndex);
						}
						else
						{
							requestSettingsThenSet(RINGTONE_REQUEST, trackIndex);
						}
					}
					break;
				}
				case NOTIFICATION_MENU_GROUP_ID:
				{
					if (notificationEnabled)
					{
						/** check for write settings permission on newer APIs */
						if (canWriteSettings())
						{
							requestStorageThenSet(NOTIFICATION_REQUEST, trackIndex);
						}
						else
						{
							requestSettingsThenSet(NOTIFICATION_REQUEST, trackIndex);
						}
					}
	                break;
				}
				case ALARM_MENU_GROUP_ID:
				{
					if (alarmEnabled)
					{
						/** check for write settings permission on newer APIs */
						if (canWriteSettings())
						{
							requestStorageThenSet(ALARM_REQUEST, trackIndex);
						}
						else
						{
							requestSettingsThenSet(ALARM_REQUEST, trackIndex);
						}
					}
					break;
				}
				case SHARE_MENU_GROUP_ID:
				{
					if (shareEnabled)
					{
						Intent shareIntent = null;
						
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null)
							{
								String musicTitle = playingDescription(item);
								if (musicTitle.length() == 0)
								{
									musicTitle = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
								}
								// share to app of user's choosing
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, musicTitle);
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
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}
				// Queues a download and has the cache service run a prepared play intent when it
				// finishes, so the track can start even if this activity is gone by then.
				case ADD_TO_QUEUE_AND_PLAY_MENU_GROUP_ID:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						// Live streams and items that cannot be downloaded are skipped without
						// feedback.
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							/** prepare intent to be run when file is downloaded */
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String itemTitle = item.title;
							// The play intent carries the track index, playlist id, manager action
							// prefix and title, so the service can rebuild the playlist and find
							// the track without this activity.
							Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, Audio26580.this, AudioService.class);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

							if (currentPlaylist != null)
							{
								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio26580_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty())
							{
								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", itemTitle);
							}
							// A nested pending intent lets the service reload the saved playlist
							// JSON before playing.
							Intent playlistLoadIntent = Audio26580_PlaylistManager.buildLoadIntent(this, "Audio26580_playlist.json");
							// Each pending intent gets its own RequestCodes.next value, because
							// getService with the same request code and an equal intent returns
							// the already existing PendingIntent.
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE));
							PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

							if (playIntent != null)
							{
								/** add to cache queue and run play intent when finished */
								if (audioCacheService != null)
								{
									// A bound cache service is called directly; otherwise the same
									// download is requested by intent with the autoplay extras.
									audioCacheService.startDownload(
										item.uri, false, true, playIntent);
								}
								else
								{
									Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
									cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playIntent);
									startService(cacheIntent);
								}
								Analytics.trackEvent("Audio", "Play", "Audio26580");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Queues the download without autoplay, directly or through a DOWNLOAD intent.
				case ADD_TO_QUEUE_MENU_GROUP_ID:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(item.uri, false);
							}
							else
							{
								Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; without it the entry is ignored.
				case QUEUE_REMOVAL_MENU_GROUP_ID:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				}
				// Deletes the cached file directly, or through a DELETE intent when the cache
				// service is not bound.
				case REMOVE_FROM_CACHE_MENU_GROUP_ID:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(item.uri);
							}
							else
							{
								Intent intent = new Intent(
									"com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				case PLAY_MENU_GROUP_ID:
				{
					playTrack(trackIndex);
					Analytics.trackEvent("Audio", "Play", "Audio26580");
					break;
				}
				// Resume takes the same path as Play through playTrack.
				case RESUME_MENU_GROUP_ID:
				{
					playTrack(trackIndex);
					Analytics.trackEvent("Audio", "Play", "Audio26580");
					break;
				}
				// Pauses only when this track is the current one of the playing playlist, so a
				// stale menu cannot pause another track.
				case PAUSE_MENU_GROUP_ID:
				{
					if (audioService != null &&
						playlist != null && 
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex))
					{
						// The service is told not to resume automatically or from a saved position
						// after this pause.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							Audio26580.this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case STOP_MENU_GROUP_ID:
				{
					if (audioService != null &&
						playlist != null && 
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							Audio26580.this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				// For the playing track, seeks the player to 0 and clears its saved cache
				// progress; for any other track only the cache progress is cleared, which needs
				// the cache service. The list is redrawn when either happened.
				case RESTART_MENU_GROUP_ID:
				{
					if (audioService != null && playlist != null)
					{
						boolean reset = false;
						if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex))
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							reset = true;
						}
						else if (audioCacheService != null)
						{
							// A track that is not playing is reset only in the cache record.
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							reset = true;
						}
						if (reset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				default:
				{
					return super.onContextItemSelected(aItem);
				}
			}
		}
		else 
		{
			return super.onContextItemSelected(aItem);
		}
		return true;
	}
	
	// request storage write permission before setting the sound
	private void requestStorageThenSet(final int requestCode, final int trackIndex)
	{
		// Stores the request, then shows a rationale dialog, asks for the permission, or with the
		// permission granted sets the sound at once and clears the pending values.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// A rationale dialog is shown first when the system says the user should see one; its
			// OK button then asks for the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// Reads the field at click time, which still holds the
										// code stored above unless it has been reset.
										ActivityCompat.requestPermissions(Audio26580.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						// cancel
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Maps the request code to a RingtoneManager type; other codes set nothing.
			switch (requestCode)
			{
				case RINGTONE_REQUEST:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case NOTIFICATION_REQUEST:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case ALARM_REQUEST:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * One listener serves OK and Cancel, telling them apart by the button id; dismissing the
	 * dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) 
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create().show();
	}

	/**
	 * Uses the track index stored before the request; an empty result array, as for an interrupted
	 * request, is treated like a denial, and the pending values are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_REQUEST:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_REQUEST:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_REQUEST:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared after every result, so a later result cannot act on an old track.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Explains why the system write-settings screen is needed; OK opens it for this package with
	 * code 50, and Cancel or dismissing clears the pending request.
	 */
	private void requestSettingsThenSet(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
								// The result arrives in onActivityResult, which re-checks the
								// permission itself instead of trusting the result code.
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, 
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
			);
	}
	
	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Contents of the track-info dialog, filled by showTrackInfo or the metadata callback and kept
	 * in the saved state bundle.
	 */
	String			trackInfoTitle;
	String			trackInfoArtist;
	String			trackInfoAlbum;
	String			trackInfoYear;
	String			trackInfoShoutcast;
	String			trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null while the progress dialog is up.
	 */
	AudioItem		pendingItem;
	/**
	 * Compared by isNewTrackInfo; volatile, so a read here sees the latest value written by any
	 * thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Clears the pending task and item, then posts to the main thread the filling of the dialog
	 * fields from the item and the stream metadata and the switch from the progress dialog to the
	 * info dialog.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata result)
	{
		pendingTask = null;
		pendingItem = null;
		
		if (handler == null)
		{
			return;
		}
		handler.post(new Runnable()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void run()
			{
				removeDialog(ID_GETTING_TRACK_INFO);
				// No metadata, including the shared empty instance compared by identity, leaves
				// only the item title and an empty stream section.
				if (result == null || result == ShoutcastMetadata.empty())
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				else
				{
					String newline = System.getProperty("line.separator");
					// A song title is appended below the item title with one blank line between;
					// e.g. item "A" and song "B" give "A", newline, newline, "B".
					if (result.getSongTitle().length() > 0)
					{
						trackInfoTitle = item.title + newline + newline + result.getSongTitle();
					}
					else
					{
						trackInfoTitle = item.title;
					}
					
					StringBuilder builder = new StringBuilder();
					// A non-zero status reads as online, zero as offline; the listener, peak, max
					// and bitrate lines follow, one per line.
					builder.append(getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
					builder.append(newline);
					builder.append(getString(R.string.metadata_current_listeners,
						result.currentListeners, result.uniqueListeners));
					builder.append(newline);
					builder.append(getString(R.string.metadata_peak_listeners,
						result.peakListeners));
					builder.append(newline);
					builder.append(getString(R.string.metadata_max_listeners,
						result.maxListeners));
					builder.append(newline);
					builder.append(getString(R.string.metadata_bitrate,
						result.bitrate));
					trackInfoShoutcast = builder.toString();
				}
				// Stream metadata has no artist, album or year, so those sections are emptied and
				// onPrepareDialog hides them.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(ID_TRACK_INFO);
				
				// Analytics records whether the stream URI differed from the last bad one.
				String html = item.uri;
				if (isNewTrackInfo(html))
				{
					Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
				}
				else
				{
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			}
		});
	}
	
	/**
	 * False for a null URI or one equal to lastBadHtml, otherwise true.
	 */
	private boolean isNewTrackInfo(String html)
	{
		if ( html == null ||
			 html.equals(lastBadHtml) )
		{
			return false;
		}
		return true;
	}

	/**
	 * Inflated when the info dialog is created and reused by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View	trackInfoView = null;
	/**
	 * True from showing the info dialog until OK or cancel; saved in the bundle so the scroll
	 * offset can be restored after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Running metadata task, cancelled when its dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * The playlist shown in the list; replaced by loads and expansions, and possibly by the
	 * service's instance in onServiceConnected.
	 */
	private Playlist		playlist;
	private TrackInfoLoader	trackInfoLoader;

	/**
	 * Managed dialogs are created once per id and reused; onPrepareDialog fills them before each
	 * show, and removeDialog forces a rebuild.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch (id)
		{
			case ID_TRACK_INFO:
			{
				// The view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}
				).create();
				break;
			}
			case ID_GETTING_TRACK_INFO:
			{
				// An indeterminate spinner shown while metadata is fetched.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the task and forgets the item, so a late result cannot
						// open the info dialog.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(ID_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
			{
				return super.onCreateDialog(id);
			}
		}
		
		return dialog;
	}
	
	/**
	 * For the info dialog, fills each section or hides its heading, rule and text when empty; for
	 * the progress dialog, starts the metadata fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case ID_TRACK_INFO:
			{
				// Nothing is filled unless the info dialog is meant to be showing and its view
				// exists.
				if (!showingTrackInfo || trackInfoView == null)
				{
					break;
				}
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// A missing title shows the no-title text instead of an empty line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream and description sections each follow the same rule:
				// non-empty text shows heading, rule and text, anything else hides all three.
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
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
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
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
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
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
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
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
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
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the new text is laid out; scrolling
							// earlier would be clamped to the old content height.
							scrollView.post(new Runnable() 
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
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
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}
			// Runs each time the progress dialog is shown, so a fetch restarts when the dialog is
			// reshown after recreation.
			case ID_GETTING_TRACK_INFO:
			{
				final AudioItem item = pendingItem;
				if (item != null)
				{
					// Live streams are asked for their stream metadata; a URI equal to the last
					// bad one skips the fetch and shows the dialog at once.
					if (item.type.isLiveStream())
					{
						String html = item.uri;
						if (isNewTrackInfo(html))
						{
							pendingItem = item;
							MetadataFetchTask task;
							pendingTask = task = new MetadataFetchTask(new Audio26580TrackDownloadListener(this, item));
							task.execute(new String[] {html});
							break;
						}
						else
						{
							showTrackInfo(item, ShoutcastMetadata.empty());
						}
					}
					else
					{
						// For files, a callback prefers the tag title over the item title and
						// copies album, artist and year; null tags give empty strings.
						pendingItem = item;
						MetadataCallback listener = new MetadataCallback()
						{
							@Override
							public void onMetadata(TrackMetadata tags)
							{
								pendingTask = null;
								pendingItem = null;
								removeDialog(ID_GETTING_TRACK_INFO);
								trackInfoTitle = (tags != null && tags.title != null && tags.title.length() > 0) ? tags.title : item.title;
								// Tags with a null album store null, which onPrepareDialog treats
								// like an empty string.
								trackInfoAlbum = tags != null ? tags.album : "";
								trackInfoArtist = tags != null ? tags.artist : "";
								trackInfoYear = tags != null ? tags.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(ID_TRACK_INFO);
							}
						};
						// Bundled assets are read through a file descriptor; other items are
						// fetched by URI with RemoteInfoTask.
						if (item.isAsset())
						{
							AssetInfoTask task;
							pendingTask = task = new AssetInfoTask(listener);
							try
							{
								String assetPath = item.uri;
								// A playlist folder is prefixed to the asset path; e.g. folder "x"
								// and uri "a.mp3" open "x/a.mp3".
								String assetDir = playlist != null ? playlist.folder : null;
								if (assetDir != null && !"".equals(assetDir))
								{
									assetPath = assetDir + "/" + assetPath;
								}
								AssetFileDescriptor fd = getAssets().openFd(assetPath);
								task.execute(new AssetFileDescriptor[] {fd});
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the info dialog still opens with
								// just the item title and description.
								e.printStackTrace();
								// On failure the pending values are cleared before posting the
								// error task, so a later cancel has nothing to stop.
								pendingTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Audio26580TrackInfoErrorTask(this, item));
								}
							}
						}
						else
						{
							RemoteInfoTask task;
							pendingTask = task = new RemoteInfoTask(listener);
							task.execute(new String[] {item.uri});
						}
					}
				}
				else
				{
					// Without a pending item the failure task is posted and recorded instead of
					// starting a fetch.
					if (handler != null)
					{
						handler.post(new Audio26580TrackInfoFailedTask(this));
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
		}
	}
	
	/**
	 * Returning from the settings screen continues to the storage step only if writing is now
	 * allowed and a request is still pending; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_PERMISSION_REQUEST:
			{
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		
		// The superclass sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhone()
	{
		TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			return true;
		}
		return false;
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index; refuses live streams, and
	 * ringtones on devices without telephony, with a toast each; otherwise hands the item, folder
	 * and type to SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		boolean extStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (extStorageAvailable)
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, 
							getString(R.string.unable_to_set_live_stream, typeName(type)), 
							Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else
		{
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, typeName(type)), 
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Converts a RingtoneManager type into its display name for toast messages.
	 */
	private String typeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM:
			{
				return getString(R.string.alarm_sound);
			}
			default:
			{
				// Only the three RingtoneManager types are ever passed in by this class; any other
				// value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
	}

	/**
	 * Joins the item title with album, year and artist in brackets, adds the URI for remote items,
	 * falls back to the URI when there is no title, and wraps the result in the listening_to text.
	 */
	private String playingDescription(AudioItem item)
	{
		String musicTitle = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				boolean haveAlbum = (item.album != null && item.album.length() > 0);
				boolean haveYear = (item.year != null && item.year.length() > 0);
				boolean haveArtist = (item.artist != null && item.artist.length() > 0);
				// The bracket lists only the fields that are present, in the order album, year,
				// artist; e.g. title "T", album "A", artist "R" gives "T (A, R)".
				if (haveAlbum || haveYear || haveArtist)
				{
					title += " (";
					if (haveAlbum)
					{
						title += item.album;
						if (haveYear)
						{
							title += ", " + item.year;
						}
						if (haveArtist)
						{
							title += ", " + item.artist;
						}
					}
					else if (haveYear)
					{
						title += item.year;
						if (haveArtist)
						{
							title += ", " + item.artist;
						}
					}
					else if (haveArtist)
					{
						title += item.artist;
					}
					title += ")";
				}
				musicTitle = title;
				
				// A remote item's address follows the title after a space, so the shared text
				// carries a playable link.
				if (item.isRemote())
				{
					if (musicTitle.length() > 0)
					{
						musicTitle += " ";
					}
					musicTitle += item.uri;
				}
				
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				musicTitle = item.uri;
			}
		}
		// Always formatted with listening_to, even when musicTitle stayed empty.
		return getString(R.string.listening_to, musicTitle);
	}

	/**
	 * Play sends this playlist's current index, or 0, to the service; pause and stop forward to
	 * it; previous and next use the service when it plays this playlist and otherwise only move
	 * the highlight; the indicators toggle shuffle and cycle repeat with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				// The service is given this playlist before playing, so tapping play after
				// browsing another playlist switches it over.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					Audio26580.this, audioService.getClass());
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				startService(intent);
				Analytics.trackEvent("Audio", "Play", "Audio26580");
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(
					audioService.getPauseAction(),
					null,
					Audio26580.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(
					audioService.getStopAction(),
					null,
					Audio26580.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// Without this playlist in the service, the highlight moves locally and the list
			// redraws; nothing starts playing.
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(
					audioService.getPreviousAction(),
					null,
					Audio26580.this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) 
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(
					audioService.getNextAction(),
					null,
					Audio26580.this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) 
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
			Playlist.ShuffleMode shuffleMode = currentShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = currentRepeatMode();
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * With the refresh item known the progress view opens at once; otherwise the request is stored
	 * and onCreateOptionsMenu opens it later.
	 */
	private void expandRefresh()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Always clears the deferred flag, so a request made before the menu existed is dropped too.
	 */
	private void collapseRefresh()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Add / Remove Seekbar listener if currently playing 
	 */
	private void updatePlayerUi()
	{
		// Re-found on each call because onStop nulls the field and playTrack or a broadcast may
		// call this after a restart.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// With this playlist in the service, the bar is enabled, scaled to the duration and
			// set from the current position; otherwise everything is reset to the idle state.
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when the view is not cached, no title has been
					// set, or the no-track text shows, so an error or current title stays.
					if (trackTitleView == null || 
						statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1)
					{
						setTotalTime(TimeFormatter.format(totalTime));
					}
					else
					{
						setTotalTime("0:00");
					}
					// Starts the once-a-second ticker only while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is set on every refresh; it seeks only for user drags on this
				// playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser)
					{
						// fromUser filters out the setProgress calls made by the ticker and the
						// receivers, which would otherwise seek the player to where it already is.
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				setPlayControls(audioService.isPlaying());
			}
			else
			{
				// Idle state: disabled bar, zero times, no-track title, blink stopped and list
				// redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) 
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ask the playlist manager to load the saved playlist
	 */
	private void loadPlaylist(long anAgeMillis)
	{
		// The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
		// expansion.
		Intent loadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26580.PlaylistManager.action.LOAD", null, this, Audio26580_PlaylistManager.class);
		loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26580_playlist.json");
		// The age limit in milliseconds is passed to the manager; onCreate uses 86,400,000 or 0
		// and onRestart 86,400,000.
		loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", anAgeMillis);
		startService(loadIntent);
	}
	
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26580.PlaylistManager.action.SAVE", null, this, Audio26580_PlaylistManager.class);
		saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26580_playlist.json");
		// The playlist is handed over through the manager's static before the service starts, so
		// the save finds it.
		Audio26580_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	private void setPlayControls(boolean playing)
	{
		// update play / pause buttons on main stage
		boolean showPauseButton = (playing && isPlayingPlaylist());

		// The pause button shows only when the flag is true and this playlist is in the service;
		// play shows otherwise, so exactly one of them is visible.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPauseButton)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			// SHUFFLE keeps the current drawable and uses the active tint; every other mode resets
			// the drawable and uses the inactive tint.
			switch (shuffleMode)
			{
				case SHUFFLE:
				{
					view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL:
				default:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			// ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
			// drawable, with the active and inactive tint respectively.
			switch (repeatMode)
			{
				case ALL_TRACKS:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF:
				default:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}


	/**
	 * Show a short toast, reusing the same Toast instance
	 * @param message String to display in the Toast
	 */
	private void showToast(String message)
	{
		// Empty or null text shows nothing.
		if (message == null || message.length() <= 0)
		{
			return;
		}
		// One Toast is reused, so quick repeated taps change the text of the same toast instead of
		// creating a new one each time.
		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Looks the view up lazily and caches it; a missing view ignores the text.
	 */
	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Same lazy lookup as setTotalTime; the blink also uses this cached view.
	 */
	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Last title text set, whether or not a view showed it; the stop and title rules compare
	 * against it, and it is saved across recreation.
	 */
	private String statusText;
	
	private void setTrackTitle(String trackTitle)
	{
		// Stored before the view lookup, so the text is remembered even when the view is missing.
		statusText = trackTitle;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}
	
	private void stopBlink()
	{
		// The view is forced visible, so a blink stopped in its hidden phase does not leave the
		// time hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** true if the cache service has a local file for the given cache file name */
	private boolean cacheFileExists(String key)
	{
		// False when the cache service is unbound or the key is empty; otherwise checks that the
		// file at the cache path exists on disk.
		return audioCacheService != null &&
			key != null &&
			key.length() > 0 &&
			new File(audioCacheService.getPath(key)).exists();
	}

	/**
	 * Left empty, so nothing extra happens when the user leaves the activity.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Gives the service a new playlist while keeping the track it is playing selected; both call
	 * sites first assign playlist = newPlaylist, so the field and the argument are the same object
	 * here.
	 */
	private void mergePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new playlist nothing is merged.
		if (audioService == null || newPlaylist == null)
		{
			return;
		}

		Playlist aServicePlaylist = audioService.getPlaylist();
		if (aServicePlaylist != null)
		{
			Playlist.prepare();
			int currentTrackIndex = -1;
			AudioItem playingItem = null;

			// keep newest match of service playlist w/new playlist
			if (!aServicePlaylist.matches(playlist))
			{
				// A service playlist for a different playlist is left alone.
				if (!aServicePlaylist.isSameAs(newPlaylist))
				{
					// not the current playlist; don't update
					return;
				}
				
				// The service's own index is kept when its item is still the playing one;
				// otherwise the playing item is looked up in the new playlist.
				currentTrackIndex = aServicePlaylist.getCurrentIndex();
				if (currentTrackIndex == -1 ||
					!AudioItem.areSame(aServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
				{
					playingItem = audioService.getCurrentItem();
					if (playingItem != null)
					{
						// get current track index in new playlist
						currentTrackIndex = newPlaylist.indexOf(playingItem);
						// Matching by item is tried first, then by URI; e.g. a playing track at
						// index 4 with one track inserted before it is found at 5.
						if (currentTrackIndex == -1)
						{
							currentTrackIndex = newPlaylist.indexOfUri(playingItem.uri);
						}
					}
					else
					{
						currentTrackIndex = -1;
					}
				}
				
				// An index that is not valid in the new playlist, such as -1 when nothing is
				// playing, leaves its current index unchanged.
				if (newPlaylist.isValidIndex(currentTrackIndex))
				{
					newPlaylist.setCurrentIndex(currentTrackIndex);
				}
			}
			// The new playlist takes over the service's playback state, so the rows draw the right
			// state after the swap.
			newPlaylist.playbackState = audioService.getState();
		}
		
		// update service playlist
		audioService.setPlaylist(newPlaylist);
		// The service restarts nothing on the swap; start position 0 applies only to the next
		// play.
		audioService.startPosition = 0;
	}
	
	/**
	 * BroadcastReceiver to handle broadcast from Audio26580_PlaylistManager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
		/**
		 * Handles the playlist manager's replies: loaded and expanded playlists replace the
		 * current one, a missing one starts an expansion, and an expansion error collapses the
		 * refresh progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if ("com.dalvitix.dev3.englishaudiobible.Audio26580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the old playlist before it is replaced; a service without a
				// playlist also counts as playing from the service.
				boolean playingFromService = true;
				if (audioService == null || 
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
				{
					playingFromService = false;
				}

				// load now cached modes to new playlist
				Playlist.RepeatMode newRepeatMode = currentRepeatMode();
				Playlist.ShuffleMode newShuffleMode = currentShuffleMode();
				// The manager passes the result through a static, not through the intent.
				Playlist newPlaylist = Audio26580_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					// The stored modes are applied first, so the service receives the playlist
					// with the user's current shuffle and repeat choice.
					mergePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());
					// Writes the loaded playlist back through the manager, now with the stored
					// modes.
					savePlaylist();
					if (playingFromService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// After a load the player UI and the pause blink are refreshed; the expanded
					// branch below skips this and collapses the refresh progress instead.
					updatePlayerUi();
					if (audioService != null &&
						isPlayingPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio26580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// needs expanding, start thread
				startPlaylistExpand();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio26580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playingFromService = true;
				if (audioService == null || 
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
				{
					playingFromService = false;
				}

				// load now cached modes to new playlist
				Playlist.RepeatMode newRepeatMode = currentRepeatMode();
				Playlist.ShuffleMode newShuffleMode = currentShuffleMode();
				Playlist newPlaylist = Audio26580_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());
					if (playingFromService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Collapsed even when no playlist came back, so the progress never stays open.
				collapseRefresh();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio26580.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatusString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (playlistStatusString != null)
				{
					// valueOf throws on a status name that is no PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							collapseRefresh();
							break;
						}
						// Load and save errors leave the UI unchanged.
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}
					}
				}
			}
		}
	};
	
	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask()
	{
		// Called when the cache connects and on every adapter refresh; nothing happens while the
		// cache service is unbound.
		if (audioCacheService != null)
		{
			if (cacheSyncTask != null)
			{
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.audio = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Walks every track on a background thread and brings its cache entry in line with the files
	 * on disk and with what the service is playing, then redraws the list if any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set before execute; all reads go through this reference to the activity.
		 */
		Audio26580	audio;

		@Override
		protected Object doInBackground(Object... params)
		{
			// Result of the scan: true when any entry was updated, so onPostExecute redraws the
			// list.
			boolean somethingChanged = false;
			if (audio.playlist != null && audio.audioCacheService != null)
			{
				// wifiOnly decides whether an existing file can count as cached; autoDeleteExpired
				// decides whether queued entries are downloaded again.
				boolean wifiOnly = CacheSettings.isCacheEnabled();
				boolean autoDeleteExpired = CacheSettings.isAutoDownloadEnabled();
				
				if (audio.audioService != null)
				{
					boolean isCurrentPlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());
					// For another playlist, the empty item is used so that no track here matches
					// as playing.
					AudioItem playingItem = isCurrentPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = audio.playlist.size();
					// isCancelled is checked on each step, so a cancel from onStop or from a new
					// scan ends the loop early.
					for (int trackIndex = 0; 
						 trackIndex < trackCount &&
						 !isCancelled(); 
						 ++trackIndex)
					{
						AudioItem item = audio.playlist.getItem(trackIndex);
						if (item == null)
						{
							continue;
						}
						String itemUri = item.uri;
						boolean playingMatch = item.isSameAs(playingItem);
						if (audio.audioCacheService.hasEntry(itemUri))
						{
							CacheItem cacheItem = audio.audioCacheService.getItem(itemUri);
							// The offline flag is cleared unless caching is on and the file
							// still exists.
							if (cacheItem.cached)
							{
								// offline only track; make sure it didn't get deleted
								if (!(wifiOnly && audio.cacheFileExists(itemUri)))
								{
									// Clears the offline flag unless caching is on and the file
									// still exists.
									audio.audioCacheService.setInCache(itemUri, false);
									somethingChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// check that the downloaded file still exists
								if (wifiOnly && audio.cacheFileExists(itemUri))
								{
									// A downloaded entry becomes cached when caching is on and its
									// file exists; otherwise it drops back to NONE.
									audio.audioCacheService.setInCache(itemUri, true);
								}
								else
								{
									audio.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
								}
								
								somethingChanged = true;
							}
							
							// re-queue pending downloads
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued entries are downloaded again only when automatic downloads
							// are on.
							if (autoDeleteExpired &&
								cacheState == CacheItem.CacheState.QUEUED)
							{
								// Only downloadable, non-live items are queued again.
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									audio.audioCacheService.download(item.uri, false);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
									(!isCurrentPlaylist || !playingMatch))
							{
								// change to STOPPED if current track has changed or service is not running
								audio.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
								// A track still marked as playing or streaming is marked STOPPED
								// when another track or another playlist is playing.
								somethingChanged = true;
							}
						}

						// currently playing track
						if (isCurrentPlaylist && playingMatch)
						{
							// The playing track is then marked STREAMING or PLAYING, or PAUSED, on
							// every scan, which counts as a change each time.
							if (audio.audioService.isPlaying())
							{
								if (audio.audioService.isStreaming())
								{
									audio.audioCacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									audio.audioCacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
								}
								somethingChanged = true;
							}
							else if (audio.audioService.isPaused())
							{
								audio.audioCacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
								somethingChanged = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only file presence is reconciled and no playback states
					// are touched.
					int trackCount = audio.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
					{
						AudioItem item = audio.playlist.getItem(trackIndex);
						if (item == null)
						{
							continue;
						}
						String itemUri = item.uri;
						if (audio.audioCacheService.hasEntry(itemUri))
						{
							CacheItem cacheItem = audio.audioCacheService.getItem(itemUri);
							// Offline entries whose file still exists with caching on are skipped
							// and do not count as a change.
							if (cacheItem.cached)
							{
								// offline only track; make sure it didn't get deleted
								if (wifiOnly && audio.cacheFileExists(itemUri))
								{
									// skip unchanged item
									continue;
								}
								audio.audioCacheService.setInCache(itemUri, false);
							}
							else
							{
								// Entries neither offline nor downloaded are left as they are.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								// check that the downloaded file still exists
								if (wifiOnly && audio.cacheFileExists(itemUri))
								{
									audio.audioCacheService.setInCache(itemUri, true);
								}
								else
								{
									audio.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
								}
							}
							// Reached only when one of the entry updates above was made.
							somethingChanged = true;
						}
					}
				}
			}
			return new Boolean(somethingChanged);
		}

		@Override
		protected void onPostExecute(Object aResult)
		{
			Boolean result = (Boolean) aResult;
			// A cancelled scan never redraws the list.
			if (!isCancelled())
			{
				if (result == true)
				{
					if (audio.recyclerView != null)
					{
						RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}
