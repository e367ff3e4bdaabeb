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

public class Audio114169
		extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener,
		ContextMenuHelper.ContextMenuListener,
		ContextMenuHelper.ContextItemCallback {

	private static boolean firstRun = true;

	// for Activity Helper
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Category reported in analytics and the base of getEventName, which lowercases it to build
	 * "audio_event".
	 */
	private static final String EVENT_CATEGORY = "Audio";

	/**
	 * Keys in this activity's own preferences from getPreferences, all written together by
	 * saveListState on every onPause; only KEY_LIST_INDEX is read back in this class, by
	 * refreshPlaylistView to restore the scroll position.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";

	/**
	 * Keys in the named preferences file from getPrefs; each holds the name() of a Playlist enum
	 * constant and is turned back into the constant with valueOf, so renaming a constant makes
	 * values already stored unreadable.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialog API: showDialog creates a dialog through onCreateDialog once per
	 * id and calls onPrepareDialog before every show, and removeDialog discards it so the next
	 * showDialog creates it afresh.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// context menu groups
	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * Group ids of the track context menu; the group selects the action in onContextItemSelected
	 * while the item id carries the track position. The ringtone, notification and alarm values
	 * double as permission request codes, which onRequestPermissionsResult switches on. The groups
	 * from 11 upward are handled here but not added by this class directly.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_STREAM = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESTART = 18;
	private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

	/**
	 * Request code for the system write-settings screen; onActivityResult compares against it to
	 * continue the ringtone permission chain.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	/**
	 * Cache file selected in AudioCacheService as soon as it connects; the index file named next
	 * is merged into it with loadForMerge.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String AUDIO_CACHE_INDEX_FILENAME = "Audio114169_cache.dat";
	/**
	 * Name under which Audio114169_PlaylistManager loads, saves and expands this playlist; the
	 * same name goes into every manager intent and into the load intent of download-and-play.
	 */
	private static final String PLAYLIST_FILENAME = "Audio114169_playlist.json";
	/**
	 * Set as the playlist path, prefixed with "Audio114169/", on each PlaylistExpander built in
	 * onCreate and expandPlaylist.
	 */
	private static final String EXPANDED_PLAYLIST_FILENAME = "playlist_254216_214224_114169";
	/**
	 * Milliseconds between runs of progressUpdater, so the seek bar and current time move once a
	 * second while playing.
	 */
	private static final int UPDATE_INTERVAL = 1000;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed to loadPlaylist as the MAX_AGE_MILLISECS extra.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;

	/**
	 * Background of the music controls, set only when applyColors receives a value other than -1.
	 */
	private int controlsBackgroundColor;
	/**
	 * Text last passed to setTrackTitle, kept even while the title view is missing; it is saved in
	 * the instance state, shown again in onCreate, and compared with the no_track string to decide
	 * whether a new title may replace it.
	 */
	private String statusText;

	/**
	 * Service reference taken from the binder on each connection; onStop does not clear it, and
	 * besides the connection only onDestroy sets it to null, so serviceBound is what tells whether
	 * the binding is live.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheBound;
	/**
	 * Bound cache service, null until its first connection; the download, download-and-play and
	 * delete actions fall back to a startService intent while it is null.
	 */
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate; all three receivers are registered with it, so they receive only
	 * broadcasts sent within this app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * At most one cache scan is kept: startPlaylistCacheTask cancels the previous task before
	 * starting another, and onStop cancels and drops it.
	 */
	private CacheSyncTask syncTask;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info text, captured on save and restored by a posted scrollTo
	 * after the dialog is filled. The string fields below are filled by setTrackInfo, carried
	 * across recreation, and each hides its dialog section when null or empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog is up; when it comes back
	 * non-null from the saved state, onCreate treats the track info as pending, and
	 * onPrepareDialog starts the fetch for it.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running info fetch, if any; cancelling the progress dialog or destroying the activity
	 * cancels it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * A URI equal to this value counts as a known bad info page, so isNewTrackInfoPage returns
	 * false and live streams get only basic info; volatile, so a write from any thread is visible
	 * to the next read.
	 */
	volatile String lastBadTrackInfoHtml;

	/**
	 * True when the resource arrays have to be expanded by Audio114169_PlaylistManager; it makes
	 * onRestart re-sync with the manager and onStop save the playlist, and it is carried across
	 * recreation.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When true, the first track is played once both the service and the playlist are ready;
	 * onServiceConnected and refreshPlaylistView clear it after handling it.
	 */
	private boolean autoScrollPending;

	/**
	 * {@code true} if the containing {@link android.app.Activity} is currently in the process of being re-created to
	 * have its configuration changed and {@code false} otherwise.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	/**
	 * LayoutManager used to display items from {@link #recyclerView}.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action item, null before onCreateOptionsMenu keeps it or after that menu removed it;
	 * showRefreshIcon and hideRefreshIcon test it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress was asked for before the menu existed; onCreateOptionsMenu reads
	 * it and shows the progress then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it from the expandable check
	 * and the saved state carries it across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is open; its OK button and cancel listener clear it, it is
	 * saved across recreation, and it makes onCreate's loadPlaylist call use a zero max age.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's playlist. When the service already holds a playlist that isSameAs this one,
	 * the field is replaced by the service's object, so current index, state and modes changed on
	 * either side are seen by both.
	 */
	private Playlist playlist;

	private TrackInfoLoader trackInfoLoader;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Passed to TrackLabels.getLabel to build a fallback share text when no text could be derived
	 * from a track.
	 */
	int currentTrackIndex = -1;

	/**
	 * Context menu group and track position of a sound-setting action waiting for a permission; -1
	 * in both means nothing is pending. They carry the action through the permission dialogs, the
	 * settings screen and the permission result, and each way that chain ends resets them.
	 */
	private int permissionRequestType = -1;
	private int permissionRequestTrack = -1;

	/**
	 * Reread from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// message toasts when changing shuffle or repeat mode
	private Toast toast = null;

	/**
	 * Tint for active controls and for the inactive shuffle and repeat indicators; these defaults
	 * stay until applyThemeColors derives the tints from the toolbar theme.
	 */
	private int primaryThemeColor = 0xdfffffff;
	private int secondaryThemeColor = 0xdfffffff;

	/**
	 * serviceBound is true between connection and disconnection; bindingStarted marks a
	 * bindService call whose connection has not arrived yet. onStart binds only when both are
	 * false and onStop unbinds when either is true, so a binding is neither made twice nor
	 * released without being made.
	 */
	private boolean serviceBound = false;
	private boolean bindingStarted = false;

	/**
	 * Switches for the context menu entries; each entry is added, and its action carried out, only
	 * while its flag is true. shareMenuEnabled governs the share item of the options menu instead.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Visibility the next blink tick gives to currentTimeView: visible when true, invisible when
	 * false; each tick flips it.
	 */
	private boolean trackTitleVisible = false;

	/**
	 * Created along with the activity on the main thread, so runnables posted to it from
	 * showTrackInfo and the info error paths run on the main thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track position from the AutoPlayTrack intent extra, -1 for none; it is played once both the
	 * playlist and the service are available, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is read as a ServiceBinder and its serviceRef dereferenced once; the
			// checks below still allow the result to be null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Controls are refreshed first, so the seek bar, times and buttons show the service's
			// state before the playlists are reconciled.
			updatePlaybackUi();

			// When the service is paused on this playlist the blink timer is stopped, the same as
			// AudioServiceReceiver does for the Paused state.
			if (audioService != null && isPlaylistInService()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				stopTitleBlink();
			}

			// Reconcile playlists: a non-empty service playlist that isSameAs ours replaces ours
			// here and in the adapter, while a service with no playlist or an empty one is given
			// ours. A different non-empty playlist in the service is left alone, and the activity
			// keeps its own.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// A pending auto-play starts only when it would not cut into other playback: the
				// service is stopped, or paused on another playlist. The request is consumed
				// either way.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoScrollPending = false;
				}
				else if (autoScrollPending) {
					playTrack(0);
					autoScrollPending = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache is selected and its index merged before the scan starts, so the scan reads
			// its entries from that cache.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache(AUDIO_CACHE_FILENAME);
			audioCacheService.loadForMerge(AUDIO_CACHE_INDEX_FILENAME);
			startPlaylistCacheTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// trackInfoLoader is dropped together with the cache binding.
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	// toggles the visibility of the current time
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Skipped until setCurrentTime has found the current time view.
			if (currentTimeView != null) {
				if (trackTitleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				trackTitleVisible = !trackTitleVisible;
			}
		}
	});

	/**
	 * Self-rescheduling poll: each run copies the service position into the seek bar and time
	 * text, and posts itself again on the seek bar after UPDATE_INTERVAL while the service plays.
	 * The chain ends on the first run that finds the service not playing or seekBar null, which
	 * onStop arranges.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 marks an unknown position; the bar still receives it while the text shows
					// "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, UPDATE_INTERVAL);
					}
				}
			}
		}
	};

	/* Functions for Ads */
	@Override
	protected final boolean isHelperEnabled() {
		// Asks the shared static helper whether it is enabled for this activity, passing "none".
		return activityHelper.isEnabled(this, "none");
	}

	// Functions for Main Navigation
	@Override
	public final String[] getActivityClasses() {
		// Class names for the main navigation come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return EVENT_CATEGORY;
	}

	@Override
	protected final boolean isRootActivity() {
		return false;
	}

	/*Audio Functions*/
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio114169_activity_title);
	}

	// set the layout xml for the activity
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched in onCreate, ahead of onStart, which registers all three receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio114169_activity_title);

		// The stub is replaced by the music_controls layout; NO_ID lets the inflated root keep the
		// id from its own layout, and the stub is hidden if nothing was inflated.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);

			View subView = musicControls.inflate();
			if (subView == null)
				musicControls.setVisibility(View.GONE);

		}

		// Play and pause buttons are cached in fields, the same lazy lookup updatePlayPauseButtons
		// uses; every control click comes back to this activity's onClick.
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

		ImageButton previousTrack = (ImageButton) findViewById(R.id.prev);
		if (previousTrack != null) {
			previousTrack.setOnClickListener(this);
		}

		ImageButton nextTrack = (ImageButton) findViewById(R.id.next);
		if (nextTrack != null) {
			nextTrack.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// A standard vertical list; fixed size spares re-measuring the RecyclerView when rows
		// change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// setting this to true lets the calculation assume that no changes in content can change the
		// layout size of the RecyclerView, so it won't need to check each row to see how much space it
		// needs
		recyclerView.setHasFixedSize(true);

		// create a standard vertical layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when the track info dialog was open or its fetch pending before recreation; it
		// switches the loadPlaylist call below to a zero max age.
		boolean showTrackInfoOnCreate = false;

		// Only a recreated activity has saved state; every key read here is the one
		// onSaveInstanceState writes.
		if (savedInstanceState != null) {
			showTrackInfoOnCreate = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfoOnCreate;

			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				showTrackInfoOnCreate = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The previous title is shown at once, before the service connects and
			// updatePlaybackUi can replace it.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Refresh state is restored here because onCreateOptionsMenu, which runs later, uses
			// it to keep the refresh item and resume its progress.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Position to play automatically, -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoScrollPending = false;

		// When the manager is not already loading or expanding this playlist, the track type and
		// file arrays decide whether it needs expanding. An expandable playlist is requested with
		// loadPlaylist and arrives later through PlaylistManagerReceiver; any other is built here
		// directly.
		if (!Audio114169_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable =
					Playlist.isExpandable(
							this, R.array.Audio114169_track_types,
							R.array.Audio114169_track_files);

			if (playlistIsExpandable) {
				needRefreshAction = true;

				// Max age is one day normally and 0 when track info was open or pending; a fresh
				// start without a dialog passes 86,400,000.
				loadPlaylist(!showingTrackInfo && !showTrackInfoOnCreate ? MILLISECS_PER_DAY : 0L);
			}
			else {
				// Built from the resource arrays with the stored shuffle and repeat modes; the
				// class name becomes its id, the value later sent as the PLAYLIST_ID extra.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio114169/" + EXPANDED_PLAYLIST_FILENAME;
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(
						this,
						R.array.Audio114169_track_files,
						R.array.Audio114169_track_titles,
						R.array.Audio114169_track_descriptions,
						R.array.Audio114169_track_types);

				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();

				playlist = resourceBuilder.build();

				// Attaches the playlist to the list; the service is reconciled with it when it
				// connects.
				refreshPlaylistView();
			}
		}
		else {
			// The manager is already working and its broadcast will deliver the playlist. On a
			// fresh start the flags are recomputed, after recreation they come from the bundle,
			// and a running expansion shows the refresh progress at once.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable =
						Playlist.isExpandable(
								this, R.array.Audio114169_track_types,
								R.array.Audio114169_track_files);
			}

			if (Audio114169_PlaylistManager.isExpanding(this)) {
				showRefreshIcon();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Rotation is recorded once, at creation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the primary tint from the toolbar theme.
		int toolbarBackgroundColor = -1;
		applyThemeColors(toolbarBackgroundColor);
	}

	private void applyThemeColors(int toolbarBackgroundColor) {
		// -1 means no explicit color: the primary tint becomes the toolbar theme's text color, or
		// keeps its current value when no toolbar theme is set.
		if (toolbarBackgroundColor == -1) {
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				primaryThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else {
			primaryThemeColor = toolbarBackgroundColor;
		}

		// The secondary tint starts equal to the primary and becomes the theme's inactive variant
		// of it when a toolbar theme exists.
		secondaryThemeColor = primaryThemeColor;

		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryThemeColor =
					ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryThemeColor);
		}

		// Play, pause, previous, next, title and times get the primary tint; the shuffle and
		// repeat indicators start with the secondary one, and updateShuffleIcon and
		// updateRepeatIcon later recolor them per mode.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryThemeColor);
		}

		title = (TextView) findViewById(R.id.time_current);
		if (title != null) {
			title.setTextColor(primaryThemeColor);
		}

		ImageView previousTrack = (ImageView) findViewById(R.id.prev);
		if (previousTrack != null) {
			previousTrack.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextTrack = (ImageView) findViewById(R.id.next);
		if (nextTrack != null) {
			nextTrack.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
		}

		title = (TextView) findViewById(R.id.time_total);
		if (title != null) {
			title.setTextColor(primaryThemeColor);
		}
	}

	@Override
	protected final void applyColors(int toolbarBackgroundColor, int secondaryColor) {

		// A background of -1 leaves the controls unpainted. secondaryColor is then passed on as
		// the explicit primary tint, so a -1 there falls back to the theme.
		if(toolbarBackgroundColor != -1) {
			controlsBackgroundColor = toolbarBackgroundColor;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyThemeColors(secondaryColor);
	}

	/**
	 * Lowercases the category and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return EVENT_CATEGORY.toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The default play mode is reread on every start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds the audio service only if it is neither bound nor already binding; the bind intent
		// carries the START action and a player type of 0.
		if (!serviceBound && !bindingStarted) {
			bindingStarted = true;
			Intent intent =
					new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this,
							AudioService.class);
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		// Bound again on every start, matching the unconditional unbind in onStop.
		bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and clears the field, so there is one registration per started period.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Covers the manager's outcomes for load, not-loaded, save, expand and error.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter(
							"com.dalvitix.dev3.englishaudiobible.Audio114169.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.dalvitix.dev3.englishaudiobible.Audio114169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.dalvitix.dev3.englishaudiobible.Audio114169.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.dalvitix.dev3.englishaudiobible.Audio114169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.dalvitix.dev3.englishaudiobible.Audio114169.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Shows the service's state straight away; with no service yet this is the disabled
		// no-track state.
		updatePlaybackUi();

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// An expandable playlist is synced with the manager again on return: a finished expansion
		// is requested anew through expandPlaylist, and a saved playlist is reloaded with a
		// one-day max age. Other statuses change nothing.
		if (playlistIsExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio114169_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MILLISECS_PER_DAY);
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
		return;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Records the list's scroll position and the playlist's playback state and current index
		// each time the activity leaves the foreground.
		saveListState();
		// Clears the flag that onRetainCustomNonConfigurationInstance set.
		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Only an expandable playlist is saved on stop.
		if (playlistIsExpandable) {
			// save the playlist unless it is already being saved or expanded
			if (!Audio114169_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The scan reads the activity's fields and the cache service, and is cancelled here before
		// that service is unbound below.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinds only when a bind was made or started, and resets both flags so the next onStart
		// binds again.
		if (serviceBound || bindingStarted) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingStarted = false;
		}
		// The cache service is bound in every onStart, so it is unbound without a check.
		unbindService(cacheServiceConnection);
		cacheBound = false;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes them be looked up again later, and a null seekBar ends
		// the progressUpdater chain on its next run.
		trackTitleView = null;
		seekBar = null;
		hideRefreshIcon();

	}

	@Override
	protected void onDestroy() {
		// Cancels a pending info fetch, forgets its item, drops the service reference and stops
		// the blink timer before the activity goes.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;

		audioService = null;

		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Every key written here is read back in onCreate.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured only while the dialog shows; otherwise no key is written
		// and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scroll = trackInfoView.findViewById(R.id.scrollview);
				if (scroll != null) {
					trackInfoScrollY = scroll.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

	}


	private void expandPlaylist() {
		// Asks the manager to expand the playlist. A playlist carrying the path, stored modes and
		// id is set as the manager's current playlist first; the arrays travel as resource ids in
		// the EXPAND intent, together with the playlist filename and a request to save after
		// expanding. The answer comes as PLAYLIST_EXPANDED or ERROR, and the refresh progress
		// shows until then.
		Intent intent =
				new Intent(
						"com.dalvitix.dev3.englishaudiobible.Audio114169.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Audio114169_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio114169/" + EXPANDED_PLAYLIST_FILENAME;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		Playlist playlist = builder.build();
		Audio114169_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio114169_track_files);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio114169_track_titles);
		intent.putExtra(
				"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio114169_track_descriptions);
		intent.putExtra(
				"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio114169_track_types);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshIcon();
	}

	private void refreshPlaylistView() {
		// Returns early before onCreate has found the list.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio114169
					)
			);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
// Cache states are rescanned for the new playlist; the scan starts only if the cache service is
// bound.
startPlaylistCacheTask();

		// Scrolls to the position saved by saveListState, 0 if none was saved.
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			int index = sharedPreferences.getInt(KEY_LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// With both playlist and service available, a pending auto-play follows the rule of
		// onServiceConnected: play only if the service is stopped or paused on another playlist.
		// Both pending requests are then cleared; with neither pending the method returns here.
		if (playlist != null && audioService != null) {
			// if there's a pending start, start the service & clear the variable
			if (autoPlayTrack >= 0) {
				boolean inList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !inList)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoScrollPending) {
				boolean inList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !inList)) {
					playTrack(0);
				}
			}
			else {
				return;
			}

			autoScrollPending = false;
		}
	}

	@Override
	public final void onTrackClicked(int position) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		// log an event when a track is played
		getEventName();
		getString(R.string.Audio114169_activity_title);
		// Each play from a click is logged as an analytics event.
		Analytics.trackEvent("Audio", "Play", "Audio114169");

	}

	private void playTrack(int position) {
		// The chosen position becomes the playlist's current index even when playback cannot
		// start.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The item comes from the adapter; without an item or a service nothing is sent.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			// The service gets this playlist, a start position of 0 and auto-resume off, then its
			// play action with the track index.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent intent =
					new Intent(audioService.getPlayAction(), null, Audio114169.this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the title view makes the next updatePlaybackUi look it up again and take
			// the service's now-playing text.
			trackTitleView = null;

			// Without a live binding, the same intent is used to bind, and the UI update is left
			// to onServiceConnected.
			if (!serviceBound) {
				bindingStarted = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}

	}

	private SharedPreferences getPrefs() {
		// A fixed, named file rather than getPreferences, so the stored modes do not depend on
		// this activity's class name.
		SharedPreferences prefs =
				getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon, stores the mode with a
	 * synchronous commit, and shows the message if one was given; the options menu passes null and
	 * so shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Choosing SHUFFLE reshuffles this playlist each time it is chosen.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// the service's playlist gets the new mode too; it is reshuffled unless it has the same tracks
		Playlist originalPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (originalPlaylist != null) {
			originalPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !originalPlaylist.hasSameOrder(playlist)) {
					originalPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// Stored like the repeat mode; the indicator toggle passes a message, the menu items pass
		// null.
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}

	}

	private Playlist.RepeatMode getRepeatMode() {
		// The stored name defaults to OFF when absent. valueOf throws on an unknown name and never
		// returns null, so the fallback chain below runs only when getPrefs yields null.
		SharedPreferences prefs = getPrefs();

		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode =
					Playlist.RepeatMode.valueOf(
							prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same scheme with SEQUENTIAL as the default; an unknown stored name throws from valueOf.
		SharedPreferences prefs = getPrefs();

		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode =
					Playlist.ShuffleMode.valueOf(
							prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void saveListState() {
		if (layoutManager != null) {
			// First fully visible row; NO_POSITION (-1), for example with an empty list, is stored
			// as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					// save the list's current position & the player state
					editor.putInt(KEY_LIST_INDEX, index);

					// Player state and current index are added only when a playlist exists.
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					// commit writes synchronously before returning.
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing on, the share item is forced onto the action bar with the share icon;
		// otherwise it is removed from the menu.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}

		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when needRefreshAction is set, and a progress request made
		// before the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshIcon();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}


		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		int id = -1;

		// Checks the submenu entry matching the stored shuffle mode: off for SEQUENTIAL, on for
		// any other mode.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				id =
						shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on;
				item = shuffleMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The off entry is the default; ONE_TRACK and ALL_TRACKS select single and all.
				id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				item = repeatMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// This item only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(Audio114169.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshPlaylistView returns to
				// it when the expanded playlist arrives.
				saveListState();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio114169_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio114169");

				Analytics.trackEvent("Audio", "Refresh", null);

				handled = true;
				break;

			case R.id.share: {
				String sharingText = "";

				// Share text, first choice: the service's now-playing text unless empty or the
				// no_track string, followed by the URI when the current item is remote. Second:
				// the playlist's current item through getListeningToText. Last: the label
				// TrackLabels gives for currentTrackIndex. The text is sent as a plain-text
				// ACTION_SEND.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						sharingText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem CurrentAudioItem = audioService.getCurrentItem();
					if (CurrentAudioItem != null && CurrentAudioItem.isRemote()) {
						if (sharingText.length() > 0) {
							sharingText += " ";
						}

						sharingText += CurrentAudioItem.uri;
					}
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						sharingText = getListeningToText(playlist.getCurrentItem());
					}
				}

				if (sharingText.length() == 0) {
					String translatedTitles = TrackLabels.getLabel(this, currentTrackIndex);
					sharingText = getString(R.string.listening_to,
							translatedTitles);
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
				startActivity(sendIntent);

				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
				// Repeat items count as handled only when a playlist exists.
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

			case R.id.shuffle_mode_off:
				// Shuffle items change the mode but leave handled false, so the superclass also
				// receives them.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				// Stop is sent to the service as an intent and counts as handled even without a
				// service.
				if (audioService != null) {
					startService(
							new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is known and holds a playlist that isSameAs this one; previous,
	 * next, seeking and every AudioServiceReceiver update depend on it.
	 */
	private boolean isPlaylistInService() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);

			// Entries use the action as group and the track position as item id;
			// onContextItemSelected reads both back that way.
			menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is offered only on devices with a phone radio, as decided by
		// isGsmPhone.
		if (ringtoneEnabled && isGsmPhone()) {
			menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}

		if (notificationSoundEnabled) {
			menu.add(
					CONTEXT_MENU_NOTIFICATION_SOUND, position, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(
					CONTEXT_MENU_ALARM_SOUND, position, Menu.NONE,
					R.string.audio_context_menu_alarm_sound);
		}
		// Cache and playback entries come from the adapter, told whether this row is the service's
		// current track of this playlist.
		PlaylistAdapter.addCacheMenuItems(menu, position, item, audioCacheService, audioService, isPlaylistInService() && playlist.isCurrentIndex(position));
		if (shareEnabled) {
			menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position; -1 means the entry is not a track action and goes to
		// the superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int contextMenuResourceId = item.getGroupId();
		switch (contextMenuResourceId) {
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();

						// Remembers the item and shows the progress dialog; its onPrepareDialog
						// starts the fetch.
						gettingTrackInfoItem = audioItem;

						showDialog(DIALOG_GETTING_TRACK_INFO);

					}
				}
				break;
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneEnabled) {
					// Setting a sound needs write-settings access first and storage permission
					// second: with write access the storage check starts now, otherwise the
					// settings dialog comes first and onActivityResult continues the chain.
					if (canWriteSettings()) {
						ensureStoragePermission(CONTEXT_MENU_RINGTONE, index);
					}
					else {
						ensureSettingsPermission(CONTEXT_MENU_RINGTONE, index);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(CONTEXT_MENU_NOTIFICATION_SOUND, index);
					}
					else {
						ensureSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, index);
					}
				}
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(CONTEXT_MENU_ALARM_SOUND, index);
					}
					else {
						ensureSettingsPermission(CONTEXT_MENU_ALARM_SOUND, index);
					}
				}
				break;
			case CONTEXT_MENU_SHARE:
				if (shareEnabled) {
					String shareText = "";

					Intent sendIntent = null;

					// Share text comes from getListeningToText; a missing playlist or item shows a
					// toast instead.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							shareText = getListeningToText(audioItem);
							if (shareText.length() == 0) {
								String translatedTitles = TrackLabels.getLabel(this, currentTrackIndex);
								shareText = getString(R.string.listening_to,
										translatedTitles);
							}

							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(
									this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

						// Each PendingIntent gets its own code from RequestCodes.next(). With a
						// reused code and an equal intent, PendingIntent.getService without FLAG_UPDATE_CURRENT
						// returns the existing one, without these extras.
						int requestCode = RequestCodes.next();
						// Download-and-play builds a PLAY intent for the audio service with index,
						// player type 0, playlist id, manager prefix and title, and attaches a
						// PendingIntent for the playlist load intent. The play intent is wrapped
						// in an immutable PendingIntent handed to the cache service with the
						// download; with no bound cache service the same request goes out as a
						// DOWNLOAD intent with AUTOPLAY set. Live streams and non-downloadable
						// items are skipped.
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						Intent playIntent =
								new Intent(
										"com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this,
										AudioService.class);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra(
									"com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra(
								"com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
								Audio114169_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
						}

						Intent loadIntent =
								Audio114169_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra(
								"com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

						PendingIntent downloadIntent =
								PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (downloadIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, downloadIntent);
							}
							else {
								Intent cacheIntent =
										new Intent(
												"com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra(
										"com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
								cacheIntent.putExtra(
										"com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT",
										downloadIntent);
								startService(cacheIntent);
							}

							// log an event when a track is played
							getEventName();
							getString(R.string.Audio114169_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio114169");
						}
						else {
							Toast.makeText(
									this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
						}

					}
				}
				break;
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Plain download under the same conditions, without autoplay, either as a
					// direct call or as a DOWNLOAD intent.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false);
						}
						else {
							Intent intent =
									new Intent(
											"com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case CONTEXT_MENU_PLAY:
			// Play and stream both start the track through playTrack.
			case CONTEXT_MENU_STREAM:
				playTrack(index);

				// log an event when a track is played
				getEventName();
				getString(R.string.Audio114169_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio114169");
				break;
			case CONTEXT_MENU_PAUSE:
				// Pause and stop act only on the track the service is currently playing from this
				// playlist; on any other row they do nothing.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(
							new Intent(
									audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(
							new Intent(
									audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case CONTEXT_MENU_RESTART:
				// The service's current track of this playlist is sought back to 0 and its stored
				// progress cleared; for any other track only the stored progress in the cache is
				// cleared. The rows redraw when either happened.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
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
			case CONTEXT_MENU_DELETE_FROM_CACHE:
				// Deletes the cached file directly, or through a DELETE intent when the cache
				// service is not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							Intent intent =
									new Intent(
											"com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group reports the item as consumed, even when its conditions kept it from
		// acting.
		return true;
	}

	private void ensureStoragePermission(int contextMenuResourceId, int index) {
		// The action and track are stored for the asynchronous permission result.
		permissionRequestType = contextMenuResourceId;
		permissionRequestTrack = index;

		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due it is shown first: OK requests the permission with the group
			// as request code, while Cancel or dismissing clears the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio114169.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestType = -1;
										permissionRequestTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestType = -1;
								permissionRequestTrack = -1;
							}
						});
			}
			else {
				// No rationale needed, so the request goes out at once, again with the group as
				// request code.
				ActivityCompat.requestPermissions(
						this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, contextMenuResourceId);
			}
		}
		else {
			// Permission already held: the group is mapped to its RingtoneManager type, the sound
			// is set now and the pending action cleared.
			switch (contextMenuResourceId) {
				case CONTEXT_MENU_RINGTONE:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_NOTIFICATION_SOUND:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ALARM_SOUND:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			permissionRequestType = -1;
			permissionRequestTrack = -1;
		}

	}

	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener onDialogButtonClickListener,
			DialogInterface.OnCancelListener onCancelListener) {

		// One listener serves both buttons and tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(Audio114169.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onDialogButtonClickListener)
				.setNegativeButton(android.R.string.cancel, onDialogButtonClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}


	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		// Request codes are the context menu groups sent by ensureStoragePermission; the track
		// comes from permissionRequestTrack.
		switch (requestCode) {
			case CONTEXT_MENU_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending action is cleared after every result, granted or not.
		permissionRequestType = -1;
		permissionRequestTrack = -1;
	}

	private void ensureSettingsPermission(final int contextMenuResourceId, final int index) {
		permissionRequestType = contextMenuResourceId;
		permissionRequestTrack = index;

		// OK opens the system screen that grants this package write access to settings, and its
		// return reaches onActivityResult under WRITE_SETTINGS_PERMISSION_REQUEST_CODE; Cancel or
		// dismissing clears the pending action.
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestType = -1;
								permissionRequestTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestType = -1;
						permissionRequestTrack = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;

		// Below Build.VERSION_CODES.M the permission has no runtime check, so writing counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		// Clears the fetch state at once, then does the dialog work through the handler on the
		// main thread: remove the progress dialog, store the fields, scroll back to the top and
		// show the info dialog. The analytics label depends on whether the item's URI is a known
		// bad page.
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// log the analytics event for event log
					if (isNewTrackInfoPage(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		// ShoutcastMetadata.empty() marks "no metadata"; in that case only the title is shown and the
		// stream status block stays blank.
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String newLine = System.getProperty("line.separator");

			// Example: title "T" and song "S" give "T", two line separators, then "S"; an empty
			// song title leaves just "T".
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}

			// The status line reads online for any non-zero status, followed by current and unique
			// listeners, peak, maximum and bitrate, one per line.
			trackInfoShoutcast = getString(
					metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)
					+ newLine
					+ getString(
					R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners)
					+ newLine
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ newLine
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ newLine
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always cleared, so their dialog sections stay hidden; the
		// description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewTrackInfoPage(String html) {
		// A null URI is never new; one equal to lastBadTrackInfoHtml is known bad.
		return html != null && !html.equals(lastBadTrackInfoHtml);
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Inflated without a parent and kept in trackInfoView, where onPrepareDialog fills
				// it and onSaveInstanceState reads its scroll; OK and cancel both mark the dialog
				// as closed.
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog =
						new android.support.v7.app.AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(
										android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												showingTrackInfo = false;
											}
										})
								.setOnCancelListener(
										new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												showingTrackInfo = false;
											}
										})
								.create();

				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
				// Indeterminate progress; cancelling it while a fetch runs aborts the fetch and
				// removes the dialog, so the next showDialog creates it anew.
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							gettingTrackInfoItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Filled only while the dialog is meant to show. Each optional section has a
				// heading, a rule line and a text view: all three become visible, with the text
				// set, when its field is non-empty, and all three are hidden otherwise.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (title != null) {
							// A missing title shows the track_has_no_title string.
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								title.setText(trackInfoTitle);
							}
							else {
								title.setText(getString(R.string.track_has_no_title));
							}
						}

						View title_heading = trackInfoView.findViewById(R.id.artist_heading);
						View line_heading = trackInfoView.findViewById(R.id.artist_line);
						TextView info = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (title_heading != null) {
								title_heading.setVisibility(View.VISIBLE);
							}
							if (line_heading != null) {
								line_heading.setVisibility(View.VISIBLE);
							}
							if (info != null) {
								info.setText(trackInfoArtist);
								info.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (title_heading != null) {
								title_heading.setVisibility(View.GONE);
							}
							if (line_heading != null) {
								line_heading.setVisibility(View.GONE);
							}
							if (info != null) {
								info.setVisibility(View.GONE);
							}
						}

						title_heading = trackInfoView.findViewById(R.id.album_heading);
						line_heading = trackInfoView.findViewById(R.id.album_line);
						info = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (title_heading != null) {
								title_heading.setVisibility(View.VISIBLE);
							}
							if (line_heading != null) {
								line_heading.setVisibility(View.VISIBLE);
							}
							if (info != null) {
								info.setText(trackInfoAlbum);
								info.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (title_heading != null) {
								title_heading.setVisibility(View.GONE);
							}
							if (line_heading != null) {
								line_heading.setVisibility(View.GONE);
							}
							if (info != null) {
								info.setVisibility(View.GONE);
							}
						}

						title_heading = trackInfoView.findViewById(R.id.year_heading);
						line_heading = trackInfoView.findViewById(R.id.year_line);
						info = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (title_heading != null) {
								title_heading.setVisibility(View.VISIBLE);
							}
							if (line_heading != null) {
								line_heading.setVisibility(View.VISIBLE);
							}
							if (info != null) {
								info.setText(trackInfoYear);
								info.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (title_heading != null) {
								title_heading.setVisibility(View.GONE);
							}
							if (line_heading != null) {
								line_heading.setVisibility(View.GONE);
							}
							if (info != null) {
								info.setVisibility(View.GONE);
							}
						}

						title_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line_heading = trackInfoView.findViewById(R.id.shoutcast_line);
						info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (title_heading != null) {
								title_heading.setVisibility(View.VISIBLE);
							}
							if (line_heading != null) {
								line_heading.setVisibility(View.VISIBLE);
							}
							if (info != null) {
								info.setText(trackInfoShoutcast);
								info.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (title_heading != null) {
								title_heading.setVisibility(View.GONE);
							}
							if (line_heading != null) {
								line_heading.setVisibility(View.GONE);
							}
							if (info != null) {
								info.setVisibility(View.GONE);
							}
						}

						title_heading = trackInfoView.findViewById(R.id.description_heading);
						line_heading = trackInfoView.findViewById(R.id.description_line);
						info = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (title_heading != null) {
								title_heading.setVisibility(View.VISIBLE);
							}
							if (line_heading != null) {
								line_heading.setVisibility(View.VISIBLE);
							}
							if (info != null) {
								info.setText(trackInfoDescription);
								info.setVisibility(View.VISIBLE);
								final ScrollView trackInfoScrollView =
										(ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (trackInfoScrollView != null) {
									// The scroll is restored through post, so it runs after the
									// new text has been laid out.
									trackInfoScrollView.post(new Runnable() {
										@Override
										public final void run() {
											trackInfoScrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else {
							if (title_heading != null) {
								title_heading.setVisibility(View.GONE);
							}
							if (line_heading != null) {
								line_heading.setVisibility(View.GONE);
							}
							if (info != null) {
								info.setVisibility(View.GONE);
							}
						}

					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Runs before every show of the progress dialog, including when the activity shows
				// its managed dialog again after recreation, so a restored gettingTrackInfoItem is
				// fetched again.
				final AudioItem item = gettingTrackInfoItem;
				if (item != null) {
					// Live streams fetch stream metadata from their URI unless that URI is known
					// bad, in which case only basic info is shown.
					if (item.type.isLiveStream()) {
						if (isNewTrackInfoPage(item.uri)) {
							gettingTrackInfoItem = item;

							TrackInfoLoader.ResultListener callback =
									new Audio114169TrackDownloadListener(this, item);

							MetadataFetchTask task = new MetadataFetchTask(callback);
							trackInfoTask = task;
							task.execute(new String[] {item.uri});
						}
						else {
							// the page is known to be bad, so only the basic information is shown
							showTrackInfo(item, ShoutcastMetadata.empty());
						}
					}
					else {
						gettingTrackInfoItem = item;

						MetadataCallback callback =
								new Audio114169TrackInfoCallback(this, item);

						// Assets open from the playlist folder: folder "audio" and URI "a.mp3"
						// give "audio/a.mp3", while a null or empty folder uses the URI alone.
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;

							try {
								String source = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								String path = folder != null && !"".equals(folder) ? folder + "/" + source : source;

								assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							}
							catch (IOException exception) {
								exception.printStackTrace();

								// Opening the asset failed, so the fetch state is cleared and the
								// error task is posted to run on the main thread.
								trackInfoTask = null;
								gettingTrackInfoItem = null;

								if (handler != null) {
									handler.post(new Audio114169TrackInfoErrorTask(this, item));
								}
							}
						}
						else {
							// Any other item has its info read from its URI by RemoteInfoTask.
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[] {item.uri});
						}
					}
				}
				else {
					// With no item to fetch, the failure task is posted and an analytics event
					// records it.
					if (handler != null) {
						handler.post(new Audio114169TrackInfoFailedTask(this));
					}

					// log an analytics event, we couldn't show track info for the item
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}

				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: with access granted and an action pending, the
		// chain continues with the storage permission; otherwise the pending action is dropped.
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (permissionRequestType != -1 && permissionRequestTrack != -1) {
					ensureStoragePermission(permissionRequestType, permissionRequestTrack);
				}
			}
			else {
				permissionRequestType = -1;
				permissionRequestTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isGsmPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Any phone type other than NONE counts, CDMA included, and a missing TelephonyManager
		// counts as a phone too; a tablet reporting PHONE_TYPE_NONE gets false.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setAsRingtone(int index, int type) {
		// Checks in order: external storage mounted, playlist present, valid index, not a live
		// stream, and for ringtones a phone. Each failure shows a toast, and success starts
		// SetRingtoneService with the item, the playlist folder and the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index)
						: null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else {
						if (!isGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra(
									"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(
							this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(
					this, getString(
							R.string.unable_to_set_no_external_storage, getTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getTypeName(int type) {
		// Maps a RingtoneManager type to its display name for the toasts; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private String getListeningToText(AudioItem item) {
		// A non-empty title gets a bracket listing album, artist and year, whichever are present,
		// separated by commas, then the URI for remote items; title "T", album "A", no artist and
		// year "Y" give "T (A, Y)". An empty title falls back to the URI, and a null item to an
		// empty text, before the listening_to format is applied.
		String text = "";
		if (item != null) {
			text = item.title;

			if (text != null && text.length() > 0) {
				String title = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}

					title += item.uri;
				}

				text = title;
			}
			else {
				text = "";
				String source = item.uri;
				if (source != null && source.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {

			// Play hands this playlist to the service and starts its current index, 0 without a
			// playlist, from the beginning with player type 0.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent =
						new Intent(audioService.getPlayAction(), null, Audio114169.this, audioService.getClass());
				intent.putExtra(
						"com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				startService(intent);

				// log an analytics event when the user starts playing
				getEventName();
				getString(R.string.Audio114169_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio114169");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(
						new Intent(audioService.getPauseAction(), null, Audio114169.this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(
						new Intent(audioService.getStopAction(), null, Audio114169.this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// Previous and next go to the service when it holds this playlist; otherwise they only
			// move this playlist's current index and redraw the rows, without starting playback.
			if (isPlaylistInService()) {
				startService(
						new Intent(
								audioService.getPreviousAction(), null, Audio114169.this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(Audio114169.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlaylistInService()) {
				startService(
						new Intent(audioService.getNextAction(), null, Audio114169.this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(Audio114169.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for
			// the new mode.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// each time.
			switch (repeatMode) {
				case OFF:
					// turn on repeat single
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// turn on repeat all
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	private void showRefreshIcon() {
		// Expanding the refresh item's action view shows the progress; before the item exists, the
		// request is kept for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshIcon() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Any deferred progress request is dropped as well.
		startProgressWhenReady = false;
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up again on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The controls are live only while the service holds this playlist.
			if (audioService != null && isPlaylistInService()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The bar's maximum is the track duration, so its progress values are
					// positions in the same unit as getCurrentPosition.
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed from the service when the view was dropped, no title
					// was set, or it still reads no_track.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// -1 from the service, for position or for duration, shows as "0:00".
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}

					// Starts the progress poll while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, UPDATE_INTERVAL);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener on each call; only user drags seek, and only while the service
				// holds this playlist, while the time text follows any user drag once a service is
				// known.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistInService()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Without the service on this playlist the controls fall back to a disabled bar,
				// zero times, the no_track title and a blinking current time, and the rows redraw.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {

	}

	private void loadPlaylist(long maxAge) {
		// Asks the manager to load this playlist's file, passing maxAge as MAX_AGE_MILLISECS; the
		// answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent =
				new Intent(
						"com.dalvitix.dev3.englishaudiobible.Audio114169.PlaylistManager.action.LOAD", null, this,
						Audio114169_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent =
				new Intent(
						"com.dalvitix.dev3.englishaudiobible.Audio114169.PlaylistManager.action.SAVE", null, this,
						Audio114169_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist goes to the manager through its static current-playlist slot, set before
		// the SAVE intent is sent, not through the intent.
		Audio114169_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause shows: pause only while the service plays this playlist.
		boolean shouldPause = playing && isPlaylistInService();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (shouldPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (shouldPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// SHUFFLE keeps the current drawable with the primary tint; SEQUENTIAL and any other
			// mode set the shuffle drawable with the secondary tint.
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			// ONE_TRACK gets its own drawable; ONE_TRACK and ALL_TRACKS use the primary tint, OFF
			// and any other mode the secondary tint.
			switch (repeatMode) {
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					image.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					image.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIcons() {
		// The icons follow the stored modes, read through getShuffleMode and getRepeatMode.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created lazily and reused, so a new message replaces the text of the
			// current toast instead of adding another.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String value) {
		// The view is looked up on first use and cached; when it is missing the call does nothing.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	private void setCurrentTime(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded before the view check, so the title reaches onSaveInstanceState
		// even while the view is missing.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void startTitleBlink() {
		// Starts only once currentTimeView has been found, and the view is made visible as the
		// timer starts.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
	}

	private void resetSeekBar() {
		// Returns the bar and the time text to zero, looking the bar up again if onStop cleared
		// it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private boolean cachedFileExists(String path) {
		// The cache file name is resolved to a path by the cache service; no service or an empty
		// name gives false.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getPath(path)).exists();
	}

	// hands the given playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist playlistToSync) {
		// Does nothing without a service or a playlist; when the service has no playlist, the new
		// one is simply set.
		if (audioService != null && playlistToSync != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();

				// A service playlist that matches this activity's skips the index search; one that
				// matches neither this activity's nor the incoming playlist is kept by the service
				// untouched.
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSameAs(playlistToSync)) {
						return;
					}

					// see if the current track or item is in the new one
					int newCurrentTrackIndex = currentPlaylist.getCurrentIndex();
					// The service's index is kept only if the item there is still the service's
					// current item; otherwise the item is searched by identity, then by URI. A
					// valid index becomes the new current index, and -1 leaves the current index
					// as it was.
					if (newCurrentTrackIndex == -1
							|| !AudioItem.areSame(
							currentPlaylist.getItem(newCurrentTrackIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newCurrentTrackIndex = playlistToSync.indexOf(currentItem);

							if (newCurrentTrackIndex == -1) {
								newCurrentTrackIndex = playlistToSync.indexOfUri(currentItem.uri);
							}
						}
						else {
							newCurrentTrackIndex = -1;
						}
					}

					if (playlistToSync.isValidIndex(newCurrentTrackIndex)) {
						playlistToSync.setCurrentIndex(newCurrentTrackIndex);
					}
				}

				// The service's playback state is copied over before the playlist is handed to the
				// service.
				playlistToSync.playbackState = audioService.getState();
			}

			audioService.setPlaylist(playlistToSync);
			audioService.startPosition = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isLoaded =
					"com.dalvitix.dev3.englishaudiobible.Audio114169.PlaylistManager.broadcast.PLAYLIST_LOADED"
							.equals(action);

			if (isLoaded) {
				// Whether the service is updated later is decided before the field changes: only a
				// service with no playlist, or holding the one being replaced, gets the new one.
				boolean isServiceUpdateRequired = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(
						playlist));

				// The stored modes override whatever the loaded playlist carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio114169_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIcons();

					// The adopted playlist is saved back through the manager.
					savePlaylist();

					if (isServiceUpdateRequired) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					// As in onServiceConnected, a paused service on this playlist stops the blink
					// timer.
					if (audioService != null && isPlaylistInService()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						stopTitleBlink();
					}

				}

				return;
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio114169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist could be loaded, so the arrays are expanded instead.
				expandPlaylist();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio114169.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same adoption as for a loaded playlist but without saving, since the expand
				// request already asked the manager to save afterwards; the refresh progress is
				// hidden at the end.
				boolean isServiceUpdateRequired = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(
						playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio114169_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIcons();

					if (isServiceUpdateRequired) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshIcon();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio114169.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio114169.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The STATUS extra names a PlaylistStatus, and valueOf throws on an unknown name;
				// only an expanding error hides the refresh progress.
				String s = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (s != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(s);
					switch (playlistStatus) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							hideRefreshIcon();
							break;
						default:
							break;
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the service is unknown or holds another playlist.
			if (!isPlaylistInService()) {
				return;
			}

			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

				// The STATE extra is an AudioService.PlaybackState name; valueOf throws if it is
				// missing or unknown.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					// Preparing: take the service's title, show pause, reset the bar and time, and
					// blink.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped: reset the bar, show play, blink, and blank the title unless it is
					// null or already reads no_track.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						startTitleBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing: a full refresh, which also restarts the progress poll.
					case Playing:
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						startTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						stopTitleBlink();
						break;
				}

				// Rows redraw after every state change so each shows its new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the bar and time to SEEK_POSITION, 0 if the extra is absent.
				if (seekBar != null) {
					int position =
							intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackName =
						intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a text arriving while the service is stopped
				// blanks the title, unless the current title reads no_track, in which case the
				// text is shown.
				if (trackName == null || trackName.length() == 0) {
					trackName = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								trackName = "";
							}
						}
					}
				}

				setTrackTitle(trackName);
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				String errorMessage =
						intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				// An error message replaces the title.
				if (errorMessage != null) {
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
        if (audioCacheService != null) {
            if (syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new CacheSyncTask();
            // The task is given the activity before it runs, since doInBackground reads its
            // playlist and services.
            syncTask.activity = this;
            syncTask.execute();
        }
    }

	// brings the cache states of the playlist's items in line with the player and the cache settings
	final class CacheSyncTask extends AsyncTask {
		Audio114169 activity;

		@Override
		protected final void onPostExecute(Object result) {
			// The redraw is skipped when the task was cancelled or nothing changed.
			Boolean refresh = (Boolean) result;
			if (!isCancelled() && refresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Runs off the main thread and reads the activity's playlist, services and cache
			// settings directly.
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean keep = CacheSettings.isCacheEnabled();
				boolean download = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service holds another playlist, every row is compared with
					// AudioItem.empty() instead of the service's current item.
					boolean playlistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingAudioItem = playlistMatch ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					updated = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String source = audioItem.uri;
							boolean isPlayingItem = audioItem.isSameAs(playingAudioItem);
							if (activity.audioCacheService.hasEntry(source)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(source);
								// A row marked cached is unmarked when caching is off or its file
								// is gone; with caching disabled, a cached entry gets
								// setInCache(false) and the list redraws.
								if (cacheItem.cached) {
									if (!(keep && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setInCache(source, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keep && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setInCache(source, true);
									}
									else {
										activity.audioCacheService.setState(source, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued rows that are downloadable and not
								// live streams start downloading.
								if (download && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playlistMatch || !isPlayingItem)) {
									// A row still in PLAYING or STREAMING that is not the
									// service's current item of this playlist is set to STOPPED.
									activity.audioCacheService.setState(source, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The current item gets STREAMING or PLAYING while the service plays,
							// PAUSED while it is paused, and is left alone otherwise.
							if (playlistMatch && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(source, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setState(source, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setState(source, CacheItem.CacheState.PAUSED);
								}
								updated = true;
							}
						}
					}
				}
				else {
					// Without the service only the cached and downloaded reconciliation runs;
					// playing states stay as they are.
					int count = activity.playlist.size();
					updated = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String source = audioItem.uri;
							if (activity.audioCacheService.hasEntry(source)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(source);
								if (cacheItem.cached) {
									if (keep && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setInCache(source, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keep && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setInCache(source, true);
									}
									else {
										activity.audioCacheService.setState(source, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// Reports whether any cache state was changed, for onPostExecute.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
