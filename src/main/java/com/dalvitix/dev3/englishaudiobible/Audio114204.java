/*
 * Runs an Android screen that lists a fixed set of audio tracks in a RecyclerView, drives playback
 * through a bound AudioService, and keeps a bound AudioCacheService's per-track download state
 * matched to files on disk. onCreate either builds the playlist straight from string-array
 * resources or, when Playlist.isExpandable says so, asks Audio114204_PlaylistManager to load or
 * expand it; that answer comes back as a local broadcast to PlaylistManagerReceiver. onStart binds
 * both services and registers three local receivers, and onStop unbinds the services and
 * unregisters the receivers. The fields audioService, playlist and audioCacheService are read by
 * most methods. onServiceConnected and refreshPlaylistAdapter both check autoPlayTrack, so a
 * requested track starts whether the service or the playlist arrives second. Shuffle and repeat
 * modes are kept in a private preferences file and pushed to both the local playlist and the
 * service's copy.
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
 * The activity is its own click listener for every playback button and its own track click, track
 * menu and context menu callback; refreshPlaylistAdapter passes this same instance three times
 * when it creates the PlaylistAdapter.
 */
public class Audio114204 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener,
		ContextMenuHelper.ContextMenuListener,
		ContextMenuHelper.ContextItemCallback {

	private static boolean initialized = true;

	/**
	 * The field is static, so every instance of this activity shares one helper; isHelperEnabled
	 * asks it with the key "none".
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	private int musicControlsColor;

	@Override
	protected final boolean isHelperEnabled() {
		return helper.isEnabled(this, "none");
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio114204_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Passed to TrackLabels.getLabel when a share text turns out empty; it starts at -1.
	 */
	int currentTrackIndex = -1;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared by cacheServiceConnection; audioCacheService is the reference the rest of
	 * the class actually null-checks before using the cache.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one cache scan runs at a time: startPlaylistCacheTask cancels the previous task
	 * before replacing it, and onStop cancels and clears it.
	 */
	private CacheUpdateTask cacheUpdateTask;

	// Used for requests that need a permission before they can be carried out.
	private int pendingRequestCode = -1;
	/**
	 * Paired with pendingRequestCode; -1 in both means no ringtone request is waiting. Both are
	 * set before any permission dialog and reset to -1 once the request is carried out, refused or
	 * cancelled.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Index of the track to play automatically, taken from the "AutoPlayTrack" extra of the
	 * starting intent.
	 */
	private int autoPlayTrack = -1;

	/**
	 * If true, the first track is played once the playlist and the service are both available.
	 */
	private boolean autoPlayPending;

	/**
	 * True if the playlist resources can be expanded by the playlist manager.
	 */
	private boolean playlistExpandable;

	/**
	 * layoutManager is also read by savePlaybackState and refreshPlaylistAdapter to save and
	 * restore the first visible row.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation requested before the options menu existed; onCreateOptionsMenu
	 * starts it once refreshMenuItem is found. It is saved and restored across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item; it is set whenever the playlist is
	 * found to be expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment the track info dialog is shown until it is confirmed or cancelled;
	 * saved across recreation so onCreate knows the dialog was open.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader cacheHelper;

	/**
	 * Set to true when the instance is retained across a configuration change.
	 */
	private boolean retainingInstance;

	/**
	 * Replaced in every onStart by PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Created on first use by showToast and reused for every later message.
	 */
	private Toast toast = null;

	/**
	 * applyColorTheme, called from onCreate, overwrites both; these starting values remain only
	 * when no tint is given and no toolbar style is found. accentColor marks active controls and
	 * tintColor the inactive state of the mode indicators.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;

	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing and saved
	 * across recreation. Other methods compare it with R.string.no_track to tell whether a real
	 * title is shown.
	 */
	private String statusText;

	/**
	 * serviceBindRequested stops a second bindService call between binding and onServiceConnected;
	 * onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * These flags gate both the context menu entries and their handlers. Nothing in this class
	 * reassigns them, so of the ringtone, notification, alarm and share entries only share is
	 * offered.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * Phase of the paused-time blink; flipped on every BlinkTimer tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread whatever thread
	 * posts them.
	 */
	private final Handler handler = new Handler();
	/**
	 * Inflated in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can reach the
	 * dialog's views.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; saved from the live view in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. Showing ACTIVITY_DIALOG_PROGRESS starts the fetch for it
	 * in onPrepareDialog, and it is saved so a recreated activity knows a fetch was running.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared by isNewBadUrl; a live stream whose URL equals it opens the info dialog without
	 * fetching metadata. It is saved and restored under "LastBad7Html".
	 */
	volatile String lastBadUrl;
	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * onStop sets seekBar and trackTitleText to null, so the next refreshControls or setTrackTitle
	 * looks the views up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Ids for the deprecated showDialog/onCreateDialog/onPrepareDialog mechanism; the progress
	 * dialog starts an info fetch each time it is shown.
	 */
	private final static int ACTIVITY_DIALOG_TRACK_INFO = 2;
	private final static int ACTIVITY_DIALOG_PROGRESS = 3;

	/**
	 * Context menu items use these numbers as group ids and the track index as item id, which is
	 * how onContextItemSelected tells the action and the track apart. The three sound groups
	 * double as permission request codes so onRequestPermissionsResult knows which sound type to
	 * set.
	 */
	private static final int MENU_ITEM_GROUP_RINGTONE = 1; // Also used as a request code for checking permissions.
	private static final int MENU_ITEM_GROUP_NOTIFICATION_SOUND = 2; // Also a permissions request code.
	private static final int MENU_ITEM_GROUP_ALARM_SOUND = 3; // Also a permissions request code.
	private static final int MENU_ITEM_GROUP_SHARE = 4;
	private static final int MENU_ITEM_GROUP_INFO = 6;
	private static final int MENU_ITEM_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_GROUP_DOWNLOAD = 12;
	private static final int MENU_ITEM_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_GROUP_PLAY_LOCAL_COPY = 14;
	private static final int MENU_ITEM_GROUP_PLAY_REMOTE_COPY = 15;
	private static final int MENU_ITEM_GROUP_PAUSE = 16;
	private static final int MENU_ITEM_GROUP_STOP = 17;
	private static final int MENU_ITEM_GROUP_RESET_POSITION = 18;
	private static final int MENU_ITEM_GROUP_DELETE = 19;

	/**
	 * Every instance reads shuffle and repeat modes from this one named file, unlike
	 * getPreferences, which stores the list scroll position per activity.
	 */
	private static final String AUDIO_PREFERENCE_FILE = "com.dalvitix.dev3.englishaudiobible.AudioActivity";
	private static final String AUDIO_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	private static final String AUDIO_REPEAT_MODE_KEY = "REPEAT_MODE";

	private static final String EVENT_LABEL_CATEGORY = "Audio";

	/**
	 * Receives the AudioService once bound, reconciles its playlist with the local one and carries
	 * out any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder; the checks further down still allow for
			// serviceRef.get() giving null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Controls are redrawn first so the seek bar and title reflect the service before the
			// playlist is reconciled.
			refreshControls();

			// A service paused on this playlist makes the elapsed time blink, as the Paused
			// broadcast would.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// When the service already holds a non-empty list that is the same as ours, the
				// activity adopts the service's instance, so both sides and the adapter share one
				// object. A different list is left alone; a service with no or an empty list is
				// given ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// Playback handed over from here starts at position 0 and does not
						// auto-resume.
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

				// A track requested by the starting intent is played only when the service is
				// stopped, or paused on another playlist, so it never interrupts playback already
				// under way. The request is consumed either way.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Shuffle and repeat indicators are redrawn from the stored modes.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Receives the AudioCacheService, picks its cache files and starts the playlist cache scan.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// Until this point startPlaylistCacheTask does nothing, because audioCacheService was
			// null, so an earlier call from refreshPlaylistAdapter had no effect and the scan
			// starts here instead.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadForMerge("Audio114204_cache.dat");
			startPlaylistCacheTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask() {
		// Without the cache service there is nothing to scan, and the call is a no-op.
		if (audioCacheService != null) {
			if (cacheUpdateTask != null) {
				cacheUpdateTask.cancel(true);
			}
			cacheUpdateTask = new CacheUpdateTask();
			// The task reads this activity's fields from its background thread through this
			// reference, so it must be set before execute.
			cacheUpdateTask.activity = this;
			cacheUpdateTask.execute();
		}
	}


	// Toggles the visibility of the current time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips currentTimeText between visible and invisible; with blinkOn starting
			// false, the first tick hides the time and the second shows it again.
			if (currentTimeText != null) {
				if (blinkOn) {
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Repaints the seek bar and elapsed time, and posts itself again after 1000 ms while the
	 * service is playing. It stops rescheduling as soon as isPlaying is false or seekBar is null,
	 * as after onStop; refreshControls starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
					// getCurrentPosition returns -1 when there is no position; the text then reads
					// 0:00.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Posting through seekBar ties the callback to the view rather than to
						// handler.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio114204_activity_title);

		// The controls come from a ViewStub inflated with music_controls. NO_ID leaves the
		// inflated root with the id from its own layout, and a failed inflation hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Every button sends its clicks to onClick, which dispatches by view id; buttons missing
		// from the layout are skipped.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
		// so it can skip relayout of itself.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True if track info was being shown or fetched before the activity was recreated.
		boolean trackInfoActive;
		// trackInfoActive is true when the info dialog was open or a fetch was pending before
		// recreation; it decides the playlist age passed to loadPlaylist below.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoActive = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored status text is shown at once rather than waiting for the service.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoActive = false;
		}

		// autoPlayTrack is -1 unless the starting intent names a track; it is consumed when both
		// the service and the playlist are available.
		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the playlist manager is idle, the playlist is either requested from it or built here
		// from resources. If it is busy, this only restores the flags and, while it expands, the
		// refresh animation, and waits for PlaylistManagerReceiver.
		if (!Audio114204_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio114204_track_types, R.array.Audio114204_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// On a plain start a saved playlist up to 86,400,000 ms (24 hours) old is
				// accepted; when track info was open or loading before recreation the maximum age
				// passed is 0.
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
			}
			else {
				// A non-expandable list is built synchronously from the title, file, description
				// and type arrays, with the stored modes, and the class name as its id.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio114204/playlist_254216_214224_114204";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
						R.array.Audio114204_track_files,
						R.array.Audio114204_track_titles,
						R.array.Audio114204_track_descriptions,
						R.array.Audio114204_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				// audioService is usually still null here, so any autoplay waits for
				// onServiceConnected.
				refreshPlaylistAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				// Only on a fresh start; after recreation the flags restored from the bundle are
				// kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio114204_track_types, R.array.Audio114204_track_files);
			}
			if (Audio114204_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 tells applyColorTheme to take the accent from the toolbar theme.
		applyColorTheme(-1);
	}

	/**
	 * Hands the playlist manager an empty resource-backed playlist, with path, modes and id but no
	 * tracks, through setCurrentPlaylist, then starts its EXPAND action with the ids of the track
	 * arrays and the JSON file to save to. The result arrives as a PLAYLIST_EXPANDED or ERROR
	 * broadcast.
	 */
	private void expandPlaylist() {

		Intent expandIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114204.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio114204_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio114204/playlist_254216_214224_114204";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio114204_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio114204_track_files);
		expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio114204_track_titles);
		expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio114204_track_descriptions);
		expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio114204_track_types);
		expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114204_playlist.json");
		expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// The animation stops in PlaylistManagerReceiver on PLAYLIST_EXPANDED or ERROR_EXPANDING.
		startRefreshAnimation();
	}

	/**
	 * This must be called after the audioService variable has been set when connecting to
	 * the service.
	 */
	private void refreshPlaylistAdapter() {
		// Before onCreate has found the RecyclerView there is nothing to refresh.
		if (recyclerView == null) return;
		// The first call creates the adapter with this activity as all three listeners and this
		// screen's row layout; later calls only swap in the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio114204));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The cache scan is restarted for the new playlist; it does nothing until the cache
		// service is bound.
		startPlaylistCacheTask();

		// getPreferences is this activity's own file; listIndex is the row saved by
		// savePlaybackState, 0 when nothing was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Here both autoplay kinds start playback only when the service is stopped, or paused on
		// another playlist. With neither request set the method returns before clearing
		// autoPlayPending.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean is_current_playlist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused()) && !is_current_playlist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean is_current_playlist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused()) && !is_current_playlist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	@Override
	public final void onTrackClicked(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getString(R.string.Audio114204_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio114204");
	}

	/**
	 * Moves the playlist's current index, then, if the adapter has an item at that position and
	 * the service is known, hands the playlist to the service and starts its play action with the
	 * index. Binding follows if the service is not yet bound; otherwise the controls are redrawn.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// The index is set even when the service is null, so a later press of the play button,
			// which sends getCurrentIndex, starts this track.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
			startService(playIntent);
			// With trackTitleText null, refreshControls looks the view up again and, because it
			// was null, rewrites the title from the service's now-playing text.
			trackTitleText = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshControls();
			}
		}
	}

	/**
	 * getSharedPreferences gives the same file to every instance, so modes chosen on one visit
	 * apply on the next.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(AUDIO_PREFERENCE_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service and the local playlist, redraws the indicator, and
	 * stores the mode's enum name under REPEAT_MODE; commit writes synchronously. A null or empty
	 * toastMessage shows nothing, which is how the options menu changes modes silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(AUDIO_REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE reshuffles the local playlist on every call. The service's playlist gets the mode
	 * too and is shuffled only when there is no local playlist or its order now differs from the
	 * local one, so two lists that already match are not reordered apart.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null && !audioServicePlaylist.hasSameOrder(playlist)) {
					audioServicePlaylist.shuffle();
				} else if (playlist == null) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(AUDIO_SHUFFLE_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The stored name wins, with OFF when nothing is stored; valueOf throws
	 * IllegalArgumentException for a name that is not a RepeatMode. The playlist, service and OFF
	 * fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(AUDIO_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(AUDIO_SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePlaybackState() {
		// Save the current first visible row so that we can keep using the same offset in the list
		// when restoring state.
		if (layoutManager != null) {
			// NO_POSITION, -1, is returned when no row is fully visible, for example on an empty
			// list; 0 is saved instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The playback state is saved by enum name with the current index beside
						// it.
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
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is forced into the action bar with its icon when showShareAction is set, and
		// removed otherwise.
		if (showShareAction) {

			// Retrieve the share menu item
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. An animation requested before the
		// menu existed starts now that refreshMenuItem is set; without the item, refreshMenuItem
		// is cleared so later animation calls only set startProgressWhenReady.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Runs each time the menu opens, checking the submenu entries that match the stored modes.
	 * SEQUENTIAL checks shuffle_mode_off and any other mode shuffle_mode_on; repeat falls back to
	 * repeat_mode_off for OFF or any mode not listed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				int shuffleModeMenuItemId = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleSubMenu.findItem(shuffleModeMenuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeMenuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: repeatModeMenuItemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: repeatModeMenuItemId = R.id.repeat_mode_all; break;
					default: break;
				}
				MenuItem menuItem = repeatSubMenu.findItem(repeatModeMenuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that set handled stop here; the rest, including the shuffle items, also go to
		// super.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expansion replaces the list, so
				// refreshPlaylistAdapter can scroll back to it.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio114204_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio114204");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// Repeat changes need a playlist; without one the item falls through to super.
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
			// Share text prefers the service's now-playing text followed by the URI of a remote
			// item. Without a loaded service track it describes the local current item, and when
			// still empty it uses the label for currentTrackIndex.
			case R.id.share:
				String shareText = "";

				// Retrieve text to share.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null &&
							trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.isRemote()) {
						if (shareText.length() > 0) {
							// Example: now-playing text "Track A" on a remote item gives the
							// listening_to string for "Track A", a space, then the item's URI.
							shareText += " ";
						}
						shareText += trackItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// describeTrack already wraps its result in listening_to.
					shareText = describeTrack(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Stop goes through the service's own stop action; without a service the item is still
			// marked handled.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both exist and the service holds this same playlist. AudioServiceReceiver and
	 * most control updates depend on it, so broadcasts about another screen's list are ignored.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		// An invalid index or a missing playlist yields an empty menu.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

		AudioItem trackItem = playlist.getItem(trackIndex);
		if (trackItem != null) {
			menu.setHeaderTitle(trackItem.title);
			menu.add(MENU_ITEM_GROUP_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// A ringtone entry needs both the flag and a cellular radio.
		if (canSetRingtone && hasCellularRadio()) {
			menu.add(MENU_ITEM_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (canSetNotificationSound) {
			menu.add(MENU_ITEM_GROUP_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (canSetAlarmSound) {
			menu.add(MENU_ITEM_GROUP_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		// PlaylistAdapter adds the download, play, pause, stop, reset and delete entries; the last
		// argument says whether this track is the service's current track on this playlist.
		PlaylistAdapter.addCacheMenuItems(menu, trackIndex, trackItem, audioCacheService, audioService, isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex));
		if (canShare) {
			menu.add(MENU_ITEM_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Read the selected item.
		final int trackIndex = item.getItemId();
		// Items that carry no track index belong to super.
		if (trackIndex == -1) return super.onContextItemSelected(item);

		int itemGroupId = item.getGroupId();
		// Track info needs no permission: the item is stored and the progress dialog shown, and
		// onPrepareDialog starts the fetch.
		if (itemGroupId == MENU_ITEM_GROUP_INFO) {
			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					track.type.isLiveStream();
					pendingItem = track;
					showDialog(ACTIVITY_DIALOG_PROGRESS);
				}
			}
			return true;
		}

		Intent sendIntent = null;
		boolean positionReset = false;

		switch (itemGroupId) {

			// Two-step permission flow: without write-settings access the user goes to the system
			// screen first, and onActivityResult then continues with the storage check; with it,
			// the storage check runs at once.
			case MENU_ITEM_GROUP_RINGTONE:
				if (canSetRingtone) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(MENU_ITEM_GROUP_RINGTONE, trackIndex);
					}
					else {
						requestWriteSettingsPermission(MENU_ITEM_GROUP_RINGTONE, trackIndex);
					}
				}
				break;

			case MENU_ITEM_GROUP_NOTIFICATION_SOUND:
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(MENU_ITEM_GROUP_NOTIFICATION_SOUND, trackIndex);
					}
					else {
						requestWriteSettingsPermission(MENU_ITEM_GROUP_NOTIFICATION_SOUND, trackIndex);
					}
				}
				break;

			case MENU_ITEM_GROUP_ALARM_SOUND:
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(MENU_ITEM_GROUP_ALARM_SOUND, trackIndex);
					}
					else {
						requestWriteSettingsPermission(MENU_ITEM_GROUP_ALARM_SOUND, trackIndex);
					}
				}
				break;

			case MENU_ITEM_GROUP_SHARE:
				// A share with no playlist or no item shows an error toast instead of starting the
				// chooser.
				if (canShare) {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							String shareText = describeTrack(trackItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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

			// Download and play: the play intent is wrapped so it can fire once the download
			// finishes. A bound cache service receives it through startDownload; otherwise a
			// DOWNLOAD intent carries it to a started cache service.
			case MENU_ITEM_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from
						// RequestCodes.next(). Without FLAG_UPDATE_CURRENT, the system hands back an
						// existing PendingIntent whose request code and intent match, and extras
						// do not count in that match. Two downloads with one code would share the
						// first track's TRACK_INDEX and TITLE extras.
						int requestCode = RequestCodes.next();
						// PLAYER_TYPE 0 is the same value onStart and the play button send.
						Playlist currentPlaylist = playlist;
						String title = trackItem.title;
						Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio114204_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
						}
						Intent loadIntent = Audio114204_PlaylistManager.createLoadIntent(this, "Audio114204_playlist.json");
						// From API 31 on, a PendingIntent must say whether it is mutable; these are not.
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						// A second PendingIntent, with its own request code, wraps the playlist
						// manager's load intent for the saved JSON file and rides along as an
						// extra.
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						// A null PendingIntent means nothing can be scheduled, and the user is
						// told.
						if (autoplayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(trackItem.uri, false, true, autoplayIntent);
							}
							else {
								Intent actionIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								actionIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", trackItem.uri);
								actionIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
								actionIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(actionIntent);
							}
							getEventName();
							getString(R.string.Audio114204_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio114204");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Download only: the same route as above, without the autoplay intent.
			case MENU_ITEM_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(trackItem.uri, false);
						}
						else {
							Intent actionIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							actionIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", trackItem.uri);
							actionIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
							startService(actionIntent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; there is no intent fallback here.
			case MENU_ITEM_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
				break;

			// Both the local and the remote entry call playTrack alike.
			case MENU_ITEM_GROUP_PLAY_LOCAL_COPY:
				playTrack(trackIndex);
				getEventName();
				getString(R.string.Audio114204_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio114204");
				break;

			case MENU_ITEM_GROUP_PLAY_REMOTE_COPY:
				playTrack(trackIndex);
				getEventName();
				getString(R.string.Audio114204_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio114204");
				break;

			// Pause acts only when the chosen track is the service's current track on this
			// playlist.
			case MENU_ITEM_GROUP_PAUSE:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case MENU_ITEM_GROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// For the track loaded in the service this seeks to 0 and zeros its stored progress;
			// for any other track only the stored progress is zeroed, which needs the bound cache
			// service. The list is redrawn only when something was reset.
			case MENU_ITEM_GROUP_RESET_POSITION:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						positionReset = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						positionReset = true;
					}
					if (positionReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deleting goes straight to a bound cache service, or to a started one through a
			// DELETE intent.
			case MENU_ITEM_GROUP_DELETE:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(trackItem.uri);
						}
						else {
							Intent actionIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							actionIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", trackItem.uri);
							startService(actionIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group returns true, even when its conditions prevented any action.
		return true;
	}

	/**
	 * Stores the pending request, then either asks for WRITE_EXTERNAL_STORAGE and leaves the work
	 * to onRequestPermissionsResult, or, when the permission is already granted, sets the sound at
	 * once and clears the pending pair.
	 */
	private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// When Android says an explanation should be shown, the rationale dialog comes first and
		// only its positive button sends the request.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showRationaleDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both buttons share this listener; only the positive one keeps
								// the pending pair and requests the permission.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode is the request code, so the answer
										// lands in the matching case of
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Audio114204.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}

		// The request code is the menu group, which selects the RingtoneManager type.
		switch (requestCode) {
			case MENU_ITEM_GROUP_RINGTONE:
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case MENU_ITEM_GROUP_NOTIFICATION_SOUND:
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case MENU_ITEM_GROUP_ALARM_SOUND:
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Both buttons get okListener, which tells them apart by its which argument; cancelling the
	 * dialog calls cancelListener instead.
	 */
	private void showRationaleDialog(
			String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The request code picks the sound type and pendingTrackIndex the track; an empty result array
	 * means the request was cancelled.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MENU_ITEM_GROUP_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
						&& (grantResults[0]
						== PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case MENU_ITEM_GROUP_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
						&& (grantResults[0]
						== PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case MENU_ITEM_GROUP_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
						&& (grantResults[0]
						== PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}

		}
		// The pending pair is cleared whatever the outcome, including for codes handed to super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Unlike the storage check, this always shows the dialog first. The positive button opens the
	 * system write-settings screen for this package with request code 50, which onActivityResult
	 * matches; the pending pair stays set until that result.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showRationaleDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
								startActivityForResult(intent, 50);
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Settings.System.canWrite exists from API 23 (M); on older versions this reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Ends an info fetch: the task state is cleared at once, and the dialog swap is posted to
	 * handler so dialogs are only touched on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog rather than dismissDialog, so the next showDialog builds the
					// progress dialog afresh and onPrepareDialog starts a new fetch.
					removeDialog(ACTIVITY_DIALOG_PROGRESS);
					setTrackInfo(item, metadata);
					// A new track's info always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(ACTIVITY_DIALOG_TRACK_INFO);

					if (isNewBadUrl(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * With real metadata the title gets the stream's song title two line separators below the
	 * track title; for example "Morning" and "Hymn" give "Morning", two separators, "Hymn". The
	 * Shoutcast section lists status, current and unique, peak and maximum listeners, and bitrate,
	 * one per line. Artist, album and year are cleared on every call, so onPrepareDialog hides
	 * those sections.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		// Compared by reference with ShoutcastMetadata.empty().
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String label_separator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + label_separator + label_separator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A metadata status of 0 reads as offline, any other value as online.
			trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + label_separator
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + label_separator
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + label_separator
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + label_separator
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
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
	 * True for a non-null URL that differs from lastBadUrl; null never counts as new.
	 */
	private boolean isNewBadUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Each dialog is created once per id until removeDialog; its content is filled in
	 * onPrepareDialog, which runs before every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case ACTIVITY_DIALOG_TRACK_INFO:
				// No parent is given, so the layout's root takes the dialog's layout.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Confirming or cancelling clears showingTrackInfo, so a later
								// onSaveInstanceState no longer reopens the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case ACTIVITY_DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running fetch and forgets the item; with no task
						// running it does nothing more.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(ACTIVITY_DIALOG_PROGRESS);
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
		TextView titleTextView;
		TextView artistTextView;
		TextView albumTextView;
		TextView yearTextView;
		TextView descriptionTextView;
		TextView shoutcastTextView;
		View heading;
		View underline;
		switch (id) {
			case ACTIVITY_DIALOG_TRACK_INFO:
				// Filled only while showingTrackInfo is set. Each optional section below follows
				// one rule: a non-empty value shows the heading, the line and the text, and a null
				// or empty one hides all three.
				if (showingTrackInfo && trackInfoView != null) {
					titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						}
						else {
							// A missing title is replaced by the track_has_no_title string rather
							// than left blank.
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					heading = trackInfoView.findViewById(R.id.artist_heading);
					underline = trackInfoView.findViewById(R.id.artist_line);
					artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (underline != null) {
							underline.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (underline != null) {
							underline.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					underline = trackInfoView.findViewById(R.id.album_line);
					albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (underline != null) {
							underline.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (underline != null) {
							underline.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					underline = trackInfoView.findViewById(R.id.year_line);
					yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (underline != null) {
							underline.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (underline != null) {
							underline.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					underline = trackInfoView.findViewById(R.id.shoutcast_line);
					shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (underline != null) {
							underline.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (underline != null) {
							underline.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					underline = trackInfoView.findViewById(R.id.description_line);
					descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (underline != null) {
							underline.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text is laid out
								// and the content is tall enough to reach the saved offset.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (underline != null) {
							underline.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Every show of the progress dialog starts a fetch for pendingItem. Live streams go to
			// MetadataFetchTask unless their URL equals lastBadUrl, in which case the info dialog
			// opens at once with empty metadata; assets go to AssetInfoTask and other tracks to
			// RemoteInfoTask.
			case ACTIVITY_DIALOG_PROGRESS: {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewBadUrl(item.uri)) {
							pendingItem = item;
							TrackInfoLoader.ResultListener observer = new Audio114204TrackDownloadListener(this, item);
							TrackInfoTask trackInfoTask = new MetadataFetchTask(observer);
							currentTask = trackInfoTask;
							trackInfoTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, ShoutcastMetadata.empty());
						}
						break;
					}

					pendingItem = item;
					MetadataCallback taskObserver = new Audio114204TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(taskObserver);
						currentTask = assetTask;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null
							// or empty folder uses the uri alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio114204TrackInfoErrorTask(this, item));
							}
						}
					}
					else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(taskObserver);
						currentTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
				else {
					// With no item to fetch, the failure runnable is posted and an analytics event
					// records the error.
					if (handler != null) {
						handler.post(new Audio114204TrackInfoFailedTask(this));
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Handles the return from the system screen that grants permission to write system settings,
	 * continuing the pending ringtone request if the permission was granted.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission. If access is now granted
		// and a request is still pending, it continues with the storage check; otherwise the pair
		// is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a track that is not a
	 * live stream and, for ringtones, a cellular radio; each failure shows a toast and stops. The
	 * work itself goes to SetRingtoneService with the track, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem track = null;
			if (playlist.isValidIndex(trackIndex)) {
				track = playlist.getItem(trackIndex);
			}
			if (track == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			if (track.type.isLiveStream()) {
				Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
						Toast.LENGTH_LONG)
						.show();
				return;
			}

			if (hasCellularRadio() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
			setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", track);
			setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(setRingtoneIntent);
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types the menus use; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String type_name = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: type_name = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: type_name = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: type_name = getString(R.string.alarm_sound); break;
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return type_name;
	}

	/**
	 * With a title, extra fields follow in parentheses, comma-separated in the order album,
	 * artist, year: title "T" with album "A" and year "Y" gives "T (A, Y)", and artist "R" alone
	 * gives "T (R)". A remote track gets a space and its URI appended. Without a title the URI
	 * alone is used, and the result always passes through listening_to.
	 */
	private String describeTrack(AudioItem trackItem) {
		String shareText = "";

		if (trackItem != null) {
			String title = trackItem.title;
			if (title != null && title.length() > 0) {
				String album = trackItem.album;
				String artist = trackItem.artist;
				String year = trackItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String add_on = title + " (";
					if (hasAlbum) {
						add_on += album;
						if (hasArtist) {
							add_on += ", " + artist;
						}
						if (hasYear) {
							add_on += ", " + year;
						}
					} else if (hasArtist) {
						add_on += artist;
						if (hasYear) {
							add_on += ", " + year;
						}
					} else if (hasYear) {
						add_on += year;
					}
					title = add_on + ")";
				}
				if (trackItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += trackItem.uri;
				}
				shareText = title;
			} else {
				String streamUrl = trackItem.uri;
				if (streamUrl != null && streamUrl.length() > 0) {
					shareText = trackItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Started on the Paused state and when a service connects or a playlist loads while paused.
	 */
	private void startTimeBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The time is made visible again after stopping, so a tick that hid it does not leave it
	 * hidden.
	 */
	private void stopTimeBlink() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE); // Prevent concealing the time once blinking stops
		}
	}

	/**
	 * Binds the audio service unless a bind is already done or pending, starts and binds the cache
	 * service, and registers the three local receivers if they are not registered yet; onStop
	 * reverses each step. refreshControls then draws the controls from whatever service state is
	 * already known.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// The START action with PLAYER_TYPE 0 is used only to bind; no play request is sent
			// here.
			Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);

		IntentFilter filter;

		// The null checks keep a receiver from being registered twice; onStop sets each back to
		// null after unregistering it.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio114204.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114204.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114204.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		refreshControls();
	}

	/**
	 * Coming back from stopped, an expandable playlist is refreshed from the manager's status:
	 * EXPANDED starts a new expansion, and SAVED reloads the file with the same 86,400,000 ms
	 * maximum age as onCreate.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistState = Audio114204_PlaylistManager.getStatus(this);
			if (playlistState == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistState == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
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
		// The scroll position is saved on every pause, so refreshPlaylistAdapter can restore it.
		savePlaybackState();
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
		// An expandable playlist is written back unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio114204_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// A bind still waiting for onServiceConnected is unbound too, because serviceBindRequested
		// is checked alongside serviceBound.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// Unbound on every stop, matching the unconditional bind in onStart; the service keeps
		// running because onStart also started it.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so the next refresh looks the views up again.
		trackTitleText = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// The info fetch is cancelled so it does not call back into a destroyed activity.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;

		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match the reads in onCreate. The scroll offset is taken from the live dialog only while
	 * it is showing; otherwise it is not written, and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Looks the seek bar up on every call. While the service plays this playlist it enables the
	 * bar, sets its maximum to the duration, shows elapsed and total time (0:00 for -1) and
	 * restarts progressUpdater if playing; otherwise it disables and zeros everything, shows
	 * no_track and stops the blink. Nothing happens when the layout has no seek bar.
	 */
	private void refreshControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten from the service when the view was just dropped, no
					// title is known, or the placeholder is shown.
					if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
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

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on every call. Only touches move playback, and only on
				// this playlist; the elapsed text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						if (fromTouch && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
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
			// The list is redrawn so rows stop showing a playing state.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON if it is no older than maxAgeMillis; the
	 * answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114204.PlaylistManager.action.LOAD", null, this, Audio114204_PlaylistManager.class);
		loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114204_playlist.json");
		loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114204.PlaylistManager.action.SAVE", null, this, Audio114204_PlaylistManager.class);
		saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114204_playlist.json");
		// The list to write is handed over through the static setCurrentPlaylist before SAVE
		// starts, the same route expandPlaylist uses.
		Audio114204_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible; pause shows only while the service plays this
		// playlist.
		boolean show_pause_button = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show_pause_button) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show_pause_button) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				// SHUFFLE keeps the current drawable and only recolours it with the accent.
				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF uses the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon, and ALL_TRACKS
	 * the plain icon; both repeating modes end with the accent colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message) {
		// Empty messages are dropped, matching the silent mode changes from the options menu.
		if (message == null || message.length() == 0) return;
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * The view is looked up lazily and the text dropped when the layout lacks it.
	 */
	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so it is still saved and compared
	 * later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(title);
		}
	}

	/**
	 * True only when the cache service is bound and the file it maps the name to exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Carries the current track of the service's playlist over to the given playlist and hands
	 * the playlist to the service.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				// When the service's list differs from the old local playlist but is the same list
				// as newPlaylist, its current track is located in newPlaylist: by the service's
				// own index if that still points at the playing item, else by item, else by URI.
				// If the service's list is neither, the method returns without handing anything
				// over.
				if (!audioServicePlaylist.matches(playlist)) {
					if (!audioServicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = audioServicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem serviceTrackItem = audioService.getCurrentItem();
						if (serviceTrackItem != null) {
							// Example: the service's index 3 no longer holds the playing item Y; Y
							// is found at 5 in newPlaylist, which becomes its current index.
							currentIndex = newPlaylist.indexOf(serviceTrackItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(serviceTrackItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied into the new list before the hand-over.
				newPlaylist.playbackState = audioService.getState();
			}
			// A service with no playlist is simply given the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Reconciles each track's cache entry with the files on disk and with the service's playback
	 * on a background thread, returning as a Boolean whether any entry changed. onPostExecute then
	 * redraws the list on the main thread.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio114204 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheChanged = (Boolean) result;
			// A cancelled scan, or one that changed nothing, leaves the list as it is.
			if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist currentPlaylist = activity.playlist;
			boolean cacheChanged = false;
			// Without a playlist or a bound cache service nothing is scanned and false is
			// returned.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					cacheChanged = false;
					// The loop checks isCancelled on each pass, so cancellation stops it between
					// tracks.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String itemTag = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							if (activity.audioCacheService.hasEntry(itemTag)) {
								// A cached entry whose file is gone, or whose cache is disabled,
								// is marked not cached. A DOWNLOADED entry not yet marked cached
								// becomes cached if its file exists and returns to NONE otherwise.
								CacheItem term = activity.audioCacheService.getItem(itemTag);
								// Remove files that are marked as local but no longer exist.
								if (term.cached) {
									if (!(storageAvailable && activity.isCachedFileAvailable(term.fileName))) {
										activity.audioCacheService.setInCache(itemTag, false);
										cacheChanged = true;
									}
								} else if (term.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(term.fileName)) {
										activity.audioCacheService.setInCache(itemTag, true);
									} else {
										activity.audioCacheService.setState(itemTag, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
								CacheItem.CacheState state = term.state;
								// With auto-download on, QUEUED downloadable non-live tracks start
								// downloading now. A PLAYING or STREAMING entry that is not the
								// service's current track on this playlist becomes STOPPED.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setState(itemTag, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped current track is left
							// as it is.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(itemTag, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(itemTag, CacheItem.CacheState.PLAYING);
									}
									cacheChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(itemTag, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					cacheChanged = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String itemTag = item.uri;
							if (activity.audioCacheService.hasEntry(itemTag)) {
								CacheItem term = activity.audioCacheService.getItem(itemTag);
								if (term.cached) {
									if (storageAvailable && activity.isCachedFileAvailable(term.fileName)) {
										continue;
									}
									activity.audioCacheService.setInCache(itemTag, false);
								} else {
									if (term.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(term.fileName)) {
										activity.audioCacheService.setInCache(itemTag, true);
									} else {
										activity.audioCacheService.setState(itemTag, CacheItem.CacheState.NONE);
									}
								}
								cacheChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Updates the controls from the service's local broadcasts, and ignores them all unless the
	 * service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, since valueOf throws
				// otherwise.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							// Preparing shows the new title and the pause button, and resets the
							// time to 0:00.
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
						// A real title is blanked on stop; the no_track placeholder is left as it
						// is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// refreshControls restarts progressUpdater for the new playback.
						refreshControls();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// Paused swaps to the play button and blinks the elapsed time.
						startTimeBlink();
						break;

					default:
						break;
				}
				// Rows are redrawn after every state change so each shows its current playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar and elapsed time jump straight to the position carried by the
				// broadcast.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while the service is stopped, a real title already
				// shown is replaced with an empty string rather than the new text.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
				}
				setTrackTitle(trackTitle);
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				// An error message is shown in the title slot.
				String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Applies playlists produced by the playlist manager and reacts to its errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio114204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before playlist is replaced, so it compares against the old list; a
				// service holding no playlist counts as having ours.
				boolean audioServiceHasCurrentPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist currentPlaylist = Audio114204_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					// The loaded list takes the stored modes, is synced with the service and
					// shown, and is then written back through savePlaylist.
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();

					savePlaylist();

					if (audioServiceHasCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshControls();
					// A service paused on this playlist makes the elapsed time blink, as after
					// connecting.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio114204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too-old saved playlist is rebuilt by expansion.
				expandPlaylist();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio114204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED without saving, since expandPlaylist already asks
				// the manager to save after expanding; the refresh animation stops whether or not
				// a list came back.
				boolean audioServiceHasCurrentPlaylist = audioService != null &&
						(audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist currentPlaylist = Audio114204_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();

					if (audioServiceHasCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio114204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio114204.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING changes
				// anything here, by stopping the refresh animation.
				String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
	 * A backgroundColor of -1 leaves the controls' background unchanged; the toolbar tint is
	 * passed on either way.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int toolbarTintColor) {
		if (backgroundColor != -1) {
			musicControlsColor = backgroundColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(musicControlsColor);
			}
		}
		applyColorTheme(toolbarTintColor);
	}

	/**
	 * -1 takes the accent from the toolbar theme's text colour, and any other value is the accent
	 * itself. The field tintColor then becomes the theme's inactive colour for that accent, or the
	 * accent when no style is found; the parameter shadows the field, hence this.tintColor.
	 */
	private void applyColorTheme(int tintColor) {

		if (tintColor == -1) {
			int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
			}
		} else {
			accentColor = tintColor;
		}

		this.tintColor = accentColor;

		int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleId), accentColor);
		}

		ImageView imageView;
		// The buttons and time texts take the accent, while the shuffle and repeat indicators take
		// the inactive tint until a mode update recolours them.
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Lower-cases the category: "Audio" becomes "audio", giving "audio_event".
	 */
	private static String getEventName() {
		return EVENT_LABEL_CATEGORY.toLowerCase() + "_event";
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The play button resumes at the playlist's current index, or 0 when there is
					// no playlist, with the same PLAYER_TYPE 0 used elsewhere.
					playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

					startService(playIntent);

					getEventName();
					getString(R.string.Audio114204_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio114204");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is not on this playlist, previous and next only move the local
				// current index and redraw the rows; otherwise the service gets its own previous
				// or next action.
				if (!isPlayingCurrentPlaylist()) {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
			}
			else if (id == R.id.next) {
				if (!isPlayingCurrentPlaylist()) {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
			} else if (id == R.id.indicator_shuffle) {
				// The button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
				// state.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
				// the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view; without the item yet, the request is kept in
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also drops any request still waiting for the menu, so a later onCreateOptionsMenu does not
	 * start the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

}
