/*
 * Shows one audio playlist as a list with a playback control bar, driving playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is built at once from
 * resource arrays or, when those arrays mark it expandable, loaded, expanded and saved by
 * Audio114183_PlaylistManager, whose results return as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers; onStop
 * unbinds and unregisters them. Commands reach the service as startService intents built from its
 * action strings, and AudioServiceReceiver mirrors its state into the controls. Per-track context
 * menus offer track info, ringtone-type sounds behind permission checks, sharing and cache
 * actions.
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
 * The activity is its own listener for control-bar clicks, playlist row taps and the per-track
 * context menu, so all user input lands in onClick, onTrackClicked, onCreateTrackContextMenu and
 * onContextItemSelected of this class.
 */
public class Audio114183 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener
, ContextMenuHelper.ContextItemCallback
{
	private static boolean initialized = true;
	/**
	 * One helper is shared by every instance of this activity because the field is static;
	 * isHelperEnabled queries it with the key "none".
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Ids for the two managed dialogs: the first shows the finished track info, the second is the
	 * progress dialog shown while that info is fetched. Both pass through showDialog,
	 * onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_ID = 2;
	private static final int TRACK_INFO_LOADER_ID = 3;

	/**
	 * Context-menu group ids. onContextItemSelected switches on the group and treats the item id
	 * as the track index, so each menu entry carries both the action and the track it applies to.
	 */
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_MENU_GROUP = 2;
	private static final int ALARM_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	private static final int TRACK_INFO_MENU_GROUP = 6;
	private static final int PLAY_AFTER_DOWNLOAD = 11;
	private static final int DOWNLOAD_TRACK = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int PLAY_NOW = 14;
	private static final int PLAY_NEXT = 15;
	private static final int PAUSE_TRACK = 16;
	private static final int STOP_TRACK = 17;
	private static final int RESTART_TRACK = 18;
	private static final int DELETE_DOWNLOAD = 19;

	/**
	 * Sound kinds for the context menu. They double as permission request codes, so
	 * onRequestPermissionsResult can tell which kind to set; setAsSound receives the matching
	 * RingtoneManager type instead.
	 */
	private static final int RINGTONE_SOUND = 1;
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * ringtone flow.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * File name sent to the playlist manager for every load, save and expand request and for the
	 * reload intent handed to the service.
	 */
	private static final String DEFAULT_FILE = "Audio114183_playlist.json";
	/**
	 * Label attached to every "Play" and "Refresh" analytics event sent from this activity.
	 */
	private static final String AUDIO_PLAYER = "Audio114183";

	private int controlsColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved across recreation and restored in
	 * onPrepareDialog once layout is done; showTrackInfo resets it to 0 for new info.
	 */
	int trackInfoScrollY;
	/**
	 * Text of the track info dialog sections. onSaveInstanceState and onCreate carry them across
	 * recreation so onPrepareDialog can refill a rebuilt dialog; null or empty hides a section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. onContextItemSelected sets it before showDialog so
	 * onPrepareDialog knows what to fetch; a non-null value at restore counts as the info dialog
	 * being shown.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy, and
	 * cleared by showTrackInfo.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri that isValidTrackInfoUrl rejects; volatile so a write on any thread is visible to later
	 * reads here. It is kept in saved state under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that must go through the playlist manager;
	 * it decides whether onStop saves and onRestart reloads or expands.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the first track once both the playlist and the service are ready; whichever
	 * of onServiceConnected or refreshPlaylistView sees both ready consumes it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, null until onCreateOptionsMenu runs and whenever the refresh item is
	 * removed; showRefreshAction and hideRefreshAction expand or collapse its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a request to show refresh progress made before the menu existed;
	 * onCreateOptionsMenu honours it once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader pendingTrackDialog;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Index passed to TrackLabels.getLabel when building fallback share text; -1 until set.
	 */
	int lastTrackIndex = -1;
	/**
	 * These two fields pair the sound kind and track index that wait for a permission; -1 means
	 * nothing is pending, and every path that ends a request resets both.
	 */
	private int permissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Default until onStart reads the stored play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tints, kept until applyToolbarColor replaces them; primaryColor tints active
	 * controls and secondaryColor the inactive mode indicators.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceStarted is set as soon as a bind is requested and serviceBound only when the
	 * connection arrives, so onStop unbinds when either is set and a bind still in flight is
	 * undone too.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean titleBlinkOn = false;
	/**
	 * Created during construction, so it posts to the main thread's looper; showTrackInfo and the
	 * info error paths use it to run dialog work there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the starting intent's "AutoPlayTrack" extra, -1 when absent; it is consumed
	 * once and then reset to -1.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Receives the audio service once bound, then reconciles the activity's playlist with the one
	 * the service holds and runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder exposes the service through serviceRef; the null checks below cover the
			// case where get() yields null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			serviceBound = true;

			// Controls are refreshed before the playlist is reconciled, so the seek bar and
			// buttons reflect the service state as soon as it is bound.
			updateControls();

			// When the service already sits paused on this playlist, any blinking of the time view
			// is stopped so it stays still.
			if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				stopTitleBlink();
			}

			if(playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();

				// A service with a non-empty playlist keeps it; if isSameAs reports it equal to
				// ours, the activity adopts the service's instance so both share one current index
				// and state. A service with a different non-empty playlist is left untouched.
				if(p != null && p.size() != 0)
				{
					if(playlist.isSameAs(p))
					{
						// adopt the service's instance of the same playlist
						playlist = p;

						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(p);
						}
					}
				}
				else
				{
					// An empty service gets this activity's playlist so later play commands have
					// something to index into.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// Auto-play only starts when the service is stopped, or paused on another
				// playlist, so it never interrupts playback already running here. Example: with
				// autoPlayIndex 3 and the service playing a different list, nothing plays, and the
				// index is still cleared so it fires at most once.
				if(autoPlayIndex >= 0)
				{
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
					{
						playTrack(autoPlayIndex);
					}

					autoPlayIndex = -1;
					pendingAutoPlay = false;
				}
				else if(pendingAutoPlay)
				{
					// Unlike autoPlayIndex, a pending auto-play starts track 0 without checking
					// the service state.
					playTrack(0);

					pendingAutoPlay = false;
				}
			}

			// Run last so the shuffle and repeat icons reflect the playlist that was kept or
			// adopted above.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps pointing at the old service object.
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service once bound and starts a cache sync, which needs audioCacheService
	 * to be set.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

			cacheBound = true;

			// The shared cache file is selected first, then this player's own cache file is loaded
			// for merging, then the sync task runs against the result.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadForMerge("Audio114183_cache.dat");
			startPlaylistCacheTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingTrackDialog = null;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible; titleBlinkOn tracks
	 * which state the next tick applies, starting with hidden.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				if(titleBlinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Updates the seek bar and time text from the service and re-posts itself every 1000 ms while
	 * the service is playing; the chain ends when playback stops or onStop clears seekBar.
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

					// A position of -1 means the service has none, so the time text falls back to
					// "0:00".
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// keep updating the scrubber every second while playing
					if(audioService.isPlaying())
					{
						// Posting on the seek bar keeps the callback on the UI thread.
						seekBar.postDelayed(Audio114183.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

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
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio114183_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the control bar and list, restores saved state, reads the auto-play request, and then
	 * either builds the playlist directly, asks the manager to load it, or waits for a load or
	 * expansion already in progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// local broadcast manager for messages from the audio and playlist services
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio114183_activity_title);

		// setup media control panel
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub holds the control bar; with NO_ID the inflated root keeps the id from its own
		// layout, which applyColors looks up as music_controls.
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause buttons are cached in fields because updatePlayPauseButtons toggles their
		// visibility on every state change.
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if(button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if(button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if(button != null)
		{
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list's size does not depend on its contents, which lets RecyclerView skip relayout
		// of the list itself on item changes.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// restore state
		boolean previouslyShowingTrackInfo;
		// Keys read here must match those written in onSaveInstanceState.
		if(savedInstanceState != null)
		{
			previouslyShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = previouslyShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// A fetch that was running when the activity was destroyed counts as showing track
			// info, which selects the max age passed to loadPlaylist below.
			if(pendingItem != null)
			{
				previouslyShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			// The saved status text is shown at once so the title does not flash empty before the
			// service reports.
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Refresh progress state is restored so a rebuilt menu shows the progress an expansion
			// in flight still needs.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			previouslyShowingTrackInfo = false;
		}

		// get data from intent
		Intent intent = getIntent();
		if(intent != null)
		{
			// -1 when the intent has no auto-play request.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// When the manager is not busy, the playlist is either loaded through it or built here;
		// when it is busy, the result arrives later through PlaylistManagerReceiver.
		if(!Audio114183_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio114183_track_types, R.array.Audio114183_track_files);

			if(playlistExpandable)
			{
				// The load asks for a file no older than 86400000 ms, that is 24 hours, unless the
				// info dialog was showing or being fetched, in which case 0 is passed.
				needRefreshAction = true;

				// after a rotation, reload the playlist regardless of its age
				loadPlaylist(!showingTrackInfo && !previouslyShowingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A playlist that needs no expansion is built straight from the four resource
				// arrays, with the stored shuffle and repeat modes applied.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio114183/playlist_254216_214224_114183";

				Playlist.PlaylistExpander configured = expander.addTracks(this, R.array.Audio114183_track_files, R.array.Audio114183_track_titles, R.array.Audio114183_track_descriptions, R.array.Audio114183_track_types);
				configured.loadMode = Playlist.LoadMode.AUTOMATIC;
				configured.shuffleMode = getShuffleMode();
				configured.repeatMode = getRepeatMode();
				// The playlist id is this class's name; expandPlaylist sets the same id and
				// PLAY_AFTER_DOWNLOAD passes it to the service.
				configured.id = getClass().getName();

				playlist = configured.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start both flags are derived from the arrays; after recreation the values
			// restored from saved state are kept.
			if(savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio114183_track_types, R.array.Audio114183_track_files);
			}

			// During an expansion the refresh progress is shown, or remembered until the menu
			// exists.
			if(Audio114183_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(defaultDisplay != null)
		{
			lastRotation = defaultDisplay.getRotation();
		}

		// -1 selects the colours from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Tints the control bar. With -1 the primary colour comes from the toolbar theme's text
	 * colour, otherwise the given colour is used; the secondary colour is derived as an inactive
	 * shade of it. If the theme has no toolbar style and -1 is passed, primaryColor keeps its
	 * previous value.
	 */
	private void applyToolbarColor(int colorScheme)
	{
		// -1 means use the theme's toolbar color
		if(colorScheme == -1)
		{
			int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(toolbarStyleId != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
			}
		}
		else
		{
			primaryColor = colorScheme;
		}

		secondaryColor = primaryColor;

		int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(toolbarStyleId != 0)
		{
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarStyleId), primaryColor);
		}

		// Play, pause, previous, next, title and time views get the primary colour; the shuffle
		// and repeat indicators get the secondary one until updateShuffleIcon and updateRepeatIcon
		// mark an active mode.
		ImageView button = (ImageView)findViewById(R.id.play);
		if(button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView view = (ImageView)findViewById(R.id.pause);
		if(view != null)
		{
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if(tv != null)
		{
			tv.setTextColor(primaryColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if(tv != null)
		{
			tv.setTextColor(primaryColor);
		}
		button = (ImageView)findViewById(R.id.prev);
		if(button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.next);
		if(button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if(button != null)
		{
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.indicator_repeat);
		if(button != null)
		{
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView)findViewById(R.id.time_total);
		if(tv != null)
		{
			tv.setTextColor(primaryColor);
		}
	}

	@Override
	protected final void applyColors(int colorScheme, int color2)
	{
		// controls background
		if(colorScheme != -1)
		{
			// Stored as well as applied so the control bar background colour is kept in a field.
			controlsColor = colorScheme;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null)
			{
				layout.setBackgroundColor(controlsColor);
			}
		}

		// The second colour becomes the tint for the controls, so -1 there falls back to the
		// theme.
		applyToolbarColor(color2);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventPrefix()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Refreshes the play mode, binds the audio service unless already bound or pending, starts and
	 * binds the cache service, registers the three broadcast receivers once each, and draws the
	 * controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if(!serviceBound && !serviceStarted)
		{
			serviceStarted = true;

			// The START action rides on the bind intent; BIND_AUTO_CREATE creates the service if
			// needed.
			Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);

			// default to streaming player
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

		// Receivers are registered only while their fields are null; onStop nulls them after
		// unregistering, so each start registers exactly once.
		if(audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if(audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio114183.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114183.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114183.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Before the connection arrives audioService may be null, in which case the controls show
		// "no track" and the time view blinks.
		updateControls();
	}

	/**
	 * On return from the stopped state, an expandable playlist is expanded again if the manager
	 * reports EXPANDED, or reloaded with a 24 hour max age if it reports SAVED; other statuses
	 * leave it alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio114183_PlaylistManager.getStatus(this);

			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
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

		// List position and playback state are written whenever the activity leaves the
		// foreground, so refreshPlaylistView can scroll back later.
		savePlaybackState();

		retainingInstance = false;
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

		// the playlist may still be saving or expanding after a rotation
		if(playlistExpandable && !Audio114183_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// The task holds a reference to the activity and reads its services, so it is cancelled
		// before they are unbound.
		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if(serviceBound || serviceStarted)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		// Each onStart binds the cache service, so it is unbound here without a flag check.
		unbindService(cacheConnection);
		cacheBound = false;

		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so setTrackTitle looks the view up again after a restart.
		trackTitleView = null;

		// A null seek bar also ends the progressUpdater chain.
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Cancels the info fetch, drops the service reference and stops the blink timer before the
	 * base class tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if(pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		if (titleBlinker != null)
		{
			titleBlinker.stop();
		}
		super.onDestroy();
	}

	/**
	 * Marks that a configuration change is retaining state; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the info dialog, status text and refresh flags under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise
		// onCreate restores the default of 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if(view != null)
			{
				trackInfoScrollY = view.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to expand the playlist from the four resource arrays and save the
	 * result to DEFAULT_FILE, then shows refresh progress. PlaylistReceiver hides it on
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent expanderIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114183.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio114183_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio114183/playlist_254216_214224_114183";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		// The manager starts from this freshly built playlist with the current path, modes and id,
		// set before the intent is sent.
		Audio114183_PlaylistManager.setCurrentPlaylist(expander.build());

		expanderIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio114183_track_files);
		expanderIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio114183_track_titles);
		expanderIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio114183_track_descriptions);
		expanderIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio114183_track_types);

		expanderIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", DEFAULT_FILE);

		expanderIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expanderIntent);

		showRefreshAction();
	}

	/**
	 * Installs the adapter on first use or swaps the playlist into the existing one, restarts the
	 * cache sync, scrolls back to the saved list position, and runs any pending auto-play once the
	 * service is bound.
	 */
	private void refreshPlaylistView()
	{
		if(recyclerView == null)
		{
			return;
		}

		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio114183));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		startPlaylistCacheTask();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			// "listIndex" is the first completely visible row written by savePlaybackState, 0 when
			// nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);

			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if(playlist != null && audioService != null)
		{
			if(autoPlayIndex >= 0)
			{
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());

				// && binds tighter than ||, so this reads as stopped, or paused on a different
				// playlist. Example: with autoPlayIndex 2 and the service paused on this same
				// playlist, nothing plays and the index is cleared.
				if(audioService.isStopped() || audioService.isPaused() && !sameList)
				{
					playTrack(autoPlayIndex);
				}

				autoPlayIndex = -1;
			}
			else
			{
				// Without a pending request the method returns here and leaves pendingAutoPlay
				// untouched.
				if(!pendingAutoPlay)
				{
					return;
				}

				boolean sameList = playlist.isSameAs(audioService.getPlaylist());

				if(audioService.isStopped() || audioService.isPaused() && !sameList)
				{
					playTrack(0);
				}
			}

			pendingAutoPlay = false;
		}
	}

	/**
	 * Plays the tapped row and records a "Play" event.
	 */
	@Override
	public final void onTrackClicked(int index)
	{
		// Negative indices, such as RecyclerView.NO_POSITION, are ignored.
		if(index < 0)
		{
			return;
		}

		playTrack(index);

		getEventPrefix();
		getString(R.string.Audio114183_activity_title);
		Analytics.trackEvent("Audio", "Play", AUDIO_PLAYER);
	}

	/**
	 * Moves the playlist to the track and, when the adapter has an item there and the service is
	 * known, hands the playlist to the service and sends its play action with the index.
	 */
	private void playTrack(int trackIndex)
	{
		// The current index is set even when no play command follows.
		if(playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Cleared so the next setTrackTitle looks the title view up afresh.
			trackTitleView = null;

			// If the service is not bound yet, the same play intent is used to bind;
			// updateControls then runs from onServiceConnected instead of here.
			if(!serviceBound)
			{
				serviceStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateControls();
		}
	}

	/**
	 * Shared file holding the shuffle and repeat modes; separate from getPreferences, which stores
	 * the list position and playback state per activity.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the local playlist, the indicator icon and the stored
	 * preference, then shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so getRepeatMode reads the new value right away.
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and the service's playlist, updates the icon,
	 * stores the preference and shows the message if one is given. The local playlist is
	 * reshuffled each time SHUFFLE is chosen.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist p;
		if(audioService != null)
		{
			p = audioService.getPlaylist();
		}
		else
		{
			p = null;
		}
		if(p != null)
		{
			p.shuffleMode = shuffleMode;

			// The service's playlist is shuffled only when it does not already have the same order
			// as the local one, or when there is no local playlist.
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameOrder(playlist) : true))
			{
				p.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF when none is stored. The playlist or service
	 * value is only consulted when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode;

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			// Enum.valueOf throws IllegalArgumentException for a stored name that is not a
			// RepeatMode constant.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else
		{
			repeatMode = null;
		}

		if(repeatMode == null)
		{
			if(playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null)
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
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode;

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else
		{
			shuffleMode = null;
		}

		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null)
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

	/**
	 * Stores the first completely visible row and, when a playlist exists, its playback state name
	 * and current index; nothing is written while layoutManager is null.
	 */
	private void savePlaybackState()
	{
		if(layoutManager != null)
		{
			int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			// An empty or partly visible list reports NO_POSITION, which is stored as row 0.
			if(firstVisibleItemPosition == RecyclerView.NO_POSITION)
			{
				firstVisibleItemPosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", firstVisibleItemPosition);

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

	/**
	 * The share item is forced onto the action bar with its icon, or removed; the refresh item is
	 * kept only when needRefreshAction is set, and a deferred progress request is honoured now
	 * that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareActionEnabled)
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
		else
		{
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class finishes the menu with the same inflater.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the radio items that match the stored shuffle and repeat modes each time the menu
	 * opens, so they reflect changes made through the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem playlistModeItem = menu.findItem(R.id.shuffle_mode);
		if(playlistModeItem != null)
		{
			SubMenu subMenu = playlistModeItem.getSubMenu();
			if(subMenu != null)
			{
				MenuItem checkItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if(repeatModeItem != null)
		{
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if(subMenu != null)
			{
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();

				int checkItemId = R.id.repeat_mode_off;

				// Any mode other than ONE_TRACK or ALL_TRACKS checks the "off" item.
				switch(currentRepeatMode)
				{
					case ONE_TRACK:
					{
						checkItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						checkItemId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}

				MenuItem checkItem = subMenu.findItem(checkItemId);
				if(checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu; an item reported as unhandled also goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean isHandled;

		switch(item.getItemId())
		{
			// This item always shows the "no current track" message.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				isHandled = true;
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved before expanding so refreshPlaylistView can scroll
				// back to it afterwards.
				savePlaybackState();

				expandPlaylist();

				getEventPrefix();
				getString(R.string.Audio114183_activity_title);
				Analytics.trackEvent("Audio", "Refresh", AUDIO_PLAYER);
				Analytics.trackEvent("Audio", "Refresh", null);

				isHandled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				// Repeat choices are applied only when a playlist exists; otherwise the item is
				// left to the base class.
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
					break;
				}
				isHandled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
					break;
				}
				isHandled = false;
				break;
			}
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
					break;
				}
				isHandled = false;
				break;
			}
			case R.id.share:
			{
				// Share text comes from the service when it has a track: the now-playing text,
				// unless empty or "no track", plus the uri for remote items. Example: now-playing
				// "X" on a remote item yields the listening_to text for X, a space, then the uri.
				String text = "";
				if(audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem current = audioService.getCurrentItem();
					if(current != null && current.isRemote())
					{
						if(text.length() > 0)
						{
							text = text + " ";
						}
						text = text + current.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = getListeningToText(playlist.getCurrentItem());
				}

				// When no text was built, the label for lastTrackIndex is shared.
				String shareText = text.length() == 0 ? getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex)) : text;

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				isHandled = true;
				break;
			}
			// Both shuffle choices report false, so super.onOptionsItemSelected also receives the
			// item.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				isHandled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				isHandled = false;
				break;
			}
			// Sends the service its stop action when it is known.
			case R.id.stop:
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				isHandled = true;
				break;
			}
			default:
			{
				isHandled = false;
				break;
			}
		}

		return isHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service exists and its playlist is the same as this activity's by
	 * isSameAs.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Builds a track's context menu. Every entry uses the track index as its item id and its
	 * action as its group, which onContextItemSelected decodes. Nothing is added for an invalid
	 * index.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int itemId)
	{
		if(playlist != null && playlist.isValidIndex(itemId))
		{
			AudioItem item = playlist.getItem(itemId);

			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				// The info entry is added only when the item exists.
				menu.add(TRACK_INFO_MENU_GROUP, itemId, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone, notification and alarm entries appear only when their flags are set; the
			// ringtone also needs a phone radio.
			if(ringtoneEnabled && hasPhoneService())
			{
				menu.add(RINGTONE_MENU_GROUP, itemId, 0, R.string.audio_context_menu_ringtone);
			}

			if(notificationEnabled)
			{
				menu.add(NOTIFICATION_MENU_GROUP, itemId, 0, R.string.audio_context_menu_notification_sound);
			}

			if(alarmEnabled)
			{
				menu.add(ALARM_MENU_GROUP, itemId, 0, R.string.audio_context_menu_alarm_sound);
			}
			// Cache-related entries are added by the adapter, told whether this row is the
			// service's current track of this playlist.
			PlaylistAdapter.addCacheMenuItems(menu, itemId, item, audioCacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(itemId));

			if(shareEnabled)
			{
				menu.add(SHARE_MENU_GROUP, itemId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches a context-menu choice by group, with the item id as track index; every group
	 * handled here returns true, even when its guards made it do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// Item id -1 carries no track index, so it goes to the base class.
		if(itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch(item.getGroupId())
		{
			case TRACK_INFO_MENU_GROUP:
			{
				if(playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);
					if(track != null)
					{
						track.type.isLiveStream();
						pendingItem = track;
						// pendingItem is set before showDialog because onPrepareDialog reads it to
						// start the fetch.
						showDialog(TRACK_INFO_LOADER_ID);
					}
				}

				break;
			}
			case RINGTONE_MENU_GROUP:
			{
				if(ringtoneEnabled)
				{
					// Write-settings access is settled first; onActivityResult continues with the
					// storage permission after the settings screen, and setAsSound runs last. The
					// notification and alarm groups follow the same order.
					if(canWriteSettings())
					{
						requestStoragePermission(RINGTONE_SOUND, itemId);
						break;
					}
					requestWriteSettingsPermission(RINGTONE_SOUND, itemId);
				}

				break;
			}
			case NOTIFICATION_MENU_GROUP:
			{
				if(notificationEnabled)
				{
					if(canWriteSettings())
					{
						requestStoragePermission(NOTIFICATION_SOUND, itemId);
						break;
					}
					requestWriteSettingsPermission(NOTIFICATION_SOUND, itemId);
				}

				break;
			}
			case ALARM_MENU_GROUP:
			{
				if(alarmEnabled)
				{
					if(canWriteSettings())
					{
						requestStoragePermission(ALARM_SOUND, itemId);
						break;
					}
					requestWriteSettingsPermission(ALARM_SOUND, itemId);
				}

				break;
			}
			case SHARE_MENU_GROUP:
			{
				Intent intent = null;

				if(shareEnabled)
				{
					if(playlist != null)
					{
						AudioItem track = playlist.getItem(itemId);
						if(track != null)
						{
							String text = getListeningToText(track);
							String shareText = text.length() == 0 ? getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex)) : text;

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

					if(intent != null)
					{
						startActivity(intent);
					}
				}

				break;
			}
			// Builds a play command for the service and hands it to the cache service to run after
			// the download; without a bound cache service the same request goes out as a DOWNLOAD
			// intent. Live streams and tracks that are not downloadable are skipped.
			case PLAY_AFTER_DOWNLOAD:
			{
				if(playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);
					if(track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from RequestCodes. Without
						// FLAG_UPDATE_CURRENT the platform returns an existing PendingIntent whose intent and
						// request code match, so a shared code could hand back an earlier track's
						// extras.
						int id = RequestCodes.next();

						Playlist p = playlist;
						String trackName = track.title;

						// The play command carries the track index, stream player type, playlist
						// id, manager prefix and title, so the service can act on it without this
						// activity.
						Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", itemId);
						serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

						if(p != null)
						{
							serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", p.id);
						}

						serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio114183_PlaylistManager.getActionPrefix());

						if(trackName != null && !trackName.isEmpty())
						{
							serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", trackName);
						}

						// lets the service reload the playlist before autoplaying
						Intent loadIntent = Audio114183_PlaylistManager.createLoadIntent(this, DEFAULT_FILE);
						serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

						PendingIntent autoplayIntent = PendingIntent.getService(this, id, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
						if(autoplayIntent != null)
						{
							// The bound cache service is called directly; the intent below covers
							// the time before it connects.
							if(audioCacheService != null)
							{
								audioCacheService.startDownload(track.uri, false, true, autoplayIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", track.uri);
								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", autoplayIntent);

								startService(cacheIntent);
							}

							getEventPrefix();
							getString(R.string.Audio114183_activity_title);
							Analytics.trackEvent("Audio", "Play", AUDIO_PLAYER);
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Queues a download without auto-play for downloadable, non-live tracks, directly or
			// by intent as above.
			case DOWNLOAD_TRACK:
			{
				if(playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);
					if(track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						if(audioCacheService != null)
						{
							audioCacheService.download(track.uri, false);
						}
						else
						{
							Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", track.uri);
							serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);

							startService(serviceIntent);
						}
					}
				}
				break;
			}
			case CANCEL_DOWNLOAD:
			{
				// Cancelling needs the bound cache service; there is no intent fallback.
				if(playlist != null && audioCacheService != null)
				{
					AudioItem track = playlist.getItem(itemId);
					if(track != null)
					{
						audioCacheService.cancelDownload(track.uri);
					}
				}

				break;
			}
			// PLAY_NOW and PLAY_NEXT both start the chosen track at once through playTrack.
			case PLAY_NOW:
			{
				playTrack(itemId);

				getEventPrefix();
				getString(R.string.Audio114183_activity_title);
				Analytics.trackEvent("Audio", "Play", AUDIO_PLAYER);

				break;
			}
			case PLAY_NEXT:
			{
				playTrack(itemId);

				getEventPrefix();
				getString(R.string.Audio114183_activity_title);
				Analytics.trackEvent("Audio", "Play", AUDIO_PLAYER);

				break;
			}
			// Pause and stop act only on the track the service is currently playing from this
			// playlist.
			case PAUSE_TRACK:
			{
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				break;
			}
			case STOP_TRACK:
			{
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			}
			// For the service's current track this seeks to 0 and clears its saved progress; for
			// any other track only the saved progress is cleared, which needs the cache service.
			case RESTART_TRACK:
			{
				if(audioService != null && playlist != null)
				{
					boolean changed = false;

					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if(audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}

						changed = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(itemId), 0);

						changed = true;
					}

					// The list is redrawn so the row's progress display updates.
					if(changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}
			// Deletes the cached file, directly or by DELETE intent when the cache service is not
			// bound.
			case DELETE_DOWNLOAD:
			{
				if(playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);
					if(track != null)
					{
						if(audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(track.uri);
						}
						else
						{
							Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", track.uri);

							startService(serviceIntent);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Sets the chosen sound once storage write access is granted. Without it, a rationale dialog
	 * or a direct request is shown and the work resumes in onRequestPermissionsResult, using the
	 * sound kind as request code.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex)
	{
		permissionRequest = requestCode;
		pendingTrackIndex = trackIndex;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The platform reports true here after the user has declined once, so the reason is
			// explained before asking again.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionRationale(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The field is read because the dialog answers later; declining or
								// cancelling clears both pending fields.
								ActivityCompat.requestPermissions(Audio114183.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
								return;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								permissionRequest = -1;
								pendingTrackIndex = -1;
								return;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Permission is already granted, so the sound kind is mapped to its RingtoneManager type
		// and applied now.
		switch(requestCode)
		{
			case RINGTONE_SOUND:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// Cleared after a direct apply; when a request is pending the method returned above with
		// both fields set.
		permissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button argument.
	 */
	private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(rationale)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Completes a storage permission request by applying the pending sound when the first result
	 * is a grant.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case RINGTONE_SOUND:
			{
				// grantResults can be empty when the request was interrupted, hence the length
				// check.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_SOUND:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_SOUND:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Pending fields are cleared after every result, including codes passed to the base class.
		permissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Explains the need for write-settings access and, on OK, opens the system screen for this
	 * package; onActivityResult picks the flow up again.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		permissionRequest = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// The package: uri opens the settings page for this app directly.
						Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						i.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
						Audio114183.this.startActivityForResult(i, REQUEST_WRITE_SETTINGS_PERMISSION);
						return;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						permissionRequest = -1;
						pendingTrackIndex = -1;
						return;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Before Android M the permission does not exist, so writing is always allowed.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Shows fetched track info. Pending fields are cleared at once, and the dialog work is posted
	 * to the main-thread handler so callers on any thread can hand in results.
	 */
	void showTrackInfo(final AudioItem track, final ShoutcastMetadata metadata)
	{
		pendingTask = null;
		pendingItem = null;

		if(handler != null)
		{
			// The progress dialog is removed rather than dismissed so it is rebuilt fresh next
			// time.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(TRACK_INFO_LOADER_ID);

					setTrackInfo(track, metadata);

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(TRACK_INFO_ID);

					// The analytics label records whether isValidTrackInfoUrl accepts the track's
					// uri.
					if(isValidTrackInfoUrl(track.uri))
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
	 * False for a null uri or one equal to lastBadHtml. Example: with lastBadHtml null, every
	 * non-null uri passes.
	 */
	private boolean isValidTrackInfoUrl(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Managed dialogs are created once per id and prepared on every show, so the info view and
	 * progress dialog are built here and filled or started in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			case TRACK_INFO_ID:
			{
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface d, int which)
					{
						// Closing the dialog either way clears showingTrackInfo, so a later
						// recreation does not reopen it.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface d)
					{
						showingTrackInfo = false;
					}
				})
				.create();
				break;
			}
			case TRACK_INFO_LOADER_ID:
			{
				ProgressDialog dlg = new ProgressDialog(this);
				dialog = dlg;
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface d)
					{
						// Cancelling stops the fetch and removes the dialog, but only when a fetch
						// is running.
						if(pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;

							removeDialog(TRACK_INFO_LOADER_ID);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * For TRACK_INFO_ID this copies the trackInfo fields into the view and hides each section
	 * whose text is null or empty. For TRACK_INFO_LOADER_ID it starts the fetch for pendingItem:
	 * live streams use MetadataFetchTask, assets use AssetInfoTask, and everything else uses
	 * TrackInfoLoader.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if(id == TRACK_INFO_ID)
		{
			// Sections are filled only while the dialog is meant to be showing and its view
			// exists.
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleView != null)
				{
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleView.setText(trackInfoTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are shown or hidden together, so empty
				// fields leave no gap.
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
					if(artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
					if(artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
					if(artistLineView != null) artistLineView.setVisibility(View.GONE);
					if(artistView != null) artistView.setVisibility(View.GONE);
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
					if(albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
					if(albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
					if(albumLineView != null) albumLineView.setVisibility(View.GONE);
					if(albumView != null) albumView.setVisibility(View.GONE);
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
					if(yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
					if(yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
					if(yearLineView != null) yearLineView.setVisibility(View.GONE);
					if(yearView != null) yearView.setVisibility(View.GONE);
				}

				View icyHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View icyLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView icyView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(icyHeadingView != null) icyHeadingView.setVisibility(View.VISIBLE);
					if(icyLineView != null) icyLineView.setVisibility(View.VISIBLE);
					if(icyView != null)
					{
						icyView.setText(trackInfoShoutcast);
						icyView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(icyHeadingView != null) icyHeadingView.setVisibility(View.GONE);
					if(icyLineView != null) icyLineView.setVisibility(View.GONE);
					if(icyView != null) icyView.setVisibility(View.GONE);
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
					if(descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
					if(descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// restore the scroll position once the layout is done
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
					if(descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
					if(descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
					if(descriptionView != null) descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if(id == TRACK_INFO_LOADER_ID)
		{
			// A fetch is chosen by track kind; each branch stores its task in pendingTask so
			// cancel and onDestroy can stop it.
			final AudioItem track = pendingItem;
			if(track != null)
			{
				if(track.type.isLiveStream())
				{
					// A live stream whose uri is rejected skips the fetch and shows the info with
					// empty metadata, which clears the stream section.
					if(isValidTrackInfoUrl(track.uri))
					{
						pendingItem = track;

						TrackInfoLoader.ResultListener listener = new Audio114183TrackDownloadListener(this, track);

						MetadataFetchTask task = new MetadataFetchTask(listener);
						pendingTask = task;
						task.execute(new String[] {track.uri});
						return;
					}

					showTrackInfo(track, ShoutcastMetadata.empty());
					return;
				}

				pendingItem = track;

				MetadataCallback listener = new Audio114183TrackInfoCallback(this, track);

				// Assets are read from the APK; the path is the playlist folder plus "/" plus the
				// uri, or the uri alone when the folder is null or empty.
				if(track.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingTask = task;
					try
					{
						String fileName = track.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						// AssetManager.openFd throws IOException when the asset is missing or
						// stored compressed.
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					}
					catch(IOException e)
					{
						e.printStackTrace();

						// Pending state is cleared before posting the error so a later request
						// starts clean.
						pendingTask = null;
						pendingItem = null;

						if(handler != null)
						{
							handler.post(new Audio114183TrackInfoErrorTask(this, track));
						}
						return;
					}
				}

				// All other tracks are fetched by uri.
				RemoteInfoTask loader = new RemoteInfoTask(listener);
				pendingTask = loader;
				loader.execute(new String[] {track.uri});
				return;
			}

			// With no pending item there is nothing to fetch, so a failure is posted and recorded.
			if(handler != null)
			{
				handler.post(new Audio114183TrackInfoFailedTask(this));
			}

			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * On return from the write-settings screen the result code is ignored and access is checked
	 * again; when granted, the pending sound continues with the storage permission step, otherwise
	 * it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
		{
			if(canWriteSettings())
			{
				if(permissionRequest != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermission(permissionRequest, pendingTrackIndex);
				}
			}
			else
			{
				permissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having a phone; only PHONE_TYPE_NONE reports none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Hands a track to SetRingtoneService as ringtone, notification or alarm sound after checking,
	 * in order, mounted storage, a playlist, a valid index, a non-live track and, for ringtones, a
	 * phone radio; each failure shows its own message.
	 */
	private void setAsSound(int trackIndex, int soundType)
	{
		// external storage is needed to save the sound
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item;
				if(playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				else
				{
					item = null;
				}

				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}

					if(!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The service gets the item, the playlist folder to resolve its file and the
					// RingtoneManager type.
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(setRingtoneIntent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws.
	 */
	private String getSoundTypeName(int soundType)
	{
		switch(soundType)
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
	}

	/**
	 * Builds the sharing text for a track. Example: title "T", no album, artist "A", year "Y"
	 * gives "T (A, Y)"; a remote item adds a space and its uri. Without a title the uri is used,
	 * or an empty text.
	 */
	private String getListeningToText(AudioItem item)
	{
		String text = "";
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Details in parentheses appear only when at least one of album, artist or year is
				// non-empty, in that order and comma-separated.
				if(hasAlbum || hasArtist || hasYear)
				{
					String details = title + " (";
					if(hasAlbum)
					{
						details += album;

						if(hasArtist)
						{
							details += ", " + artist;
						}

						if(hasYear)
						{
							details += ", " + year;
						}
					}
					else if(hasArtist)
					{
						details += artist;

						if(hasYear)
						{
							details += ", " + year;
						}
					}
					else if(hasYear)
					{
						details += year;
					}

					title = details + ")";
				}

				if(item.isRemote())
				{
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else
				{
					text = title;
				}
			}
			else
			{
				String uri = item.uri;
				if(uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}

		// The result is always wrapped in the listening_to string, even when the text is empty.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Handles the control bar buttons.
	 */
	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			switch(v.getId())
			{
				// Play hands the playlist to the service and starts its current index, or 0 when
				// there is no playlist, with the streaming player type.
				case R.id.play:
				{
					if(audioService != null)
					{
						audioService.setPlaylist(playlist);

						audioService.startPosition = 0;

						Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
						startService(serviceIntent);

						getEventPrefix();
						getString(R.string.Audio114183_activity_title);
						Analytics.trackEvent("Audio", "Play", AUDIO_PLAYER);
					}

					break;
				}
				case R.id.pause:
				{
					if(audioService != null)
					{
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}

					break;
				}
				case R.id.stop:
				{
					if(audioService != null)
					{
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}

					break;
				}
				case R.id.prev:
				{
					// When the service plays this playlist, previous and next go to the service;
					// otherwise only the local current index moves and the list is redrawn.
					if(isPlayingPlaylist())
					{
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					}
					else if(playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					break;
				}
				case R.id.next:
				{
					if(isPlayingPlaylist())
					{
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					}
					else if(playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					break;
				}
				// The shuffle indicator toggles between the two modes and announces the new one.
				case R.id.indicator_shuffle:
				{
					if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}

					break;
				}
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = getRepeatMode();

					// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back
					// to OFF.
					switch(repeatMode)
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
						default:
						{
							break;
						}
					}

					break;
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view to show progress; before the menu exists the request
	 * is stored for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
			return;
		}

		startProgressWhenReady = true;
	}

	/**
	 * Collapses the refresh progress and drops any deferred request.
	 */
	private void hideRefreshAction()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Redraws the control bar. With the service playing this playlist it enables seeking, fills
	 * duration, position and title, and schedules progress updates while playing; otherwise it
	 * resets to "no track", blinks the time and redraws the list. Nothing happens when the layout
	 * has no seek bar.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when nothing meaningful is shown
					// yet, so an error or status text is kept.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();

					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					if(duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Progress updates repeat only while the service is playing.
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only when the service plays this playlist; the
						// time text follows the drag either way.
						if(fromUser && audioService != null)
						{
							if(isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			setTrackTitle(getString(R.string.no_track));
			startTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the playlist manager to load DEFAULT_FILE if it is no older than maxAgeMillis;
	 * PlaylistManagerReceiver handles PLAYLIST_LOADED and falls back to expansion on
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent playlistIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114183.PlaylistManager.action.LOAD", null, this, Audio114183_PlaylistManager.class);

		playlistIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", DEFAULT_FILE);
		playlistIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(playlistIntent);
	}

	private void savePlaylist()
	{
		Intent playlistIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114183.PlaylistManager.action.SAVE", null, this, Audio114183_PlaylistManager.class);

		playlistIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", DEFAULT_FILE);

		// The manager reads the playlist from this static holder, so it is filled before the SAVE
		// intent goes out.
		Audio114183_PlaylistManager.setCurrentPlaylist(playlist);

		startService(playlistIntent);
	}

	/**
	 * Shows exactly one of play and pause; pause appears only when asked and the service is
	 * playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean toPause)
	{
		boolean playing = toPause && isPlayingPlaylist();

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE only switches the tint to the primary colour and keeps the current drawable;
	 * SEQUENTIAL and any other value reset the drawable and use the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null)
		{
			switch(shuffleMode)
			{
				case SHUFFLE:
				{
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL:
				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Shows the repeat-one drawable for ONE_TRACK and the repeat drawable otherwise, tinted with
	 * the primary colour when a repeat mode is active and the inactive colour for OFF.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if(button != null)
		{
			switch(repeatMode)
			{
				case ONE_TRACK:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF:
				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				// the toast is reused so a new message replaces the old one
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Views are looked up lazily and cached, so calls before the controls exist are ignored.
	 */
	private void setTotalTimeText(String total)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(total);
		}
	}

	private void setCurrentTimeText(String current)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(current);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is stored even when the view is missing, because saved state and the
		// receivers compare against it.
		this.statusText = title;

		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Blinking needs the time view to have been looked up already; it starts visible so the first
	 * tick hides it.
	 */
	private void startTitleBlink()
	{
		if(titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.start();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopTitleBlink()
	{
		if(titleBlinker != null)
		{
			titleBlinker.stop();
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the service's
	 * path; CacheSyncTask calls it from its background thread.
	 */
	boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * Fills the fields that onPrepareDialog reads. The empty ShoutcastMetadata is compared by identity,
	 * so only the instance returned by empty() counts as having no metadata. A status other than 0
	 * is shown as online. Artist, album and year are always reset to empty, so those sections stay
	 * hidden in the dialog.
	 */
	private void setTrackInfo(AudioItem track, ShoutcastMetadata metadata)
	{
		if(metadata != null && metadata != ShoutcastMetadata.empty())
		{
			// The platform line separator joins the lines of the stream section.
			String newLine = System.getProperty("line.separator");

			// A non-empty song title is appended below the track title after a blank line.
			if(metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = track.title + newLine + newLine + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = track.title;
			}

			// The stream section lists, one per line, online state, current and unique listeners,
			// peak listeners, maximum listeners and bitrate.
			trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
				+ getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newLine
				+ getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newLine
				+ getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newLine
				+ getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		}
		else
		{
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	private void resetSeekBar()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// keeps the service's current track when a reloaded playlist replaces the one it is playing
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// Hands a newly loaded playlist to the service. When the service's playlist no longer
		// matches the old local one, the new one is adopted only if isSameAs reports it equal, and
		// its current index is carried over from the service's current item.
		if(audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if(current != null)
			{
				Playlist.prepare();

				// A service playlist that matches the old local one skips the index carry-over and
				// goes straight to the hand-over below.
				if(!current.matches(playlist))
				{
					// A service playing some other playlist keeps it; nothing is handed over.
					if(!current.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's index is kept when it still points at the service's current
					// item; otherwise that item is searched in the new playlist, first as an item
					// and then by uri. Example: the playing track moved from index 4 to 6, so
					// indexOf finds 6.
					int index = current.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1, or one out of range, leaves the new playlist's current index
					// unchanged.
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes over the service's playback state so its rows draw the
				// right status.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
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
	 * Receives the ringtone service's result broadcasts registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the current one, a
	 * failed load starts an expansion, and an expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.dalvitix.dev3.englishaudiobible.Audio114183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: true when the service has no playlist or
				// one the same as the old local playlist. It can only be true with a non-null
				// service.
				boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager publishes its result through this static holder.
				Playlist p = Audio114183_PlaylistManager.getCurrentPlaylist();

				if(p != null)
				{
					playlist = p;
					// Stored preferences override the modes read from the file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateModeIcons();

					// The loaded playlist is saved back, which also stores the modes just applied.
					savePlaylist();

					// A service that had no playlist, or the old one, receives the new instance.
					if(sameList)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();

					if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						stopTitleBlink();
					}
				}
			}
			else if("com.dalvitix.dev3.englishaudiobible.Audio114183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved file, the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if("com.dalvitix.dev3.englishaudiobible.Audio114183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as after a load, without saving, since the expansion request
				// itself asked the manager to save.
				boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio114183_PlaylistManager.getCurrentPlaylist();

				if(p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateModeIcons();

					if(sameList)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Progress ends whether or not the manager produced a playlist.
				hideRefreshAction();
			}
			else if("com.dalvitix.dev3.englishaudiobible.Audio114183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.dalvitix.dev3.englishaudiobible.Audio114183.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if(statusMessage != null)
				{
					// The status extra holds a PlaylistStatus name; only ERROR_EXPANDING changes
					// the screen by hiding the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);

					switch(status)
					{
						case ERROR_SAVING:
						{
							return;
						}
						case ERROR_LOADING:
						{
							return;
						}
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}
						default:
						{
							break;
						}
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
	 * Mirrors the audio service's broadcasts into the control bar and list, ignoring every
	 * broadcast while the service is not playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!isPlayingPlaylist())
			{
				return;
			}

			if("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");

				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

				// The state extra holds a PlaybackState name.
				switch(AudioService.PlaybackState.valueOf(stateString))
				{
					// While preparing, the title shows the new track, the pause button appears,
					// the time blinks and the position resets to 0.
					case Preparing:
					{
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						startTitleBlink();

						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}
					// On stop the controls reset and the title is blanked unless it already says
					// "no track".
					case Stopped:
					{
						resetSeekBar();

						updatePlayPauseButtons(false);

						startTitleBlink();

						// clear the status text until the now-playing text arrives
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					// Playing triggers a full redraw, which also restarts progress updates.
					case Playing:
					{
						updateControls();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;
					}
					// Paused keeps the time view still and offers play again.
					case Paused:
					{
						updatePlayPauseButtons(false);
						stopTitleBlink();
						break;
					}
					default:
					{
						break;
					}
				}

				// Every state change redraws the rows so their status marks follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// Position updates arrive in the same units the seek bar uses; a missing extra moves
			// it to 0.
			if("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int progress = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);

					seekBar.setProgress(progress);

					setCurrentTimeText(TimeFormatter.format(progress));
				}
				return;
			}

			if("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");

				if(nowPlayingText != null && nowPlayingText.length() != 0)
				{
					// while stopped, keep an explicitly set status instead of the track text
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
				{
					// An empty or missing now-playing text shows "no track".
					nowPlayingText = getString(R.string.no_track);
				}

				setTrackTitle(nowPlayingText);
				return;
			}

			// Only ERROR reaches the body, replacing the title with its message when one is given;
			// TRACK_CHANGED and other actions do nothing here.
			if(!"com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)
				&& "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");

				if(errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Runs only with a bound cache service, cancelling any earlier scan so at most one task
        // started here is current.
        if (audioCacheService != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // The activity is set before execute because doInBackground reads its playlist and
            // services.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

	// reconciles the cache service's item states with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Activity whose playlist and services are read by the scan.
		 */
		Audio114183 activity;

		/**
		 * Runs on the UI thread after the scan and redraws the list only when an entry changed and
		 * the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updatedPlaylist = (Boolean)result;

			if(!isCancelled() && updatedPlaylist && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Walks every track of the playlist and corrects its cache entry: cached flags must match
		 * files on disk and caching being enabled, queued items may start downloading, and
		 * play-state marks follow the service. Returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean updatedPlaylist = false;

			if(currentPlaylist != null && activity.audioCacheService != null)
			{
				// Both settings are read once for the whole scan.
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if(activity.audioService != null)
				{
					boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// When the service plays another playlist, an empty item stands in for its
					// current track, so isSameAs has something to compare against.
					AudioItem currentTrack = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					updatedPlaylist = false;
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if(item != null)
						{
							String uri = item.uri;

							boolean trackActive = item.isSameAs(currentTrack);

							if(activity.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// An entry marked cached loses the mark when caching is off or its
								// file is gone; a downloaded entry not yet marked cached is marked
								// if the file exists, or reset to NONE if not.
								if(cacheItem.cached)
								{
									if(!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setInCache(uri, false);
										updatedPlaylist = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setInCache(uri, true);
									}
									else
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									updatedPlaylist = true;
								}

								// The state is read from the cache item fetched above.
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued downloadable non-live tracks are
								// started.
								if(autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if(item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri, false);
									}
								}
								else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistActive || !trackActive))
								{
									// A track still marked playing or streaming that the service
									// is no longer playing is marked stopped.
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									updatedPlaylist = true;
								}
							}

							// The service's current track is marked streaming, playing or paused
							// to match the service.
							if(playlistActive && trackActive)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									// In any other service state the entry is left as it is and no
									// change is counted.
									if(!activity.audioService.isPaused())
									{
										continue;
									}
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								}
								updatedPlaylist = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the cached flags are reconciled with the files on
					// disk.
					int count = activity.playlist.size();
					updatedPlaylist = false;
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if(item != null)
						{
							String uri = item.uri;

							if(activity.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// A cached entry with its file present and caching on needs no
								// change and is skipped.
								if(cacheItem.cached)
								{
									if(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setInCache(uri, false);
								}
								else
								{
									// Entries that are neither cached nor DOWNLOADED are left
									// alone.
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setInCache(uri, true);
									}
									else
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								updatedPlaylist = true;
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return new Boolean(updatedPlaylist);
		}

		/**
		 * Nothing needs undoing on cancel; the redraw in onPostExecute is skipped for a cancelled
		 * task.
		 */
		@Override
		protected final void onCancelled()
		{
		}
	}
}
