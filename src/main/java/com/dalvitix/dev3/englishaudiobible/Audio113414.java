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
 * Serves as click listener for every control-bar button, and the three listener arguments given to
 * PlaylistAdapter are all this activity, so taps and long presses on the list rows also come back
 * here.
 */
public class Audio113414 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
	
	private static boolean debugEnabled = true;
	
	/** Compatibility helper. */
	private static AndromoActivity.ActivityHelper compatHelper = new AndromoActivity.ActivityHelper();

	/** Background color of the music controls. */
	private int toolbarColor;

	@Override
	protected final boolean isHelperEnabled()
	{
		return compatHelper.isEnabled(this, "none");
	}
	
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio113414_activity_title);
	}
	
	@Override
	protected final boolean isRootActivity() { return false; }
	
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final void applyColors(final int toolbarColor, final int statusBarColor)
	{
		// A toolbar color of -1 leaves the control bar background as it is; statusBarColor is
		// always passed on, and updateToolbarColors treats -1 there as a request to take the
		// colors from the toolbar theme.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		updateToolbarColors(statusBarColor);
	}
	
	/**
	 * Icon and text colors for the control bar: primaryColor for play, pause, previous, next,
	 * title and times and for an active shuffle or repeat mode, secondaryColor for an inactive
	 * one. These start values hold only until updateToolbarColors replaces them, which onCreate
	 * does as its last step.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	
	/**
	 * Derives both colors and paints them on the controls. With statusBarColor -1 the primary
	 * color is the toolbar theme's text color, and it stays unchanged when no toolbar theme
	 * attribute resolves (id 0); any other value is used as given. The secondary color is the
	 * theme's inactive variant of the primary, or the primary itself when there is no theme. Views
	 * missing from the layout are skipped.
	 */
	private void updateToolbarColors(final int statusBarColor)
	{
		if (statusBarColor == -1)
		{
			final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				final Context statusBarDefaultColor = ThemeUtils.getThemedContext(this, toolbarTheme);
				this.primaryColor = ThemeUtils.getTextColor(statusBarDefaultColor);
			}
		}
		else
		{
			this.primaryColor = statusBarColor;
		}
		this.secondaryColor = this.primaryColor;
		final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			final Context statusBarDefaultColor = ThemeUtils.getThemedContext(this, toolbarTheme);
			this.secondaryColor = ThemeUtils.getInactiveColor(statusBarDefaultColor, this.primaryColor);
		}
		final ImageView playButton = (ImageView) this.findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(this.primaryColor);
		}
		final TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(this.primaryColor);
		}
		final ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextButton = (ImageView) this.findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat are painted with the inactive color here whatever their mode;
		// updateShuffleIndicator and updateRepeatIndicator repaint them from the saved modes when
		// the player service connects, when a playlist arrives and when a mode changes.
		final ImageView shuffleButton = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(this.primaryColor);
		}
	}
	
	// ************************************************************
	// CONSTANTS
	// ************************************************************

	private static String getEventPrefix()
	{
		// Lower-cases the type name, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Keys in the instance-state Bundle: onSaveInstanceState writes each of them and onCreate
	 * reads them back when the activity is recreated.
	 */
	private static final String PREF_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String PREF_LAST_INVALID_INFO_URL = "LastBad7Html";
	private static final String PREF_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String PREF_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String PREF_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String PREF_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String PREF_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String PREF_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String PREF_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String PREF_START_PROGRESS_ANIMATION_WHEN_READY = "StartProgressWhenActionReady";
	private static final String PREF_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PREF_IS_EXPANDABLE = "PlaylistIsExpandable";
	
	// ************************************************************
	// MEMBER VARIABLES
	// ************************************************************

	private String statusText;
	
	/**
	 * Starts at -1; the share actions pass it to TrackLabels.getLabel for their fallback text.
	 */
	int currentTrackIndex = -1;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	
	/**
	 * Content view of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
	 * fills it and onSaveInstanceState reads its scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's scroll view: saved across recreation, applied in
	 * onPrepareDialog, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Texts the info dialog shows, one per section; an empty or null value hides that section.
	 * They are kept in the Bundle so a recreated activity can show the same dialog again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
	 * Parcelable and, when restored, counts as showing track info in onCreate; showTrackInfo and a
	 * cancelled fetch clear it.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI compared by isNewTrackInfoUrl; volatile, so a value written on another thread is seen by
	 * the UI thread. It is saved and restored with the instance state.
	 */
	volatile String lastInvalidInfoUrl;
	private boolean playlistExpandable;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * Sound action waiting on a permission step (1 ringtone, 2 notification sound, 3 alarm sound)
	 * and its track index; -1 in both means nothing is pending. The dialogs' negative and cancel
	 * paths, onRequestPermissionsResult, a denied write-settings return and a granted storage
	 * check all reset both.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Replaced in each onStart by PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Single Toast reused by showToast, so a new message updates the same toast instead of
	 * creating another one.
	 */
	private Toast toast = null;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart binds only while both are false, and onStop unbinds when either is true and
	 * then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Follows the cache connection: true on connect, false on disconnect and in onStop.
	 */
	private boolean cacheBound;
	/**
	 * Background pass that reconciles the cache with the playlist; startPlaylistCacheTask cancels
	 * the previous one before starting another, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private TrackInfoLoader cacheObserver;

	/**
	 * The playlist this screen shows. It can be replaced by a loaded or expanded playlist, or by
	 * the player service's own instance when both are the same playlist, so code re-reads the
	 * field rather than keeping a copy.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Gate the track menu entries and their actions: ringtone, notification sound and alarm sound
	 * start off and sharing starts on, while showShareIcon decides whether share appears as an
	 * action icon or is removed from the options menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareIcon = true;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Whether the next blinker tick shows or hides the current-time text.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; showTrackInfo and the
	 * info-dialog failure paths post their UI work here.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate; stays -1 if no display was found.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the AutoPlayTrack intent extra, -1 for none. It is tried once both the
	 * playlist and the player service exist, in refreshPlaylistAdapter or in the player connection
	 * callback, and then reset to -1 whether or not playback started, so it is tried only once.
	 */
	private int autoPlayTrack = -1;
	private boolean pendingAutoPlay;

	/**
	 * Set when the refresh animation is requested before the options menu exists;
	 * onCreateOptionsMenu then starts it. Saved in the Bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists and saved in the
	 * Bundle.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	/**
	 * Action and extra of the intent that binds the player service in onStart; the player type
	 * extra is sent as 0.
	 */
	private static final String ACTION_START = "com.dalvitix.dev3.englishaudiobible.audio.action.START";
	private static final String EXTRA_PLAYER_TYPE = "com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE";


	// ************************************************************
	// LIFECYCLE
	// ************************************************************

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio113414_activity_title);

		// The control bar is a ViewStub filled with the music_controls layout;
		// setInflatedId(View.NO_ID) makes the inflated view keep the id from its own layout
		// instead of receiving one from the stub. Without the stub nothing is inflated, and every
		// lookup below checks for null.
		final ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			final View musicControls = musicControlsStub.inflate();
			if (musicControls == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// Button fields are looked up only while still null and all get this activity as click
		// listener; onClick dispatches on the view id.
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		// The recycler view is used without a null check, so audio_main must contain
		// R.id.recycler; fixed size tells the RecyclerView that adapter changes do not alter its
		// own size.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
 		this.layoutManager = new LinearLayoutManager(this);
 		this.recyclerView.setLayoutManager(this.layoutManager);
		// Decides the load age further down: true when the info dialog was open or an info fetch
		// was pending before recreation.
		boolean restoredShowingTrackInfo = false;
		if (savedInstanceState != null)
		{
			restoredShowingTrackInfo = savedInstanceState.getBoolean(Audio113414.PREF_SHOWING_TRACK_INFO);
			this.showingTrackInfo = restoredShowingTrackInfo;
			this.lastInvalidInfoUrl = savedInstanceState.getString(Audio113414.PREF_LAST_INVALID_INFO_URL);
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable(Audio113414.PREF_GETTING_TRACK_INFO);
			if (this.pendingItem != null)
			{
				restoredShowingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString(Audio113414.PREF_TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(Audio113414.PREF_TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(Audio113414.PREF_TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(Audio113414.PREF_TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(Audio113414.PREF_TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(Audio113414.PREF_TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Restores the control bar title; setTrackTitle also stores it back in statusText.
			if (this.statusText != null)
			{
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean(Audio113414.PREF_START_PROGRESS_ANIMATION_WHEN_READY);
			this.needRefreshAction = savedInstanceState.getBoolean(Audio113414.PREF_NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(Audio113414.PREF_IS_EXPANDABLE);
		}
		final Intent intent = getIntent();
		if (intent != null)
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.pendingAutoPlay = false;
		// While the manager is still loading or expanding, no new request is sent, because its
		// broadcast will deliver the playlist. A fresh start still works out whether the playlist
		// is expandable, and the refresh animation is shown if an expand is under way.
		if (Audio113414_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio113414_track_types, R.array.Audio113414_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio113414_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
	    else
	    {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio113414_track_types, R.array.Audio113414_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				// An expandable playlist is requested from the manager with a maximum age of 0
				// when the info dialog was open or pending, otherwise one day: 24 * 60 * 60 * 1000
				// = 86,400,000 ms.
				requestPlaylistLoad(restoredShowingTrackInfo || this.showingTrackInfo ? 0L : 24L * 60L * 60L * 1000L);
			}
			else
			{
				// create playlist now, resource-based
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Builds the playlist from the four resource arrays with the same path, load mode
				// and id that requestPlaylistExpand uses, takes shuffle and repeat from the saved
				// preferences, and shows it at once.
				expander.path = "Audio113414/playlist_254216_214224_113414";
				final Playlist.PlaylistExpander playlistExpander = expander.addTracks(this, R.array.Audio113414_track_files, R.array.Audio113414_track_titles, R.array.Audio113414_track_descriptions, R.array.Audio113414_track_types);
				playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.id = getClass().getName();
				this.playlist = playlistExpander.build();
				refreshPlaylistAdapter();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			this.displayRotation = display.getRotation();
		}
		// Passing -1 makes the colors come from the toolbar theme.
		updateToolbarColors(-1);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);		
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		// serviceBinding is set before bindService so a second onStart before the connection
		// arrives does not bind again; onServiceConnected then sets serviceBound.
		if (!this.serviceBound && !this.serviceBinding)
		{
			this.serviceBinding = true;
			final Intent playerIntent = new Intent(ACTION_START, null, this, AudioService.class);
			playerIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(playerIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and clears the field, so each start registers one instance of each.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113414.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113414.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113414.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		// Until the player connection arrives the controls reflect whatever audioService currently
		// holds, or the idle state when it is null.
		refreshPlayerControls();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed on return: an EXPANDED status asks the manager
		// to expand again, a SAVED status reloads the saved file with a one-day maximum age, and
		// any other status does nothing.
		if (this.playlistExpandable)
		{
			AdManager.refresh();
			final PlaylistStatus playlistStatus = Audio113414_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				requestPlaylistExpand();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(24L * 60L * 60L * 1000L);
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
		// Stores the list position and playback state in the activity's preferences;
		// refreshPlaylistAdapter reads the position back.
		savePlaylistState();
		this.retainingInstance = false;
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

		unbindService(cacheConnection);
		this.cacheBound = false;
		// An expandable playlist is saved through the manager unless the manager is already saving
		// or expanding; requestPlaylistSave hands it the current playlist first.
		if (this.playlistExpandable && !Audio113414_PlaylistManager.isSavingOrExpanding(this))
		{
			requestPlaylistSave();
		}
		// The sync task reads the services through the activity, so it is cancelled before the
		// player is unbound.
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinds when a bind is either done or still pending, then clears both flags so the next
		// onStart binds again.
		if (this.serviceBound || this.serviceBinding)
		{
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioServiceReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Clearing these cached views makes refreshPlayerControls and setTrackTitle look them up
		// again; with trackTitleView null the next refresh also rewrites the title from the
		// service.
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}
	
	@Override
	protected void onDestroy()
	{
		// Cancels the info fetch and stops the blinker before the activity goes away.
		if (this.infoTask != null)
		{
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		if (this.blinker != null)
		{
			this.blinker.stop();
		}
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// pendingItem is written only when set, so onCreate reads null otherwise.
		if (this.pendingItem != null)
		{
			savedInstanceState.putParcelable(Audio113414.PREF_GETTING_TRACK_INFO, this.pendingItem);
		}
		savedInstanceState.putString(Audio113414.PREF_LAST_INVALID_INFO_URL, this.lastInvalidInfoUrl);
		savedInstanceState.putBoolean(Audio113414.PREF_SHOWING_TRACK_INFO, this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the key
		// is absent and onCreate falls back to 0.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString(Audio113414.PREF_TRACK_INFO_TITLE, this.trackInfoTitle);
		savedInstanceState.putString(Audio113414.PREF_TRACK_INFO_ALBUM, this.trackInfoAlbum);
		savedInstanceState.putString(Audio113414.PREF_TRACK_INFO_ARTIST, this.trackInfoArtist);
		savedInstanceState.putString(Audio113414.PREF_TRACK_INFO_YEAR, this.trackInfoYear);
		savedInstanceState.putString(Audio113414.PREF_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		savedInstanceState.putString(Audio113414.PREF_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
		savedInstanceState.putBoolean(Audio113414.PREF_START_PROGRESS_ANIMATION_WHEN_READY, this.startProgressWhenReady);
		savedInstanceState.putBoolean(Audio113414.PREF_NEED_REFRESH_ACTION, this.needRefreshAction);
		savedInstanceState.putBoolean(Audio113414.PREF_IS_EXPANDABLE, this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle state)
	{
		super.onRestoreInstanceState(state);
	}
	
	/**
	 * Asks the manager service to build the playlist from the resource arrays and save it to
	 * Audio113414_playlist.json. The template playlist, built here without tracks, must be placed
	 * with setCurrentPlaylist before the service starts; the result arrives as PLAYLIST_EXPANDED,
	 * or as ERROR with ERROR_EXPANDING, and the refresh animation runs until one of them.
	 */
	private void requestPlaylistExpand()
	{
		final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113414.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio113414_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio113414/playlist_254216_214224_113414";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.id = getClass().getName();
		Audio113414_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113414_track_files);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113414_track_titles);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113414_track_descriptions);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113414_track_types);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113414_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * Shows the current playlist in the list, restarts the cache sync, restores the saved scroll
	 * position and then performs any pending auto-play. It runs after the playlist is built in
	 * onCreate and after each load or expand broadcast.
	 */
	private void refreshPlaylistAdapter()
	{
		if (this.recyclerView == null)
		{
			return;
		}
		// The adapter is created on the first call; later calls hand the new playlist to the same
		// adapter.
		if (this.recyclerView.getAdapter() == null)
		{
        	this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio113414));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(this.playlist);
			}
		}

		// listIndex is the first fully visible row stored by savePlaylistState, or 0 when nothing
		// was stored.
		startPlaylistCacheTask();		final SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			int index = sharedPrefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(index);
			}
		}
		// Auto-play needs both the playlist and the player service, so whichever of this method
		// and the player connection runs second does it. autoPlayTrack starts only when the player
		// is stopped, or paused on a different playlist, and is then cleared either way. For
		// example, autoPlayTrack 4 with the player paused on this same playlist leaves the paused
		// track alone and resets the field to -1.
		if (this.playlist != null && this.audioService != null)
		{
			if (this.autoPlayTrack >= 0)
			{
				boolean playingSame = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
					(this.audioService.isPaused() && !playingSame))
				{
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else
			{
				// Without a pending auto-play the method returns here; pendingAutoPlay plays the
				// first track under the same player conditions.
				if (!this.pendingAutoPlay)
				{
					return;
				}
				boolean playingSame = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
					(this.audioService.isPaused() && !playingSame))
				{
					playTrack(0);
				}
			}
			this.pendingAutoPlay = false;
		}
	}
	
	@Override
	public final void onTrackClicked(final int trackIndex)
	{
		// Negative positions are ignored; any other index goes to playTrack and an analytics Play
		// event is recorded.
		if (trackIndex < 0)
		{
			return;
		}
		playTrack(trackIndex);
		final String eventPrefix = Audio113414.getEventPrefix();
		final String viewName = getString(R.string.Audio113414_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio113414");
	}
		
	/**
	 * Marks the track current in the playlist, then, if the adapter has an item at that index and
	 * the player service is connected, gives the service this playlist and sends a play intent for
	 * the track. Without the service only the playlist index changes.
	 */
	private void playTrack(final int trackIndex)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(trackIndex);
		}
    	PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (playlistAdapter != null)
		{
			audioItem = playlistAdapter.getItem(trackIndex);
		}
		if (audioItem != null && this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoResume(false);
			Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing trackTitleView makes the next refreshPlayerControls fetch the now-playing
			// title from the service.
			this.trackTitleView = null; // force refresh
			// When the service is not bound yet, the same intent binds it and the connection
			// callback refreshes the controls; otherwise they are refreshed now.
			if (!this.serviceBound)
			{
				this.serviceBinding = true;
				bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerControls();
			}
		}
	}
	
	/**
	 * Named preferences holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity
	 * preferences from getPreferences that hold the list position and playback state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Applies a repeat mode to the service, to this playlist and to the indicator, then stores its
	 * name with commit, which writes before returning. A null or empty message shows no toast.
	 */
	private void updateRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	
	/**
	 * Setting SHUFFLE reorders this playlist, while SEQUENTIAL only records the mode. The
	 * service's playlist gets the same mode and is reshuffled only when there is no local playlist
	 * or its order differs from this one, so a service playlist already in this playlist's order
	 * keeps that order.
	 */
	private void updateShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}
		Playlist audioPlaylist;
		if (this.audioService != null)
		{
			audioPlaylist = this.audioService.getPlaylist();
		}
		else
		{
			audioPlaylist = null;
		}
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (this.playlist == null || !audioPlaylist.hasSameOrder(this.playlist))
				{
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	
	/**
	 * Reads the saved name and converts it with valueOf, defaulting to OFF when no name is stored.
	 * valueOf never returns null, so the fallbacks to the playlist, the service and OFF apply only
	 * when getPrefs yields null; an unknown stored name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (this.playlist != null)
			{
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				repeatMode = this.audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same scheme as getRepeatMode, using PLAYLIST_MODE with a SEQUENTIAL default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (this.playlist != null)
			{
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				shuffleMode = this.audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Writes the first fully visible row (0 when none is fully visible) to listIndex and, when a
	 * playlist exists, its playback state name and current index, all in one committed edit.
	 * Nothing is written before the layout manager exists.
	 */
	private void savePlaylistState()
	{
		if (this.layoutManager != null)
		{
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			final SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
			if (sharedPrefs != null)
			{
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// ************************************************************
	// MENUS
	// ************************************************************

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item becomes an always-shown action with the share icon, or is removed when
		// showShareIcon is false.
		if (this.showShareIcon)
		{
			final MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only when needRefreshAction is set; keeping it in
		// refreshMenuItem lets an animation requested before the menu existed start now.
		if (this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry matching the saved shuffle mode each time the menu opens; any
		// mode other than SEQUENTIAL checks shuffle on.
		final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			final SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null)
			{
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem shuffleModeMenu = shuffleSubMenu.findItem(menuItemId);
				if (shuffleModeMenu != null)
				{
					shuffleModeMenu.setChecked(true);
				}
			}
		}
		final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			final SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null)
			{
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF and any unlisted repeat mode check the off entry.
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						menuItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						menuItemId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}
				final MenuItem repeatModeMenu = repeatSubMenu.findItem(menuItemId);
				if (repeatModeMenu != null)
				{
					repeatModeMenu.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// handled stays false for the shuffle entries and for the repeat entries when there is no
		// playlist, so the superclass also receives those items.
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// No lookup happens here; this item always shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved first, then the manager rebuilds the playlist;
				// PLAYLIST_EXPANDED replaces it and stops the animation.
				savePlaylistState();
				requestPlaylistExpand();
				final String eventPrefix = Audio113414.getEventPrefix();
				final String viewName = getString(R.string.Audio113414_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio113414");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				updateShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				updateShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (this.playlist != null)
				{
					updateRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (this.playlist != null)
				{
					updateRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (this.playlist != null)
				{
					updateRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.share:
			{
				// Share text is built from the service's track when it has one: the now-playing
				// text in the listening_to format, plus the URI for a remote item. Otherwise the
				// playlist's current item is described by buildListeningText, and an empty result
				// falls back to the label for currentTrackIndex.
				String trackInfo = "";
				if (this.audioService != null && this.audioService.hasTrack())
				{
					String trackTitle = this.audioService.getNowPlayingText();
					// The no_track text is never shared as a title.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						trackInfo = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (trackInfo.length() > 0)
						{
							trackInfo += " ";
						}
						trackInfo += audioItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					trackInfo = buildListeningText(this.playlist.getCurrentItem());
				}
				if (trackInfo.length() == 0)
				{
					trackInfo = getString(R.string.listening_to, TrackLabels.getLabel(this, this.currentTrackIndex));
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(sharingIntent);
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (this.audioService != null)
				{
					// Stop goes to the service as an intent and is marked handled even when the
					// service is missing.
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			default:
			{
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask() {
		// Until cacheConnection delivers the service this does nothing; onServiceConnected calls
		// it again.
		if (audioCacheService != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * True only while the player service is connected and holds a playlist isSameAs this one; the
	 * receivers, the controls and the track actions use it to leave another playlist's playback
	 * alone.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return this.audioService != null
			&& this.playlist != null
			&& this.playlist.isSameAs(this.audioService.getPlaylist());
	}
	
	/**
	 * Each item added here uses the track index as its id and a group id that selects the action
	 * in onContextItemSelected: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
	 * share, and 11 to 19 from PlaylistAdapter.addCacheMenuItems.
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int trackIndex)
	{
		// A missing playlist or an invalid index leaves the menu empty.
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex))
		{
			final AudioItem audioItem = this.playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone, as checked by hasPhoneService.
			if (this.ringtoneAllowed && hasPhoneService())
			{
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationSoundAllowed)
			{
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmSoundAllowed)
			{
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			// The cache entries (groups 11 to 19) are told whether this row is the player's
			// current track of this playlist.
			PlaylistAdapter.addCacheMenuItems(menu, trackIndex, audioItem, audioCacheService, audioService, isPlayingThisPlaylist() && this.playlist.isCurrentIndex(trackIndex));
			if (this.shareAllowed)
			{
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The item id is the track index set in onCreateTrackContextMenu and the group id picks
		// the action; id -1 and unknown groups go to the superclass, and every handled group
		// returns true.
		final int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		switch (groupId)
		{
			case 6: // track info
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// The item is kept in pendingItem before showDialog(3), because
						// onPrepareDialog starts the fetch for that field.
						this.pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 1: // ringtone
			{
				// With write-settings access the flow goes straight to the storage permission
				// step; otherwise the system write-settings screen is requested first and
				// onActivityResult resumes with the same code and track. Codes 1, 2 and 3 map to
				// ringtone, notification and alarm in both steps.
				if (this.ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(1, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			}
			case 2: // notification sound
			{
				if (this.notificationSoundAllowed)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(2, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			}
			case 3: // alarm sound
			{
				if (this.alarmSoundAllowed)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(3, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			}
			case 4: // share
			{
				if (this.shareAllowed)
				{
					Intent shareIntent = null;
					// Share text here is built from the tapped item, not the playing one; a
					// missing playlist or item shows an error toast and no share sheet.
					if (this.playlist != null)
					{
						final AudioItem audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String trackInfo = buildListeningText(audioItem);
							if (trackInfo.length() == 0)
							{
								trackInfo = getString(R.string.listening_to, TrackLabels.getLabel(this, this.currentTrackIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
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
			case 11: // download, then play
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Downloads the track and plays it afterwards: the play intent names the
						// track, playlist id, manager prefix and title, and carries a
						// PendingIntent for the manager's load intent for
						// Audio113414_playlist.json. Both PendingIntents take their own request
						// code from RequestCodes.next() and are immutable.
						final int requestCode = RequestCodes.next();
						Playlist audioPlaylist = this.playlist;
						String audioTitle = audioItem.title;
						final Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
						if (audioPlaylist != null)
						{
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", audioPlaylist.id);
						}
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio113414_PlaylistManager.getActionPrefix());
						if (audioTitle != null && !audioTitle.isEmpty())
						{
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", audioTitle);
						}
						Intent loadPlaylistIntent = Audio113414_PlaylistManager.createLoadIntent(this, "Audio113414_playlist.json");
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));
						final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (playPendingIntent != null)
						{
							// A bound cache service receives the play PendingIntent directly;
							// otherwise the same request goes to the cache service as a DOWNLOAD
							// intent with AUTOPLAY true.
							if (this.audioCacheService != null)
							{
								this.audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
							}
							else
							{
								final Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							final String eventPrefix = Audio113414.getEventPrefix();
							final String viewName = getString(R.string.Audio113414_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio113414");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: // download
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Without a bound cache service the download is requested by intent with
						// AUTOPLAY false.
						if (this.audioCacheService != null)
						{
							this.audioCacheService.download(audioItem.uri, false);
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
			}
			case 13: // cancel download
			{
				// Cancelling needs the bound cache service; there is no intent path for it.
				if (this.playlist != null && this.audioCacheService != null)
				{
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14: // play
			{
				// Play and resume both go through playTrack.
				playTrack(trackIndex);
				final String eventPrefix = Audio113414.getEventPrefix();
				final String viewName = getString(R.string.Audio113414_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio113414");
				break;
			}
			case 15: // resume
			{
				playTrack(trackIndex);
				final String eventPrefix = Audio113414.getEventPrefix();
				final String viewName = getString(R.string.Audio113414_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio113414");
				break;
			}
			case 16: // pause
			{
				// Pause and stop act only when the player holds this playlist and the tapped track
				// is its current one.
				if (this.audioService != null && this.playlist != null)
				{
					boolean playingSame = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (playingSame && this.playlist.isCurrentIndex(trackIndex))
					{
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
				}
				break;
			}
			case 17: // stop
			{
				if (this.audioService != null && this.playlist != null)
				{
					boolean playingSame = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (playingSame && this.playlist.isCurrentIndex(trackIndex))
					{
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
				}
				break;
			}
			case 18: // rewind to the beginning
			{
				// Rewinding the playing track seeks the player to 0 and zeroes its stored
				// progress; any other track only has its stored progress zeroed, which needs the
				// cache service. The list is redrawn when either happened.
				if (this.audioService != null && this.playlist != null)
				{
					boolean updated = false;
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))
					{
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null)
						{
							this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
						}
						updated = true;
					}
					else if (this.audioCacheService != null)
					{
						this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
						updated = true;
					}
					if (updated)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: // delete download
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Deleting uses the bound service when available, else a DELETE intent to
						// the cache service.
						if (this.audioCacheService != null)
						{
							this.audioCacheService.deleteCachedFile(audioItem.uri);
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
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}
	
	/**
	 * Applies a sound setting once storage write permission is held. When it is missing, the code
	 * and track stay in the pending fields, an explanation dialog comes first if the system says a
	 * rationale is due, and onRequestPermissionsResult finishes the action; the method returns
	 * without applying anything.
	 */
	private void requestSoundPermission(final int requestCode, final int trackIndex)
	{
		this.pendingPermissionCode = requestCode;
		this.pendingPermissionTrack = trackIndex;
		final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code comes from pendingPermissionCode, set at the
								// top of this method.
								ActivityCompat.requestPermissions(Audio113414.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio113414.this.pendingPermissionCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio113414.this.pendingPermissionCode = -1;
								Audio113414.this.pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio113414.this.pendingPermissionCode = -1;
						Audio113414.this.pendingPermissionTrack = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(Audio113414.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			return;
		}
		// With permission already held, codes 1, 2 and 3 map to the ringtone, notification and
		// alarm types; other codes do nothing.
		switch (requestCode)
		{
			case 1:
			{
				applySoundSetting(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				applySoundSetting(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				applySoundSetting(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
			{
				break;
			}
		}
		// do not wait for callback if we already have permission
		this.pendingPermissionCode = -1;
		this.pendingPermissionTrack = -1;
	}
	
	/**
	 * One listener serves both buttons and tells them apart by its which argument; dismissing the
	 * dialog without a button goes to the cancel listener.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		// The request code chooses the sound type, and an empty grantResults array or a denial
		// applies nothing. The pending fields are cleared after any result, including codes handed
		// to the superclass.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					applySoundSetting(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					applySoundSetting(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					applySoundSetting(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingPermissionCode = -1;
		this.pendingPermissionTrack = -1;
	}

	/**
	 * Keeps the pending action, then explains the need; OK opens the system write-settings screen
	 * for this package with WRITE_SETTINGS_PERMISSION_REQUEST, and cancel or the negative button
	 * clears the pending action.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		this.pendingPermissionCode = requestCode;
		this.pendingPermissionTrack = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
						Audio113414.this.startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio113414.this.pendingPermissionCode = -1;
						Audio113414.this.pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio113414.this.pendingPermissionCode = -1;
				Audio113414.this.pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * Before API 23 (M) there is no per-app write-settings grant to check, so access counts as
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean allowed = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			allowed = Settings.System.canWrite(this);
		}
		return allowed;
	}
	
	/**
	 * Ends an info fetch and shows its result. The task and pending item are cleared at once,
	 * while the dialog work is posted to handler so it runs on the main thread whichever thread
	 * calls this.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata)
	{
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Order matters: the progress dialog is removed, the fields are filled and
					// showingTrackInfo is set before showDialog(2), because onPrepareDialog fills
					// the view only when that flag is true.
					Audio113414.this.removeDialog(3);
					Audio113414.this.fillTrackInfo(audioItem, metadata);
					Audio113414.this.trackInfoScrollY = 0;
					Audio113414.this.showingTrackInfo = true;
					Audio113414.this.showDialog(2);
					// The analytics label depends on whether the item's URI differs from
					// lastInvalidInfoUrl.
					if (Audio113414.this.isNewTrackInfoUrl(audioItem.uri))
					{
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	/** Fills the track info fields from the item and, for streams, its station metadata. */
	private void fillTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata)
	{
		// Metadata counts only when it is not the shared empty instance, compared by reference.
		// With a song title the dialog title becomes the item title, a blank line and the song, so
		// "Station" and "Song" give "Station", "" and "Song" on three lines.
		if (metadata != null && metadata != ShoutcastMetadata.empty())
		{
			final String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
			{
				this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else
			{
				this.trackInfoTitle = audioItem.title;
			}
			// Five lines, each from a string resource: online or offline (status 0 means offline),
			// current and unique listeners, peak listeners, maximum listeners and bitrate.
			this.trackInfoShoutcast = new StringBuilder()
				.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		}
		else
		{
			this.trackInfoTitle = audioItem.title;
			this.trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so onPrepareDialog hides those sections;
		// the description comes from the item.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}

	private boolean isNewTrackInfoUrl(final String url)
	{
		// A null URI is never new; any other URI is new unless it equals lastInvalidInfoUrl.
		return url != null && !url.equals(this.lastInvalidInfoUrl);
	}
	
	/**
	 * True while the info dialog should be visible: set by showTrackInfo, cleared by its OK button
	 * or by cancel, and saved in the Bundle.
	 */
	boolean showingTrackInfo;
	
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;
		switch (id)
		{
			// Id 2 is the info dialog; its view is kept in trackInfoView because onPrepareDialog
			// and onSaveInstanceState work on it.
			case 2:
			{
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							Audio113414.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(final DialogInterface dialog)
						{
							Audio113414.this.showingTrackInfo = false;
						}
					})
					.create();
				break;				
			}
			case 3:
			{
				// Id 3 is the indeterminate progress dialog; onPrepareDialog starts the fetch, and
				// cancelling the dialog cancels that fetch, clears pendingItem and removes the
				// dialog.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
				   @Override
				   public void onCancel(final DialogInterface dialog)
				   {
					   if (Audio113414.this.infoTask != null)
					   {
					       Audio113414.this.infoTask.cancel(true);
					       Audio113414.this.infoTask = null;
					       Audio113414.this.pendingItem = null;
					       Audio113414.this.removeDialog(3);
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
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
			{
				// Fills the info view only while showingTrackInfo is true and the view exists.
				if (this.showingTrackInfo && this.trackInfoView != null)
				{
					final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// An empty or null title shows track_has_no_title instead.
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
						{
							titleText.setText(this.trackInfoTitle);
						} else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, station and description follow one pattern: non-empty
					// text shows the heading, divider line and text, while empty or null text
					// hides all three with GONE.
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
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
							artistText.setText(this.trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else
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

					final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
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
							albumText.setText(this.trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else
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

					final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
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
							yearText.setText(this.trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else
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

					final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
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
							shoutcastText.setText(this.trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else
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

					final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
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
							descriptionText.setText(this.trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the view is laid out,
							// restoring trackInfoScrollY.
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, Audio113414.this.trackInfoScrollY);
									}
								});
							}
						}
					} else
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
				}
				break;
			}
			case 3:
			{
				// Starts the info fetch for pendingItem; a null item posts the failure task and
				// records an error event instead.
				final AudioItem audioItem = this.pendingItem;
				if (audioItem == null)
				{
					if (this.handler != null)
					{
						this.handler.post(new Audio113414TrackInfoFailedTask(this));
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
					break;
				}
				// For a live stream whose URI is new per isNewTrackInfoUrl, station metadata is
				// fetched in the background; otherwise the info is shown straight away with empty
				// metadata.
				if (audioItem.type.isLiveStream())
				{
					if (this.isNewTrackInfoUrl(audioItem.uri))
					{
						this.pendingItem = audioItem;
						final TrackInfoLoader.ResultListener metadataListener = new Audio113414TrackDownloadListener(this, audioItem);
						final MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
						this.infoTask = metadataTask;
						metadataTask.execute(new String[] { audioItem.uri });
						break;
					}
					showTrackInfo(audioItem, ShoutcastMetadata.empty());
					break;
				}
				// Other tracks are read as assets or remotely; the callback receives the result,
				// and the task is kept in infoTask so cancelling the dialog can stop it.
				this.pendingItem = audioItem;
				final MetadataCallback infoListener = new Audio113414TrackInfoCallback(this, audioItem);
				// Asset tracks are read through a file descriptor at folder/uri. openFd throws
				// IOException for a missing or compressed asset, and then the dialog shows the
				// title and description only.
				if (audioItem.isAsset())
				{
					final AssetInfoTask assetTask = new AssetInfoTask(infoListener);
					this.infoTask = assetTask;
					try
					{
						final String uri = audioItem.uri;
						final String folder = this.playlist != null ? this.playlist.folder : null;
						// The asset path is the playlist folder joined with the URI, so folder
						// "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty folder
						// leaves the URI alone.
						final String resolvedUri = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(resolvedUri) });
					}
					catch (IOException ioe)
					{
						// The failed open clears the fetch state and posts the error task to the
						// main thread.
						ioe.printStackTrace();
						this.infoTask = null;
						this.pendingItem = null;
						if (this.handler != null)
						{
							this.handler.post(new Audio113414TrackInfoErrorTask(this, audioItem));
						}
					}
					break;
				}
				final RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
				this.infoTask = remoteTask;
				remoteTask.execute(new String[] { audioItem.uri });
				break;
			}
			default:
			{
				break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Returning from the write-settings screen rechecks access: if it is granted and a sound
		// action is pending, the flow continues with the storage permission step; if not, the
		// pending action is dropped.
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
		{
			boolean canWrite = canWriteSettings();
			if (canWrite)
			{
				if (this.pendingPermissionCode != -1 && this.pendingPermissionTrack != -1)
				{
					requestSoundPermission(this.pendingPermissionCode, this.pendingPermissionTrack);
				}
			}
			else // user canceled the request
			{
				this.pendingPermissionCode = -1;
				this.pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * True unless the telephony manager reports PHONE_TYPE_NONE; a missing manager also counts as
	 * having a phone.
	 */
	private boolean hasPhoneService()
	{
		boolean hasService = true;
	    final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
	    {
	    	hasService = false;
	    }
	    return hasService;
	}
		
	/**
	 * Checks run in order, each with its own toast: external storage mounted, playlist present, a
	 * valid index with an item, not a live stream, and a phone for ringtones. Only then is
	 * SetRingtoneService started with the item, the playlist folder and the RingtoneManager type.
	 */
	private void applySoundSetting(final int trackIndex, final int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (this.playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		if (this.playlist.isValidIndex(trackIndex))
		{
			audioItem = this.playlist.getItem(trackIndex);
		}
		if (audioItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;						
		}
		if (audioItem.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;						
		}
		if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		ringtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
		ringtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
		ringtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(ringtoneIntent);
	}
	
	/**
	 * Names the three RingtoneManager types used by the track menu; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int ringtoneType)
	{
		String soundTypeName;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				soundTypeName = getString(R.string.alarm_sound);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				soundTypeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_RINGTONE:
			{
				soundTypeName = getString(R.string.ringtone);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return soundTypeName;
	}
	
	/**
	 * Builds share text in the listening_to format. A titled item gets whichever of album, artist
	 * and year are non-empty in parentheses, separated by commas, and a remote item also gets its
	 * URI after a space. For example title "Psalm 23", album "Psalms", no artist and year "2010"
	 * give "Psalm 23 (Psalms, 2010)". An untitled item falls back to its URI, and a null item
	 * formats an empty string.
	 */
	private String buildListeningText(final AudioItem audioItem)
	{
		String trackInfo = "";
		if (audioItem != null)
		{
			String fileTitle = audioItem.title;
			if (fileTitle != null && fileTitle.length() > 0)
			{
				String trackTitle = fileTitle;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					trackTitle += " (";
					if (hasAlbum)
					{
						trackTitle += album;
						if (hasArtist)
						{
							trackTitle += ", " + artist;
						}
						if (hasYear)
						{
							trackTitle += ", " + year;
						}
					}
					else if (hasArtist)
					{
						trackTitle += artist;
						if (hasYear)
						{
							trackTitle += ", " + year;
						}
					}
					else if (hasYear)
					{
						trackTitle += year;
					}
					trackTitle += ")";
				}
				trackInfo = trackTitle;
				if (audioItem.isRemote())
				{
					if (trackInfo.length() > 0)
					{
						trackInfo += " ";
					}
					trackInfo += audioItem.uri;
				}
			}
			else
			{
				fileTitle = audioItem.uri;
				if (fileTitle != null && fileTitle.length() > 0)
				{
					trackInfo = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}
	
	@Override
	public void onClick(final View view)
	{
		if (view == null)
		{
			return;
		}
		final int viewId = view.getId();
		// Play resumes the playlist's current index, or index 0 without a playlist, after giving
		// the service this playlist; without the service nothing happens.
		if (viewId == R.id.play)
		{
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;
				final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				final String eventPrefix = Audio113414.getEventPrefix();
				final String viewName = getString(R.string.Audio113414_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio113414");
			}
		}
		else if (viewId == R.id.pause)
		{
			if (this.audioService != null)
			{
				startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop)
		{
			if (this.audioService != null)
			{
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev)
		{
			// Previous and next go to the player when it holds this playlist; otherwise they only
			// move this playlist's current index and redraw the list.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			}
			else if (this.playlist != null)
			{
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
		else if (viewId == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			}
			else if (this.playlist != null)
			{
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
		else if (viewId == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast.
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				updateShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				updateShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step.
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
			case OFF:
				{
					updateRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
			case ONE_TRACK:
				{
					updateRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
			case ALL_TRACKS:
				{
					updateRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			default:
				break;
			}
		}
	}
	
	/**
	 * Expands the refresh item's action view when the menu exists; before that it only records the
	 * request in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		}
		else
		{
			this.startProgressWhenReady = true;
		}
	}
	
	/**
	 * Collapses the action view if there is one and always drops a request still waiting for the
	 * menu.
	 */
	private void stopRefreshAnimation()
	{
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}
	
	/**
	 * Brings the control bar in line with the player. The seek bar is looked up each time because
	 * onStop clears the field; without it nothing is changed.
	 */
	private void refreshPlayerControls()
	{
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			// When the player is missing or holds another playlist, the bar shows the idle state:
			// disabled seek bar at 0, play button, 0:00 times, the no_track title and no blinking.
			if (this.audioService == null || !isPlayingThisPlaylist())
			{
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			this.seekBar.setEnabled(true);
			if (this.audioService.hasTrack())
			{
				// The seek bar's range is the track duration and its progress the current
				// position, both as the service reports them.
				this.seekBar.setMax(this.audioService.getDuration());
				// The title is replaced from the service only when the view was reset, no title is
				// stored, or the stored one is no_track, so a title set by a broadcast stays.
				if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				int progress = this.audioService.getCurrentPosition();
				// A position or duration of -1 is shown as 0:00.
				if (progress != -1)
				{
					this.seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				else
				{
					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = this.audioService.getDuration();
				if (duration != -1)
				{
					setTotalTimeText(TimeFormatter.format(duration));
				}
				else
				{
					setTotalTimeText("0:00");
				}
				if (this.audioService.isPlaying())
				{
					// While playing, progressUpdater runs for the first time one second from now.
					this.seekBar.postDelayed(this.progressUpdater, 1000L);
				}
			}
			else
			{
				this.seekBar.setProgress(0);
			}	
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
				{
					// Only drags by the user seek, and only while the player holds this playlist;
					// the time text follows the thumb either way.
					if (fromUser && Audio113414.this.audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							Audio113414.this.audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(final SeekBar seekBar) { }

				@Override
				public void onStopTrackingTouch(final SeekBar seekBar) { }
				
			});
			updatePlayPauseButtons(this.audioService.isPlaying());
		}					
	}
		
	/**
	 * Updates the seek bar and time once and reschedules itself every 1000 ms while the player is
	 * playing; it ends when playback stops or when the service or seek bar field is null.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (Audio113414.this.audioService == null || Audio113414.this.seekBar == null)
			{
				return;
			}
			int position = Audio113414.this.audioService.getCurrentPosition();
			if (position != -1)
			{
				Audio113414.this.seekBar.setProgress(position);
				Audio113414.this.setCurrentTimeText(TimeFormatter.format(position));
			}
			else
			{
				Audio113414.this.seekBar.setProgress(position);
				Audio113414.this.setCurrentTimeText("0:00");
			}
			if (Audio113414.this.audioService.isPlaying())
			{
				Audio113414.this.seekBar.postDelayed(Audio113414.this.progressUpdater, 1000L);
			}
		}
	};
	
	/**
	 * Asks the manager to load Audio113414_playlist.json, passing maxAge in milliseconds; the
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(final long maxAge)
	{
		// create/load playlist through PlaylistManager service
		final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113414.PlaylistManager.action.LOAD", null, this, Audio113414_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113414_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent starts, since the
	 * intent carries only the file name.
	 */
	private void requestPlaylistSave()
	{
		final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113414.PlaylistManager.action.SAVE", null, this, Audio113414_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113414_playlist.json");
		Audio113414_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}
	
	/**
	 * Play and pause swap visibility: pause shows only when isPlaying is true and the player holds
	 * this playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		final boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (isPlayingThisPlaylist)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (isPlayingThisPlaylist)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * SHUFFLE keeps the current icon in the primary color; SEQUENTIAL and any other mode reset the
	 * shuffle icon in the secondary color.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * OFF and unlisted modes show the repeat icon in the secondary color, ONE_TRACK the repeat-one
	 * icon and ALL_TRACKS the repeat icon, both in the primary color; the last setColorFilter call
	 * is the one that shows.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * The toast is created on first use with empty text; afterwards its text is replaced and it is
	 * shown again.
	 */
	private void showToast(final String text)
	{
		if (text != null && text.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null)
			{
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * The time views are looked up on first use and cached; a missing view just skips the update.
	 */
	private void setTotalTimeText(final String text)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(final String text)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, because onSaveInstanceState,
	 * refreshPlayerControls and the receivers read it.
	 */
	private void setTrackTitle(final String text)
	{
		this.statusText = text;
		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(text);
		}
	}
	
	/**
	 * Toggles the current-time text between visible and invisible on each tick; it is started on a
	 * Paused state and by the connection and load callbacks, and stopped by stopBlink and
	 * onDestroy.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable(){
	    @Override
	    public void run()
	    {
	    	if (Audio113414.this.currentTimeView != null)
	    	{
		    	if (Audio113414.this.blinkVisible)
		    	{
		    		Audio113414.this.currentTimeView.setVisibility(View.VISIBLE);
		    	}
		    	else
		    	{
		    		Audio113414.this.currentTimeView.setVisibility(View.INVISIBLE);
		    	}
		    	Audio113414.this.blinkVisible = !Audio113414.this.blinkVisible;
	    	}
	    }
	});
	
	/**
	 * Stops the blinker and leaves the time visible, but only once the time view has been looked
	 * up.
	 */
	private void stopBlink()
	{
		if (this.blinker != null && this.currentTimeView != null)
		{
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Points the player service at the given playlist, keeping its current track when both playlists match. */
	private void syncServicePlaylist(final Playlist currentPlaylist)
	{
		if (this.audioService != null && currentPlaylist != null)
		{
			Playlist audioPlaylist = this.audioService.getPlaylist();
			if (audioPlaylist != null)
			{
				Playlist.prepare();
				// When the service's playlist does not match this one but isSameAs the new one,
				// the new playlist's current index is set to the service's track: its own current
				// index if that still points at the service's current item, else the position of
				// that item, else the position of its URI.
				if (!audioPlaylist.matches(this.playlist))
				{
					// A service playing a different playlist is left untouched.
					if (!audioPlaylist.isSameAs(currentPlaylist))
					{
						return;
					}
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 ||
						!AudioItem.areSame(audioPlaylist.getItem(index), this.audioService.getCurrentItem()))
					{
						AudioItem audioItem = this.audioService.getCurrentItem();
						if (audioItem != null)
						{
							index = currentPlaylist.indexOf(audioItem);
							if (index == -1)
							{
								index = currentPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (currentPlaylist.isValidIndex(index))
					{
						currentPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied, and the service then switches to the new playlist
				// object with startPosition 0; a service without a playlist receives it as well.
				currentPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(currentPlaylist);
			this.audioService.startPosition = 0;
		}
	}
	
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Keeps the cache service, selects audio_cache.dat, merges Audio113414_cache.dat into
			// it, then starts the cache sync now that the service exists.
			Audio113414.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Audio113414.this.cacheBound = true;
			Audio113414.this.audioCacheService.selectCache("audio_cache.dat");
			Audio113414.this.audioCacheService.loadForMerge("Audio113414_cache.dat");
			startPlaylistCacheTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// On disconnect the bound flag and cacheObserver are cleared.
			Audio113414.this.cacheBound = false;
			Audio113414.this.cacheObserver = null;
		}
	};
	
	/** Defines callbacks for service binding, passed to bindService().  */
	private final ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Stores the player service and marks it bound, then redraws the controls and starts
			// blinking if this playlist is paused.
			Audio113414.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Audio113414.this.serviceBound = true;
			refreshPlayerControls();
			if (Audio113414.this.audioService != null && isPlayingThisPlaylist() && Audio113414.this.audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (Audio113414.this.blinker != null)
				{
					Audio113414.this.blinker.start();
				}
			}
			if (Audio113414.this.playlist != null && Audio113414.this.audioService != null)
			{
				Playlist audioPlaylist = Audio113414.this.audioService.getPlaylist();
				// A service with no playlist or an empty one receives this playlist; one holding
				// the same playlist is adopted instead, so activity, adapter and service share one
				// Playlist object and its current index.
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					Audio113414.this.audioService.setPlaylist(Audio113414.this.playlist);
					Audio113414.this.audioService.startPosition = 0;
					Audio113414.this.audioService.setAutoResume(false);			
				}
				else if (Audio113414.this.playlist.isSameAs(audioPlaylist))
				{
					Audio113414.this.playlist = audioPlaylist;
					Audio113414.this.audioService.startPosition = 0;
					Audio113414.this.audioService.setAutoResume(false);			
					PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio113414.this.recyclerView.getAdapter();
					if (playlistAdapter != null)
					{
						playlistAdapter.setPlaylist(audioPlaylist);
					}
				}
				// Pending auto-play runs here when the service connects after the playlist is
				// ready: autoPlayTrack under the same stopped-or-paused-elsewhere rule as
				// refreshPlaylistAdapter, or track 0 for pendingAutoPlay without that check.
				if (Audio113414.this.autoPlayTrack >= 0)
				{
					if (Audio113414.this.audioService.isStopped() ||
						(Audio113414.this.audioService.isPaused() && !isPlayingThisPlaylist()))
					{
						playTrack(Audio113414.this.autoPlayTrack);
					}
					Audio113414.this.autoPlayTrack = -1;
					Audio113414.this.pendingAutoPlay = false;
				}
				else if (Audio113414.this.pendingAutoPlay)
				{
					playTrack(0);
					Audio113414.this.pendingAutoPlay = false;
				}
			}
			// Indicators are repainted from the saved modes, replacing the inactive color
			// updateToolbarColors gave them.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName className)
		{
			Audio113414.this.serviceBound = false;
		}
	};
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	// ************************************************************
	// PRIVATE CLASS
	// ************************************************************
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every player broadcast is ignored unless the player holds this playlist.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Paused shows play and starts blinking; Playing redraws the whole bar, which
					// also restarts progressUpdater; Preparing shows the new title with the pause
					// button and zeroed progress.
					case Paused:
						updatePlayPauseButtons(false);
						if (Audio113414.this.blinker != null)
						{
							Audio113414.this.blinker.start();
						}
						break;
					case Playing:
					{
						refreshPlayerControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}
					case Preparing:
						if (Audio113414.this.audioService != null)
						{
							setTrackTitle(Audio113414.this.audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (Audio113414.this.seekBar != null)
						{
							Audio113414.this.seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// Stopped can arrive after onStop cleared seekBar, so it is looked up
						// again; the title is blanked unless it already reads no_track.
						if (Audio113414.this.seekBar == null)
						{
							Audio113414.this.seekBar = (SeekBar) Audio113414.this.findViewById(R.id.seekbar);
						}
						if (Audio113414.this.seekBar != null)
						{
							Audio113414.this.seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						if (Audio113414.this.statusText != null && !Audio113414.this.statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates move the seek bar and time text; without a seek bar they are
				// dropped.
				if (Audio113414.this.seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					Audio113414.this.seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String extra = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while the player is stopped, a non-empty text
				// blanks the title unless it already reads no_track.
				if (extra == null || extra.length() == 0)
				{
					extra = getString(R.string.no_track);
				}
				else if (Audio113414.this.audioService != null && Audio113414.this.audioService.getState() == AudioService.PlaybackState.Stopped
					&& Audio113414.this.statusText != null && !Audio113414.this.statusText.equals(getString(R.string.no_track)))
				{
					extra = "";
				}
				setTrackTitle(extra);
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title.
				String extra = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				if (extra != null)
				{
					setTrackTitle(extra);
				}
			}
		}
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

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio113414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// isPlayingSamePlaylist is worked out against the old playlist before the field is
				// replaced, and a service with no playlist counts as the same. The saved modes are
				// read before the swap and applied to the loaded playlist.
				boolean isPlayingSamePlaylist = Audio113414.this.audioService != null
					&& (Audio113414.this.audioService.getPlaylist() == null ||
						Audio113414.this.audioService.getPlaylist().isSameAs(Audio113414.this.playlist));
				Playlist.RepeatMode lastRepeatMode = getRepeatMode();
				Playlist.ShuffleMode lastShuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio113414_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					Audio113414.this.playlist = currentPlaylist;
					Audio113414.this.playlist.repeatMode = lastRepeatMode;
					Audio113414.this.playlist.shuffleMode = lastShuffleMode;
					// The loaded playlist is synced with the service, shown, written back through
					// the manager and, when the player was on this playlist, handed to it.
					syncServicePlaylist(Audio113414.this.playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					requestPlaylistSave();
					if (isPlayingSamePlaylist)
					{
						Audio113414.this.audioService.setPlaylist(Audio113414.this.playlist);
						Audio113414.this.audioService.startPosition = 0;
					}
					refreshPlayerControls();
	    			if (Audio113414.this.audioService != null && isPlayingThisPlaylist() && Audio113414.this.audioService.getState() == AudioService.PlaybackState.Paused)
	    			{
	    				if (Audio113414.this.blinker != null)
	    				{
	    					Audio113414.this.blinker.start();
	    				}
	    			}
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio113414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so one is built by expanding the resources.
				requestPlaylistExpand();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio113414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED without the save request, since the expand intent
				// already asks for one; the refresh animation stops whether or not a playlist
				// arrived.
				boolean isPlayingSamePlaylist = Audio113414.this.audioService != null
					&& (Audio113414.this.audioService.getPlaylist() == null ||		// player service was never initialized
						Audio113414.this.audioService.getPlaylist().isSameAs(Audio113414.this.playlist)); // or is playing our playlist
				Playlist.RepeatMode lastRepeatMode = getRepeatMode();
				Playlist.ShuffleMode lastShuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio113414_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					Audio113414.this.playlist = currentPlaylist;
					Audio113414.this.playlist.repeatMode = lastRepeatMode;
					Audio113414.this.playlist.shuffleMode = lastShuffleMode;
					syncServicePlaylist(Audio113414.this.playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlayingSamePlaylist)
					{
						Audio113414.this.audioService.setPlaylist(Audio113414.this.playlist);
						Audio113414.this.audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio113414.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio113414.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Only an expand error changes the screen, by stopping the refresh animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_SAVING:
						{
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Background pass over the playlist that brings cache entries in line with the files on disk
	 * and with the player's state. activity must be set before execute; the work reads the
	 * activity's playlist and services from the background thread, and onPostExecute redraws the
	 * list only when an entry changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio113414 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Object resultObject)
		{
			final Boolean syncCompleted = (Boolean) resultObject;
			if (!this.isCancelled() && syncCompleted)
			{
				if (this.activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			boolean syncCompleted = false;
			// Needs both a playlist and the cache service; otherwise it reports no change.
			if (this.activity.playlist != null && this.activity.audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null)
				{
					boolean isPlayingSamePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When the player holds another playlist, items are compared against
					// AudioItem.empty() instead of the player's current item.
					AudioItem currentAudioItem = isPlayingSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int numFiles = this.activity.playlist.size();
					// The loop checks for cancellation before each item.
					for (int index = 0; index < numFiles && !this.isCancelled(); index++)
					{
						AudioItem audioItem = this.activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String fileName = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
							if (this.activity.audioCacheService.hasEntry(fileName))
							{
								CacheItem cacheItem = this.activity.audioCacheService.getItem(fileName);
								// A file counts as present only with the cache enabled, a stored
								// file name and a file at the service's path, so with the cache
								// disabled every cached flag here is cleared.
								if (cacheItem.cached)
								{
									boolean fileExists = cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& (new File(this.activity.audioCacheService.getPath(fileName))).exists();
									if (!fileExists)
									{
										// reset if file was cached but file was deleted
										this.activity.audioCacheService.setInCache(fileName, false);
										syncCompleted = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED entry not yet flagged as cached is flagged when
									// its file exists and reset to NONE otherwise; either way the
									// list needs redrawing.
									boolean fileExists = cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& (new File(this.activity.audioCacheService.getPath(fileName))).exists();
									if (fileExists)
									{
										this.activity.audioCacheService.setInCache(fileName, true);
									}
									else
									{
										this.activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
									}
									syncCompleted = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued entries that are downloadable and
								// not live streams are handed to the cache service to download.
								if (autoCacheEnabled && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										this.activity.audioCacheService.download(audioItem.uri, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING entry left for a track that is not
									// the player's current one in this playlist is reset to
									// STOPPED.
									if (!isPlayingSamePlaylist || !isCurrentItem)
									{
										// reset if was playing before restart but something else is playing now
										this.activity.audioCacheService.setState(fileName, CacheItem.CacheState.STOPPED);
										syncCompleted = true;
									}
								}
							}
							// The player's current track of this playlist gets STREAMING or
							// PLAYING while playing and PAUSED while paused.
							if (isPlayingSamePlaylist && isCurrentItem)
							{
								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
									{
										this.activity.audioCacheService.setState(fileName, CacheItem.CacheState.STREAMING);
									}
									else
									{
										this.activity.audioCacheService.setState(fileName, CacheItem.CacheState.PLAYING);
									}
									syncCompleted = true;
								}
								else if (this.activity.audioService.isPaused())
								{
									this.activity.audioCacheService.setState(fileName, CacheItem.CacheState.PAUSED);
									syncCompleted = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the player service only the file checks run; playback states stay as
					// stored.
					int numFiles = this.activity.playlist.size();
					for (int index = 0; index < numFiles && !this.isCancelled(); index++)
					{
						AudioItem audioItem = this.activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String fileName = audioItem.uri;
							if (this.activity.audioCacheService.hasEntry(fileName))
							{
								CacheItem cacheItem = this.activity.audioCacheService.getItem(fileName);
								if (cacheItem.cached)
								{
									boolean fileExists = cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& (new File(this.activity.audioCacheService.getPath(fileName))).exists();
									if (!fileExists)
									{
										// reset if file was cached but file was deleted
										this.activity.audioCacheService.setInCache(fileName, false);
										syncCompleted = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& (new File(this.activity.audioCacheService.getPath(fileName))).exists();
									if (fileExists)
									{
										this.activity.audioCacheService.setInCache(fileName, true);
									}
									else
									{
										this.activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
									}
									syncCompleted = true;
								}
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null)
			{
				AudioCacheService cacheService = this.activity.audioCacheService;
			}
			return new Boolean(syncCompleted);
		}
	}
}
