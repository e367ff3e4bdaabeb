/*
 * Drives a playlist screen for audio tracks: a RecyclerView of rows plus a bottom bar with play,
 * pause, previous, next, shuffle and repeat controls, a seek bar and time labels. Playback runs in
 * AudioService and downloads in AudioCacheService. onStart binds both services and registers local
 * broadcast receivers, and onStop unbinds and unregisters them. The UI keeps its own Playlist in
 * currentPlaylist and compares it with the service's playlist through isSameAs before acting on
 * service state or broadcasts. The playlist is either built in place from four parallel
 * string-array resources or, when expandable, obtained from Audio34182_PlaylistManager through
 * LOAD, EXPAND and SAVE intents whose outcome returns as broadcasts to PlaylistManagerReceiver. A
 * row's context menu leads to a track info dialog filled by background metadata tasks, to cache
 * actions, to sharing, and to setting the track as a ringtone, notification or alarm sound after a
 * write-settings and storage-permission flow.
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

import com.dalvitix.dev3.englishaudiobible.AudioService.PlaybackState;
import com.dalvitix.dev3.englishaudiobible.CacheItem.CacheState;
import com.dalvitix.dev3.englishaudiobible.Playlist.AdvanceReason;
import com.dalvitix.dev3.englishaudiobible.Playlist.PlaylistExpander;
import com.dalvitix.dev3.englishaudiobible.Playlist.LoadMode;
import com.dalvitix.dev3.englishaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev3.englishaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Each implemented listener routes here. Clicks on the control bar arrive in onClick, row taps
 * from PlaylistAdapter arrive in onTrackClicked, and row context menus are built in
 * onCreateTrackContextMenu, with the chosen entry handled by onContextItemSelected.
 */
