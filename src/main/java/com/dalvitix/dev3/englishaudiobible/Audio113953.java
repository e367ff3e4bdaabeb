/*
 * Runs an audio playlist screen that shows tracks in a RecyclerView, plays them through a bound
 * AudioService and manages their downloads through a bound AudioCacheService. onStart binds both
 * services and registers three local broadcast receivers. onStop unbinds and unregisters them,
 * cancels the cache scan and, for an expandable playlist, asks for a save, so each start pairs
 * with a stop. An expandable playlist comes from Audio113953_PlaylistManager: LOAD, EXPAND and
 * SAVE intents go out, and its broadcasts replace currentPlaylist, which is then synced to the
 * service. Shuffle and repeat modes live in shared preferences and are copied to both the
 * activity's playlist and the service's. Context menu groups select the track actions, and the
 * set-as-sound action passes through write-settings and storage permission steps before
 * SetRingtoneService is started.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.text.format.DateUtils;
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
 * Implements the playlist adapter's click and menu listeners and the context menu helper's
 * callbacks, so row taps and row menus are handled by methods of this activity.
 */
public class Audio113953 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener,
		ContextMenuHelper.ContextMenuListener,
		ContextMenuHelper.ContextItemCallback {
	private static boolean initialized = true;
	/**
	 * Static, so every instance of this screen shares it; isHelperEnabled asks it with the key
	 * "none".
	 */
	private static AndromoActivity.ActivityHelper adsHelper = new AndromoActivity.ActivityHelper();
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner should show but refreshMenuItem does not exist yet;
	 * onCreateOptionsMenu expands the action once the item is found. It is saved across recreation
	 * under StartProgressWhenActionReady.
	 */
	private boolean startProgressWhenReady = false;
	/**
	 * True when the track arrays need expanding by the playlist manager; it decides whether
	 * onRestart reloads or re-expands and whether onStop asks for a save.
	 */
	private boolean playlistExpandable = false;
	/**
	 * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it and
	 * refreshMenuItem stays null.
	 */
	private boolean refreshActionPending = false;
	private Playlist currentPlaylist;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;
	private Toast statusToast = null;
	private CacheRefreshTask cacheTask;
	/**
	 * Passed to TrackLabels.getLabel for the share text used when no other text was built.
	 */
	int currentSourceIndex = -1;
	private int controlsBackgroundColor;
	/**
	 * Tint for play, pause, previous, next, the title and time texts, and for shuffle and repeat
	 * while they are on; applyThemeColors replaces this starting value with the toolbar theme's
	 * text color when that theme exists.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for shuffle and repeat while off; derived from primaryColor by
	 * ThemeUtils.getInactiveColor, or equal to primaryColor when no toolbar theme is set.
	 */
	private int secondaryColor = -536870913;
	/**
	 * When true and no auto-play index is waiting, track 0 is played once both the service and the
	 * playlist are present; each attempt clears it.
	 */
	private boolean startPlaybackPending = false;
	/**
	 * serviceBound is set in onServiceConnected; serviceBindRequested marks a bindService call
	 * that may not have connected yet, so onStart does not bind twice and onStop also releases a
	 * binding still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configRetained;
	private boolean cacheServiceBound;
	/**
	 * Fixed feature switches: each one adds its context menu entry and guards the matching group
	 * in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
	 * answer; -1 means none. They carry the request across the rationale dialog, the system prompt
	 * and the settings screen.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionItem = -1;
	/**
	 * Track whose info dialog 3 will fetch; saved as a parcelable, so after recreation onCreate
	 * forces a fresh playlist load and dialog 3 can start the fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata fetch, kept so a dialog cancel or onDestroy can cancel it;
	 * showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a track uri in isHtmlChanged; a live stream whose uri equals it gets empty
	 * metadata without a fetch. volatile makes a write from any thread visible to the next read.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is meant to be visible; both its OK button and its cancel clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Text sections for dialog 2, kept in fields and in the saved state so onPrepareDialog can
	 * fill a recreated dialog with the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Toggles the current time view while the service is paused on this playlist; startBlinking
	 * stops it and leaves the time visible.
	 */
	private BlinkTimer blinker;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it by
	 * the track info code run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Index from the AutoPlayTrack extra, -1 if none; consumed by onServiceConnected or
	 * refreshPlaylistView, whichever first finds both the service and a playlist.
	 */
	private int autoPlayTrack = -1;
	private TrackInfoLoader cacheServiceListener;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Rotation of the default display when the screen was created, -1 when no display was
	 * returned.
	 */
	private int initialRotation = -1;

	/**
	 * Connection to AudioService; the binder is cast to ServiceBinder and its serviceRef gives the
	 * service instance.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast assumes the bound service returns a ServiceBinder; audioService is checked
			// for null below before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlayerControls();
			// When the service is already paused on this playlist, the time display starts
			// blinking just as a Paused broadcast would make it.
			if (audioService != null && isPlayingPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinker != null)
						blinker.start();
				}
			}
			if (currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that isSameAs this one is adopted, so the activity
				// and the service work on one instance with one current index; a different
				// non-empty one is left playing untouched; an empty or missing one is replaced by
				// this playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopt the service's playlist if it is the same one
					if (currentPlaylist.isSameAs(servicePlaylist)) {
						currentPlaylist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// An auto-play request plays only while the service is stopped, or paused on
				// another playlist, so a track already playing is not interrupted; the request is
				// consumed in every case.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
			// Both buttons show the modes saved in preferences, not the service's own modes.
			updateShuffleButton(getShuffleMode());
			updateRepeatButton(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; once bound it prepares the cache and starts the playlist
	 * scan.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// selectCache and loadForMerge run before the scan starts, so the scan works on the
			// cache they set up.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadForMerge("Audio113953_cache.dat");
			// The scan is started here because refreshPlaylistView may have run before the
			// binding, when startPlaylistCacheTask does nothing without the service.
			startPlaylistCacheTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Covers an unexpected disconnect; onStop clears cacheServiceBound as well after
			// unbinding.
			cacheServiceBound = false;
			cacheServiceListener = null;
		}
	};

	/**
	 * The blinker's runnable shows the time when blinkVisible is true and hides it when false,
	 * then inverts the flag, so two ticks make one blink; nothing happens before the time view is
	 * found.
	 */
	public Audio113953() {
		blinker = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (blinkVisible)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	@Override
	protected final boolean isHelperEnabled() {
		return adsHelper.isEnabled(this, "none");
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
	public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Audio113953_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the controls, wires the buttons, restores dialog and refresh state, then obtains
	 * the playlist. An expandable playlist is loaded from the manager's JSON file; a fixed one is
	 * built at once from the resource arrays. If the manager is already loading or expanding, no
	 * request is sent and only the spinner state is set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio113953_activity_title);
		// With NO_ID the inflated controls keep the id from their own layout instead of taking one
		// from the stub; if inflation yields nothing the stub is hidden.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			if (inflated == null)
				controls.setVisibility(View.GONE);
		}
		// The buttons are kept in fields so updatePlayPauseButtons can switch their visibility
		// without looking them up again.
		if (this.playButton == null)
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells the RecyclerView that adapter changes do not change its own size, so
		// notifyDataSetChanged does not resize it.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		boolean trackInfoPending;
		// trackInfoPending becomes true when the info dialog was showing or a fetch was in
		// progress; either case lowers the load's max age to 0 below.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// Each key read here has a matching put in onSaveInstanceState; a renamed key there
			// silently loses the value here.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null)
				trackInfoPending = true;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Going through setTrackTitle also sets statusText, which updatePlayerControls later
			// compares against the no-track text.
			if (this.statusText != null)
				setTrackTitle(this.statusText);
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent callingIntent = this.getIntent();
		if (callingIntent != null) {
			this.autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
			callingIntent.getBooleanExtra("fromNotification", false);
		}
		this.startPlaybackPending = false;

		// When the manager is idle this screen starts its own load or builds the playlist; when it
		// is busy the result arrives later as a manager broadcast.
		if (!Audio113953_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio113953_track_types, R.array.Audio113953_track_files);
			if (this.playlistExpandable) {
				this.refreshActionPending = true;
				// One day normally, 0 when track info was showing or pending; sent as the
				// MAX_AGE_MILLISECS extra of the LOAD intent.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (this.showingTrackInfo || trackInfoPending)
					maxAge = 0;
				this.loadPlaylist(maxAge);
			} else {
				// The fixed playlist comes from four parallel arrays of files, titles,
				// descriptions and types; shuffle and repeat come from preferences, and the id is
				// the class name, as in requestPlaylistExpand.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Audio113953/playlist_254216_214224_113953";
				pe = pe.addTracks(this, R.array.Audio113953_track_files, R.array.Audio113953_track_titles, R.array.Audio113953_track_descriptions, R.array.Audio113953_track_types);
				pe.loadMode = Playlist.LoadMode.AUTOMATIC;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = getRepeatMode();
				pe.id = getClass().getName();
				this.currentPlaylist = pe.build();
				refreshPlaylistView();
			}
		} else {
			// Without saved state both flags are recomputed from the arrays; after recreation the
			// restored values are kept.
			if (savedInstanceState == null)
				this.refreshActionPending = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio113953_track_types, R.array.Audio113953_track_files);
			// An expansion already running shows the spinner now; its end arrives as
			// PLAYLIST_EXPANDED or an ERROR broadcast.
			if (Audio113953_PlaylistManager.isExpanding(this))
				this.expandRefreshAction();
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			this.initialRotation = display.getRotation();
		// -1 tells applyThemeColors to take the primary color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * themeColor -1 means take the primary color from the toolbar theme's text color; any other
	 * value is used as given. Secondary is then derived from primary, and each control is tinted
	 * with SRC_IN so only its drawn shape takes the color; missing views are skipped.
	 */
	private void applyThemeColors(int themeColor) {
		if (themeColor == -1) {
			int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0)
				this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
		} else {
			this.primaryColor = themeColor;
		}
		this.secondaryColor = this.primaryColor;
		final int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarStyle != 0) {
			Context color = ThemeUtils.getThemedContext(this, toolbarStyle);
			this.secondaryColor = ThemeUtils.getInactiveColor(color, this.primaryColor);
		}
		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(this.primaryColor);
		final TextView currentTime = (TextView) this.findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(this.primaryColor);
		final ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		final ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		final TextView totalTime = (TextView) this.findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(this.primaryColor);
	}

	/**
	 * backgroundColor -1 leaves the controls background as it is; themeColor keeps the same -1
	 * meaning in applyThemeColors.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int themeColor) {
		if (backgroundColor != -1) {
			this.controlsBackgroundColor = backgroundColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(this.controlsBackgroundColor);
		}
		applyThemeColors(themeColor);
	}

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventCategory() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds both services, registers the three receivers, then redraws the controls. The receivers
	 * are created only while null, and onStop sets them back to null, so each start registers a
	 * fresh set.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// The bind is sent at most once until onStop resets the flags, even while its connection
		// has not arrived yet.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		// Registered with the local broadcast manager, so only broadcasts sent through it inside
		// this app reach these receivers.
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
				broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113953.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113953.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113953.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
				broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
		}
		// Redraws from whatever audioService holds now; onServiceConnected redraws again once the
		// binding completes.
		updatePlayerControls();
	}

	/**
	 * On return from stopped, an expandable playlist is refreshed: status EXPANDED runs a new
	 * expansion and status SAVED reloads the file with a one-day max age; other statuses change
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio113953_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				requestPlaylistExpand();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
	 * Saves list position and playback state to the activity's preferences on every pause, so
	 * refreshPlaylistView can scroll back later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		this.configRetained = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Releases everything onStart took. For an expandable playlist a save is requested unless the
	 * manager is already saving or expanding.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio113953_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		// The scan checks isCancelled before each item, so it ends at the next item after this,
		// and its result is then not applied.
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// The binding is released, established or still pending. The flags are reset so that onStart
		// binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// The cache binding is released on every stop because onStart binds it on every start.
		unbindService(cacheConnection);
		cacheServiceBound = false;
		if (this.audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Dropping the cached views makes the next lookup find them again; updatePlayerControls
		// looks up seekBar on each call.
		this.trackTitleView = null;
		this.seekBar = null;
		// Hides the refresh spinner and clears startProgressWhenReady.
		collapseRefreshAction();
	}

	/**
	 * Cancels a running metadata fetch and drops the pending item and service reference before the
	 * superclass runs; stopping the blinker keeps its runnable from touching the views afterwards.
	 */
	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (this.blinker != null) {
			this.blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate restores. The scroll offset is written only while the info
	 * dialog is showing; onCreate reads it with a default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.refreshActionPending);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Publishes a playlist built without tracks, carrying path, load mode, modes and id, and sends
	 * the resource ids of the four track arrays with the file name. SAVE_AFTER_EXPANDING asks the
	 * manager to write the result; PlaylistManagerReceiver handles the PLAYLIST_EXPANDED or ERROR
	 * answer.
	 */
	private void requestPlaylistExpand() {
		final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113953.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio113953_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Audio113953/playlist_254216_214224_113953";
		pe.loadMode = Playlist.LoadMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.id = getClass().getName();
		// The playlist goes through the manager's static setCurrentPlaylist, not through the
		// intent extras.
		Audio113953_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113953_track_files);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113953_track_titles);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113953_track_descriptions);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113953_track_types);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113953_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		this.expandRefreshAction();
	}

	/**
	 * Installs or updates the adapter, restarts the cache scan, scrolls to the saved index, then
	 * serves a pending auto-play or start request if the service is bound. Returns at once without
	 * a RecyclerView.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null)
			return;
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio113953));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(this.currentPlaylist);
		}
		startPlaylistCacheTask();
		final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to 0, the top of the list, when savePlaybackState has not run yet.
			final int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(listIndex);
		}
		// Without the service, a pending auto-play index and startPlaybackPending both stay set
		// for onServiceConnected.
		if (this.currentPlaylist != null && this.audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean equal = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
				// Auto-play happens only while the service is stopped, or while it is paused on
				// a different playlist. The request is dropped in either case.
				boolean valid = this.audioService.isStopped() || (this.audioService.isPaused() && !equal);
				if (valid) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!this.startPlaybackPending)
					return;
				boolean equal = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
				boolean valid = this.audioService.isStopped() || (this.audioService.isPaused() && !equal);
				if (valid)
					playTrack(0);
			}
			this.startPlaybackPending = false;
		}
	}

	/**
	 * Negative indexes are ignored; a valid one is played and an analytics play event is recorded.
	 */
	@Override
	public final void onTrackClicked(int index) {
		if (index < 0)
			return;
		playTrack(index);
		getEventCategory();
		getString(R.string.Audio113953_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio113953");
	}

	/**
	 * Marks index as current in the activity's playlist even when nothing else happens. When the
	 * adapter has an item there and the service is bound, the playlist goes to the service and a
	 * play intent with the index starts it.
	 */
	private void playTrack(int index) {
		if (this.currentPlaylist != null) {
			this.currentPlaylist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		final AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;
		if (selectedItem != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.currentPlaylist);
				this.audioService.startPosition = 0;
				this.audioService.setAutoResume(false);
				final Intent startService = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				startService.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
				this.startService(startService);
				// Clearing trackTitleView makes updatePlayerControls replace the title with the
				// service's now-playing text.
				this.trackTitleView = null;
				// If the binding was lost, the same play intent is used to bind again and the
				// connection callback redraws the controls.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(startService, playerConnection, BIND_AUTO_CREATE);
				} else {
					updatePlayerControls();
				}
			}
		}
	}

	/**
	 * Holds the shuffle and repeat modes, apart from the activity's own getPreferences file that
	 * holds list position and playback state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the activity's playlist, the button and the preferences in
	 * that order; a null or empty toastMsg shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
		if (this.audioService != null)
			this.audioService.setRepeatMode(repeatMode);
		if (this.currentPlaylist != null) {
			this.currentPlaylist.repeatMode = repeatMode;
		}
		this.updateRepeatButton(repeatMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * Choosing SHUFFLE reshuffles the activity's playlist every time. The service's playlist is
	 * reshuffled only when currentPlaylist is null or hasSameOrder returns false; its mode is set
	 * in either case. Button, preference and toast then follow as in setRepeatMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
		if (this.currentPlaylist != null) {
			this.currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				this.currentPlaylist.shuffle();
		}
		Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle = this.currentPlaylist == null || !servicePlaylist.hasSameOrder(this.currentPlaylist);
				if (shuffle)
					servicePlaylist.shuffle();
			}
		}
		this.updateShuffleButton(shuffleMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * Reads REPEAT_MODE with OFF as default, so a value always comes back while prefs exist; the
	 * playlist and service fallbacks are used only if getPrefs returns null. A stored name that is
	 * no RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.currentPlaylist != null) {
				repeatMode = this.currentPlaylist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.currentPlaylist != null) {
				shuffleMode = this.currentPlaylist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * findFirstCompletelyVisibleItemPosition gives NO_POSITION when no row is fully visible, for
	 * example on an empty list; 0 is stored then.
	 */
	private void savePlaybackState() {
		if (this.layoutManager == null)
			return;
		int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION)
			listIndex = 0;
		final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", listIndex);
				if (this.currentPlaylist != null) {
					// State name and current index are written only when a playlist exists;
					// listIndex is written in any case.
					prefsEditor.putString("playerState", this.currentPlaylist.playbackState.name());
					prefsEditor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Removes share or refresh when disabled and keeps refreshMenuItem for later expand and
	 * collapse; if an expansion asked for the spinner before the menu existed, it is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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
		// refreshMenuItem is set only here; while it is null, expandRefreshAction defers the
		// spinner through startProgressWhenReady.
		if (this.refreshActionPending) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
				expandRefreshAction();
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu items that match the saved modes each time the menu opens; any repeat
	 * mode besides ONE_TRACK and ALL_TRACKS checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				final MenuItem shuffleSelectedItem = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleSelectedItem != null)
					shuffleSelectedItem.setChecked(true);
			}
		}
		final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int menuItemId;
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}
				final MenuItem selectedItem = repeatMenu.findItem(menuItemId);
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * succeeded false passes the item on to the superclass, for unknown ids and for the repeat
	 * items when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean succeeded = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Saves the scroll position first, then starts an expansion whose PLAYLIST_EXPANDED
			// broadcast replaces the playlist.
			case R.id.refresh:
				this.savePlaybackState();
				requestPlaylistExpand();
				getEventCategory();
				getString(R.string.Audio113953_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio113953");
				Analytics.trackEvent("Audio", "Refresh", null);
				break;
			case R.id.repeat_mode_all:
				if (this.currentPlaylist != null)
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					succeeded = false;
				break;
			case R.id.repeat_mode_off:
				if (this.currentPlaylist != null)
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					succeeded = false;
				break;
			case R.id.repeat_mode_single:
				if (this.currentPlaylist != null)
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					succeeded = false;
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				succeeded = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				succeeded = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
			case R.id.share:
				// The service's text wins unless it is the no-track string, and a remote item adds
				// its uri; otherwise the activity's current item is used; otherwise a TrackLabels
				// label. Example: now-playing text "A" on a remote item gives listening_to
				// formatted with "A", then a space and the uri.
				String text = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					final String audioServiceTitle = this.audioService.getNowPlayingText();
					if (audioServiceTitle != null && audioServiceTitle.length() > 0) {
						if (!audioServiceTitle.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, audioServiceTitle);
						}
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (text.length() > 0)
								text += " ";
							text += currentItem.uri;
						}
					}
				} else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
					text = buildShareText(this.currentPlaylist.getCurrentItem());
				}
				if (text.length() == 0)
					text = getString(R.string.listening_to, TrackLabels.getLabel(this, this.currentSourceIndex));
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				break;
			default:
				succeeded = false;
		}
		return succeeded || super.onOptionsItemSelected(item);
	}

	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask() {
		// Without the cache service nothing starts; cacheConnection calls this again once bound.
		if (this.audioCacheService != null) {
			if (this.cacheTask != null)
				this.cacheTask.cancel(true);
			this.cacheTask = new CacheRefreshTask();
			// The task reads the activity's fields directly from its background thread.
			this.cacheTask.activity = this;
			this.cacheTask.execute();
		}
	}

	/**
	 * True only while the service is bound and holds a playlist that isSameAs currentPlaylist;
	 * prev and next, the seek bar, the play and pause buttons and every audio service broadcast
	 * depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Group ids choose the action and item ids carry the track index, which onContextItemSelected
	 * reads back. An invalid index adds nothing; a null track gets the generic header and no info
	 * entry. The ringtone entry also needs a phone radio; the cache entries come from
	 * PlaylistAdapter.addCacheMenuItems.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (this.currentPlaylist == null || !this.currentPlaylist.isValidIndex(index))
			return;
		AudioItem selectedTrack = this.currentPlaylist.getItem(index);
		if (selectedTrack != null) {
			menu.setHeaderTitle(selectedTrack.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (this.ringtoneEnabled) {
			if (isPhoneCapable())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (this.notificationEnabled)
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		if (this.alarmEnabled)
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		PlaylistAdapter.addCacheMenuItems(menu, index, selectedTrack, this.audioCacheService, this.audioService, isPlayingPlaylist() && this.currentPlaylist.isCurrentIndex(index));
		if (this.shareEnabled)
			menu.add(4, index, 0, R.string.audio_context_menu_share);
	}

	/**
	 * The item id is the track index and the group id the action. Example: group 16 with item 3
	 * pauses only when track 3 is current in the playlist the service plays. An id of -1 or an
	 * unknown group falls through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean succeeded = false;
		final int index = item.getItemId();
		if (index != -1) {
			succeeded = true;
			switch (item.getGroupId()) {
				case 14:
					// Start playback
					playTrack(index);
					getEventCategory();
					getString(R.string.Audio113953_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio113953");
					break;
				case 15:
					// Start playback
					playTrack(index);
					getEventCategory();
					getString(R.string.Audio113953_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio113953");
					break;
				case 16:
					// Pause the track if it belongs to the playing playlist
					if (this.audioService != null && this.currentPlaylist != null) {
						if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist())) {
							if (this.currentPlaylist.isCurrentIndex(index)) {
								this.audioService.startPosition = 0;
								this.audioService.setAutoResume(false);
								final Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
								startService(serviceIntent);
							}
						}
					}
					break;
				case 17:
					// Stop the track if it belongs to the playing playlist
					if (this.audioService != null && this.currentPlaylist != null) {
						if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist())) {
							if (this.currentPlaylist.isCurrentIndex(index)) {
								this.audioService.startPosition = 0;
								this.audioService.setAutoResume(false);
								final Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
								startService(serviceIntent);
							}
						}
					}
					break;
				case 18:
					// Restart playback from beginning of selected track.
					if (this.audioService != null && this.currentPlaylist != null) {
						// For the current track of the playing playlist the service seeks to 0 and
						// the stored progress is reset; for any other track only the cache
						// service's stored progress is reset, which needs the binding. The list
						// redraws only if one of them ran.
						boolean restarted = false;
						if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(index)) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								final String track = this.currentPlaylist.getUri(index);
								this.audioCacheService.setProgress(track, 0);
							}
							restarted = true;
						} else if (this.audioCacheService != null) {
							final String track = this.currentPlaylist.getUri(index);
							this.audioCacheService.setProgress(track, 0);
							restarted = true;
						}
						if (restarted) {
							final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Sound groups 1 to 3 need write-settings access first; with it the storage step
				// follows at once, without it the settings prompt runs and onActivityResult
				// resumes the request.
				case 1:
					if (this.ringtoneEnabled) {
						if (canWriteSettings()) {
							this.requestStoragePermission(1, index);
							break;
						}
						this.requestSettingsPermission(1, index);
					}
					break;
				case 2:
					if (this.notificationEnabled) {
						if (canWriteSettings()) {
							this.requestStoragePermission(2, index);
							break;
						}
						this.requestSettingsPermission(2, index);
					}
					break;
				case 3:
					if (this.alarmEnabled) {
						if (canWriteSettings()) {
							this.requestStoragePermission(3, index);
							break;
						}
						this.requestSettingsPermission(3, index);
					}
					break;
				case 4:
					if (this.shareEnabled) {
						Intent shareIntent = null;
						if (this.currentPlaylist != null) {
							AudioItem audioItem = this.currentPlaylist.getItem(index);
							if (audioItem != null) {
								String text = buildShareText(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, TrackLabels.getLabel(this, this.currentSourceIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				// Dialog 3's onPrepareDialog reads pendingTrackInfoItem to choose and start the
				// fetch.
				case 6:
					if (this.currentPlaylist != null) {
						AudioItem trackItem = this.currentPlaylist.getItem(index);
						if (trackItem != null) {
							trackItem.type.isLiveStream();
							this.pendingTrackInfoItem = trackItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					// Download the track and play it when ready
					if (this.currentPlaylist != null) {
						AudioItem audioItem = this.currentPlaylist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								int playRequestCode = RequestCodes.next();
								Playlist currentPlaylist = this.currentPlaylist;
								String title = audioItem.title;
								// The play intent carries index, player type, playlist id, manager
								// prefix, title and a reload PendingIntent; it is wrapped in
								// autoplayIntent and handed to the download.
								final Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null)
									playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
								playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio113953_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
									playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
								final Intent reloadIntent = Audio113953_PlaylistManager.createLoadIntent(this, "Audio113953_playlist.json");
								// Each PendingIntent gets its own request code from
								// RequestCodes.next(). With FLAG_IMMUTABLE alone, getService hands back an
								// existing PendingIntent whose intent differs only in extras. That
								// would keep an earlier request's track index and title.
								final PendingIntent reloadPlaylist = PendingIntent.getService(this, RequestCodes.next(), reloadIntent, PendingIntent.FLAG_IMMUTABLE);
								playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", reloadPlaylist);
								final PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
								if (autoplayIntent != null) {
									// Without the binding, a DOWNLOAD intent with the same uri,
									// autoplay flag and autoplayIntent is started on the cache
									// service instead.
									if (this.audioCacheService != null) {
										this.audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
									} else {
										final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
										intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", autoplayIntent);
										this.startService(intent);
									}
									getEventCategory();
									getString(R.string.Audio113953_activity_title);
									Analytics.trackEvent("Audio", "Play", "Audio113953");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				case 12:
					// Download the track to the cache
					if (this.currentPlaylist != null) {
						AudioItem audioItem = this.currentPlaylist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (this.audioCacheService != null) {
									this.audioCacheService.download(audioItem.uri, false);
								} else {
									final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
									this.startService(intent);
								}
							}
						}
					}
					break;
				case 13:
					// Cancel the track's download
					if (this.currentPlaylist != null && this.audioCacheService != null) {
						// Cancelling requires a bound cache service. Deleting, below, falls back to
						// a DELETE intent.
						AudioItem audioItem = this.currentPlaylist.getItem(index);
						if (audioItem != null)
							this.audioCacheService.cancelDownload(audioItem.uri);
					}
					break;
				case 19:
					if (this.currentPlaylist != null) {
						AudioItem audioItem = this.currentPlaylist.getItem(index);
						if (audioItem != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
								this.startService(intent);
							}
						}
					}
					break;
				default:
					succeeded = false;
					break;
			}
		}
		return succeeded || super.onContextItemSelected(item);
	}

	/**
	 * Stores code and index, then acts at once if storage permission is held, otherwise asks the
	 * system, first through a rationale dialog when the platform wants one. The request code
	 * equals the sound type, which onRequestPermissionsResult maps back.
	 */
	private void requestStoragePermission(int code, int index) {
		this.pendingPermissionCode = code;
		this.pendingPermissionItem = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener yesNo = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// User's answer
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Yes, show the system prompt
								ActivityCompat.requestPermissions(Audio113953.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							case DialogInterface.BUTTON_NEUTRAL:
							default:
								pendingPermissionCode = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingPermissionItem = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), yesNo, cancelListener);
			} else {
				// The request code is the sound type, so the answer lands in the matching case of
				// onRequestPermissionsResult.
				final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				// No explanation needed, request the permission.
				ActivityCompat.requestPermissions(this, permissions,
						code);
			}
		} else {
			// Permission already granted
			switch (code) {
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
			pendingPermissionCode = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or
	 * outside touch goes to cancelListener.
	 */
	private void showPermissionDialog(String prompt, DialogInterface.OnClickListener yesNo, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		final AlertDialog dlg = dialogBuilder
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, yesNo)
				.setNegativeButton(android.R.string.cancel, yesNo)
				.setOnCancelListener(cancelListener)
				.create();
		dlg.show();
	}

	/**
	 * Codes 1 to 3 are sound types and act only on a granted first result; the pending fields are
	 * reset afterwards for every code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		this.pendingPermissionCode = -1;
		this.pendingPermissionItem = -1;
	}


	/**
	 * The positive button opens the system write-settings screen for this package with request
	 * code 50; every other answer clears the pending fields.
	 */
	private void requestSettingsPermission(final int code, final int index) {
		this.pendingPermissionCode = code;
		this.pendingPermissionItem = index;
		DialogInterface.OnClickListener yesNo = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// User's answer
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Yes, show the system settings screen
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					case DialogInterface.BUTTON_NEUTRAL:
					default:
						pendingPermissionCode = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingPermissionItem = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), yesNo, cancelListener);
	}


	/**
	 * Below Android 6.0 the permission is granted at install time, so the check is skipped.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		return Settings.System.canWrite(this);
	}

	// Fills in the track info fields and shows the track info dialog
	void showTrackInfo(final AudioItem audioTrack, final ShoutcastMetadata trackInfo) {
		// Clears the task and pending item at once, then on the handler's thread fills the dialog
		// fields and shows dialog 2. Artist, album and year are always blank here, so
		// onPrepareDialog hides those sections.
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Without metadata, show only the title and description
					if (trackInfo == null || trackInfo == ShoutcastMetadata.empty()) {
						trackInfoTitle = audioTrack.title;
						trackInfoShoutcast = "";
					} else {
						// Example: title "A" with song title "B" gives "A", two line separators,
						// then "B"; an empty song title leaves just "A".
						String nl = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioTrack.title + nl + nl + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = audioTrack.title;
						}
						// A status of 0 reads as offline and any other value as online.
						trackInfoShoutcast =
								getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
										+ nl +
										getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl +
										getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl +
										getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl +
										getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioTrack.description;
					// Display dialog
					trackInfoScrollY = 0;
					// The scroll offset was reset above for new content; onPrepareDialog scrolls
					// to trackInfoScrollY after filling the view.
					showingTrackInfo = true;
					showDialog(2);
					// The analytics label records whether the uri differs from lastBadHtml.
					boolean goodHtmlChanged = isHtmlChanged(audioTrack.uri);
					if (goodHtmlChanged) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * True when the uri is non-null and differs from lastBadHtml, so a null lastBadHtml lets every
	 * non-null uri through and a null uri always gives false.
	 */
	private boolean isHtmlChanged(String currentHtml) {
		if (currentHtml != null && !currentHtml.equals(this.lastBadHtml))
			return true;
		return false;
	}

	/**
	 * Id 2 is the info dialog; its view is kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState, and both OK and cancel clear showingTrackInfo. Id 3 is an indeterminate
	 * progress dialog whose cancel stops a running fetch and removes it.
	 */
	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				// Display dialog showing message about how we are retrieving metadata for
				// the selected track then call the AsyncTask to download and parse metadata
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							// Cancel the running task and dismiss the dialog.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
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
	 * Runs before each show, including after recreation. For id 2 it fills each section and hides
	 * header, divider and text of every empty one; for id 3 it starts the fetch that fits
	 * pendingTrackInfoItem.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Update dialog contents with the current track info, also after the screen orientation changes
				if (!this.showingTrackInfo || this.trackInfoView == null)
					return;
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					} else {
						titleText.setText(trackInfoTitle);
					}
				}
				View artistHeader = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeader != null)
						artistHeader.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				} else {
					if (artistHeader != null)
						artistHeader.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				View albumHeader = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeader != null)
						albumHeader.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				} else {
					if (albumHeader != null)
						albumHeader.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				View yearHeader = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeader != null)
						yearHeader.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				} else {
					if (yearHeader != null)
						yearHeader.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				View metadataHeader = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View metadataLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView metadataText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (metadataHeader != null)
						metadataHeader.setVisibility(View.GONE);
					if (metadataLine != null)
						metadataLine.setVisibility(View.GONE);
					if (metadataText != null)
						metadataText.setVisibility(View.GONE);
				} else {
					if (metadataHeader != null)
						metadataHeader.setVisibility(View.VISIBLE);
					if (metadataLine != null)
						metadataLine.setVisibility(View.VISIBLE);
					if (metadataText != null) {
						metadataText.setText(trackInfoShoutcast);
						metadataText.setVisibility(View.VISIBLE);
					}
				}
				View descriptionHeader = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeader != null)
						descriptionHeader.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				} else {
					if (descriptionHeader != null)
						descriptionHeader.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// post delays the scroll until the filled text has been laid out, so
							// the restored offset can be reached.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				break;
			case 3:
				// Start fetching the track info for the selected item
				if (this.pendingTrackInfoItem != null) {
					final AudioItem audioTrack = this.pendingTrackInfoItem;
					if (audioTrack != null) {
						// Live streams fetch stream metadata unless the uri equals lastBadHtml,
						// which gives empty metadata at once; other tracks use AssetInfoTask for
						// assets and RemoteInfoTask otherwise.
						if (audioTrack.type.isLiveStream()) {
							final boolean goodHtmlChanged = isHtmlChanged(audioTrack.uri);
							if (goodHtmlChanged) {
								this.pendingTrackInfoItem = audioTrack;
								final TrackInfoLoader.ResultListener callback = new Audio113953TrackDownloadListener(this, audioTrack);
								final MetadataFetchTask task = new MetadataFetchTask(callback);
								this.trackInfoTask = task;
								task.execute(new String[]{audioTrack.uri});
							} else {
								showTrackInfo(audioTrack, ShoutcastMetadata.empty());
							}
						} else {
							this.pendingTrackInfoItem = audioTrack;
							final MetadataCallback callback = new Audio113953TrackInfoCallback(this, audioTrack);
							if (audioTrack.isAsset()) {
								AssetInfoTask task = new AssetInfoTask(callback);
								this.trackInfoTask = task;
								try {
									// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"
									// from the assets; a null or empty folder leaves the uri as it
									// is.
									String fileName = audioTrack.uri;
									String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
									if (folder != null && !"".equals(folder))
										fileName = folder + "/" + fileName;
									AssetFileDescriptor assetFile = getAssets().openFd(fileName);
									task.execute(new AssetFileDescriptor[]{assetFile});
								} catch (IOException e) {
									e.printStackTrace();
									this.trackInfoTask = null;
									this.pendingTrackInfoItem = null;
									if (this.handler != null) {
										this.handler.post(new Audio113953TrackInfoErrorTask(this, audioTrack));
									}
								}
							} else {
								RemoteInfoTask task = new RemoteInfoTask(callback);
								this.trackInfoTask = task;
								task.execute(new String[]{audioTrack.uri});
							}
						}
					}
				} else {
					// With no pending item the failure task is posted and an error event is
					// recorded.
					if (this.handler != null) {
						this.handler.post(new Audio113953TrackInfoFailedTask(this));
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	/**
	 * Code 50 is the write-settings screen; resultCode is not read, canWriteSettings decides
	 * instead.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				// Check if the Can Write Settings permission was granted
				if (canWriteSettings()) {
					// The request resumes only if both pending fields are still set; otherwise
					// nothing more happens.
					if (this.pendingPermissionCode != -1 && this.pendingPermissionItem != -1)
						requestStoragePermission(this.pendingPermissionCode, this.pendingPermissionItem);
				} else {
					this.pendingPermissionCode = -1;
					this.pendingPermissionItem = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE returns false.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			return false;
		return true;
	}

	/**
	 * Checks external storage, playlist, index and live stream in that order, each failure giving
	 * its own toast, then sends item, folder and type to SetRingtoneService; a ringtone is also
	 * refused on a device with no phone radio.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// External storage is available
			if (this.currentPlaylist != null) {
				AudioItem audioItem = null;
				if (this.currentPlaylist.isValidIndex(index)) {
					audioItem = this.currentPlaylist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// External storage is not available
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return this.getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return this.getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return this.getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Puts the title first with whichever of artist, album and year exist in parentheses, appends
	 * the uri for remote items, uses the uri when there is no title, then wraps the result in
	 * listening_to. Example: title "T", album "Al", year "Y" and no artist give "T (Al, Y)".
	 */
	private String buildShareText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			final String itemTitle = audioItem.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				final String itemArtist = audioItem.artist;
				final String itemAlbum = audioItem.album;
				final String itemYear = audioItem.year;
				final boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
				final boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
				final boolean hasYear = (itemYear != null && itemYear.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					text = itemTitle;
					text += " (";
					if (hasArtist) {
						text += itemArtist;
						if (hasAlbum) {
							text += ", " + itemAlbum;
							if (hasYear)
								text += ", " + itemYear;
						} else if (hasYear) {
							text += ", " + itemYear;
						}
					} else if (hasAlbum) {
						text += itemAlbum;
						if (hasYear)
							text += ", " + itemYear;
					} else if (hasYear) {
						text += itemYear;
					}
					text += ")";
				} else {
					text = itemTitle;
				}
				// Append the file name, if the item has one
				if (audioItem.isRemote()) {
					if (text.length() > 0)
						text += " ";
					text += audioItem.uri;
				}
			} else {
				final String itemFileName = audioItem.uri;
				if (itemFileName != null && itemFileName.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Handles clicks on the player controls.
	 *
	 * @param v - Reference to View (control) activated.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		int id = v.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				// Play hands the activity's playlist to the service and plays its current index,
				// or 0 without a playlist; nothing is sent while the service is unbound.
				this.audioService.setPlaylist(this.currentPlaylist);
				this.audioService.startPosition = 0;
				final Intent startService = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				startService.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
				startService.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				this.startService(startService);
				getEventCategory();
				getString(R.string.Audio113953_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio113953");
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist it changes the track; otherwise only the local
			// current index moves and the list is redrawn to show it.
			if (this.isPlayingPlaylist()) {
				final Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			} else if (this.currentPlaylist != null) {
				this.currentPlaylist.previous();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (this.isPlayingPlaylist()) {
				final Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			} else if (this.currentPlaylist != null) {
				this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, each with its own toast.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its own
			// toast.
			final Playlist.RepeatMode loopMode = this.getRepeatMode();
			switch (loopMode) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Shows the spinner now if the menu item exists; otherwise onCreateOptionsMenu shows it later
	 * through startProgressWhenReady.
	 */
	private void expandRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * startProgressWhenReady is cleared even when the item is missing, so a deferred spinner is
	 * not shown later.
	 */
	private void collapseRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar on each call and returns without it. Without the service playing this
	 * playlist everything resets to 0:00 and the no-track title; otherwise max, position, times
	 * and title come from the service, a one-second poll starts while playing, and a new seek
	 * listener is set.
	 */
	private void updatePlayerControls() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar == null)
			return;
		// Display progress bar and metainformation about current track
		if (this.audioService == null || !this.isPlayingPlaylist()) {
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			startBlinking();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		} else {
			this.seekBar.setEnabled(true);
			if (this.audioService.hasTrack()) {
				this.seekBar.setMax(this.audioService.getDuration());
				// The title is replaced only when the view was dropped, no status is kept, or the
				// no-track text shows, so an error message set by a broadcast stays.
				if (this.trackTitleView == null || this.statusText == null
						|| this.statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				int curPosition = this.audioService.getCurrentPosition();
				if (curPosition != -1) {
					this.seekBar.setProgress(curPosition);
					setCurrentTimeText(TimeFormatter.format(curPosition));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int totalDuration = this.audioService.getDuration();
				if (totalDuration != -1) {
					setTotalTimeText(TimeFormatter.format(totalDuration));
				} else {
					setTotalTimeText("0:00");
				}
				// The poll reposts itself every second while the service keeps playing.
				if (this.audioService.isPlaying())
					this.seekBar.postDelayed(progressUpdater, 1000);
			} else {
				this.seekBar.setProgress(0);
			}
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user seek; the service moves only while it plays this
					// playlist, but the time text follows the thumb in either case.
					if (!fromUser || audioService == null)
						return;
					if (isPlayingPlaylist())
						audioService.seekTo(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Every 1000 ms copies the service position to the seek bar and time text; a position of -1
	 * shows 0:00 and the seek bar clamps the -1 to its minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null && seekBar != null) {
				int curPosition = audioService.getCurrentPosition();
				if (curPosition != -1) {
					seekBar.setProgress(curPosition);
					setCurrentTimeText(TimeFormatter.format(curPosition));
				} else {
					seekBar.setProgress(curPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Asks the manager to load Audio113953_playlist.json with maxAgeMilliSecs as
	 * MAX_AGE_MILLISECS; the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
	 * latter starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113953.PlaylistManager.action.LOAD", null, this, Audio113953_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113953_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * currentPlaylist is published through the manager's static setter before the SAVE intent goes
	 * out.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113953.PlaylistManager.action.SAVE", null, this, Audio113953_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113953_playlist.json");
		Audio113953_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
		startService(intent);
	}

	/**
	 * At most one of play and pause is visible; pause shows only when isPlaying is true and the
	 * service plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && this.isPlayingPlaylist();
		if (this.playButton == null)
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		if (this.playButton != null) {
			if (isPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (this.pauseButton != null) {
			if (isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE changes only the tint and keeps the drawable already set; the other cases reset the
	 * drawable and use the secondary tint.
	 */
	private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: // Shuffle OFF
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE: // Shuffle ON
					shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon in the primary tint; in ALL_TRACKS the second
	 * setColorFilter replaces the first, so primaryColor applies.
	 */
	private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
		final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF: // Loop OFF
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK: // Repeat Current Song
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS: // Repeat All Songs
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Displays a toast message to the user based on the specified string.
	 * Nothing is shown if 'toastMessage' is empty or null.
	 *
	 * @param toastMessage - The message to display in the toast.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			// One Toast is reused, so a new message replaces the text of the one showing instead
			// of stacking another.
			if (this.statusToast == null)
				this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.statusToast != null) {
				this.statusToast.setText(toastMessage);
				this.statusToast.show();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null)
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		if (this.totalTimeView != null)
			this.totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null)
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		if (this.currentTimeView != null)
			this.currentTimeView.setText(text);
	}

	/**
	 * statusText changes even when the view is missing, so it is still saved and compared with the
	 * no-track text.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null)
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		if (this.trackTitleView != null)
			this.trackTitleView.setText(text);
	}

	/**
	 * Stops the blinker and leaves the current time visible; called on Preparing, Stopped, Playing
	 * and whenever the controls show no track.
	 */
	private void startBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Carries the service's current track and state over to the given playlist
	private void syncServicePlaylist(Playlist playlist) {
		// Without the service or playlist nothing happens. If matches rejects currentPlaylist and
		// the service's playlist is not the same as the given one, it returns. Otherwise, after a
		// mismatch, the current index is taken from the service, looked up by item then by uri
		// when stale. Example: the service's item sits at index 2 of the new list, so indexOf
		// gives 2. The service's state is copied and the playlist handed over.
		if (this.audioService != null && playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(this.currentPlaylist)) {
					if (!servicePlaylist.isSameAs(playlist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem serviceItem = this.audioService.getCurrentItem();
						if (serviceItem != null) {
							index = playlist.indexOf(serviceItem);
							if (index == -1)
								index = playlist.indexOfUri(serviceItem.uri);
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}
				playlist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.startPosition = 0;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * False without the cache service or for a null or empty name; otherwise checks for the file
	 * at the cache path for that uri.
	 */
	private boolean localFileExists(final String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * Runs off the main thread over the playlist, matching cache entries with files on disk and
	 * with what the service plays; onPostExecute redraws the list only when an entry changed and
	 * the task was not cancelled.
	 */
	final class CacheRefreshTask extends AsyncTask {

		/**
		 * Set by startPlaylistCacheTask before execute.
		 */
		Audio113953 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean answer = (Boolean) result;
			if (this.isCancelled())
				return;
			if (answer) {
				if (this.activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;
			if (this.activity.currentPlaylist != null && this.activity.audioCacheService != null) {
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					// When another playlist plays, AudioItem.empty() is used as currentItem, so
					// isSameAs finds no current track in this one.
					final boolean playingPlaylist = this.activity.currentPlaylist.isSameAs(this.activity.audioService.getPlaylist());
					// Currently playing track (if still playing)
					final AudioItem currentItem = playingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					// Go through all items in playlist
					int count = this.activity.currentPlaylist.size();
					for (int index = 0; index < count; index++) {
						if (this.isCancelled())
							break;
						final AudioItem playlistItem = this.activity.currentPlaylist.getItem(index);
						if (playlistItem != null) {
							String itemUrl = playlistItem.uri;
							boolean currentItemSelected = playlistItem.isSameAs(currentItem);
							if (this.activity.audioCacheService.hasEntry(itemUrl)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUrl);
								// A cached entry whose file is gone, or any cached entry while
								// caching is off, is marked not cached; a DOWNLOADED entry becomes
								// cached when its file exists and NONE when it does not.
								if (cacheItem.cached) {
									// Check if the local file still exists
									boolean fileExists = cacheEnabled && this.activity.localFileExists(itemUrl);
									if (!fileExists) {
										this.activity.audioCacheService.setInCache(itemUrl, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Check if the downloaded file still exists
									boolean fileExists = cacheEnabled && this.activity.localFileExists(itemUrl);
									if (fileExists) {
										this.activity.audioCacheService.setInCache(itemUrl, true);
									} else {
										this.activity.audioCacheService.setState(itemUrl, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED entries start downloading when auto-download is on and
								// the track is downloadable and not live; PLAYING or STREAMING
								// entries that are not the current track become STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) { // Queued item
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
										this.activity.audioCacheService.download(playlistItem.uri, false);
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) { // Playing or streaming item that is not a current item is set to STOPPED
									if (!playingPlaylist || !currentItemSelected) {
										this.activity.audioCacheService.setState(itemUrl, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, unchanged while stopped.
							if (playingPlaylist && currentItemSelected) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setState(itemUrl, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.audioCacheService.setState(itemUrl, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setState(itemUrl, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without the player only the local files are checked
					int count = this.activity.currentPlaylist.size();
					// Same file checks as the branch above, without touching play states.
					for (int index = 0; index < count; index++) {
						if (this.isCancelled())
							break;
						final AudioItem playlistItem = this.activity.currentPlaylist.getItem(index);
						if (playlistItem != null) {
							String itemUrl = playlistItem.uri;
							if (this.activity.audioCacheService.hasEntry(itemUrl)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUrl);
								if (cacheItem.cached) {
									boolean fileExists = cacheEnabled && this.activity.localFileExists(itemUrl);
									if (!fileExists) {
										this.activity.audioCacheService.setInCache(itemUrl, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = cacheEnabled && this.activity.localFileExists(itemUrl);
									if (fileExists) {
										this.activity.audioCacheService.setInCache(itemUrl, true);
									} else {
										this.activity.audioCacheService.setState(itemUrl, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			} else if (this.activity.currentPlaylist != null) {
				AudioCacheService service = this.activity.audioCacheService;
			}
			// The Boolean tells onPostExecute whether any entry changed.
			return new Boolean(modified);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED replace currentPlaylist with the manager's playlist, apply the saved
	 * modes, sync the service and redraw; NOT_LOADED starts an expansion; an expansion error hides
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio113953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before currentPlaylist is replaced: true when the service has no
				// playlist or holds the one being replaced, in which case it is given the new one
				// below.
				final boolean serviceHasPlaylist = Audio113953.this.audioService != null && (Audio113953.this.audioService.getPlaylist() == null || Audio113953.this.audioService.getPlaylist().isSameAs(Audio113953.this.currentPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode itemOrder = getShuffleMode();
				Playlist newPlaylist = Audio113953_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio113953.this.currentPlaylist = newPlaylist;
					Audio113953.this.currentPlaylist.repeatMode = repeatMode;
					Audio113953.this.currentPlaylist.shuffleMode = itemOrder;
					// Update service
					syncServicePlaylist(Audio113953.this.currentPlaylist);
					refreshPlaylistView();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					// Only a loaded playlist is saved here; an expansion already asked the manager
					// to save through SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (serviceHasPlaylist) {
						Audio113953.this.audioService.setPlaylist(Audio113953.this.currentPlaylist);
						Audio113953.this.audioService.startPosition = 0;
					}
					updatePlayerControls();
					if (Audio113953.this.audioService != null && Audio113953.this.isPlayingPlaylist()) {
						AudioService.PlaybackState state = Audio113953.this.audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (Audio113953.this.blinker != null)
								Audio113953.this.blinker.start();
						}
					}
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				requestPlaylistExpand();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean serviceHasPlaylist = Audio113953.this.audioService != null && (Audio113953.this.audioService.getPlaylist() == null || Audio113953.this.audioService.getPlaylist().isSameAs(Audio113953.this.currentPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode itemOrder = getShuffleMode();
				Playlist newPlaylist = Audio113953_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio113953.this.currentPlaylist = newPlaylist;
					Audio113953.this.currentPlaylist.repeatMode = repeatMode;
					Audio113953.this.currentPlaylist.shuffleMode = itemOrder;
					// Update service
					syncServicePlaylist(Audio113953.this.currentPlaylist);
					refreshPlaylistView();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					if (serviceHasPlaylist) {
						Audio113953.this.audioService.setPlaylist(Audio113953.this.currentPlaylist);
						Audio113953.this.audioService.startPosition = 0;
					}
				}
				// The spinner hides on PLAYLIST_EXPANDED whether or not a playlist came back.
				collapseRefreshAction();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113953.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only ERROR_EXPANDING changes the screen, by hiding the spinner; the other
					// statuses leave it as is.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							collapseRefreshAction();
					}
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist; then updates the controls
	 * for state, position, now-playing text and errors, and redraws the list after each state
	 * change.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio113953.this.isPlayingPlaylist())
				return;
			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or names no PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Preparing:
						if (Audio113953.this.audioService != null)
							setTrackTitle(Audio113953.this.audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						startBlinking();
						if (Audio113953.this.seekBar != null)
							Audio113953.this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (Audio113953.this.seekBar == null)
							Audio113953.this.seekBar = (SeekBar) Audio113953.this.findViewById(R.id.seekbar);
						if (Audio113953.this.seekBar != null)
							Audio113953.this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startBlinking();
						// On Stopped a real title is blanked, but the no-track text stays.
						if (Audio113953.this.statusText != null && !Audio113953.this.statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						startBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (Audio113953.this.blinker != null)
							Audio113953.this.blinker.start();
						break;
				}
				final RecyclerView.Adapter adapter = Audio113953.this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				// Update progress bar
				if (Audio113953.this.seekBar != null) {
					int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					Audio113953.this.seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update metainformation
				String songName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string; while stopped, a new text blanks a real
				// title instead of showing it, as in the Stopped case.
				if (songName == null || songName.length() == 0) {
					songName = getString(R.string.no_track);
				} else if (Audio113953.this.audioService != null && Audio113953.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (Audio113953.this.statusText != null && !Audio113953.this.statusText.equals(getString(R.string.no_track)))
						songName = "";
				}
				setTrackTitle(songName);
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				// Display the error message reported by the service
				String errorMsg = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
