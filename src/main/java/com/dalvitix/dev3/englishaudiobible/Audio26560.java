/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService, while a
 * bound AudioCacheService tracks each track's download and cache state. The playlist is either
 * built directly from resource arrays, or loaded, expanded and saved by Audio26560_PlaylistManager
 * through startService intents, with the results coming back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so the two methods must stay paired.
 * Playback changes reach AudioServiceReceiver and update the seek bar, title and play/pause
 * buttons. Context-menu groups lead to ringtone/notification/alarm setting behind WRITE_SETTINGS
 * and storage permission checks, to track-info dialogs filled by background metadata tasks, and to
 * cache download, delete and progress actions.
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

import com.dalvitix.dev3.englishaudiobible.CacheItem.CacheState;
import com.dalvitix.dev3.englishaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev3.englishaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click target for the transport buttons, the playlist rows and the row context menus,
 * so the same instance is passed as listener to PlaylistAdapter and every button.
 */
public class Audio26560 extends AndromoActivity
implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
		ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
	/**
	 * These three codes serve three roles at once: context-menu group ids for the sound items,
	 * runtime permission request codes, and the switch keys in onRequestPermissionsResult;
	 * renumbering one means changing all three uses together.
	 */
	private static final int REQ_CODE_RINGTONE = 1;
	private static final int REQ_CODE_NOTIFICATION_SOUND = 2;
	private static final int REQ_CODE_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending sound request.
	 */
	private static final int REQ_CODE_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialogs; onCreateDialog builds each once and onPrepareDialog refills it
	 * on every showDialog call.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this activity shares one helper; isHelperEnabled queries it
	 * with the key "none".
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private int controlsColor;

	/**
	 * True when the playlist is obtained through the playlist manager rather than built straight
	 * from resources; it decides whether onStop saves and onRestart reloads or expands.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps its refresh item; set together with playlistExpandable and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a refresh-progress request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can expand the action view once the menu is built.
	 */
	private boolean startProgressWhenReady;

	private MenuItem refreshMenuItem;

	/**
	 * The item whose track info is being fetched; cleared when the info is shown or the fetch is
	 * cancelled, and saved under "GettingTrackInfo" so a recreated activity reshows the progress
	 * dialog.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Compared by isNewTrackInfoUrl against a track URI and saved as "LastBad7Html"; volatile, so
	 * a write from any thread is seen by the main thread.
	 */
	volatile String lastInvalidUrl;

	/**
	 * Text for the track-info dialog, written by fillTrackInfo and read by onPrepareDialog; all of
	 * it is saved in onSaveInstanceState so the dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track-info description, reset to 0 for new info and reapplied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Index passed to TrackLabels.getLabel when a share message would otherwise be empty; -1 until
	 * set elsewhere.
	 */
	int currentTrack = -1;

	private Playlist playlist;

	/**
	 * Reread from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private TrackInfoLoader trackInfoLoader;
	/**
	 * The sound request and track index waiting on a permission dialog, the system permission
	 * prompt or the write-settings screen; -1 in either means nothing is pending, and every exit
	 * path resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionIndex = -1;

	/**
	 * One Toast reused by showToast, so a quick second message replaces the first instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	// -536870913 marks a color that has not been resolved yet.
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private String statusText;

	/**
	 * These flags gate both the context-menu items and their handlers in onContextItemSelected, so
	 * an item left off the menu is also ignored if its group id arrives.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private View trackInfoView;
	boolean showingTrackInfo;

	/**
	 * serviceBound becomes true only in onServiceConnected; bindingPending is set as soon as
	 * bindService is called, so onStart and playTrack do not bind a second time while the first
	 * connection is still on its way.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean bindingPending = false;

	/**
	 * Flipped on every tick of the blink runnable to alternate the current-time text between
	 * visible and invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the thread that constructs the activity, so runnables posted here from
	 * track-info callbacks run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set when the activity is being recreated for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;

	private int lastRotation = -1;

	/**
	 * The "AutoPlayTrack" intent extra, -1 for none; consumed once by whichever of
	 * refreshPlaylistAdapter or onServiceConnected first sees both a playlist and the service.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * The playlist rows; onCreate assumes the layout contains R.id.recycler, since later calls use
	 * it without a null check.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final boolean isHelperEnabled() {
		// Asks the shared helper whether it is enabled for this activity under the "none" key.
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		// Class names come from a resource array rather than code, so the list is edited in
		// resources.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio26560_activity_title);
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
	protected final void applyColors(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			controlsColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (null != controls) {
				controls.setBackgroundColor(controlsColor);
			}
		}

		applyThemeColors(foregroundColor);
	}

	// A color of -1 means the color is taken from the toolbar theme.
	private void applyThemeColors(int color) {
		// When color is -1 and no toolbar theme is set, activeColor keeps whatever value it had,
		// the initial unresolved marker on first use.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (0 != toolbarTheme) {
				Context themed = ThemeUtils.getThemedContext(this, toolbarTheme);
				activeColor = ThemeUtils.getTextColor(themed);
			}
		} else {
			activeColor = color;
		}

		// The inactive color starts equal to the active one and is replaced by the theme's dimmed
		// variant only when a toolbar theme exists.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (0 != toolbarTheme) {
			Context themed = ThemeUtils.getThemedContext(this, toolbarTheme);
			inactiveColor = ThemeUtils.getInactiveColor(themed, activeColor);
		}

		// Play, pause, prev, next and the time and title texts use the active color; shuffle and
		// repeat start inactive and the indicator updaters switch them to active when their mode
		// is on.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (null != playImage) {
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (null != pauseImage) {
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (null != titleText) titleText.setTextColor(activeColor);
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (null != currentTimeText) currentTimeText.setTextColor(activeColor);

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (null != prevImage) prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (null != nextImage) nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != shuffleImage) shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != repeatImage) repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (null != totalTimeText) totalTimeText.setTextColor(activeColor);
	}

	private static String eventPrefix() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This local differs from the field: it also turns true when a track-info fetch was
		// pending, and both are checked below to choose the playlist's allowed age.
		boolean showingTrackInfo = false;

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio26560_activity_title);

		// The controls bar is a ViewStub, so it is inflated before the buttons are looked up; with
		// an inflated id of NO_ID the inflated root keeps its own id, which applyColors later
		// finds as R.id.music_controls.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (null != controlsStub) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (null == controlsView) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The button fields are filled only if still null, matching setPlayPauseVisibility, which
		// also fills them lazily.
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}

		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (null != prevButton) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (null != nextButton) {
			nextButton.setOnClickListener(this);
		}
	
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != shuffleButton) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (null != repeatButton) {
			repeatButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);

		// Setting this option assures that the RecyclerView will
		// not change size with the adapter.
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Keys read here match those written in onSaveInstanceState; a missing scroll key defaults
		// to 0.
		if (null != savedInstanceState) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastInvalidUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch counts as showing track info for the reload decision below, though
			// the field keeps the saved value.
			if (null != pendingItem) showingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text before any service connection, so it survives rotation until
			// updatePlaybackUi replaces it.
			if (null != statusText) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (null != intent) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false /* defaultValue */);
		}
		// Autoplay of track 0 is never requested at launch; only an explicit AutoPlayTrack index
		// triggers playback.
		autoPlayPending = false;

		// If the manager is idle, an expandable playlist is loaded from the manager and a plain
		// one is built now; if the manager is busy, its broadcast will deliver the playlist later
		// and only the flags are set here.
		if (!Audio26560_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio26560_track_types, R.array.Audio26560_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillisecs = 0;
				// With no track-info dialog involved, a stored playlist up to 1 * 24 * 60 * 60 *
				// 1000 = 86,400,000 ms (one day) old is accepted; otherwise the age limit stays 0.
				if (!this.showingTrackInfo && !showingTrackInfo) {
					maxAgeMillisecs = 1 /* day */ * 24 /* hr */ * 60 /* min */ * 60 /* sec */ * 1000 /* msec */;
				}

				loadPlaylist(maxAgeMillisecs);
			} else {
				// A non-expandable playlist is assembled synchronously from the four resource
				// arrays with the saved shuffle and repeat modes, and the class name as its id for
				// later isSameAs comparisons.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio26560/playlist_254216_214224_26560";
				expander = expander.addTracks(this, R.array.Audio26560_track_files, R.array.Audio26560_track_titles, R.array.Audio26560_track_descriptions, R.array.Audio26560_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Only a fresh start needs the flags recomputed; a recreated activity already restored
			// them from the bundle.
			if (null == savedInstanceState) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio26560_track_types, R.array.Audio26560_track_files);
			}
			// Shows refresh progress when an expansion started earlier is still running.
			if (Audio26560_PlaylistManager.isExpanding(this)) {
				enableRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this activity is in front, even when nothing
		// plays.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			int rotation = display.getRotation();
			lastRotation = rotation;
		}

		// Resolves theme colors at creation; applyColors may repaint them later with explicit
		// colors.
		applyThemeColors(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !bindingPending) {
			bindingPending = true;
			Intent startIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null /* uri */, this, AudioService.class);
			// Player type 0 is sent here, in the play button intent and in the download-then-play
			// intent alike.
			startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if (null == audioServiceReceiver) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (null == setRingtoneReceiver) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (null == playlistManagerReceiver) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio26560.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26560.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26560.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Called before the service connects, so this first pass shows the no-track state;
		// onServiceConnected runs it again with real data.
		updatePlaybackUi();
	}

	@Override
	protected void onPause() {
		// Saves list scroll position and playback state on every pause, so refreshPlaylistAdapter
		// can scroll back later.
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		// Only expandable playlists react: an EXPANDED status starts a new expansion and a SAVED
		// status reloads a stored copy up to one day old; other statuses change nothing.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio26560_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1 /* day */ * 24 /* hr */ * 60 /* min */ * 60 /* sec */ * 1000);
			}
		}
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio26560_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindingPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingPending = false;
		}
		unbindService(cacheServiceConnection);
		cacheBound = false;

		if (null != audioServiceReceiver) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != setRingtoneReceiver) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (null != playlistManagerReceiver) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing these view references stops progressUpdater from touching the seek bar and
		// makes the setters look the views up again next time.
		titleView = null;
		seekBar = null;

		// Collapses refresh progress; startProgressWhenReady is saved separately if an expansion
		// is still running.
		disableRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onDestroy() {
		// Cancelling with interruption lets a running metadata fetch stop, and clearing
		// pendingItem keeps the fetch from being reported as still pending.
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true /* mayInterruptIfRunning */);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;

		if (blinkHandler != null) {
			blinkHandler.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept for a configuration change; onPause clears the
		// flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle instanceState) {
		super.onSaveInstanceState(instanceState);

		if (null != pendingItem) instanceState.putParcelable("GettingTrackInfo", pendingItem);
		instanceState.putString("LastBad7Html", lastInvalidUrl);
		instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && null != trackInfoView) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
				trackInfoScrollY = scrollView.getScrollY();
				instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		instanceState.putString("TrackInfoTitle", trackInfoTitle);
		instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		instanceState.putString("TrackInfoArtist", trackInfoArtist);
		instanceState.putString("TrackInfoYear", trackInfoYear);
		instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		instanceState.putString("TrackInfoDescription", trackInfoDescription);

		instanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		instanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		instanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle instanceState) {
		super.onRestoreInstanceState(instanceState);
	}

	/**
	 * Hands the manager an empty playlist carrying the current shuffle and repeat modes, then asks
	 * it to fill the playlist from the resource arrays and save it to Audio26560_playlist.json.
	 * The result arrives as PLAYLIST_EXPANDED or ERROR, and both paths collapse the refresh
	 * progress started below.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26560.PlaylistManager.action.EXPAND", null /* uri */, getApplicationContext(), Audio26560_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio26560/playlist_254216_214224_26560";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		// The manager reads the playlist from this static slot, so it must be set before
		// startService.
		Audio26560_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio26560_track_files);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio26560_track_titles);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio26560_track_descriptions);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio26560_track_types);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26560_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		enableRefreshAction();
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, restarts the cache scan, scrolls
	 * back to the saved first visible row, and then handles a pending autoplay.
	 */
	private void refreshPlaylistAdapter() {
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio26560));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
			if (null != playlistAdapter) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		startPlaylistCacheTask();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (null != playlist && null != audioService) {
			if (autoPlayTrack >= 0) {
				boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Evaluates as stopped OR (paused AND playing another playlist): a playing
				// service, or one paused on this same playlist, is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist) {
					playTrack(autoPlayTrack);
				}
				// The requested index is consumed even when the service state prevented playback,
				// so it never fires twice.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist) {
					playTrack(0);
				}
			} else {
				// Without a pending autoplay nothing else is reset, so autoPlayPending stays as it
				// is.
				return;
			}

			autoPlayPending = false;
		}
	}

	@Override
	public final void onTrackClicked(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		eventPrefix();
		getString(R.string.Audio26560_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio26560");
	}

	/*
	 * Starts playing the given playlist track through the audio service.
	 */
	private void playTrack(int position) {
		// The playlist index moves before the item lookup, so it changes even if the adapter then
		// returns no item.
		if (null != playlist) playlist.setCurrentIndex(position);

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(position) : null;
		if (null == item) return;

		// With no connected service nothing is started; the click only moved the playlist index.
		if (null != audioService) {
			// Set the playlist.
			audioService.setPlaylist(playlist);
			// Start from the beginning and do not resume a previous position for the chosen track.
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null /* uri */, this, audioService.getClass());
			startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
			startService(startIntent);

			// Nulling titleView makes setTrackTitle look the view up again, and an unbound service
			// is bound with the same intent so the UI updates on connect.
			titleView = null;
			if (!serviceBound) {
				bindingPending = true;
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		// Shuffle and repeat modes live in this named preferences file, separate from
		// getPreferences, which holds the list position and player state.
		return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE /* mode */);
	}

	/**
	 * Applies the repeat mode to the service, the playlist and the indicator, stores its name, and
	 * shows the toast only when one is given; menu selections pass null so they stay silent.
	 */
	private void setRepeatMode(RepeatMode mode, String toast) {
		if (null != audioService) {
			audioService.setRepeatMode(mode);
		}

		if (null != playlist) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getAudioPreferences();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (null != toast && toast.length() > 0) showToast(toast);
	}

	/**
	 * Shuffles this activity's playlist, then shuffles the service's playlist as well only when
	 * this activity has none or hasSameOrder reports a different order, so one shared instance is
	 * not shuffled twice.
	 */
	private void setShuffleMode(ShuffleMode mode, String toast) {
		if (null != playlist) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (null != currentPlaylist) {
			currentPlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE && (null != playlist ? !currentPlaylist.hasSameOrder(playlist) : true)) {
				currentPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getAudioPreferences();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (null != toast && toast.length() > 0) showToast(toast);
	}

	/**
	 * Stored preferences take priority. Enum valueOf never returns null and throws on an unknown
	 * name, so the fallbacks below are reached only when getAudioPreferences returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;

		SharedPreferences prefs = getAudioPreferences();
		if (null != prefs) mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));

		if (null == mode) {
			if (null != playlist) {
				mode = playlist.repeatMode;
			} else if (null != audioService) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode, under the key "PLAYLIST_MODE" with SEQUENTIAL as the
	 * stored default.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;

		SharedPreferences prefs = getAudioPreferences();
		if (null != prefs) mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

		if (null == mode) {
			if (null != playlist) {
				mode = playlist.shuffleMode;
			} else if (null != audioService) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION (nothing fully visible) stored as 0,
	 * plus the playback state and current index when a playlist exists.
	 */
	private void savePlaylistState() {
		int listIndex;

		if (null != layoutManager) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (null != prefs) {
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putInt("listIndex", listIndex);
					if (null != playlist) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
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

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (null != item) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != item) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				enableRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (null != item) {
			SubMenu submenu = item.getSubMenu();
			if (null != submenu) {
				int id = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(id);
				if (null != item) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (null != item) {
			SubMenu submenu = item.getSubMenu();
			if (null != submenu) {
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				item = submenu.findItem(id);
				if (null != item) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		Playlist currentPlaylist = null;

		int itemId = item.getItemId();

		switch (itemId) {
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				returnValue = true;
				break;
			}

			// Saves the scroll position before expanding, since the list is rebuilt when the
			// expanded playlist arrives.
			case R.id.refresh:
			{
				savePlaylistState();
				expandPlaylist();
				eventPrefix();
				getString(R.string.Audio26560_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio26560");
				Analytics.trackEvent("Audio", "Refresh", null);
				returnValue = true;
				break;
			}

			// Prefers the service's now-playing text plus the URI of a remote track; otherwise
			// uses this playlist's current item; if both give nothing, falls back to the label for
			// currentTrack.
			case R.id.share:
			{
				String message = "";
				if (null != audioService && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (null != nowPlaying && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0) message += " ";
						message += currentItem.uri;
					}
				} else if (null != playlist && playlist.getCurrentIndex() != -1) {
					message = getNowPlayingText(playlist.getCurrentItem());
				}

				if (message.length() == 0) message = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrack));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				returnValue = true;
				break;
			}

			// The repeat entries act only once a playlist exists; without one they fall through to
			// super.
			case R.id.repeat_mode_off:
			{
				currentPlaylist = playlist;
				if (null != currentPlaylist) {
					setRepeatMode(RepeatMode.OFF, null);
					returnValue = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				currentPlaylist = playlist;
				if (null != currentPlaylist) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					returnValue = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				currentPlaylist = playlist;
				if (null != currentPlaylist) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					returnValue = true;
				}
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.stop:
			{
				if (null != audioService) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null /* uri */, this, audioService.getClass());
					startService(stopIntent);
				}
				returnValue = true;
				break;
			}
		}

		return returnValue ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is connected, a playlist exists, and the service's playlist
	 * isSameAs this one; the prev/next buttons and the broadcast receiver depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playingCurrentPlaylist = false;
		if (null != audioService && null != playlist) playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

		return playingCurrentPlaylist;
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (null == playlist || !playlist.isValidIndex(position)) return;

		AudioItem item = playlist.getItem(position);
		if (null != item) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a phone radio, checked through hasTelephony.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		// The cache entries are added by the adapter; the last argument tells whether this row is
		// the track the service is currently on.
		PlaylistAdapter.addCacheMenuItems(menu, position, item, audioCacheService, audioService, isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position));

		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		boolean playingCurrentPlaylist = false;
		boolean needRefresh = false;
		AudioItem audioItem = null;

		int position = item.getItemId();
		// Position -1 means an item not built by onCreateTrackContextMenu, so it is left to super.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			// Sound items need two grants in order: write-settings first, through the settings
			// screen whose result resumes in onActivityResult, then storage.
			case REQ_CODE_RINGTONE:
			{
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(REQ_CODE_RINGTONE, position);
					} else {
						checkWriteSettingsPermission(REQ_CODE_RINGTONE, position);
					}
				}
				break;
			}

			case REQ_CODE_NOTIFICATION_SOUND:
			{
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(REQ_CODE_NOTIFICATION_SOUND, position);
					} else {
						checkWriteSettingsPermission(REQ_CODE_NOTIFICATION_SOUND, position);
					}
				}
				break;
			}

			case REQ_CODE_ALARM_SOUND:
			{
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(REQ_CODE_ALARM_SOUND, position);
					} else {
						checkWriteSettingsPermission(REQ_CODE_ALARM_SOUND, position);
					}
				}
				break;
			}

			// Shares the formatted text of the chosen row, not of the track currently playing.
			case 4:
			{
				if (shareEnabled) {
					String message = null;
					Intent intent = null;

					if (null != playlist) {
						AudioItem track = playlist.getItem(position);
						if (null != track) {
							message = getNowPlayingText(track);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (null != message) {
						if (message.length() == 0) message = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrack));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					}

					if (null != intent) {
						startActivity(intent);
					}
				}
				break;
			}

			// showDialog leads to onPrepareDialog for the progress dialog, which starts the fetch
			// for pendingItem.
			case 6:
			{
				if (null != playlist) {
					audioItem = playlist.getItem(position);
					if (null != audioItem) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			// Downloads a track and plays it when done: the PLAY intent for the audio service,
			// including a PendingIntent that reloads the saved playlist, is wrapped in an
			// immutable PendingIntent that the cache service fires after the download. Live
			// streams and non-downloadable items are skipped.
			case 11:
			{
				if (null != playlist) {
					audioItem = playlist.getItem(position);
					if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Separate request codes keep the two PendingIntents apart. Without FLAG_UPDATE_CURRENT,
						// an existing PendingIntent with the same code and an equal intent would
						// be reused with its old extras.
						int pendingIntentId = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						Intent startIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null /* uri */, this, AudioService.class);
						startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
						startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
						if (null != currentPlaylist) startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
						startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio26560_PlaylistManager.getActionPrefix());
						if (null != title && !title.isEmpty()) startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
						Intent loadIntent = Audio26560_PlaylistManager.createLoadIntent(this, "Audio26560_playlist.json");
						startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

						PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, startIntent, PendingIntent.FLAG_IMMUTABLE);
						if (null != pendingIntent) {
							// With no bound cache service, the same request is sent as a DOWNLOAD
							// intent carrying the autoplay PendingIntent.
							if (null != audioCacheService) {
								audioCacheService.startDownload(audioItem.uri, false /* isLiveStream */, true /* autoPlay */, pendingIntent);
							} else {
								// Attempt to start the service via an intent, just in case.
								Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null /* uri */, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true /* autoPlay */);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							eventPrefix();
							getString(R.string.Audio26560_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio26560");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Queues a download without autoplay, through the bound service or a DOWNLOAD intent.
			case 12:
			{
				if (null != playlist) {
					audioItem = playlist.getItem(position);
					if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (null != audioCacheService) {
							audioCacheService.download(audioItem.uri, false /* isLiveStream */);
						} else {
							// Attempt to start the service via an intent, just in case.
							Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null /* uri */, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false /* autoPlay */);
							startService(downloadIntent);
						}
					}
				}
				break;
			}

			// Cancelling needs the bound service; there is no intent fallback here.
			case 13:
			{
				if (null != playlist && null != audioCacheService) {
					audioItem = playlist.getItem(position);
					if (null != audioItem) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			// Both groups start the chosen track, the same way a row click does.
			case 14:
			case 15:
			{
				playTrack(position);

				eventPrefix();
				getString(R.string.Audio26560_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio26560");
				break;
			}

			// Pause and stop act only when the service is on this playlist and on this exact row;
			// for any other row they do nothing.
			case 16:
			{
				if (null != audioService && null != playlist) {
					playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (playingCurrentPlaylist && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false /* playWhenReady */);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null /* uri */, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}

			case 17:
			{
				if (null != audioService && null != playlist) {
					playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (playingCurrentPlaylist && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false /* playWhenReady */);
						Intent stopIntent = new Intent(audioService.getStopAction(), null /* uri */, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}

			// For the current track the player seeks to 0 and the stored progress is cleared; for
			// any other track only the stored progress is cleared. The list is redrawn only when
			// something changed.
			case 18:
			{
				if (null != audioService && null != playlist) {
					playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (playingCurrentPlaylist && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false /* playWhenReady */);
						audioService.seekTo(0);
						if (null != audioCacheService) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						needRefresh = true;
					} else if (null != audioCacheService) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						needRefresh = true;
					}
					if (needRefresh) {
						RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
						if (null != playlistAdapter) {
							playlistAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Deletes the cached file through the bound service, or through a DELETE intent when
			// unbound.
			case 19:
			{
				if (null != playlist) {
					audioItem = playlist.getItem(position);
					if (null != audioItem) {
						if (null != audioCacheService) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null /* uri */, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			default:
			{
				handled = false;
				break;
			}
		}

		// Handled groups return true even when their flag or playlist check skipped the action.
		return handled ? true : super.onContextItemSelected(item);
	}

	/**
	 * Records the request before asking, because onRequestPermissionsResult and the rationale
	 * dialog need the index later. With the permission already granted, the sound is set at once
	 * and the pending pair cleared.
	 */
	private void checkStoragePermission(int permissionRequest, int position) {
		pendingPermissionRequest = permissionRequest;
		pendingPermissionIndex = position;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the system prompt runs only after the user accepts the
			// dialog; declining or cancelling clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio26560.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingPermissionRequest = -1;
										pendingPermissionIndex = -1;
										break;
									}
									default: {
										pendingPermissionRequest = -1;
										pendingPermissionIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
			}
		} else {
			switch (permissionRequest) {
				case REQ_CODE_RINGTONE: {
					setSoundFromTrack(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQ_CODE_NOTIFICATION_SOUND: {
					setSoundFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQ_CODE_ALARM_SOUND: {
					setSoundFromTrack(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingPermissionRequest = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * The same listener handles both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQ_CODE_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQ_CODE_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQ_CODE_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Always explains first; the positive button opens the system write-settings screen for this
	 * package, and the answer returns through onActivityResult with REQ_CODE_WRITE_SETTINGS.
	 */
	private void checkWriteSettingsPermission(int permissionRequest, int position) {
		pendingPermissionRequest = permissionRequest;
		pendingPermissionIndex = position;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(
				message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
								startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
								break;
							}
							default: {
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
					}
				}
		);
	}

	private boolean canWriteSettings() {
		// Before API 23 the write-settings grant does not exist, so writing is treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Can be called from a fetch callback, so the dialog work is posted to the handler. The task
	 * and pending item are cleared at once, so a recreation after this point does not restart the
	 * fetch.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (null != handler) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The analytics label only records whether the URI differs from
					// lastInvalidUrl; the dialog is shown either way.
					if (isNewTrackInfoUrl(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * With stream metadata, the title becomes the item title, two line breaks and the song title,
	 * e.g. "Psalm 1" and "Live" give "Psalm 1\n\nLive" on Unix; the stream section lists status,
	 * listeners, peak, maximum and bitrate on separate lines. Artist, album and year are always
	 * blanked here, so their dialog sections hide.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		// Metadata equal to the ShoutcastMetadata.empty() instance gives only the item title and no
		// stream section.
		if (null != metadata && metadata != ShoutcastMetadata.empty()) {
			String eol = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// A nonzero status reads as online and 0 as offline.
			trackInfoShoutcast = getString(metadata.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline);
			trackInfoShoutcast += eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
			trackInfoShoutcast += eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			trackInfoShoutcast += eol + getString(R.string.metadata_max_listeners, metadata.maxListeners);
			trackInfoShoutcast += eol + getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Null URLs count as already seen, so they never trigger a new fetch.
	 */
	private boolean isNewTrackInfoUrl(String url) {
		return (null != url && !url.equals(lastInvalidUrl));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(Audio26560.this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(Audio26560.this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();

				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDlg = new ProgressDialog(Audio26560.this);
				dialog = progressDlg;
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and drops the dialog, so the
				// next request creates a fresh one.
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (null != trackInfoTask) {
							trackInfoTask.cancel(true /* mayInterruptIfRunning */);
							trackInfoTask = null;
							pendingItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO && showingTrackInfo && null != trackInfoView) {
			TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (null != text) {
				// An empty title shows the "no title" string rather than a blank line.
				if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
					text.setText(trackInfoTitle);
				} else {
					text.setText(getString(R.string.track_has_no_title));
				}
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
				if (null != artistHeading) artistHeading.setVisibility(View.VISIBLE);
				if (null != artistLine) artistLine.setVisibility(View.VISIBLE);
				if (null != artist) {
					artist.setText(trackInfoArtist);
					artist.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != artistHeading) artistHeading.setVisibility(View.GONE);
				if (null != artistLine) artistLine.setVisibility(View.GONE);
				if (null != artist) artist.setVisibility(View.GONE);
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
				if (null != albumHeading) albumHeading.setVisibility(View.VISIBLE);
				if (null != albumLine) albumLine.setVisibility(View.VISIBLE);
				if (null != album) {
					album.setText(trackInfoAlbum);
					album.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != albumHeading) albumHeading.setVisibility(View.GONE);
				if (null != albumLine) albumLine.setVisibility(View.GONE);
				if (null != album) album.setVisibility(View.GONE);
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (null != trackInfoYear && trackInfoYear.length() > 0) {
				if (null != yearHeading) yearHeading.setVisibility(View.VISIBLE);
				if (null != yearLine) yearLine.setVisibility(View.VISIBLE);
				if (null != year) {
					year.setText(trackInfoYear);
					year.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != yearHeading) yearHeading.setVisibility(View.GONE);
				if (null != yearLine) yearLine.setVisibility(View.GONE);
				if (null != year) year.setVisibility(View.GONE);
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
				if (null != shoutcastHeading) shoutcastHeading.setVisibility(View.VISIBLE);
				if (null != shoutcastLine) shoutcastLine.setVisibility(View.VISIBLE);
				if (null != shoutcast) {
					shoutcast.setText(trackInfoShoutcast);
					shoutcast.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != shoutcastHeading) shoutcastHeading.setVisibility(View.GONE);
				if (null != shoutcastLine) shoutcastLine.setVisibility(View.GONE);
				if (null != shoutcast) shoutcast.setVisibility(View.GONE);
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
				if (null != descriptionHeading) descriptionHeading.setVisibility(View.VISIBLE);
				if (null != descriptionLine) descriptionLine.setVisibility(View.VISIBLE);
				if (null != description) {
					description.setText(trackInfoDescription);
					description.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (null != scrollView) {
						// The scroll is posted so it runs after the description has been laid out;
						// before layout the content has no height to scroll.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (null != descriptionHeading) descriptionHeading.setVisibility(View.GONE);
				if (null != descriptionLine) descriptionLine.setVisibility(View.GONE);
				if (null != description) description.setVisibility(View.GONE);
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;
			// With no item, a failure task is posted rather than run inline, since dialog
			// preparation is still in progress.
			if (null == item) {
				if (null != handler) {
					handler.post(new Audio26560TrackInfoFailedTask(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				return;
			}

			// Live streams fetch stream metadata only when their URI differs from lastInvalidUrl;
			// otherwise the dialog opens at once with empty metadata, which shows just the item
			// title.
			if (item.type.isLiveStream()) {
				if (isNewTrackInfoUrl(item.uri)) {
					pendingItem = item;
					TrackInfoLoader.ResultListener listener = new Audio26560TrackDownloadListener(this, item);
					MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
					trackInfoTask = fetchTask;
					fetchTask.execute(new String[]{item.uri});
					return;
				}
				showTrackInfo(item, ShoutcastMetadata.empty());
				return;
			}

			pendingItem = item;
			MetadataCallback listener = new Audio26560TrackInfoCallback(this, item);

			// Asset paths join the playlist folder and the item URI: folder "audio" and "t1.mp3"
			// give "audio/t1.mp3", while a null or empty folder uses the URI alone.
			if (item.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(listener);
				trackInfoTask = assetTask;
				try {
					String assetFile = item.uri;
					String assetFolder = playlist != null ? playlist.folder : null;
					String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetFile : assetFile;
					assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					trackInfoTask = null;
					pendingItem = null;
					if (null != handler) {
						handler.post(new Audio26560TrackInfoErrorTask(this, item));
					}
					return;
				}
			}

			// Any item that is neither a live stream nor an asset is read from its URI by a remote
			// task.
			RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
			trackInfoTask = remoteTask;
			remoteTask.execute(new String[]{item.uri});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_CODE_WRITE_SETTINGS) {
			boolean canWrite = canWriteSettings();
			if (canWrite) {
				if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
					checkStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager is treated as telephony present; only a reported phone type of
	 * NONE counts as no telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}

		return false;
	}

	/**
	 * Checks, in order, mounted external storage, a valid index, a non-live track and telephony
	 * for ringtones, and shows a toast for the first that fails; a pending index of -1 fails the
	 * index check. On success SetRingtoneService receives the item, playlist folder and type.
	 */
	private void setSoundFromTrack(int index, final int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (null != playlist) {
			AudioItem track = null;
			if (playlist.isValidIndex(index)) {
				track = playlist.getItem(index);
			}
			if (null != track) {
				if (track.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
				setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", track);
				setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
				startService(setRingtoneIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used here are accepted; any other value throws.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Builds "title (album, artist, year)" with only the parts present, e.g. title "Psalm 1",
	 * album "KJV", year "2001" and no artist give "Psalm 1 (KJV, 2001)"; a remote item then gets a
	 * space and its URI. Without a title the URI alone is used. The result is always wrapped in
	 * the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlaying = "";

		if (null != item) {
			String title = item.title;
			if (null != title && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean haveAlbum = null != album && album.length() > 0;
				boolean haveArtist = null != artist && artist.length() > 0;
				boolean haveYear = null != year && year.length() > 0;

				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) title += ", " + artist;
						if (haveYear) title += ", " + year;
					} else if (haveArtist) {
						title += artist;
						if (haveYear) title += ", " + year;
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) title += " ";
					title += item.uri;
				}

				nowPlaying = title;
			} else {
				String path = item.uri;
				if (null != path && path.length() > 0) {
					nowPlaying = path;
				}
			}
		}

		nowPlaying = getString(R.string.listening_to, nowPlaying);

		return nowPlaying;
	}

	@Override
	public void onClick(View v) {
		if (null != v) {
			int id = v.getId();
			if (id == R.id.play) {
				if (null != audioService) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null /* uri */, this, audioService.getClass());
					startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
							null != playlist ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
					startService(startIntent);

					eventPrefix();
					getString(R.string.Audio26560_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio26560");
				}
			} else if (id == R.id.pause) {
				if (null != audioService) {
					Intent stopIntent = new Intent(audioService.getPauseAction(), null /* uri */, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.stop) {
				if (null != audioService) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null /* uri */, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null /* uri */, this, audioService.getClass());
					startService(intent);
				} else if (null != playlist) {
					playlist.previous();
					RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
					if (null != playlistAdapter) {
						playlistAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null /* uri */, this, audioService.getClass());
					startService(intent);
				} else if (null != playlist) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
					if (null != playlistAdapter) {
						playlistAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise remembers the request
	 * so onCreateOptionsMenu can apply it.
	 */
	private void enableRefreshAction() {
		if (null != refreshMenuItem) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void disableRefreshAction() {
		if (null != refreshMenuItem) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar on every call, since onStop clears it. When the service plays this
	 * playlist, the bar, times, title and buttons follow the service and progressUpdater is
	 * scheduled while playing; otherwise everything resets to the no-track state and the rows are
	 * redrawn.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (null == seekBar) return;

		if (null != audioService && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				// The service text replaces the title only when none is shown yet or it still
				// reads "no track", so an error message set by a broadcast stays.
				if (null == titleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				// A position of -1 shows as 0:00 with an empty bar.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// A new listener is set on every call; only user drags seek, and only while the
			// service still plays this playlist.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && null != audioService) {
						if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			});

			setPlayPauseVisibility(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisibility(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			resetBlink();

			RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
			if (null != playlistAdapter) {
				playlistAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the manager to load Audio26560_playlist.json if it is no older than maxAgeMillisecs;
	 * the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
	 * expandPlaylist in the receiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26560.PlaylistManager.action.LOAD", null /* uri */, this, Audio26560_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26560_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * The manager takes the playlist from its static slot, so it is set before the SAVE intent is
	 * sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26560.PlaylistManager.action.SAVE", null /* uri */, this, Audio26560_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26560_playlist.json");
		Audio26560_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	// Hands the new playlist to the audio service, keeping the current track if the service already plays it.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (null != audioService && null != newPlaylist) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (null != currentPlaylist) {
				Playlist.prepare();
				// When the service's playlist does not match this activity's playlist field, the
				// new playlist is handed over only if it isSameAs the service's one, and then the
				// service's current track is located in it.
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					// The service's own index is trusted only if its item is the one the service
					// reports as current; otherwise the item is searched by identity, then by URI,
					// and -1 is kept if neither finds it.
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (null != currentItem) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes over the service's playback state so list rows show the
				// right state.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * True only when the cache service is bound and the named file exists on disk.
	 */
	private boolean cacheFileExists(String fileName) {
		return null != audioCacheService && null != fileName && fileName.length() > 0
				&& new File(fileName).exists();
	}

	/**
	 * Refreshes the seek bar and time once a second and reschedules itself only while the service
	 * reports playing, so a pause or stop ends the loop; a null seek bar after onStop ends it too.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (null == audioService) return;
			if (null != seekBar) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Exactly one of play or pause is visible; pause shows only when playing is true and the
	 * service is on this playlist.
	 */
	private void setPlayPauseVisibility(boolean playing) {
		playing = playing && isPlayingCurrentPlaylist();
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The active color marks shuffle on and the inactive color marks it off.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != shuffleImage) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain one; for ALL_TRACKS the second
	 * setColorFilter replaces the first, so the icon ends in the active color.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != repeatImage) {
			switch (mode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (null != message && message.length() > 0) {
			if (null == toast) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (null != toast) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up once and cached until onStop-driven lookups or the next null check.
	 */
	private void setTotalTimeText(String timeText) {
		if (null == totalTimeView) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (null != totalTimeView) totalTimeView.setText(timeText);
	}

	private void setCurrentTimeText(String timeText) {
		if (null == currentTimeView) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (null != currentTimeView) currentTimeView.setText(timeText);
	}

	/**
	 * statusText keeps the last title set; it is saved across recreation and compared against the
	 * "no track" string by updatePlaybackUi and the receiver.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (null == titleView) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != titleView) titleView.setText(title);
	}

	/**
	 * Stops the blink and forces the time visible, so a blink that stopped mid-cycle does not
	 * leave the time hidden; it does nothing until the time view has been looked up.
	 */
	private void resetBlink() {
		if (null != blinkHandler && null != currentTimeView) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (null != blinkHandler) {
			blinkHandler.start();
		}
	}

	/**
	 * Reconciles every playlist entry's cache record with the files on disk and, when the service
	 * is connected, with the playback state. The activity field must be set before execute. A
	 * Boolean result reports whether any record changed, and onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio26560 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean playlistChanged = false;

			if (null != currentPlaylist && null != activity.audioCacheService) {
				boolean storeEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

				if (null != activity.audioService) {
					// When the service plays another playlist, AudioItem.empty() stands for the
					// current track and usingCurrentPlaylist is false, so no row is marked as
					// playing.
					boolean usingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					AudioItem currentTrack = usingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int endOfList = activity.playlist.size();
					for (int i = 0; i < endOfList && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							String thisUri = item.uri;
							boolean thisIsCurrentTrack = item.isSameAs(currentTrack);
							if (activity.audioCacheService.hasEntry(thisUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(thisUri);
								// A cached entry stays cached only while caching is enabled and
								// its file exists.
								if (cacheItem.cached) {
									if (!(storeEnabled && activity.cacheFileExists(cacheItem.fileName))) {
										// Unlock items whose cached file is gone.
										activity.audioCacheService.setInCache(thisUri, false);
										playlistChanged = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (storeEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setInCache(thisUri, true);
									} else {
										activity.audioCacheService.setState(thisUri, CacheState.NONE);
									}
									playlistChanged = true;
								}

								CacheState cacheState = cacheItem.state;
								// Queued entries are restarted only when auto-download is on; a
								// PLAYING or STREAMING mark on any row other than the live current
								// track becomes STOPPED.
								if (queueEnabled && cacheState == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false /* isLiveStream */);
									}
								} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
										&& (!usingCurrentPlaylist || !thisIsCurrentTrack)) {
									activity.audioCacheService.setState(thisUri, CacheState.STOPPED);
									playlistChanged = true;
								}
							}

							// The current track's record follows the service: streaming, playing
							// or paused; a stopped service leaves it unchanged and skips the
							// changed flag.
							if (usingCurrentPlaylist && thisIsCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(thisUri, CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(thisUri, CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(thisUri, CacheState.PAUSED);
								} else {
									continue;
								}
								playlistChanged = true;
							}
						}
					}
				} else {
					// Without a connected service, only the cached/downloaded reconciliation runs;
					// playback marks are left as they are.
					int endOfList = activity.playlist.size();
					for (int i = 0; i < endOfList && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							String thisUri = item.uri;
							if (activity.audioCacheService.hasEntry(thisUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(thisUri);
								if (cacheItem.cached) {
									if (storeEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									// Unlock items whose cached file is gone.
									activity.audioCacheService.setInCache(thisUri, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (storeEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setInCache(thisUri, true);
									} else {
										activity.audioCacheService.setState(thisUri, CacheState.NONE);
									}
								}
								playlistChanged = true;
							}
						}
					}
				}
			} else if (null != activity.playlist) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onPostExecute(Object value) {
			Boolean playlistChanged = (Boolean) value;

			// A cancelled task never redraws, so a newer scan started by startPlaylistCacheTask
			// wins.
			if (!isCancelled() && playlistChanged && null != activity.playlistView) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlists delivered by the manager. LOADED and EXPANDED both install the manager's
	 * playlist with the stored modes, sync it to the service and refresh the list; only LOADED
	 * saves it again, and NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();

			if ("com.dalvitix.dev3.englishaudiobible.Audio26560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, since afterwards isSameAs would
				// compare against the new list; a service with no playlist counts as playing this
				// one.
				boolean playingCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio26560_PlaylistManager.getPlaylist();

				if (null == newPlaylist) {
					return;
				}

				playlist = newPlaylist;

				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				syncServicePlaylist(playlist);

				refreshPlaylistAdapter();
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());

				// Update the internal storage of the playlist.
				savePlaylist();

				if (playingCurrentPlaylist) {
					// Update the current playlist of the audio service.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
				}

				updatePlaybackUi();
				// Restarts the paused blink, since updatePlaybackUi does not set it.
				if (null != audioService && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlink();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio26560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio26560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio26560_PlaylistManager.getPlaylist();

				if (null != newPlaylist) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The playlist manager saves the playlist right after expanding it.

					if (playingCurrentPlaylist) {
						// Update the current playlist of the audio service.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Collapses refresh progress even when the manager delivered no playlist.
				disableRefreshAction();

			} else if ("com.dalvitix.dev3.englishaudiobible.Audio26560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio26560.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = broadcastIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (null != status) {
					// valueOf throws if the STATUS extra names no PlaylistStatus constant; only
					// ERROR_EXPANDING changes the UI, by collapsing the progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							disableRefreshAction();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Turns audio service broadcasts into UI updates, ignoring all of them unless the service is
	 * playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();

			if (!isPlayingCurrentPlaylist()) return;

			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = broadcastIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				broadcastIntent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws on a missing or unknown STATE extra.
				switch (AudioService.PlaybackState.valueOf(playerState)) {
					case Preparing:
					{
						// Preparing shows the new track's text and the pause button before
						// playback starts, and resets bar and time.
						if (null != audioService) setTrackTitle(audioService.getNowPlayingText());
						setPlayPauseVisibility(true);
						resetBlink();

						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing:
					{
						updatePlaybackUi();
						setPlayPauseVisibility(true);
						resetBlink();
						break;
					}
					case Paused:
					{
						setPlayPauseVisibility(false);
						startBlink();
						break;
					}
					case Stopped:
					{
						if (null == seekBar) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						setPlayPauseVisibility(false);
						resetBlink();
						// A stopped player blanks the title unless it already reads "no track".
						if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}

				RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
				if (null != playlistAdapter) {
					playlistAdapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != seekBar) {
					int position = broadcastIntent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = broadcastIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				if (null == message || message.length() == 0) {
					message = getString(R.string.no_track);
				} else if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped && null != statusText && !statusText.equals(getString(R.string.no_track))) {
					message = "";
				}
				setTrackTitle(message);
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				String message = broadcastIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				if (null != message) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * On connect, adopts the service's instance when it plays the same playlist, so index and
	 * state are shared, or gives the service this playlist when it has none or an empty one; a
	 * service on another playlist is left on it. Then handles autoplay and refreshes the mode
	 * indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder baseBinder) {
			audioService = (AudioService) ((ServiceBinder) baseBinder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if (null != audioService && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (null != playlist && null != audioService) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (null != currentPlaylist && currentPlaylist.size() != 0) {
					if (playlist.isSameAs(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false /* playing */);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
						if (null != playlistAdapter) {
							playlistAdapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false /* playing */);
				}

				// Autoplay here starts as soon as a playlist exists, with the stopped or paused
				// test used in refreshPlaylistAdapter.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask() {
		if (audioCacheService != null) {
			if (cacheSyncTask != null) {
				// A cancelled task gets onCancelled instead of onPostExecute, so the old scan
				// cannot redraw after the new one starts.
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder baseBinder) {
			// The shared cache file is selected before this activity's own cache file is merged
			// in, then the rows are reconciled against it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) baseBinder).serviceRef.get();
			cacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadForMerge("Audio26560_cache.dat");
			startPlaylistCacheTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	// Toggles the current time text while playback is paused.
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Does nothing until the time view has been looked up; resetBlink restores visibility
			// when blinking stops.
			if (null != currentTimeView) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

}