public class Audio34182 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener,
		ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
	/**
	 * Managed dialog ids for showDialog. DIALOG_GET_TRACK_INFO shows a progress dialog whose
	 * onPrepareDialog starts the metadata fetch. DIALOG_EXAMINE_TRACK_INFO shows the result once
	 * showTrackInfo has filled the trackInfo fields.
	 */
	private static final int DIALOG_EXAMINE_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings;
	 * onActivityResult matches it. It is kept apart from the codes 1, 2 and 3 that
	 * requestSoundPermission passes for ringtone, notification and alarm.
	 */
	private static final int PERMISSION_CHANGE_WRITE_SETTINGS_REQUEST_CODE = 50;

	// Context menu groups
	private static final int INFO_GRP = 6;
	/**
	 * onContextItemSelected switches on these group ids, while each item id carries the row
	 * position. onCreateTrackContextMenu itself adds only the INFO, RINGTONE, NOTIFICATION, ALARM
	 * and SHARE groups; the other groups are handled whenever a selected item carries them.
	 */
	private static final int PLAY_GRP = 14;
	private static final int STOP_GRP = 15;
	private static final int CLEARQUEUE_GRP = 16;
	private static final int PAUSEQUEUE_GRP = 17;
	private static final int RESUMEQUEUE_GRP = 18;
	private static final int QCACHE_GRP = 11;
	private static final int UNQCACHE_GRP = 12;
	private static final int REMOVECACHE_GRP = 13;
	private static final int DELETE_GRP = 19;
	/**
	 * The RINGTONE, NOTIFICATION and ALARM groups share one pending-permission path. Each passes
	 * its own type code, 1, 2 or 3, to requestSoundPermission or requestWriteSettings.
	 */
	private static final int RINGTONE_GRP = 1;
	private static final int NOTIFICATION_GRP = 2;
	private static final int ALARM_GRP = 3;
	private static final int SHARE_GRP = 4;

	private static boolean initialized = true;
	/**
	 * Shared by every instance of this activity; isHelperEnabled queries it with the key "none".
	 */
	private static ActivityHelper adHelper = new ActivityHelper();
	
	/**
	 * Passed to TrackLabels.getLabel to build the share text when neither the service nor the
	 * playlist yields a description. It starts at -1.
	 */
	int lastTrackIndex = -1;
	/**
	 * Set only by applyColors, when it receives a controls value other than -1.
	 */
	private int controlsColor;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and row index held across the permission
	 * dialogs, the settings screen and the permission result. -1 in either field means nothing is
	 * pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Refreshed in onStart from PodcastPreferences each time the screen becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and then reused, so each message replaces the text on the same
	 * Toast object.
	 */
	private Toast toast = null;
	/**
	 * Initial values that are kept until applyThemeColors derives colors from the toolbar theme or
	 * receives an explicit color.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;

	/**
	 * serviceBound becomes true in onServiceConnected. serviceBinding covers the time between
	 * bindService and that callback. Together they prevent a second bind in onStart and decide
	 * whether onStop unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Both services are taken from their binders once the connections come up, and both stay null
	 * until then. Only onDestroy clears audioService.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	private boolean cacheBound;
    /**
     * Feature switches. Ringtone, notification and alarm entries are off, while sharing and its
     * action-bar icon are on. Each switch gates both the menu entry and its handling.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
	/**
	 * Receivers registered on broadcastManager in onStart and unregistered and nulled in onStop. A
	 * null field means the receiver is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Flipped by each timeBlinker tick after its value has been applied to currentTimeView.
	 */
	private boolean blinkVisible = false;
	/**
	 * The running cache scan. startPlaylistCacheTask replaces it and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Created during construction, so it posts to the thread that created the activity;
	 * showTrackInfo and the track info error paths post UI work through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Track info dialog state. onSaveInstanceState writes each field and onCreate reads it back,
	 * so the dialog text and scroll offset outlive a recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched. It is parceled under "GettingTrackInfo", and finding
	 * it on restore makes onCreate refresh the playlist at once.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask pendingLoader;

	// Last track info page that could not be used; compared against
	// before requesting track info again.
	volatile String lastBadPageHtml;

	// Toggles the current time text while playback is paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies blinkVisible and then flips it. Starting from false, the first
			// tick hides the time and the second shows it again. Ticks do nothing until
			// currentTimeView has been looked up.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Computed by Playlist.isExpandable in onCreate or restored from saved state. It decides
	 * whether onRestart refreshes the playlist and whether onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate. When set, refreshTrackList and onServiceConnected start track 0.
	 */
	private boolean autoPlayPending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item when needRefreshAction holds, and null before the menu exists or when
	 * the item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation that was requested before the menu existed; onCreateOptionsMenu
	 * starts it.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	
	/**
	 * The UI's own playlist. It can be a different object from the service's playlist, so
	 * comparisons go through isSameAs rather than ==.
	 */
	private Playlist currentPlaylist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private Playlist.PlaylistLoader playlistLoader;

	/**
	 * View references looked up lazily. onStop nulls titleView and seekBar so they are found again
	 * later.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	@Override
	protected final boolean isHelperEnabled() {
		// Delegates to the shared helper with the key "none".
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public final String[] getActivityClasses() {

		// Class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio34182_activity_title);
	}

	@Override
	protected final boolean isRootActivity() {
		// Marks this screen as not being the app's root screen.
		return false;
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// broadcastManager is obtained right after super.onCreate, because onStart registers every
		// receiver on it.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio34182_activity_title);

    // Inflate bottom control panel
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		// NO_ID lets the inflated layout keep its own root id. If inflation yields nothing, the
		// stub is hidden. A layout without the stub skips this block.
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

    // Let's store references to playing controls if not null
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// prev, next, shuffle and repeat are needed only for their clicks, so they stay local.
		// play and pause are kept in fields because updatePlayPauseButtons swaps their visibility.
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

		// recyclerView is used without a null check here and later, so audio_main must contain
		// R.id.recycler. setHasFixedSize declares that item changes do not alter the
		// RecyclerView's own size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Load saved values
		boolean pendingShowTrackInfo = false;
		// Reads back the fields written by onSaveInstanceState; the key strings must match those
		// used there. A restored status text goes to the title view at once through setTrackTitle.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadPageHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// pendingShowTrackInfo records that a metadata fetch was still in flight when state
			// was saved. Together with showingTrackInfo, it makes the expandable branch below ask
			// for a load with maximum age 0.
			pendingShowTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
    // Check for Intent for auto-playing a track
		Intent intent = getIntent();
		if (intent != null) {
			  // autoPlayIndex keeps the AutoPlayTrack extra until a bound service and a playlist
			  // both exist. refreshTrackList or onServiceConnected then consumes it once and sets
			  // it back to -1. Without the extra it is -1 and nothing auto-plays.
			  autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			  intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		
        // While the playlist manager is not loading or expanding, this screen builds or loads the
        // playlist itself. Otherwise the playlist arrives through PlaylistManagerReceiver
        // broadcasts.
        if(!Audio34182_PlaylistManager.isLoadingOrExpanding(this)) {
            // The track type and file arrays decide the branch. An expandable playlist is loaded
            // or expanded by the playlist manager, while a plain one is built right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio34182_track_types, R.array.Audio34182_track_files);
            
            if(playlistExpandable) {
              // An expanding playlist that is not configured in the backend
              
              // Set flag to show Refresh item in menu
              needRefreshAction = true;
              
              // Check for saved playlist, if available refresh only once per day
              long maxage = 86400000;
              if(showingTrackInfo || pendingShowTrackInfo) {
                // Refresh immediately
                maxage = 0;
              }
              // The default age is 24 × 60 × 60 × 1000 = 86400000 milliseconds, one day, and it is
              // sent as MAX_AGE_MILLISECS. The manager answers with PLAYLIST_LOADED or
              // PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
              loadPlaylist(maxage);
              
            } else {
                // Static playlist that is not configured in the backend
                // Create playlist from provided arrays
                Playlist.PlaylistExpander pe = new PlaylistExpander(this);
                // addTracks reads the four arrays in parallel, so entry i of files, titles,
                // descriptions and types describes the same track. Shuffle and repeat come from
                // the saved preferences, and the class name serves as the playlist id.
                pe.path = "Audio34182/playlist_254216_214224_34182";
                pe = pe.addTracks(this, 
                R.array.Audio34182_track_files, 
                R.array.Audio34182_track_titles, 
                R.array.Audio34182_track_descriptions, 
                R.array.Audio34182_track_types);
                pe.loadMode = Playlist.LoadMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.id = this.getClass().getName();
                currentPlaylist = pe.build();
                
                // audioService is still null during onCreate because binding starts in onStart. So
                // refreshTrackList only installs the adapter here, and any auto-play waits for
                // onServiceConnected.
                refreshTrackList();
            }
        } else {
            // Playlists are configured in the backend
            if(savedInstanceState == null) {
              // Runs only on a fresh start. After recreation, the restored playlistExpandable and
              // needRefreshAction are kept.
              playlistExpandable = Playlist.isExpandable(this, R.array.Audio34182_track_types, R.array.Audio34182_track_files);
              needRefreshAction = playlistExpandable;
            }
            if(Audio34182_PlaylistManager.isExpanding(this)) {
                // The options menu does not exist yet, so startRefreshAnimation only sets
                // startProgressWhenReady. onCreateOptionsMenu later acts on that flag.
                startRefreshAnimation();
            }
        }

		// The hardware volume keys then adjust the music stream even while nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		// Remember display rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Stored in lastRotation; getRotation returns one of the Surface ROTATION constants.
			lastRotation = display.getRotation();
		}
		
		// Set button and text colors
		applyThemeColors(-1);
	}
	
	/**
	 * Computes accentColor and tintColor and paints the control bar with them. A theme of -1 means
	 * the accent is taken from the toolbar theme's text color; any other value is used directly as
	 * the accent.
	 */
	private void applyThemeColors(int theme) {
		// Determine accent color
		if (theme == -1) {
			int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (id != 0) {
				// When the toolbar theme attribute resolves to 0, accentColor keeps its previous
				// value, which on first use is the field's initial literal.
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
			}
		} else {
			accentColor = theme;
		}
		
		// Determine tint color based on toolbar theme and accent color
		tintColor = accentColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			// tintColor is the inactive shade. The shuffle and repeat indicators start in it, and
			// updateShuffleIcon and updateRepeatIcon switch between tint for off and accent for
			// on.
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}
		
		// Set colors for buttons, etc.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}
	
	@Override
	protected final void applyColors(int controls, int theme) {
		// A controls value of -1 leaves the control bar background unchanged; any other value is
		// stored and painted on music_controls. The theme value is passed on, where -1 again means
		// derive it from the toolbar theme.
		if (controls != -1) {
			controlsColor = controls;
			LinearLayout bg = (LinearLayout) findViewById(R.id.music_controls);
			if (bg != null) {
				bg.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColors(theme);
	}

	private static String getEventName() {
		// Yields "audio_event": the word is lower-cased and then suffixed.
		return "Audio".toLowerCase()
				+ "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// serviceBinding stops a second bind while the first is still pending, and serviceBound
		// stops one once the connection is up. playerConnection.onServiceConnected runs later, not
		// within this call.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent(
					"com.dalvitix.dev3.englishaudiobible.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra(
					"com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE",
					0);
			// BIND_AUTO_CREATE creates AudioService if it is not already running.
			bindService(serviceIntent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		// Bound on every start without a flag check. onStop also unbinds without a check, so the
		// two calls stay paired.
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			// AudioServiceReceiver receives only these five actions. TRACK_CHANGED arrives there
			// but takes no action.
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}

    // Registered so that SetRingtoneService results reach SetRingtoneReceiver while the screen is
    // visible.
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver,
          filter);
      }
    }

		// Covers every playlist manager outcome: loaded, not loaded, saved, expanded and error.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dalvitix.dev3.englishaudiobible.Audio34182.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34182.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34182.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the service connection arrives. On the first start audioService is null and
		// the bar shows its stopped state. After a restart audioService still holds the earlier
		// reference, because only onDestroy clears it, so the bar reflects that service until
		// onServiceConnected refreshes it again.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
    super.onRestart();
    
    // See if playlist needs to refresh
    if(playlistExpandable) {
    	AdManager.refresh();
      // EXPANDED triggers a fresh expansion from the resources. SAVED reloads the saved file if it
      // is older than one day, 86400000 ms. Any other stored status leaves the playlist as it is.
      PlaylistStatus status = Audio34182_PlaylistManager.getStoredStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        // Expand playlist
      	expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
      	// Refresh playlist if it is more than one day old
      	loadPlaylist(86400000);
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

	@Override
	protected void onPause() {
		super.onPause();

		// List position and player state are written on every pause, not only when the activity is
		// destroyed.
		savePlaybackState();

		retainingInstance = false;
	}
	
	@Override
	public final void refreshAds() {
		super.refreshAds();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Reloads the ad into the same container that onCreate filled.
		AdManager.loadAd(this, adLayout);
	}

	@Override
	protected void onStop() {
		super.onStop();

    // Make sure playlist is saved when activity stops
    if (playlistExpandable && !Audio34182_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

		// Try to cancel cache file scan
		if (cacheTask != null) {
      // cancel(true) may interrupt the worker thread. doInBackground also checks isCancelled
      // before each playlist item.
      cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind (player runs as service after a UI goes away)
		if (serviceBound || serviceBinding) {
			// Both flags are cleared after unbinding, so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unbound without a check because onStart binds it every time.
		unbindService(cacheConnection);
		cacheBound = false;

		// Release our receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

    if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these views makes setTrackTitle and refreshPlaybackUi look them up again. A
		// null seekBar also ends the progressUpdater loop.
		titleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
    // A metadata task that is still running is cancelled and dropped, together with its item,
    // before the activity goes away.
    if (pendingLoader != null) {
			pendingLoader.cancel(true);
			pendingLoader = null;
		}
		pendingItem = null;

    // This is the only place audioService is cleared; onStop keeps it.
    audioService = null;
    if (timeBlinker != null) {
        timeBlinker.stop();
    }
    super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change recreation in progress; onPause sets it back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// pendingItem is parceled so that onCreate can tell a fetch was running and refresh the
		// playlist right away.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadPageHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing and inflated. Otherwise
		// no TrackInfoScrollY is written, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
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
	protected void onRestoreInstanceState(Bundle inState) {
		// All saved state is read back in onCreate, so nothing is done here beyond the superclass
		// call.
		super.onRestoreInstanceState(inState);
		
	}

	/**
	 * Asks the playlist manager to rebuild this screen's playlist from the resource arrays, save
	 * it afterwards and report back with PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
      "com.dalvitix.dev3.englishaudiobible.Audio34182.PlaylistManager.action.EXPAND", 
      null, 
      this.getApplicationContext(), 
      Audio34182_PlaylistManager.class);
		// Only the path, modes and id are set here; the tracks come from the resource ids in the
		// intent extras. The result is handed to the manager's static current playlist before the
		// EXPAND intent is sent.
		Playlist.PlaylistExpander pe = new PlaylistExpander(this);
		pe.path = "Audio34182/playlist_254216_214224_34182";
		pe.loadMode = Playlist.LoadMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.id = this.getClass().getName();
		Audio34182_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra(
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio34182_track_files);
		intent.putExtra(
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio34182_track_titles);
		intent.putExtra(
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio34182_track_descriptions);
		intent.putExtra(
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio34182_track_types);
		intent.putExtra(
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", 
			"Audio34182_playlist.json");
    // SAVE_AFTER_EXPANDING is true, and the PLAYLIST_EXPANDED branch of PlaylistManagerReceiver
    // does not call savePlaylist, unlike the PLAYLIST_LOADED branch.
    intent.putExtra(
      "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      true);
		startService(intent);

		// The spinner stops on PLAYLIST_EXPANDED, or on an ERROR broadcast whose status is
		// ERROR_EXPANDING.
		startRefreshAnimation();
	}

	/**
	 * Shows currentPlaylist in the list: it creates the adapter on first use and otherwise swaps
	 * the playlist in. It then restarts the cache scan, restores the scroll position and decides
	 * on auto-play.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
					R.layout.audio_list_row_audio34182));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		// The cache scan restarts for the new playlist; it runs only once the cache service is
		// bound.
		startPlaylistCacheTask();

		// Restore list selection
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is the first fully visible row stored by savePlaybackState, or 0 when
			// nothing was saved.
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
		}
		
		// If this happened in response to audio service initializing or refreshing a playlist,
		// see if we need to start the track.
		if(currentPlaylist != null && audioService != null) {
		  // Auto-play is decided only with both a playlist and a service; otherwise the flags stay
		  // set for onServiceConnected. Example: autoPlayIndex 3 with the service stopped plays
		  // track 3. With the service paused on this same playlist nothing starts, but the index
		  // is still reset so it does not fire again.
		  if(autoPlayIndex >= 0) {
		    boolean playlistPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());
    		if (audioService.isStopped()
    				|| (audioService.isPaused() && !playlistPlaying)) {
    			playTrackAt(autoPlayIndex);
    		}
        autoPlayIndex = -1;
		  } else if(autoPlayPending) {
    		boolean playlistPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());
    		if (audioService.isStopped()
    				|| (audioService.isPaused() && !playlistPlaying)) {
    		  playTrackAt(0);
    		}
		  } else {
		    return;
		  }
      autoPlayPending = false;
		}
	}

	@Override
	public final void onTrackClicked(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		
		playTrackAt(position);
		
		Analytics.trackEvent(getActivityType(), "Play", "Audio34182");
	}

	private void playTrackAt(int index) {
	  // Set track
	  if(currentPlaylist != null) {
	    // The UI playlist's current index is set even when no item or service is available, in
	    // which case nothing else happens.
	    currentPlaylist.setCurrentIndex(index);
	  }

		// recyclerView must be non-null here. The item comes from the adapter that shows
		// currentPlaylist.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index)
				: null);

		if (item != null) {
			// Activity Intent items start the service so playback will
			// continue if activity goes away.
			if (audioService != null) {
			  // Play it
				audioService.setPlaylist(currentPlaylist);
				// Resets startPosition to 0 and turns auto-resume off before the PLAY request is
				// sent.
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService
								.getClass());
				intent.putExtra(
						"com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
						index);
				// TRACK_INDEX names the entry of the playlist just handed to the service.
				startService(intent);
				
        // Forces the title view to be looked up again on the next setTrackTitle.
        titleView = null;

				// If not connected yet, bind one more time.
				if (!serviceBound) {
					serviceBinding = true;
					// Binding again with the same connection lets onServiceConnected refresh the
					// UI once the service is up. When already bound, the UI is refreshed now.
					bindService(intent, playerConnection,
							BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Unwraps the service from its binder. serviceBound is set before the null checks that
			// follow.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Don't let UI show a state that is not synchronized with service
			refreshPlaybackUi();

			// Update player state
			if (audioService != null
					&& isCurrentPlaylistPlaying()) {
				// A paused service on this playlist starts the blinker, which flashes the current
				// time.
				if (audioService.getState() == PlaybackState.Paused) {
					if (timeBlinker != null) {
						timeBlinker.start();
					}
				}
			}
			
			if (currentPlaylist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// If the service has no playlist or an empty one, it is given the UI's. Otherwise
				// the UI adopts the service's object only when isSameAs holds, so the rows show
				// the service's current index and state. A different playlist in the service is
				// left untouched.
				if (p == null || p.size() == 0) {
					// If service didn't have playlist, set UI's playlist to it
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					// If service has a playlist set UI's to match if it is a 
					// different playlist
					if (currentPlaylist.isSameAs(p)) {
						currentPlaylist = p;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}

        // Auto-Play when service starts
				if(autoPlayIndex >= 0) {
				  if (audioService.isStopped() ||
				      (audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist()))) {
				    playTrackAt(autoPlayIndex);
				  }
				  autoPlayIndex = -1;
				  autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
			}
			
			// The icons follow the stored preferences, not the service's own modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioService is kept, so later calls still reach the old reference until a new
			// connection replaces it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service)
					.serviceRef.get();
			cacheBound = true;

			// Set the locations of data files
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadForMerge("Audio34182_cache.dat");
			startPlaylistCacheTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// playlistLoader is cleared together with the binding flag.
			cacheBound = false;
			playlistLoader = null;
		}
	};
	
	private SharedPreferences getPrefs() {
		// A named preferences file holds REPEAT_MODE and PLAYLIST_MODE across sessions.
		// getPreferences, used for listIndex, is a separate file private to this activity.
		return getSharedPreferences(
				"com.dalvitix.dev3.englishaudiobible.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the UI playlist, redraws the indicator and stores the
	 * enum name under REPEAT_MODE. commit writes synchronously, so a following getRepeatMode reads
	 * the new value. A null or empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		
		// Set preference to keep this across application sessions
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	
	/**
	 * Sets the mode on both playlists. SHUFFLE reorders the UI playlist first.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE) {
				// Shuffle this screen's playlist
				currentPlaylist.shuffle();
			}
		}
		if (audioService != null) {
			Playlist p = audioService.getPlaylist();
			if (p != null) {
				p.shuffleMode = mode;
				if (mode == ShuffleMode.SHUFFLE) {
					// Shuffle if UI and playlist are different
					if (currentPlaylist != null) {
						// The service's playlist is shuffled separately only when its order
						// differs from the UI playlist's new order, so that order is not shuffled
						// twice. With no UI playlist it is shuffled directly.
						if (!p.hasSameOrder(currentPlaylist)) {
							p.shuffle();
						}
					} else {
						p.shuffle();
					}
				}
			}
		}
		updateShuffleIcon(mode);

		// Set preference to keep this across application sessions
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE, which getShuffleMode reads back.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
	
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Preferences come first, defaulting to OFF. valueOf throws IllegalArgumentException for a
	 * stored name that is not a RepeatMode constant. The playlist, then the service, then OFF are
	 * used only when mode is still null, which happens only if getPrefs returned null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(value);
		}
		
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			} else {
			  if(audioService != null) {
				  mode = audioService.getRepeatMode();
			  } else {
				  mode = RepeatMode.OFF;
			  }
			}
		}
		
		return mode;
	}

	/**
	 * Same order as getRepeatMode: the PLAYLIST_MODE preference, defaulting to SEQUENTIAL, and
	 * then the playlist, the service and SEQUENTIAL when no preferences object exists. An unknown
	 * stored name makes valueOf throw.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(value);
		}
		
		if (mode == null) {
		  if (currentPlaylist != null) {
			  mode = currentPlaylist.shuffleMode;
		  } else {
			  if(audioService != null) {
				  mode = audioService.getShuffleMode();
			  } else {
				  mode = ShuffleMode.SEQUENTIAL;
			  }
		  }
		}
		
		return mode;
	}

	/**
	 * Stores the first completely visible row under listIndex, with -1 (NO_POSITION) becoming 0.
	 * When a UI playlist exists, it also stores the playlist's playback state name under
	 * playerState and its current index under currentTrack. Nothing is saved before layoutManager
	 * exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Save the list position (first visible item) for the current playlist
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (currentPlaylist != null) {
						// Save state (stopped or paused)
						editor.putString("playerState", currentPlaylist.playbackState.name());
						// Save current track
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Add share icon
		if (shareInActionBar) {
			// With shareInActionBar set, the share item is pinned to the action bar with its own
			// icon; otherwise it is removed from the menu.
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
	    
		// The refresh item exists only for expandable playlists. Keeping its reference lets
		// startRefreshAnimation expand it, and a spinner requested before the menu existed starts
		// now.
		if(needRefreshAction) {
		  refreshItem = menu.findItem(R.id.refresh);
		  if(startProgressWhenReady) {
		    startRefreshAnimation();
		  }
		} else {
		  refreshItem = null;
		  menu.removeItem(R.id.refresh);
		}
		
		// The base class completes the menu with the same inflater.
		return super.createOptionsMenu(inflater, menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi, mi2;
		SubMenu sm;
		
		// The radio state is rebuilt from the stored preferences each time the menu opens. Any
		// shuffle mode other than SEQUENTIAL checks the "on" item.
		mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			sm = mi.getSubMenu();
			if (sm != null) {
				ShuffleMode mode = getShuffleMode();
				int resId = R.id.shuffle_mode_off;
				if (mode != ShuffleMode.SEQUENTIAL) {
					resId = R.id.shuffle_mode_on;
				}
				mi = sm.findItem(resId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		
		mi2 = menu.findItem(R.id.repeat_mode);
		if (mi2 != null) {
			sm = mi2.getSubMenu();
			if (sm != null) {
				RepeatMode mode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				// ONE_TRACK checks "single", ALL_TRACKS checks "all", and OFF or any other value
				// checks "off".
				switch (mode) {
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				mi2 = sm.findItem(resId);
				if (mi2 != null) {
					mi2.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Shuffle choices do not set handled, so the item also reaches
		// super.onOptionsItemSelected. Repeat choices are applied and handled only when a UI
		// playlist exists.
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
    case R.id.repeat_mode_off:
      if (currentPlaylist != null) {
        setRepeatMode(RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (currentPlaylist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (currentPlaylist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
		// The service's stop action goes through startService. The item counts as handled even
		// when no service is known.
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.goto_current_track:
			// This entry only shows the no-current-track message.
			Toast.makeText(this,
					R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
      
    case R.id.share: {
      // With a service track, the text is listening_to wrapped around the now-playing text, unless
      // that text is empty or equals no_track, followed by a space and the URI for a remote track.
      // Example: "Chapter 1" with remote URI u gives listening_to("Chapter 1") + " " + u. Without
      // a service track, the UI playlist's current item is described.
      String nowPlayText = "";
      if (audioService != null && audioService.hasTrack()) {
        String title = audioService.getNowPlayingText();
        if (title != null
        && title.length() > 0
        && !title.equals(getString(R.string.no_track))) {
          nowPlayText = getString(R.string.listening_to, title);
        }
        
        AudioItem track = audioService.getCurrentItem();
        if (track != null && track.isRemote()) {
          if (nowPlayText.length() > 0) {
            nowPlayText += " ";
          }
          nowPlayText += track.uri;
        }
      } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
        AudioItem track = currentPlaylist.getCurrentItem();
        nowPlayText = describeTrack(track);
      }
      
      // Falls back to a label for lastTrackIndex when nothing else produced text.
      if (nowPlayText.length() == 0) {
        nowPlayText = getString(R.string.listening_to,
            TrackLabels.getLabel(this, lastTrackIndex));
      }
     
      // Start share intent
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, nowPlayText);
      startActivity(intent);
      handled = true;
      break;
    }
    
    case R.id.refresh:
      // The list position is saved before the expansion replaces the playlist. Two analytics
      // events follow, one tagged with this screen and one untagged.
      savePlaybackState();
      expandPlaylist();
      
      Analytics.trackEvent(getActivityType(), "Refresh", "Audio34182");
      Analytics.trackEvent(getActivityType(), "Refresh", null);
      handled = true;
      break;
      
		}
		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isCurrentPlaylistPlaying() {
		// True only when a service is known, the UI has a playlist and the service's playlist
		// isSameAs it. Broadcast handling, prev/next and the seek bar use this to tell whether the
		// service is on this screen's list.
		return (audioService != null
				&& currentPlaylist != null && currentPlaylist
						.isSameAs(audioService.getPlaylist()));
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// No menu is built for an invalid row index. Each item's id is the row position, which
		// onContextItemSelected reads back.
		if (currentPlaylist == null || !currentPlaylist.isValidIndex(position)) {
			return;
		}

		AudioItem track = currentPlaylist.getItem(position);

		// SHOW TRACK INFO
		if (track != null) {
			// The track info entry appears only for a non-null track; otherwise the header uses a
			// generic title.
			menu.setHeaderTitle(track.title);
			menu.add(INFO_GRP, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

    // Show ringtone in menu only if phone service is available
    if (ringtoneEnabled && hasPhoneService()) {
      menu.add(RINGTONE_GRP, position, 0,
          R.string.audio_context_menu_ringtone);
    }
    
    // Show notification sound in menu
    if (notificationEnabled) {
      menu.add(NOTIFICATION_GRP, position, 0,
          R.string.audio_context_menu_notification_sound);
    }
    
    // Show alarm sound in menu
    if (alarmEnabled) {
      menu.add(ALARM_GRP, position, 0,
          R.string.audio_context_menu_alarm_sound);
    }
    // PlaylistAdapter adds the cache entries. It is told whether this row is the track the service
    // is currently on within this playlist.
    PlaylistAdapter.addCacheMenuItems(menu, position, track, cacheService, audioService, isCurrentPlaylistPlaying() && currentPlaylist.isCurrentIndex(position));

    // Show Share icon
    if (shareEnabled) {
			menu.add(SHARE_GRP, position, 0,
					R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 carries no row, so the superclass handles it.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		// Only records pendingItem and shows the progress dialog; onPrepareDialog then starts the
		// fetch for that item.
		case INFO_GRP:
			if (currentPlaylist != null) {
        AudioItem track = currentPlaylist.getItem(index);
				if (track != null) {
          track.type.isLiveStream();
            pendingItem = track;
            showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			break;
		
    case RINGTONE_GRP:
      // Sound choices act only when their feature switch is on. If the app may not yet write
      // system settings, requestWriteSettings opens the settings screen first, and
      // onActivityResult resumes with the stored type and track. Otherwise the storage-permission
      // step follows at once.
      if(ringtoneEnabled) {
        if(canWriteSettings()) {
          requestSoundPermission(1, index);
        } else {
          requestWriteSettings(1, index);
        }
      }
      break;
    
    case NOTIFICATION_GRP:
      if(notificationEnabled) {
        if(canWriteSettings()) {
          requestSoundPermission(2, index);
        } else {
          requestWriteSettings(2, index);
        }
      }
      break;
    
    case ALARM_GRP:
      if(alarmEnabled) {
        if(canWriteSettings()) {
          requestSoundPermission(3, index);
        } else {
          requestWriteSettings(3, index);
        }
      }
      break;

		case SHARE_GRP: {
      if(shareEnabled) {
        Intent intent = null;
  			if (currentPlaylist != null) {
  				AudioItem audioItem = currentPlaylist.getItem(index);
  				if (audioItem != null) {
              // The share text comes from describeTrack for the selected row, with the
              // lastTrackIndex label as fallback.
              String nowPlayText = describeTrack(audioItem);
              
              // Start share intent
              if (nowPlayText.length() == 0) {
                nowPlayText = getString(R.string.listening_to,
                    TrackLabels.getLabel(this, lastTrackIndex));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlayText);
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
		}

		case QCACHE_GRP:
			if (currentPlaylist != null) {
				AudioItem track = currentPlaylist.getItem(index);
				if (track != null) {
					// Only downloadable items that are not live streams are queued.
					boolean isStream = track.isDownloadable()
							&& !track.type.isLiveStream();
					if (isStream) {
						// Each RequestCodes.next() call gives a fresh request code, so the two
						// PendingIntents built here are not matched as one by the system.
						int notifyId = RequestCodes.next();
						Playlist p = currentPlaylist;
						String title = track.title;
						// The PLAY intent carries the track index, player type, playlist id, the
						// manager's action prefix, the title and a PendingIntent that loads
						// Audio34182_playlist.json. It is wrapped as an immutable PendingIntent
						// and handed to the download as its autoplay intent.
						Intent intent = new Intent(
							"com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
							null, this, AudioService.class);
						intent.putExtra(
							"com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
							index);
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE",
							0);
						if (p != null) {
							intent.putExtra(
								"com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
								p.id);
						}
						intent.putExtra(
							"com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
							Audio34182_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra(
								"com.dalvitix.dev3.englishaudiobible.extra.TITLE",
								title);
						}
						Intent loadPlaylistIntent = Audio34182_PlaylistManager.loadIntent(this, "Audio34182_playlist.json");
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", 
              PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent pending = PendingIntent.getService(
							this, notifyId, intent, PendingIntent.FLAG_IMMUTABLE);
    
						if (pending != null) {
							// A bound cache service gets the request directly. Otherwise a
							// DOWNLOAD intent with AUTOPLAY true and the PendingIntent starts the
							// cache service.
							if (cacheService != null) {
								cacheService.startDownload(track.uri, false, true, pending);
							} else {
								Intent service = new Intent(
									"com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								service.putExtra(
									"com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
									track.uri);
  
								service.putExtra(
									"com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY",
									true);
								service.putExtra(
									"com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT",
									pending);
								startService(service);
							}
							Analytics.trackEvent(getActivityType(), "Play", "Audio34182");
						}
						else {
						  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;

		case UNQCACHE_GRP:
			if (currentPlaylist != null) {
				AudioItem track = currentPlaylist.getItem(index);
				if (track != null) {
					// Same stream check as above, but the download starts without autoplay.
					boolean isStream = track.isDownloadable()
							&& !track.type.isLiveStream();

					if (isStream) {
						if (cacheService != null) {
							cacheService.download(track.uri, false);
						} else {
							Intent service = new Intent(
								"com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							service.putExtra(
								"com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
								track.uri);
  
							service.putExtra(
								"com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY",
								false);
							startService(service);
						}
					}
				}
			}
			break;

		case REMOVECACHE_GRP:
			// Only a bound cache service can cancel; this action has no intent fallback.
			if (currentPlaylist != null && cacheService != null) {
				AudioItem track = currentPlaylist.getItem(index);
				if (track != null) {
					cacheService.cancelDownload(track.uri);
				}
			}
			break;

		case PLAY_GRP:
			playTrackAt(index);
			
			Analytics.trackEvent(getActivityType(), "Play", "Audio34182");
			break;

		case STOP_GRP:
			playTrackAt(index);
	
			Analytics.trackEvent(getActivityType(), "Play", "Audio34182");
			break;
      
		case CLEARQUEUE_GRP:
			// Acts only on the track the service is currently on within this same playlist. It
			// resets the start position, turns auto-resume off and sends the service's pause
			// action.
			if (audioService != null && currentPlaylist != null) {
				boolean isCurrentTrack = 
					currentPlaylist.isSameAs(audioService
						.getPlaylist()) && currentPlaylist.isCurrentIndex(index);

				if (isCurrentTrack) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
				}
			}
			break;

		case DELETE_GRP:
			// Deletes the cached file for the track's URI through the bound service, or through a
			// DELETE intent when the service is not bound.
			if (currentPlaylist != null) {
				AudioItem track = currentPlaylist.getItem(index);
				if (track != null) {
					// If saved to device, delete the file on SD card
					if (cacheService != null) {
						cacheService.deleteCachedFile(track.uri);
					} else {
						Intent intent = new Intent(
							"com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(
							"com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
							track.uri);
						startService(intent);
					}
				}
			}
			break;

		case PAUSEQUEUE_GRP:
			// Same current-track check as above, followed by the service's stop action.
			if (audioService != null && currentPlaylist != null) {
				boolean isCurrentTrack = 
					currentPlaylist.isSameAs(audioService
						.getPlaylist()) && currentPlaylist.isCurrentIndex(index);

				if (isCurrentTrack) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				}
			}
			break;

		case RESUMEQUEUE_GRP:
			// Resets stored progress to 0. For the track the service is on in this playlist, it
			// also seeks to 0 and turns auto-resume off. Rows are redrawn only when the cache
			// service recorded the change.
			if (audioService != null && currentPlaylist != null) {
				boolean isCurrentTrack = 
					currentPlaylist.isSameAs(audioService
						.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
				boolean changed = false;

				if (isCurrentTrack) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);

					if (cacheService != null) {
						cacheService.setProgress(currentPlaylist
								.getUri(index), 0);
						changed = true;
					}
				} else if (cacheService != null) {
					cacheService.setProgress(currentPlaylist
							.getUri(index), 0);
					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		// Every group handled above reports the selection as consumed.
		return true;
	}

  /**
   * Type and track are stored first, since the permission answer arrives later in
   * onRequestPermissionsResult, or not at all. The type doubles as the request code: type 2, for
   * example, comes back as request code 2 and sets TYPE_NOTIFICATION.
   */
  private void requestSoundPermission(int type, int index) {
    pendingPermissionType = type;
    pendingPermissionTrack = index;

    // If the storage permission is missing, the rationale dialog appears when the platform asks
    // for one; otherwise the permission is requested directly.
    if (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat
          .shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        
        // Show an explanation to the user and *then* request
        // the permission
        
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener buttonListener =
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which){
                // The positive button requests the permission with the stored type as request
                // code. Negative and any other button clear the pending pair.
                case DialogInterface.BUTTON_POSITIVE:
                  // Yes button clicked
                  ActivityCompat.requestPermissions(Audio34182.this, 
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                      pendingPermissionType);
                  break;
  
                case DialogInterface.BUTTON_NEGATIVE:
                  // No button clicked
                  pendingPermissionType = -1;
                  pendingPermissionTrack = -1;
                default:
                  pendingPermissionType = -1;
                  pendingPermissionTrack = -1;
                  break;
                }
              }
        };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
              }
        };
        showPermissionDialog(message, buttonListener, cancelListener);
        
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          type);
      }
    } else {
      // We already have the permission
      switch (type) {
        // With the permission already held, the sound is set at once and the pending pair cleared.
        // A type other than 1, 2 or 3 sets nothing.
        case 1:
          setAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }
  
  /**
   * OK and Cancel share one listener, which tells them apart by its which argument. Cancelling the
   * dialog goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, 
  DialogInterface.OnClickListener buttonListener,
  DialogInterface.OnCancelListener cancelListener) {
    Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
    .setMessage(message)
    .setPositiveButton(android.R.string.ok, buttonListener)
    .setNegativeButton(android.R.string.cancel, buttonListener)
    .setOnCancelListener(cancelListener)
    .create();
    dialog.show();
  }

  @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1, 2 and 3 match the types from requestSoundPermission. After any request
    // code, including those handed to super, the pending pair is reset.
    switch (requestCode) {
      case 1:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }
  
  /**
   * Stores type and track for onActivityResult, then asks the user before moving to the system
   * screen.
   */
  private void requestWriteSettings(int type, int index) {
    pendingPermissionType = type;
    pendingPermissionTrack = index;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener buttonListener =
       new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
              // Yes button clicked
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package: URI opens this app's write-settings page. The result returns under
              // PERMISSION_CHANGE_WRITE_SETTINGS_REQUEST_CODE.
              intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
              startActivityForResult(intent, PERMISSION_CHANGE_WRITE_SETTINGS_REQUEST_CODE);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
              // No button clicked
              pendingPermissionType = -1;
              pendingPermissionTrack = -1;
            default: 
              pendingPermissionType = -1;
              pendingPermissionTrack = -1;
              break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
              }
        };
        showPermissionDialog(message, buttonListener, cancelListener);
  }
	
	private boolean canWriteSettings() {
	  // Settings.System.canWrite exists from API 23 (M). Below that, no runtime check is made and
	  // true is returned.
	  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    return Settings.System.canWrite(this);
	  } else {
	    return true;
	  }
	}
	
	// Show dialog with track info once metadata task has finished
	void showTrackInfo(final AudioItem item,
			final ShoutcastMetadata trackResult) {
		
    // Clears the pending task and item at once, then posts the dialog work to handler, so views
    // are touched on the thread that created the activity.
    pendingLoader = null;
    pendingItem = null;
    if (handler != null) {
    handler.post(new Runnable() {
			@Override
			public void run() {
				// removeDialog discards the progress dialog rather than only dismissing it, so the
				// next showDialog builds a new one.
				removeDialog(DIALOG_GET_TRACK_INFO);
				
				// empty() is compared by reference, so only that exact instance counts as no
				// metadata. With a song title, the text reads the item title, a blank line, then
				// the song.
				if (trackResult != null && trackResult != ShoutcastMetadata.empty()) {
					String newline = System.getProperty("line.separator");
					if (trackResult.getSongTitle().length() > 0) {
						trackInfoTitle = item.title
								+ newline + newline
								+ trackResult.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}

					// Five lines joined by the system line separator: online or offline for a
					// non-zero or zero status, current and unique listeners, peak, maximum, and
					// bitrate.
					trackInfoShoutcast = (getString(trackResult.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline))
							+ newline
							+ getString(
									R.string.metadata_current_listeners,
									trackResult.currentListeners,
									trackResult.uniqueListeners)
							+ newline
							+ getString(
									R.string.metadata_peak_listeners,
									trackResult.peakListeners)
							+ newline
							+ getString(
									R.string.metadata_max_listeners,
									trackResult.maxListeners)
							+ newline
							+ getString(
									R.string.metadata_bitrate,
									trackResult.bitrate);
				} else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				// Artist, album and year are blanked here, so onPrepareDialog hides those
				// sections. The description comes from the item.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;

				// With showingTrackInfo true, onPrepareDialog fills the view and
				// onSaveInstanceState keeps the scroll offset.
				showDialog(DIALOG_EXAMINE_TRACK_INFO);
				
				// Analytics separates URIs equal to lastBadPageHtml from new ones.
				if (isNewTrackPage(item.uri)) {
					Analytics.trackEvent(getActivityType(), "Show Track Info", "Valid 7.html");
				} else {
					Analytics.trackEvent(getActivityType(), "Show Track Info", "Invalid 7.html");
				}
			}
		});
    }
	}
	
	/**
	 * True when url is non-null and differs from lastBadPageHtml; a null url counts as not new.
	 * The volatile field is read once into a local.
	 */
	private boolean isNewTrackPage(final String url) {
		String html = lastBadPageHtml;
		return (url != null && !url.equals(html));
	}
  
	/**
	 * Managed dialogs are built once per id and reused by showDialog until removeDialog drops
	 * them. onPrepareDialog refreshes their contents on each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case Audio34182.DIALOG_EXAMINE_TRACK_INFO:
			// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its text
			// views and scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						// OK and cancel both clear showingTrackInfo, so the saved state no longer
						// marks the dialog as showing.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running task and drops its item. With no
			// task running, nothing is cleared.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingLoader != null) {
              pendingLoader.cancel(true);
							pendingLoader = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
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
	 * Fills the info dialog from the trackInfo fields, or starts the fetch for the progress
	 * dialog. It runs on every showDialog, after onCreateDialog on first use.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_EXAMINE_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				int textVisibility;

				// The title section always shows, with a fallback text when empty. The artist,
				// album, year and stream-metadata sections each show heading, rule line and text
				// together only for non-empty text, and hide all three otherwise.
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				// Show artist if it's present
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View headingViewRule = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					textVisibility = View.VISIBLE;
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (headingViewRule != null) {
						headingViewRule.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(textVisibility);
					}
				} else {
					textVisibility = View.GONE;
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (headingViewRule != null) {
						headingViewRule.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(textVisibility);
					}
				}

				// Show album if it's present
				headingView = trackInfoView.findViewById(R.id.album_heading);
				headingViewRule = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					textVisibility = View.VISIBLE;
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (headingViewRule != null) {
						headingViewRule.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(textVisibility);
					}
				} else {
					textVisibility = View.GONE;
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (headingViewRule != null) {
						headingViewRule.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(textVisibility);
					}
				}

				// Show year if it's present
				headingView = trackInfoView.findViewById(R.id.year_heading);
				headingViewRule = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					textVisibility = View.VISIBLE;
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (headingViewRule != null) {
						headingViewRule.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(textVisibility);
					}
				} else {
					textVisibility = View.GONE;
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (headingViewRule != null) {
						headingViewRule.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(textVisibility);
					}
				}

				// Show shoutcast if it's present
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				headingViewRule = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					textVisibility = View.VISIBLE;
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (headingViewRule != null) {
						headingViewRule.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(textVisibility);
					}
				} else {
					textVisibility = View.GONE;
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (headingViewRule != null) {
						headingViewRule.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(textVisibility);
					}
				}

				// Description MUST be last as it manages scroll view
				headingView = trackInfoView.findViewById(R.id.description_heading);
				headingViewRule = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					textVisibility = View.VISIBLE;
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (headingViewRule != null) {
						headingViewRule.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(textVisibility);
						
						// Scrolling is posted so it runs after layout, restoring the saved
						// trackInfoScrollY. It sits in the description branch, so without a
						// description the offset is not applied.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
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
					textVisibility = View.GONE;
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (headingViewRule != null) {
						headingViewRule.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(textVisibility);
					}
				}

			}
		} else if (id == Audio34182.DIALOG_GET_TRACK_INFO) {
			// Chooses a fetcher by item kind and stores it in pendingLoader, so that dialog cancel
			// and onDestroy can stop it.
			AudioItem item = pendingItem;
  
			if (item != null) {
				// For a live stream, a URI different from lastBadPageHtml is queried with
				// MetadataFetchTask. One equal to it skips the fetch and shows the dialog with
				// empty metadata.
				if (item.type.isLiveStream()) {
					if (isNewTrackPage(item.uri)) {
						pendingItem = item;
						TrackInfoLoader.ResultListener listener = new Audio34182TrackDownloadListener(this, item);
						MetadataFetchTask loader = 
						  new MetadataFetchTask(listener);
						pendingLoader = loader;

						loader.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
				} else {
					pendingItem = item;
					MetadataCallback listener = new Audio34182TrackInfoCallback(this, item);
        
					// For a non-live asset, the AssetFileDescriptor is opened here, with the
					// playlist folder prepended when set: folder "audio" and URI "a.mp3" give
					// "audio/a.mp3". If opening fails, the pending pair is cleared and the error
					// task is posted instead of a result.
					if(item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            pendingLoader = task;
            try {
              String assetPath = item.uri;
              String folder = currentPlaylist != null ? currentPlaylist.folder : null;
              if(folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
              }
              AssetFileDescriptor afd = getAssets().openFd(assetPath);
              task.execute(new AssetFileDescriptor[]{afd});
            } catch(IOException ex) {
              ex.printStackTrace();
              
              pendingLoader = null;
              pendingItem = null;
          	  if (handler != null) {
          	    handler.post(new Audio34182TrackInfoErrorTask(this, item));
            	}
            }
					} else {
						// Any other non-live item is treated as remote, and its URI is handed to
						// RemoteInfoTask.
						RemoteInfoTask task = 
					    new RemoteInfoTask(listener);
						pendingLoader = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, the failure task is posted and an error event is logged.
				if (handler != null) {
					handler.post(new Audio34182TrackInfoFailedTask(this));
				}
				Analytics.trackEvent(getActivityType(), "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // On return from the write-settings screen, if writing is now allowed and a type and track
	  // are pending, the flow moves on to the storage-permission step. Otherwise the pending pair
	  // is cleared. The superclass sees every result.
	  switch (requestCode) {
	  case PERMISSION_CHANGE_WRITE_SETTINGS_REQUEST_CODE:
	  {
  	  if(canWriteSettings()) {
  	    if(pendingPermissionType != -1 && pendingPermissionTrack != -1) {
          requestSoundPermission(pendingPermissionType, pendingPermissionTrack);
        }
  	  } else {
  	    pendingPermissionType = -1;
        pendingPermissionTrack = -1;
  	  }
  	  break;
	  }
	  }
	  
		super.onActivityResult(requestCode, resultCode, data);
	}

  private boolean hasPhoneService() {
		// PHONE_TYPE_NONE means the device has no telephony radio. Without a TelephonyManager,
		// phone service is assumed.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true; // Assume it has phone service
	}

  /**
   * Set an item on the list as ringtone, notification or alarm sound.
   * 
   * @param position position in list
   * @param which the sound type, one of RingtoneManager.TYPE_RINGTONE,
   * RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM
   */
  private void setAsSound(int position, int which) { 
    // Checks run in order: external storage mounted (Environment.MEDIA_MOUNTED is "mounted"), a UI
    // playlist, a valid row, not a live stream, and phone service for ringtones. The first failing
    // check shows a toast and returns.
    boolean storageMounted = "mounted".equals(Environment.getExternalStorageState());
    if(storageMounted) {
      if (currentPlaylist != null) {
        // Set ringtone
        AudioItem track = null;
        
        if (currentPlaylist.isValidIndex(position)) {
  			  track = currentPlaylist.getItem(position);
        }

        if (track != null) {
      	  if(track.type.isLiveStream()) {
				    Toast.makeText(
				      this, 
				      getString(R.string.unable_to_set_live_stream, typeLabel(which)), 
				      Toast.LENGTH_LONG).show();
			      return;
      	  }
      	  
          if(!hasPhoneService() && which == RingtoneManager.TYPE_RINGTONE) {
				    Toast.makeText(
				      this, 
				      R.string.unable_to_set_ringtone_on_wifi, 
				      Toast.LENGTH_LONG).show();
			      return;
          }
          
          // Start service for setting ringtone
          Intent intent = new Intent(this, SetRingtoneService.class);
          // SetRingtoneService receives the item, the playlist folder and the sound type. Its
          // outcome comes back to SetRingtoneReceiver as RINGTONE_SET or ERROR.
          intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", track);
          intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
          intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", which);
          startService(intent);

        } else {
				  Toast.makeText(
				    this, 
				    R.string.error_could_not_get_selected_item, 
				    Toast.LENGTH_LONG).show();
			    return;
        }
      } else {
		    Toast.makeText(
		      this, 
		      R.string.error_no_playlist, 
		      Toast.LENGTH_LONG).show();
	      return;
      }
    } else {
		  Toast.makeText(
		    this, 
		    getString(R.string.unable_to_set_no_external_storage, typeLabel(which)), 
		    Toast.LENGTH_LONG).show();
	    return;
    }
  }

  /**
   * Maps a RingtoneManager type to its label for toasts. Any other value throws
   * IllegalArgumentException.
   */
  private String typeLabel(int which) {
    switch (which) {
    case RingtoneManager.TYPE_ALARM:
      return getString(R.string.alarm_sound);
    case RingtoneManager.TYPE_RINGTONE:
      return getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION:
      return getString(R.string.notification_sound);
    default:
      throw new IllegalArgumentException("Invalid type: " + which);
    }
  }

  /**
   * Builds the share sentence. A titled track gets album, artist and year in brackets, in that
   * order, skipping empty parts: title "T", album "B" and year "Y" give "T (B, Y)". A remote track
   * adds a space and its URI. An untitled track uses only its URI, and a null track passes an
   * empty string to listening_to.
   */
  private String describeTrack(AudioItem track) {
    String quoteStr = "";
    if (track != null) {
      String title = track.title;
      if (title != null && title.length() > 0) {
        String album = track.album;
        String artist = track.artist;
        String year = track.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasAlbum || hasArtist || hasYear) {
          quoteStr = title + " (";
          if (hasAlbum) {
            quoteStr += album;
            if (hasArtist) {
              quoteStr += ", " + artist;
            }
            if (hasYear) {
              quoteStr += ", " + year;
            }
          } else if (hasArtist) {
            quoteStr += artist;
            if (hasYear) {
              quoteStr += ", " + year;
            }
          } else if (hasYear) {
            quoteStr += year;
          }
          quoteStr += ")";
        } else {
          quoteStr = title;
        }
        
        if (track.isRemote()) {
          if(quoteStr.length() > 0) {
            quoteStr += " ";
          }
          quoteStr += track.uri;
        }
      } else {
        String url = track.uri;
        if (url != null && url.length() > 0) {
          quoteStr = track.uri;
        }
      }
    }

    return getString(R.string.listening_to, quoteStr);
  }
	
	@Override
	public void onClick(View v) {
		// Null views are ignored, and ids not matched below do nothing.
		if (v == null) {
			return;
		}
		
		int id = v.getId();
		if (id == R.id.play) {
			// Play hands the UI playlist to the service and asks for its current index, or 0
			// without a playlist. The service is therefore put on this screen's list even if it
			// held another.
			if (audioService != null) {
			  audioService.setPlaylist(currentPlaylist);
        audioService.startPosition = 0;
        
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
        intent.putExtra(
        "com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
        (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0));
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE",
          0);
				startService(intent);

				Analytics.trackEvent(getActivityType(), "Play", "Audio34182");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service is on this playlist, prev and next go to the service. Otherwise
			// only the UI playlist's index moves and the rows are redrawn; without a playlist, a
			// toast reports it.
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()));
			} else if(currentPlaylist != null) {
			  currentPlaylist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
			} else if(currentPlaylist != null) {
            currentPlaylist.next(AdvanceReason.MANUAL);
			  RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
			ShuffleMode shuffleMode = this.getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			RepeatMode mode = this.getRepeatMode();
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each new
			// mode.
			switch (mode) {
			case OFF:
				
				setRepeatMode(
					RepeatMode.ONE_TRACK, 
					this.getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(
					RepeatMode.ALL_TRACKS, 
					this.getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(
					RepeatMode.OFF, 
					this.getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

  private void startRefreshAnimation() {
    // Expands the refresh item's action view. Before onCreateOptionsMenu has set refreshItem, the
    // request is remembered in startProgressWhenReady instead.
    if(refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

	private void stopRefreshAnimation() {
		// Collapses the action view if present and drops any remembered request.
		if(refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Resyncs the whole control bar with the service. The seek bar is looked up anew on each call,
	 * and nothing happens when the layout lacks it.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The controls are live only when the service is on this playlist; otherwise the bar
			// shows the disabled, stopped state.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					
					// The title is replaced only when no title view is cached yet, or when the
					// status is empty or no_track, so text set by a broadcast stays in place.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getCurrentPosition();
					// A position of -1 from the service means none, and it is shown as 0:00.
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

					// A playing track starts the once-per-second progressUpdater loop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener replaces any earlier one. Only user drags seek, and only while
				// the service is still on this playlist; the time label follows the thumb either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(
							SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService
										.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				// Stops blinking and leaves the time visible.
				startTimeBlink();
				
				// Reset colors
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Sends LOAD to the playlist manager with the saved file name and the accepted age. The result
	 * arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent(
        "com.dalvitix.dev3.englishaudiobible.Audio34182.PlaylistManager.action.LOAD", 
        null, 
        this, 
        Audio34182_PlaylistManager.class);
    intent.putExtra(
        "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", 
        "Audio34182_playlist.json");
    intent.putExtra(
        "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillisecs);
    startService(intent);
	}
	
	private void savePlaylist() {
    Intent intent = new Intent(
        "com.dalvitix.dev3.englishaudiobible.Audio34182.PlaylistManager.action.SAVE", 
        null, 
        this, 
        Audio34182_PlaylistManager.class);
    intent.putExtra(
        "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", 
        "Audio34182_playlist.json");
    // The playlist is placed in the manager's static current playlist before the SAVE intent is
    // sent; the intent itself carries only the file name.
    Audio34182_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    startService(intent);
	}
	
	private void updatePlayPauseButtons(boolean state) {
		// Playing means the caller's state is true and the service is on this playlist. Then pause
		// is visible and play hidden, otherwise the reverse, so exactly one of the two shows.
		boolean isPlaying = (state && isCurrentPlaylistPlaying());

		if (playButton == null) {
      playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
      pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE
					: View.GONE);
		}
	}

	private void updateShuffleIcon(ShuffleMode mode) {
		// SHUFFLE changes only the color to accent and keeps the current drawable. SEQUENTIAL and
		// any other mode restore the shuffle drawable in tintColor.
		ImageButton i = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (i != null) {
			switch (mode) {
			case SEQUENTIAL:
				i.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				i.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
      default:
        i.setImageDrawable(
          getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        i.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        break;
			}
		}
	}

	private void updateRepeatIcon(RepeatMode mode) {
		// OFF shows the repeat drawable in tint, ONE_TRACK the repeat-one drawable in accent, and
		// ALL_TRACKS the repeat drawable in accent. For ALL_TRACKS the second setColorFilter call
		// replaces the primary-color filter set just before it.
		ImageView i = (ImageView) findViewById(R.id.indicator_repeat);
		if (i != null) {
			switch (mode) {
			case OFF:
				i.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				i.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				i.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				i.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				i.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				i.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				i.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void showToast(String toastMessage) {
		// Empty or null messages are dropped before the shared Toast is touched.
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	private void setTotalTime(String text) {
		// A missing label is skipped without error; the same applies in setCurrentTime.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, because it is saved in instance
		// state and compared against no_track elsewhere.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void startTimeBlink() {
		// Stops the blinker and leaves the current time visible. It does nothing until
		// currentTimeView has been looked up.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopTimeBlink() {
		// Starts the blinker, which toggles the current time's visibility. Callers use it when
		// playback is paused.
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	// Points the audio service at a newly loaded playlist, keeping its current track
	private void syncServicePlaylist(Playlist playlist) {
		// Does nothing without both a service and a playlist. With no service playlist, it goes
		// straight to handing over the loaded one.
		if (audioService != null && playlist != null) {
			Playlist syncPlayer = audioService.getPlaylist();
			if (syncPlayer != null) {
				Playlist.prepare();

				// When the service's playlist no longer matches the UI's previous one, the service
				// is changed only if it holds the same playlist as the one just loaded. Its
				// current track is then located in the new list.
				if (!syncPlayer.matches(currentPlaylist)) {
					// Leave the audio service alone if it has something
					// different from whatever was just loaded
					if (!syncPlayer.isSameAs(playlist)) {
						return;
					}
					// See which track is playing
					int index = syncPlayer.getCurrentIndex();
					// The service's own index is kept when that entry is the item it plays.
					// Otherwise the loaded list is searched by item, then by URI. Example: the
					// service plays X but its entry 4 is no longer X; X is found at 6 in the
					// loaded list, so that list's index becomes 6.
					if (index == -1
					|| !AudioItem.areSame(
						syncPlayer.getItem(index), 
						audioService.getCurrentItem())) {
						// Assume it is somewhere else in the list
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							index = playlist.indexOf(track);
							if (index == -1) {
								index = playlist.indexOfUri(track.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or outside the list leaves the loaded list's index unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// Apply the service's playback state
				playlist.playbackState = audioService.getState();
			}

			// Point to new playlist object
			audioService.setPlaylist(playlist);
			// The service then holds the loaded object, with startPosition reset to 0.
			audioService.startPosition = 0;
		}
	}

  @Override
  protected void onUserLeaveHint() {
  }
	
	/**
	 * Re-posts itself every 1000 ms while the service is playing. The loop ends when playback
	 * stops, when audioService is null, or when onStop has nulled seekBar. A -1 position is passed
	 * to the seek bar unchanged, and the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int value = audioService.getCurrentPosition();
					if (value != -1) {
						seekBar.setProgress(value);
						setCurrentTime(TimeFormatter.format(value));
					} else {
						seekBar.setProgress(value);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Row to auto-play from the AutoPlayTrack extra; -1 when there is none.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Handles the five service broadcasts registered in onStart. Every one is ignored while the
	 * service is not on this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				// Ignore messages not for our UI's current playlist
				return;
			}
			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED"
					.equals(action)) {
				String stateName = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent
						.getIntExtra(
							"com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE",
							0);
				// The state name must be a PlaybackState constant, since valueOf throws otherwise.
				PlaybackState state = PlaybackState
						.valueOf(stateName);

				switch (state) {
				// Preparing shows the service's now-playing text, the pause button and a steady
				// time reset to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					startTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				// Playing runs a full refresh, which also schedules progressUpdater.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					startTimeBlink();
					break;

				// Paused swaps in the play button and makes the time blink.
				case Paused:
					updatePlayPauseButtons(false);
					stopTimeBlink();
					break;

				// Stopped resets the bar and blanks a title that is not already no_track.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					startTimeBlink();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						// Reset title
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				// Reset colors
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Position updates are dropped while no seek bar is cached. SEEK_POSITION defaults
				// to 0.
				if (seekBar != null) {
					int value = intent
							.getIntExtra(
								"com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION",
								0);
					seekBar.setProgress(value);
					setCurrentTime(TimeFormatter.format(value));
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String value = intent
						.getStringExtra(
							"com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. With the service stopped, a new text is blanked
				// when a title other than no_track is already shown.
				if (value == null || value.length() == 0) {
					value = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == PlaybackState.Stopped) {
						// Don't allow lingering (saved) messages to appear
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							// Back to a blank screen
							value = "";
						}
					}
				}
				// Update status
				setTrackTitle(value);
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR"
					.equals(action)) {
				String message = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				// An ERROR message replaces the title; a missing message leaves the title as it
				// is.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	/**
	 * Applies playlist manager results to the UI and, where the service was following the UI, to
	 * the service as well.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio34182.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
        // syncPlaylist is computed before currentPlaylist is replaced. It is true when the service
        // has no playlist or holds the one the UI showed until now, so the service then follows
        // the UI to the new list.
        boolean syncPlaylist = (audioService != null
             && (audioService.getPlaylist() == null 
               || audioService.getPlaylist().isSameAs(currentPlaylist)));
        RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
        // The manager exposes its result through its static current playlist. A null result leaves
        // everything unchanged.
        Playlist playlist = Audio34182_PlaylistManager.getCurrentPlaylist();
        
        if(playlist != null) {
          // Set playlist for UI
          currentPlaylist = playlist;
          
          // Apply current modes
          currentPlaylist.repeatMode = repeatMode;
          // The modes come from the preferences and override whatever the loaded file held.
          currentPlaylist.shuffleMode = shuffleMode;

          // Check service playlist and current track
          syncServicePlaylist(currentPlaylist);
          
          refreshTrackList();
          
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          
          // The just-loaded playlist is saved straight back under the same file name.
          savePlaylist();
          
          if(syncPlaylist) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }

          // Update player state
          refreshPlaybackUi();
          // A paused service on this playlist gets a blinking time after the refresh.
          if (audioService != null
              && isCurrentPlaylistPlaying()) {
            if (audioService.getState() == PlaybackState.Paused) {
              stopTimeBlink();
            }
          }
        }
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Expand it
				expandPlaylist();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34182.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
        // Same steps as PLAYLIST_LOADED, without the save. The spinner stops even when no playlist
        // came back.
        boolean syncPlaylist = (audioService != null
             && (audioService.getPlaylist() == null 
               || audioService.getPlaylist().isSameAs(currentPlaylist)));
        RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio34182_PlaylistManager.getCurrentPlaylist();
        if(playlist != null) {
          // Set playlist for UI
          currentPlaylist = playlist;
          
          // Apply current modes
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;

          // Check service playlist and current track
          syncServicePlaylist(currentPlaylist);
          
          refreshTrackList();
          
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if(syncPlaylist) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }
        }

        stopRefreshAnimation();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34182.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34182.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusName = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				// Only ERROR_EXPANDING stops the spinner; saving and loading errors take no
				// action. The STATUS name must be a PlaylistStatus constant.
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);
					switch(status) {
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
  
	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask() {
		// Called from refreshTrackList and from the cache connection, so whichever comes second
		// finds cacheService set. A scan that is still running is cancelled before the new one
		// starts.
		if (cacheService != null) {
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.execute();
		}
	}

	/**
	 * Reconciles each cache entry of the current playlist with the files on disk and with the
	 * service's playback, on a background thread. It then redraws the rows on the UI thread if
	 * anything changed, and it reads activity fields directly while running.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean bChanged = false;
			
			if (currentPlaylist != null && cacheService != null) {
  			// With caching off, isCached below is false for every entry, so cached entries lose
  			// their mark and DOWNLOADED ones go back to NONE.
  			boolean keepCache = CacheSettings.isCacheEnabled();
  			boolean queueCache = CacheSettings.isAutoDownloadEnabled();

        if (audioService != null) {
          boolean playlistPlaying = 
								currentPlaylist
										.isSameAs(audioService.getPlaylist());
          
  				// When the service is on another playlist, isCurrent is computed against
  				// AudioItem.empty() instead of a playing item.
  				AudioItem track = (playlistPlaying ? 
  				  audioService.getCurrentItem() : AudioItem.empty());
          int itemCount = currentPlaylist.size();
  				for (int i = 0; i < itemCount; ++i) {
  					// Cancellation is checked before each item, so a cancel from onStop or from a
  					// newer scan ends the loop early.
  					if (isCancelled()) {
  						break;
  					}
  
  					AudioItem item = currentPlaylist.getItem(i);
  					if (item != null) {
  						String assetName = item.uri;
  						boolean isCurrent = item.isSameAs(track);
  	
  						if (cacheService.hasEntry(assetName)) {
  							CacheItem cacheItem = cacheService.getItem(assetName);
  							// An entry marked cached whose file name is empty, whose file is
  							// missing, or for which caching is off loses its cached mark.
  							if (cacheItem.cached) {
                  
                  boolean isCached = 
                    (keepCache
                    && cacheService != null 
                    && cacheItem.fileName != null 
                    && cacheItem.fileName.length() > 0
                    && new File(cacheService.getPath(cacheItem.fileName)).exists());
                    
  								if (!isCached) {
  									cacheService.setInCache(assetName, false);
  									bChanged = true;
  								}
  							} else if (cacheItem.state 
  							== CacheState.DOWNLOADED) {
                  
                  // A DOWNLOADED entry becomes cached when its file exists, and goes back to NONE
                  // otherwise. Either way it counts as a change.
                  boolean isCached = 
                    (keepCache
                    && cacheService != null 
                    && cacheItem.fileName != null 
                    && cacheItem.fileName.length() > 0
                    && new File(cacheService.getPath(cacheItem.fileName)).exists());
                                    
  								if (isCached) {
  									cacheService.setInCache(assetName, true);
  								} else {
  									cacheService.setState(assetName, CacheState.NONE);
  								}
  								bChanged = true;
  							}
  		
  							CacheState cacheState = cacheItem.state;
  	
  							// Start queued downloads when queueing is enabled
  							if (queueCache && cacheState == CacheState.QUEUED) {
  								// QUEUED entries start downloading only with auto-download on, and
  								// only for downloadable, non-live items. cacheState is the value
  								// read before this item's own updates.
  								boolean isStream = item.isDownloadable()
  										&& !item.type.isLiveStream();
                  if (isStream) {
  									cacheService.download(item.uri, false);
  								}
  							} else if (cacheState == CacheState.PLAYING
  									|| cacheState == CacheState.STREAMING) {
  								// Make sure item that is "playing" is actually the one we think is playing
                  if(!playlistPlaying || !isCurrent) {
                    // A PLAYING or STREAMING mark on anything other than the service's current
                    // track in this playlist is set to STOPPED.
                    cacheService.setState(assetName, CacheState.STOPPED);
                    bChanged = true;
                  }
  							}
  						}
              
              // Set the cache state for the item the service is playing
              if(playlistPlaying && isCurrent) {
                // The service's current track in this playlist is marked STREAMING or PLAYING
                // while playing, and PAUSED while paused. Other service states leave it unchanged.
                if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService
												.setState(assetName, CacheState.STREAMING);
									}
									else {
										cacheService
												.setState(assetName, CacheState.PLAYING);
									}
  								bChanged = true;
				  			}
				  			else if (audioService.isPaused()) {
					  			cacheService
										  .setState(assetName, CacheState.PAUSED);
						  		bChanged = true;
				  			}
                }
              
  					} // if (item != null)
  				} // for
        } else {
          // Without a service only the file checks run, and an entry that is still cached moves
          // straight on to the next item.
          int itemCount = currentPlaylist.size();
  				for (int i = 0; i < itemCount; ++i) {
  					if (isCancelled()) {
  						break;
  					}
  
  					AudioItem item = currentPlaylist.getItem(i);
  					if (item != null) {
							String assetName = item.uri;

  						if (cacheService.hasEntry(assetName)) {
  							CacheItem cacheItem = cacheService.getItem(assetName);
  							if (cacheItem.cached) {
                  
                  boolean isCached = 
                    (keepCache
                    && cacheService != null 
                    && cacheItem.fileName != null 
                    && cacheItem.fileName.length() > 0
                    && new File(cacheService.getPath(cacheItem.fileName)).exists());
                    
  								if (isCached) {
  								  continue;
  								}
  								
  								cacheService.setInCache(assetName, false);
  								bChanged = true;
  							} else if (cacheItem.state 
  							== CacheState.DOWNLOADED) {
                  
                  boolean isCached = 
                    (keepCache
                    && cacheService != null 
                    && cacheItem.fileName != null 
                    && cacheItem.fileName.length() > 0
                    && new File(cacheService.getPath(cacheItem.fileName)).exists());
                    
  								if (isCached) {
  									cacheService.setInCache(assetName, true);
  								} else {
  									cacheService.setState(assetName, CacheState.NONE);
  								}
  								bChanged = true;
  							}
							}
						}
					}
				}
  		}
  		// onPostExecute reads this Boolean to decide whether to redraw.
  		return new Boolean(bChanged);
    }
  
		@Override
  		protected final void onPostExecute(Object result) {
  			// Redraws only for a scan that was not cancelled and changed something.
  			if (!isCancelled()) {
  				Boolean changed = (Boolean) result;
				  if (changed.booleanValue() && recyclerView != null) {
  				  RecyclerView.Adapter adapter = recyclerView.getAdapter();
  				  if (adapter != null) {
  					  adapter.notifyDataSetChanged();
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
		

  /**
   * Registered in onStart for RINGTONE_SET and ERROR. Neither branch changes the UI.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
  
			if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}
}
