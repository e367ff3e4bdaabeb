/*
 * Shows a list of audio tracks with a player bar (play/pause, previous/next, seek bar, shuffle and
 * repeat toggles) and drives a bound playback service and a bound cache service on the list's
 * behalf. The playlist is either built at once from resource arrays or, when expandable, loaded or
 * expanded by a playlist manager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new adapter list and a synced service playlist. Playback
 * changes reach the bar through AudioServiceReceiver and a self-reposting progress runnable, while
 * shuffle and repeat choices are kept in shared preferences. Each row's context menu offers track
 * info, ringtone-type settings after permission steps, sharing and cache actions. Bindings and
 * receivers are set up in onStart and released in onStop, and a background task reconciles cache
 * entries with files on disk and with the current playback.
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
 * Adapter row clicks and row context menus are routed here through the listener interfaces, and
 * the same instance handles clicks on every player-bar button, telling them apart by view id.
 */
public class Audio34181 extends AndromoActivity implements View.OnClickListener,
																 PlaylistAdapter.TrackClickListener,
																 PlaylistAdapter.TrackMenuListener,
																 ContextMenuHelper.ContextMenuListener,
																 ContextMenuHelper.ContextItemCallback {
	// Constants
	private static final String PLAYLIST_FILENAME = "Audio34181_playlist.json";
	/**
	 * Used as context-menu group ids, with the track index carried as the item id. RINGTONE,
	 * NOTIFICATION and ALARM are also reused as permission request codes and as values of
	 * pendingRequestCode, so these three must stay distinct from the dialog ids and
	 * REQUEST_WRITE_SETTINGS only where they meet in the same callback.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_DELETE_CACHE = 13;
	private static final int MENU_GROUP_PLAY_FROM_LIST = 14;
	private static final int MENU_GROUP_PLAY_LOCALLY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_DELETE = 19;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * Managed dialog ids for showDialog. Showing DIALOG_PROGRESS is what starts a metadata fetch,
	 * because onPrepareDialog launches the loader for pendingItem.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * Request code for the system screen that grants write-settings access; onActivityResult
	 * matches on it to resume a pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; a key and its reader
	 * must be changed together.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";
	/**
	 * Name of the shared preferences file that holds the shuffle and repeat choices. Scroll
	 * position and current track go to getPreferences instead, which is private to this activity.
	 */
	private static final String PREFS_AUDIO_ACTIVITY = "com.dalvitix.dev3.englishaudiobible.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	
	// Fields
	private static boolean initialized = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isHelperEnabled asks it
	 * whether its feature is on.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
	private int toolbarBackgroundColor;
	private String statusText;
	/**
	 * Set when the playback binding connects and nulled only in onDestroy, so nearly every action
	 * checks it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheStateUpdater cacheUpdateTask;
	private View trackInfoView;
	/**
	 * Track info shown in the info dialog: setTrackInfo fills these, onPrepareDialog reads them,
	 * and they pass through the saved-state bundle so the dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Non-null means a fetch is wanted or running; it is saved
	 * as a parcelable so a recreated activity can start the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask loadTask;
	/**
	 * Compared with an item's URI by isNewTrackInfoUrl; an equal URI skips the live-stream
	 * metadata fetch. Volatile so a write from another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track list comes from the playlist manager rather than being built directly;
	 * it decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played as soon as both the playlist and the service are ready,
	 * in whichever of onServiceConnected or showPlaylist comes second.
	 */
	private boolean startPlaybackPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh progress was asked for before the options menu existed;
	 * onCreateOptionsMenu then starts it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; only expandable playlists set it.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader cacheTracker;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Starts at -1 and is read when building fallback share text through TrackLabels.
	 */
	int currentTrackIndex = -1;
	/**
	 * Request type and track index waiting on a permission answer; -1 in both means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Replaced in onStart with the default play mode from preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast so repeated toggles change its text rather than queueing new
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * Placeholder tints replaced by applyControlColors, which onCreate calls before any button
	 * update.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * bindRequested covers the time between bindService and onServiceConnected, so onStart does
	 * not bind twice; onStop unbinds when either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Gate the matching context-menu entries; ringtone, notification and alarm start off, share
	 * starts on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Flipped on every blink tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on its thread, so runnables posted from loader callbacks run on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read once in onCreate; -1 until then or when no display is returned.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed
	 * once by whichever of onServiceConnected or showPlaylist sees it with the service bound.
	 */
	private int autoPlayIndex = -1;
	
	// Service connections
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Takes the service from the binder's reference, refreshes the bar, and reconciles
		// playlists: a non-empty service playlist that isSameAs ours replaces our object,
		// otherwise ours is handed to the service. Pending auto-play is handled last, then the
		// mode buttons are redrawn.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null &&
					isCurrentPlaylistActive() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				// A paused service on this playlist makes the current-time label blink, matching
				// what the Paused broadcast would do.
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist != null && newPlaylist.size() != 0) {
					// Adopting the service's own object keeps the list and the service on one
					// current index and playback state.
					if (playlist.isSameAs(newPlaylist)) {
						playlist = newPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				} else {
					// The service has no playlist, or an empty one, so ours becomes its playlist
					// without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// The intent's index wins over startPlaybackPending. It plays only when the
				// service is stopped, or paused on another playlist; paused on this playlist
				// leaves the service untouched, yet the index is still cleared.
				if (autoPlayIndex >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayIndex);
					}
					// Cleared so a later reconnection does not play the track again.
					autoPlayIndex = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
			// Buttons are redrawn from preferences even when no playlist exists yet.
			updateModeButtons();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the next onStart sees it false and binds again.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Picks the shared cache file, then loads this activity's own cache file for merging;
			// the cache scan starts after both calls.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadForMerge("Audio34181_cache.dat");
			startPlaylistCacheTask();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropped with the binding so no tracker outlives the cache connection.
			cacheTracker = null;
		}
	};
	/**
	 * Each tick flips the current-time label's visibility, giving a blinking time while paused;
	 * stopTimeBlink stops the timer and forces the label visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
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
	 * Mirrors the service position into the seek bar and time label. A position of -1 means none
	 * is known, so the label shows 0:00. The runnable reposts itself one second later only while
	 * the service is playing, so a pause ends the loop and refreshPlayerUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				// onStop nulls seekBar, so a runnable still queued after that finds null and does
				// not repost itself.
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// Keep updating once a second while playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	@Override
	protected final boolean isHelperEnabled() {
		return helper.isEnabled(this, "none");
	}
	
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio34181_activity_title);
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Builds the player bar and list, restores saved state, reads the intent, then picks the
	 * playlist source. The buttons need the inflated controls, and the source step needs the
	 * restored track-info flags to choose the playlist's age limit.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio34181_activity_title);
		
		// Inflating the stub here is what makes the play, pause, prev, next, shuffle and repeat
		// lookups below find their views.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// The buttons are kept in fields so updatePlayPauseButtons can toggle them; it also looks
		// them up lazily if these lookups fail.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		// The layout must provide the recycler, since the next line calls it without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		boolean trackInfoPending;
		// trackInfoPending ends true if the info dialog was open or a fetch was in progress, and
		// then a saved playlist is loaded with an age limit of 0.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
			// A restored pendingItem is picked up again when the framework restores the managed
			// progress dialog and onPrepareDialog runs for it.
			pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// The last title text is shown again at once, before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		startPlaybackPending = false;
		// While the manager is idle, an expandable playlist is requested through loadPlaylist and
		// arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a plain one is built here
		// from the resource arrays. While the manager is busy, this activity only waits for its
		// broadcasts.
		if (!Audio34181_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio34181_track_types, R.array.Audio34181_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a saved playlist up to a day old, unless track info is being restored
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Same path and id as expandPlaylist, so a built list and an expanded list for
				// this activity carry the same identity; the id is the class name, equal for every
				// instance.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio34181/playlist_254216_214224_34181";
				Playlist.PlaylistExpander tracks = expander.addTracks(this,
						R.array.Audio34181_track_files,
						R.array.Audio34181_track_titles,
						R.array.Audio34181_track_descriptions,
						R.array.Audio34181_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				// The new list starts in the shuffle and repeat modes saved in preferences.
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();
				playlist = tracks.build();
				showPlaylist();
			}
		} else {
			// With saved state the flag was already restored from the bundle, so it is recomputed
			// only on a fresh start.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio34181_track_types, R.array.Audio34181_track_files);
			}
			if (Audio34181_PlaylistManager.isExpanding(this)) {
				// An expansion already under way gets its progress shown, or queued until the menu
				// exists.
				showRefreshProgress();
			}
		}
		
		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
		// Set theme color
		applyControlColors(-1);
	}
	
	/**
	 * color -1 takes the primary tint from the toolbar theme's text colour; if no toolbar theme
	 * attribute is found, primary keeps its old value. Secondary is the theme's inactive variant
	 * of primary, or primary itself with no theme. Main buttons and time labels get primary, the
	 * shuffle and repeat indicators secondary.
	 */
	private void applyControlColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = color;
		}
		
		// Secondary starts as primary so that, without a toolbar theme, idle indicators match the
		// active ones.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		
		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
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
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}
	
	/**
	 * Called by the base activity with new theme colours. A background of -1 leaves the control
	 * bar's background as is; the foreground value is passed on, so -1 there falls back to the
	 * theme colour.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarBackgroundColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarBackgroundColor);
			}
		}
		applyControlColors(foregroundColor);
	}
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Binds the playback service once, starts and binds the cache service, registers the three
	 * local receivers, then refreshes the bar. Receivers are registered before the refresh so no
	 * state broadcast sent in between is lost.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The START action with player type 0 and BIND_AUTO_CREATE creates the service if it
			// is not running; the connection callback fills audioService.
			Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		
		// onStop nulls each receiver after unregistering, so these checks register again after
		// every restart without doubling up.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34181.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34181.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34181.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		refreshPlayerUi();
	}
	
	/**
	 * On return from the background, an expandable playlist is refreshed by its manager's status:
	 * EXPANDED triggers a new expansion and stops there, SAVED reloads the file when it is at most
	 * one day old (86400000 ms).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio34181_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
	 * Saving on every pause means showPlaylist can scroll back to the last seen row when the
	 * activity is created again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		// Cleared here; onRetainCustomNonConfigurationInstance sets it when a configuration change
		// keeps the instance.
		retainingInstance = false;
	}
	
	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache scan, undoes every binding and receiver made in onStart, drops cached views and hides
	 * the refresh progress.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio34181_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// bindRequested also covers a bind whose connection has not arrived yet, so that pending
		// binding is released too.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// Unbound without a check because onStart binds the cache service on every start.
		unbindService(cacheConnection);
		cacheBound = false;
		
		// Unregister the receivers so they don't keep this activity alive
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// A null title view makes setTrackTitle look it up again and tells refreshPlayerUi to take
		// the title from the service.
		trackTitleView = null;
		
		// Nulling the seek bar stops the progress loop at its next tick and makes refreshPlayerUi
		// look the bar up again.
		seekBar = null;
		hideRefreshAction();
	}
	
	/**
	 * Cancels any metadata fetch and stops the blink timer before the base teardown, so no
	 * callback from either touches a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}
	
	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Scroll position is read from the live dialog only while it shows; otherwise the key is left
	 * out and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}
	
	// Internal helpers
	
	private void expandPlaylist() {
		Intent reply = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34181.PlaylistManager.action.EXPAND",
								  null,
								  getApplicationContext(),
								  Audio34181_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio34181/playlist_254216_214224_34181";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		
		Audio34181_PlaylistManager.setCurrentPlaylist(expander.build());
		reply.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio34181_track_files);
		reply.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio34181_track_titles);
		reply.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio34181_track_descriptions);
		reply.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio34181_track_types);
		reply.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		reply.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(reply);
		showRefreshProgress();
	}
	
	/**
	 * Puts playlist into the adapter, creating the adapter on first use, starts a cache scan,
	 * scrolls to the saved row, then consumes pending playback if the service is bound. Without a
	 * recycler nothing happens.
	 */
	private void showPlaylist() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
														this,
														this,
														playlist,
														R.layout.audio_list_row_audio34181));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startPlaylistCacheTask();
		
		// listIndex is written by savePlaylistPosition; 0 when no position has been saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// Start pending playback
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean servicePlaylistIsSame = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||: play when stopped, or when paused on another playlist.
				// Paused on this same playlist leaves the service as it is.
				if (audioService.isStopped() || audioService.isPaused() && !servicePlaylistIsSame) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				// Nothing is pending, so the method stops here; startPlaybackPending is already
				// false.
				if (!startPlaybackPending) {
					return;
				}
				boolean servicePlaylistIsSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !servicePlaylistIsSame) {
					playTrack(0);
				}
			}
			startPlaybackPending = false;
		}
	}
	
	/**
	 * A negative index, such as a row no longer bound to a position, is ignored.
	 */
	@Override
	public final void onTrackClicked(final int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getString(R.string.Audio34181_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio34181");
	}
	
	/**
	 * Sets the index on the local playlist first, so the service gets it already pointing at the
	 * track. The service is used only when the adapter has an item at that index and the service
	 * is bound. The title view is cleared so refreshPlayerUi writes the new title; without a live
	 * binding the method binds again and leaves the refresh to onServiceConnected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}
	
	/**
	 * Shared by every instance of this activity, unlike getPreferences.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences(PREFS_AUDIO_ACTIVITY, Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service and to the list, updates the indicator, stores the name with
	 * a synchronous commit so getRepeatMode reads it at once, and shows msg when it is not empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, final String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatButton(mode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	/**
	 * The local list is shuffled when shuffle is chosen. The service's playlist gets the mode too
	 * and is shuffled only when no local list exists or hasSameOrder reports a different order.
	 * The indicator, stored name and optional toast follow as in setRepeatMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, final String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist oldPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (oldPlaylist != null) {
			oldPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !oldPlaylist.hasSameOrder(playlist))) {
				// Reshuffle the audio service's playlist
				oldPlaylist.shuffle();
			}
		}
		updateShuffleButton(mode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	/**
	 * Preferences decide, with OFF as the default, so the playlist and service fallbacks run only
	 * if no preferences object is returned. valueOf throws IllegalArgumentException if the stored
	 * text is no RepeatMode name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode modeVal = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			String mode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			modeVal = Playlist.RepeatMode.valueOf(mode);
		}
		if (modeVal == null) {
			if (playlist != null) {
				modeVal = playlist.repeatMode;
			} else {
				if (audioService != null) {
					modeVal = audioService.getRepeatMode();
				} else {
					modeVal = Playlist.RepeatMode.OFF;
				}
			}
		}
		
		return modeVal;
	}
	
	/**
	 * As getRepeatMode: the stored name wins, SEQUENTIAL is the default, and an unknown stored
	 * name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode modeVal = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			String mode = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			modeVal = Playlist.ShuffleMode.valueOf(mode);
		}
		if (modeVal == null) {
			if (playlist != null) {
				modeVal = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					modeVal = audioService.getShuffleMode();
				} else {
					modeVal = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		
		return modeVal;
	}
	
	/**
	 * Stores the first fully visible row, the playlist's playback state name and its current
	 * index. NO_POSITION (-1), for example with an empty list, is stored as row 0.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleIndex == RecyclerView.NO_POSITION) {
				visibleIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs == null) {
				return;
			}
			SharedPreferences.Editor editor = prefs.edit();
			if (editor == null) {
				return;
			}
			editor.putInt("listIndex", visibleIndex);
			if (playlist != null) {
				editor.putString("playerState", playlist.playbackState.name());
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}
			editor.commit();
		}
	}
	
	/**
	 * Keeps share as a toolbar action when enabled. The refresh item is kept and remembered only
	 * for expandable playlists; a progress request made before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuVisible) {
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
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}
	
	/**
	 * Runs each time the menu opens, so the checked radio items always follow the stored modes;
	 * any shuffle mode other than SEQUENTIAL checks the "on" item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				boolean isShuffle = (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL);
				
				MenuItem item = subMenu.findItem(isShuffle ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				MenuItem item = null;
				
				// An unlisted repeat mode checks the "off" item.
				switch (mode) {
					case ONE_TRACK:
						item = subMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						item = subMenu.findItem(R.id.repeat_mode_all);
						break;
					case OFF:
					default:
						item = subMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * handled tells whether the base class should also see the item. The repeat items count as
	 * handled only with a playlist; the shuffle items leave it false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the list is replaced by the expansion.
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio34181_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio34181");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// Share text comes from the service's now-playing text (unless it is the no_track
			// text), followed by the URI of a remote current item. Without a service track the
			// local current item is used; if still empty, the label for currentTrackIndex.
			// Example: now playing "X" from a remote URI u gives the listening_to text for "X", a
			// space, then u.
			case R.id.share:
				String title = "";
				if (audioService != null && audioService.hasTrack()) {
					final String nowPlaying;
					nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += current.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						title = buildShareText(playlist.getCurrentItem());
					}
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * True only when the service and the local list both exist and isSameAs says they are the same
	 * playlist. The bar, the prev/next buttons and the service receiver use it to act only for
	 * this list.
	 */
	private boolean isCurrentPlaylistActive() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**
	 * Builds the row menu only for a valid index. Every entry carries its action as group id and
	 * the track index as item id, which onContextItemSelected reads back. Cache entries come from
	 * the adapter's helper, told whether this row is the service's current track.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, final int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO,
						trackIndex,
						Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE,
						trackIndex,
						Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_GROUP_NOTIFICATION,
						trackIndex,
						Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_GROUP_ALARM,
						trackIndex,
						Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			PlaylistAdapter.addCacheMenuItems(menu, trackIndex, item, cacheService, audioService, isCurrentPlaylistActive() && playlist.isCurrentIndex(trackIndex));
			
			if (shareAllowed) {
				menu.add(MENU_GROUP_SHARE,
						trackIndex,
						Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Item id -1 is no row entry, so the base class handles it. Every listed group returns true
	 * even when its guards skip the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent sendIntent;
		final int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// The fetch is started when the progress dialog is prepared.
			case MENU_GROUP_TRACK_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Loading starts in onPrepareDialog
						pendingItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			}
			// Without write-settings access the user is first sent to the system screen;
			// onActivityResult then continues into the storage-permission step with the same type
			// and index.
			case MENU_GROUP_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSystemSettings()) {
						requestRingtonePermission(MENU_GROUP_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsPermission(MENU_GROUP_RINGTONE, trackIndex);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSystemSettings()) {
						requestRingtonePermission(MENU_GROUP_NOTIFICATION, trackIndex);
					} else {
						requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, trackIndex);
					}
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmAllowed) {
					if (canWriteSystemSettings()) {
						requestRingtonePermission(MENU_GROUP_ALARM, trackIndex);
					} else {
						requestWriteSettingsPermission(MENU_GROUP_ALARM, trackIndex);
					}
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareAllowed) {
					sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String detail = buildShareText(audioItem);
							if (detail.length() == 0) {
								detail = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, detail);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// The play intent carries the track index, player type, playlist id, the
					// manager's action prefix, the title when not empty, and a PendingIntent that
					// loads the saved playlist file. It is wrapped in an immutable PendingIntent
					// and handed to the cache service with the download.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent below gets its own RequestCodes.next() value. Without
						// FLAG_UPDATE_CURRENT, the system returns an existing PendingIntent whenever the
						// request code and intent match, and keeps that PendingIntent's old
						// extras. Reusing a code could therefore start the wrong track index or
						// title.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String itemTitle = audioItem.title;
						Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
								Audio34181_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", itemTitle);
						}
						Intent loadIntent = Audio34181_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (autoPlayIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD intent with the auto-play flag and
							// PendingIntent.
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
							} else {
								Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
							
							getEventName();
							getString(R.string.Audio34181_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio34181");
						} else {
							// getService returned no PendingIntent, so no download is started.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Downloads without playing, only for downloadable items that are not live streams.
			case MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false);
						} else {
							Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			// Needs a bound cache service; otherwise nothing happens.
			case MENU_GROUP_DELETE_CACHE: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case MENU_GROUP_PLAY_FROM_LIST:
				playTrack(trackIndex);
				getEventName();
				getString(R.string.Audio34181_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio34181");
				break;
			case MENU_GROUP_PLAY_LOCALLY:
				playTrack(trackIndex);
				getEventName();
				getString(R.string.Audio34181_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio34181");
				break;
			// Pause and stop act only when the row is the service's current track in this same
			// playlist; other rows are ignored.
			case MENU_GROUP_PAUSE:
				if (audioService != null &&
						playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(),
											null,
											this,
											audioService.getClass()));
				}
				break;
			case MENU_GROUP_STOP:
				if (audioService != null &&
						playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(),
											null,
											this,
											audioService.getClass()));
				}
				break;
			// For the service's current track, seeks to 0 and clears the stored progress; for any
			// other row only the stored progress is cleared, which needs the cache service. The
			// list is redrawn only when something was reset.
			case MENU_GROUP_RESTART: {
				if (audioService != null && playlist != null) {
					boolean reset = false;
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						reset = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// A bound cache service deletes the file directly; otherwise a DELETE intent with the
			// URI asks the service to do it.
			case MENU_GROUP_DELETE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Records the request, then checks storage permission. Not granted: show a rationale first if
	 * the system asks for one, otherwise request at once, with requestType as request code so
	 * onRequestPermissionsResult can tell the three kinds apart. Granted: apply the sound now and
	 * clear the pending pair.
	 */
	private void requestRingtonePermission(int requestType, int requestIndex) {
		int permissionCheck;
		
		pendingRequestCode = requestType;
		pendingItemIndex = requestIndex;
		permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain first, then request when the user agrees
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode still holds requestType here unless another
								// request replaced it while the dialog was open.
								ActivityCompat.requestPermissions(Audio34181.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			// Permission granted
			switch (requestType) {
				case MENU_GROUP_RINGTONE:
					setAsRingtone(requestIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_GROUP_NOTIFICATION:
					setAsRingtone(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_GROUP_ALARM:
					setAsRingtone(requestIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}
	
	/**
	 * The same click listener serves OK and Cancel and tells them apart by which; dismissing with
	 * back or outside goes to cancelAction.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener clickAction, DialogInterface.OnCancelListener cancelAction) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickAction)
				.setNegativeButton(android.R.string.cancel, clickAction)
				.setOnCancelListener(cancelAction)
				.create()
				.show();
	}
	
	/**
	 * Applies the sound to pendingItemIndex only when the first result is a grant; an empty result
	 * array, as from an interrupted request, does nothing. The pending pair is cleared for every
	 * request code, including those passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MENU_GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_GROUP_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * Stores the pending pair, then asks through a rationale dialog; OK opens the system
	 * write-settings screen for this package, and the answer returns to onActivityResult under
	 * REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestType, int requestIndex) {
		pendingRequestCode = requestType;
		pendingItemIndex = requestIndex;
		showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettings.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
						startActivityForResult(writeSettings, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}
	
	/**
	 * Before Android 6.0 (API 23) the write-settings check does not exist, so access is treated as
	 * present.
	 */
	private boolean canWriteSystemSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * Clears the fetch state right away so a state save no longer records the item, then on the
	 * handler's thread replaces the progress dialog with the info dialog. The event label depends
	 * on whether the item's URI differs from lastBadHtml.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		loadTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog destroys the managed progress dialog, so it is not restored
					// later and does not start another fetch.
					removeDialog(DIALOG_PROGRESS);
					setTrackInfo(item, metadata);
					// New info opens at the top; a restored scroll position is used only when the
					// dialog comes back after recreation.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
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
	 * False for a null URI; otherwise true unless it equals lastBadHtml. With lastBadHtml null,
	 * any non-null URI counts as new.
	 */
	private boolean isNewTrackInfoUrl(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}
	
	/**
	 * Managed dialogs are created once per id and reused. trackInfoView is kept so onPrepareDialog
	 * can fill it and onSaveInstanceState can read its scroll position; OK and cancel clear
	 * showingTrackInfo so a later save stops recording the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running fetch and destroys the dialog; with no task set,
				// the cancel only dismisses it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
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
	
	/**
	 * Runs before every showing of a managed dialog. For track info it fills each section and
	 * hides its heading, line and text together when the value is empty; for progress it starts
	 * the right loader for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		TextView tv;
		
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						// An empty or missing title shows the track_has_no_title text instead of a
						// blank line.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tv.setText(trackInfoTitle);
						} else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}
					// The same show-or-hide pattern repeats for artist, album, year, stream status
					// and description.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// Posting the scroll lets the view lay out the new description text
							// first, so the saved offset can be reached.
							final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								scroller.post(new Runnable() {
									@Override
									public final void run() {
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_PROGRESS: {
				// Live streams use the metadata fetch unless the URI equals lastBadHtml, in which
				// case info is shown at once with empty metadata. Assets are read from a file
				// descriptor, every other item remotely. A null item posts the failure task.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewTrackInfoUrl(item.uri)) {
							pendingItem = item;
							TrackInfoLoader.ResultListener streamCallback = new Audio34181TrackDownloadListener(this, item);
							MetadataFetchTask task = new MetadataFetchTask(streamCallback);
							loadTask = task;
							task.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, ShoutcastMetadata.empty());
						return;
					}
					pendingItem = item;
					MetadataCallback callback = new Audio34181TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						loadTask = task;
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder is prefixed when set: folder "a" and URI "b.mp3"
							// give "a/b.mp3"; a null or empty folder uses the URI as is.
							String assetName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
							return;
						} catch (IOException ie) {
							ie.printStackTrace();
							loadTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio34181TrackInfoErrorTask(this, item));
							}
							return;
						}
					}
					RemoteInfoTask task = new RemoteInfoTask(callback);
					loadTask = task;
					task.execute(new String[]{item.uri});
					return;
				}
				if (handler != null) {
					handler.post(new Audio34181TrackInfoFailedTask(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				break;
			}
		}
	}
	
	/**
	 * After the write-settings screen, the pending ringtone request goes on to the
	 * storage-permission step if access is now granted and both pending values are set; otherwise
	 * it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSystemSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * No TelephonyManager counts as having telephony; PHONE_TYPE_NONE means the device has no
	 * voice radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Needs mounted external storage, a playlist, a valid index and an item that is not a live
	 * stream. A ringtone also needs telephony, while notification and alarm sounds do not. The
	 * work is passed to SetRingtoneService with the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		String state;
		String folder;
		AudioItem item;
		
		state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
									   getString(R.string.unable_to_set_live_stream,
												 getRingtoneTypeName(type)),
									   Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() ||
								type != RingtoneManager.TYPE_RINGTONE) {
							Intent setRingtoneService = new Intent(this,
																   SetRingtoneService.class);
							setRingtoneService.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM",
														item);
							folder = playlist.folder;
							setRingtoneService.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER",
														folder);
							setRingtoneService.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE",
														type);
							startService(setRingtoneService);
						} else {
							Toast.makeText(this,
										   R.string.unable_to_set_ringtone_on_wifi,
										   Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
								   R.string.error_could_not_get_selected_item,
								   Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
						   getString(R.string.unable_to_set_no_external_storage,
									 getRingtoneTypeName(type)),
						   Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Throws for any type other than the three RingtoneManager types, so callers pass only those.
	 */
	private String getRingtoneTypeName(int type) {
		String retVal = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				retVal = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				retVal = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				retVal = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return retVal;
	}
	
	/**
	 * Title "T" with album "A" and year "Y" but no artist gives "T (A, Y)"; a remote item adds a
	 * space and its URI. Without a title the URI alone is used. The result is always passed
	 * through the listening_to format string.
	 */
	private String buildShareText(AudioItem item) {
		String result = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean gotAlbum = (album != null && album.length() > 0);
				boolean gotArtist = (artist != null && artist.length() > 0);
				boolean gotYear = (year != null && year.length() > 0);
				result = item.title;
				if (gotAlbum || gotArtist || gotYear) {
					result += " (";
					if (gotAlbum) {
						result += album;
						if (gotArtist) {
							result += ", " + artist;
						}
						if (gotYear) {
							result += ", " + year;
						}
					} else if (gotArtist) {
						result += artist;
						if (gotYear) {
							result += ", " + year;
						}
					} else if (gotYear) {
						result += year;
					}
					result += ")";
				}
				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				result = item.uri;
			}
		}
		result = getString(R.string.listening_to, result);
		return result;
	}
	
	/**
	 * Play starts the service on the list's current index, or 0 with no list. Prev and next go
	 * through the service only while it plays this list; otherwise they move the local index and
	 * redraw rows. Shuffle and repeat buttons cycle their modes.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		final int viewId = view.getId();
		// Without a bound service the play button does nothing.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getString(R.string.Audio34181_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio34181");
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {
			// Only go through the service when it is playing this playlist
			if (isCurrentPlaylistActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			// Only go through the service when it is playing this playlist
			if (isCurrentPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode currentMode = getShuffleMode();
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
				final String msg = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
			} else {
				final String msg = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode currentMode = getRepeatMode();
			switch (currentMode) {
				case OFF: {
					final String msg = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
					break;
				}
				case ONE_TRACK: {
					final String msg = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
					break;
				}
				case ALL_TRACKS: {
					final String msg = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, msg);
					break;
				}
				default:
					break;
			}
		}
	}
	
	/**
	 * Expands the refresh item's action view when the menu exists.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			// Menu not created yet: start once it is
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * The flag is cleared even without a menu, so a later onCreateOptionsMenu does not start the
	 * progress again.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Looks the seek bar up again and does nothing without one. While this list is the service's,
	 * it sets range, position, times and title, starts the progress loop when playing and installs
	 * the seek listener; otherwise it resets the bar to "no track", stops the blink and redraws
	 * the list.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view was reset, no text is set, or it
					// shows the no_track text, so a newer broadcast text or an error message is
					// kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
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
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A user drag seeks the service only while this list is active; the time label
				// follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}
					
					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * The manager loads the file, with maxAge in milliseconds, and answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent reply = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34181.PlaylistManager.action.LOAD",
								  null,
								  this,
								  Audio34181_PlaylistManager.class);
		reply.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		reply.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(reply);
	}
	
	/**
	 * The intent carries only the file name, so the playlist is handed over through the manager's
	 * static setter before the service starts.
	 */
	private void savePlaylist() {
		Intent reply = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34181.PlaylistManager.action.SAVE",
								  null,
								  this,
								  Audio34181_PlaylistManager.class);
		reply.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio34181_PlaylistManager.setCurrentPlaylist(playlist);
		startService(reply);
	}
	
	/**
	 * Pause shows only while playing this list; play shows otherwise, so exactly one of the two is
	 * visible whenever both views exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isCurrentPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * SHUFFLE keeps the current image and tints it primary; SEQUENTIAL and anything else reset the
	 * icon and tint it secondary.
	 */
	private void updateShuffleButton(Playlist.ShuffleMode mode) {
		ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			switch (mode) {
				case SEQUENTIAL:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * ONE_TRACK uses the repeat-one icon. The last setColorFilter call decides the tint, so
	 * ALL_TRACKS ends in primaryColor like ONE_TRACK, and OFF uses secondaryColor.
	 */
	private void updateRepeatButton(Playlist.RepeatMode mode) {
		ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null) {
			switch (mode) {
				case OFF:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Empty or null text shows nothing; the toast is created once with empty text and reused.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * The view is cached on first successful lookup.
	 */
	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}
	
	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}
	
	/**
	 * statusText is updated even when no view is found, so saved state and the no_track checks
	 * still see the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Does nothing until the time view has been found; forcing it visible keeps a stop during the
	 * hidden phase from leaving the time hidden.
	 */
	private void stopTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void startTimeBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	/**
	 * True only with a bound cache service, a non-empty file name and a file that exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
	}
	
	/**
	 * Metadata is compared by reference with ShoutcastMetadata.empty(), so only that exact object
	 * counts as no metadata. With a description the title reads, for example, "T", blank line,
	 * "D". Artist, album and year are always cleared, which hides those sections.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Status 0 reads as offline, any other value as online, followed by listener counts,
			// peak, maximum and bitrate, one per line.
			trackInfoShoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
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
	 * Looks the bar up if onStop cleared it, then zeroes bar and time label.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	// Hands the loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				// When the service's playlist does not match ours, it is replaced only if it
				// isSameAs the new one. The current index is kept if it still points at the
				// service's current item, else found in the new list by item, then by URI.
				// Example: an old index 3 whose item differs, with that item at 5 in the new list,
				// gives 5; -1 or an invalid index leaves the new list's index unchanged.
				Playlist.prepare();
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = oldPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							currentIndex = newPlaylist.indexOf(current);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's state is copied whenever it had a playlist, so rows show the right
				// playing or paused mark.
				newPlaylist.playbackState = audioService.getState();
			}
			// With no old service playlist the new list is handed over as is.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	private void updateModeButtons() {
		updateShuffleButton(getShuffleMode());
		updateRepeatButton(getRepeatMode());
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
	protected void onUserLeaveHint() {
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			String action = receivedIntent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}
	
	/**
	 * Takes results from the playlist manager. LOADED and EXPANDED both adopt the manager's
	 * playlist with the stored modes, sync it to the service and show it; LOADED also saves and
	 * refreshes the bar, EXPANDED ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			String action = receivedIntent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio34181.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, because afterwards the comparison would be
				// against the new list. It is true when the service has no playlist or has this
				// activity's old one.
				boolean isCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				
				Playlist newPlaylist = Audio34181_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					showPlaylist();
					updateModeButtons();
					savePlaylist();
					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					refreshPlayerUi();
					if (audioService != null &&
							isCurrentPlaylistActive() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist: expand and save it
				expandPlaylist();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34181.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				Playlist newPlaylist = Audio34181_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					showPlaylist();
					updateModeButtons();
					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34181.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to update after saving
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34181.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = receivedIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws for a status text that is no PlaylistStatus name; only
					// ERROR_EXPANDING ends the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
		}
	}
	
	/**
	 * Updates the bar from playback broadcasts. Preparing shows the title and pause button,
	 * Stopped resets and clears the title, Playing refreshes the whole bar, restarting the
	 * progress loop, and Paused starts the blink. Rows are redrawn after each state change.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			String action = receivedIntent.getAction();
			// Only react to broadcasts about this playlist
			if (!isCurrentPlaylistActive()) {
				return;
			}
			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = receivedIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				receivedIntent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				// A missing or unknown STATE extra makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// The title is cleared unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra moves the bar to 0.
					int position = receivedIntent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = receivedIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track text. With the service stopped and a real title
				// shown, non-empty text clears the title instead: stopped service, title "A", text
				// "B" gives "".
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update on track change
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				// The error message takes the title slot until the next title update replaces it.
				String errorMsg = receivedIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}
	
	// Brings the cache states of the playlist's items in line with the files and the player
	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask() {
		// The activity field must be set before execute, since doInBackground reads everything
		// through it. cacheConnection and showPlaylist both call this, so the scan runs once both
		// a playlist and the cache service exist.
		if (cacheService != null) {
			if (cacheUpdateTask != null) {
				cacheUpdateTask.cancel(true);
			}
			cacheUpdateTask = new CacheStateUpdater();
			cacheUpdateTask.activity = this;
			cacheUpdateTask.execute();
		}
	}

	/**
	 * Scans the cache entries of the playlist's items off the UI thread and returns whether
	 * anything changed; onPostExecute redraws the rows only for a completed, uncancelled scan that
	 * changed something.
	 */
	final class CacheStateUpdater extends AsyncTask {
		Audio34181 activity;
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			// doInBackground reads the activity's fields directly from the worker thread.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// Both settings are read once per scan.
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service plays another list, an empty item stands in for the current
					// one, so no row gets a playback state.
					boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							// A cached entry whose file is gone, or with caching off, loses its
							// cached flag. A DOWNLOADED entry not yet flagged becomes cached if
							// its file exists, otherwise NONE. QUEUED entries are downloaded when
							// auto-download is on, and a PLAYING or STREAMING entry that is not
							// the current track becomes STOPPED.
							if (activity.cacheService.hasEntry(url)) {
								CacheItem entry = activity.cacheService.getItem(url);
								if (entry.cached) {
									if (!(storageAvailable && activity.isCachedFileAvailable(entry.fileName))) {
										activity.cacheService.setInCache(url, false);
										changed = true;
									}
								} else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(entry.fileName)) {
										activity.cacheService.setInCache(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = entry.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent)) {
									activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state the entry is
							// left as is and no change is counted.
							if (isActive && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service only the file-based part of the reconciliation
					// runs.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasEntry(url)) {
								CacheItem entry = activity.cacheService.getItem(url);
								if (entry.cached) {
									if (storageAvailable && activity.isCachedFileAvailable(entry.fileName)) {
										continue;
									}
									activity.cacheService.setInCache(url, false);
								} else {
									if (entry.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(entry.fileName)) {
										activity.cacheService.setInCache(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// The flag goes back as a Boolean; a cancelled scan still returns, but onPostExecute
			// then skips the redraw.
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled() {
		}
	}
}
