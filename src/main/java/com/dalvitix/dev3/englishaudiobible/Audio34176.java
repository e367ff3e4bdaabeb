/*
 * Shows one audio playlist as a scrolling list with play, pause, seek, previous, next, shuffle and
 * repeat controls. Playback goes through a bound AudioService, and a bound AudioCacheService keeps
 * track of downloaded copies of tracks. The playlist is either built directly from resource arrays
 * in onCreate or, when it is expandable, loaded, expanded and saved by the
 * Audio34176_PlaylistManager service, which hands the result back through a static slot and a
 * local broadcast. onStart binds both services and registers the local broadcast receivers, and
 * onStop undoes each of these, so bindings and receivers exist only between those two calls.
 * Player state comes back through AudioServiceReceiver and a one-second progress loop, and a
 * background AudioPlaylistCacheTask brings each track's cache entry in line with the files and the
 * player.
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

public class Audio34176 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
		ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {

	/**
	 * File name handed to the playlist manager for every load, save and expand request, and for
	 * the load intent built when a track is downloaded and then played.
	 */
	private static final String PLAYLIST_FILE = "Audio34176" + "_playlist.json";

	private static boolean firstRun = true;

	/**
	 * Static, so every instance of this activity shares one helper; isHelperEnabled asks it about
	 * this activity.
	 */
	private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

	private static final String CLASS_NAME = "Audio34176";
	private static final String ANALYTICS_ACTION_PLAY = "Play";
	private static final String ANALYTICS_ACTION_REFRESH = "Refresh";
	private static final String ANALYTICS_ACTION_TRACK_INFO = "Show Track Info";

	/**
	 * Intent extra holding a track index to play on open; when it is absent, onCreate gets
	 * AUDIO_NOT_SPECIFIED and no autoplay happens.
	 */
	private static final String AUTOPLAY_EXTRA = "AutoPlayTrack";
	private static final String AUTOPLAY_NOTIFICATION_EXTRA = "fromNotification";

	/**
	 * These three values serve both as permission request codes and as context-menu group ids, so
	 * one number follows a ringtone, notification or alarm request from the menu item through the
	 * permission result.
	 */
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it before
	 * continuing to the storage check.
	 */
	private static final int SETTINGS_REQUEST_SET_RINGTONE = 50;

	/**
	 * Used only when the cache service is not bound, to hand a download to it through startService
	 * with the URI and autoplay extras.
	 */
	private static final String CACHE_DOWNLOAD_ACTION = "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD";
	private static final String AUTOPLAY_EXTRA_KEY = "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY";
	private static final String AUTOPLAY_INTENT_EXTRA_KEY = "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT";

	private static final String RINGTONE_SET_BROADCAST = "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_ERROR_BROADCAST = "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR";

	/**
	 * getRepeatMode reads the same literal key, so changing this value means changing that lookup
	 * too.
	 */
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * API level from which writing system settings needs a runtime grant; canWriteSettings
	 * compares Build.VERSION.SDK_INT against it.
	 */
	private static final int VERSION_CODE_MARSHMALLOW_M = 23;

	/**
	 * Ids for the managed dialogs; onCreateDialog builds and onPrepareDialog fills each dialog by
	 * switching on these values.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS_TRACK_INFO = 3;

	/**
	 * Context-menu group for the track info item; it has to differ from the other group numbers in
	 * onContextItemSelected, which all share the item id slot for the row position.
	 */
	private static final int TRACK_DETAILS_MENU_GROUP = 6;

	/**
	 * Shared sentinel meaning no track or no pending request; several fields start at it and are
	 * reset to it.
	 */
	private static final int AUDIO_NOT_SPECIFIED = -1;

	/**
	 * Text shown in both time views whenever there is no known position or duration.
	 */
	private static final String EMPTY_TITLE = "0:00";

	// One day, used as the maximum age of a saved playlist
	private static final long PLAYLIST_MAX_AGE = 86400000L;

	/**
	 * Background colour of the control bar, set only when applyColors(int, int) receives a value
	 * other than -1.
	 */
	private int barColor;
	/**
	 * Last text given to setTrackTitle. It is saved across recreation, and it is compared with the
	 * no_track string to decide whether a fresh title should overwrite what is shown.
	 */
	private String statusText;
	/**
	 * Set when the service connects and cleared only in onDestroy, so it can be null before the
	 * first connection; every use checks for that.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one cache scan runs; startPlaylistCacheTask cancels the old one before starting a
	 * new one, and onStop cancels it.
	 */
	private AudioPlaylistCacheTask cacheTask;
	private View trackInfoView;
	/**
	 * Saved scroll offset of the info dialog's scroll view, restored after the description is laid
	 * out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what the info dialog shows; they go into the saved state so a
	 * recreated activity can show the same dialog again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is saved so a recreated activity reloads the playlist
	 * fresh, and it is cleared once the info dialog is shown or the fetch is cancelled.
	 */
	AudioItem pendingAudioItem;
	/**
	 * The running info fetch, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	TrackInfoTask currentTask;
	/**
	 * A live stream whose URI equals this value skips the network fetch and shows empty metadata;
	 * volatile so a write made on another thread is seen here.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources need the playlist manager to expand them, instead of being
	 * built directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played as soon as both the playlist and the service are available.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the refresh menu item exists; onCreateOptionsMenu
	 * then starts the spinner.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is on screen; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader cacheRequest;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Only passed to TrackLabels.getLabel to build fallback share text when nothing else is known.
	 */
	int playingTrackIndex = AUDIO_NOT_SPECIFIED;
	/**
	 * Together with pendingPermissionTrack this holds which sound type and row wait across the
	 * rationale dialog, the permission result and the settings screen; each outcome resets both to
	 * AUDIO_NOT_SPECIFIED.
	 */
	private int pendingPermissionRequest = AUDIO_NOT_SPECIFIED;
	private int pendingPermissionTrack = AUDIO_NOT_SPECIFIED;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerPreference = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Default ARGB colours until applyColors reads the toolbar theme; secondaryColor tints the
	 * inactive shuffle and repeat indicators.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate which sound items the track context menu adds; an item that is not added
	 * cannot reach its case in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	/**
	 * shareAllowed gates the context-menu share item, and shareMenuEnabled gates the toolbar share
	 * item.
	 */
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blink tick, so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, and used to move dialog work from fetch
	 * callbacks onto that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent; it is used once, by the service connection or by
	 * refreshAdapter, and then reset to AUDIO_NOT_SPECIFIED.
	 */
	private int autoPlayTrackIndex = AUDIO_NOT_SPECIFIED;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The binder carries a reference to the service; get can return null, which is why the
			// code below checks audioService before using it.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updateMediaControls();
			isDebugLogging();
			// A service that is already paused on this playlist makes the current time blink at
			// once, matching what AudioServiceReceiver does on a Paused broadcast.
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startTimeBlink();
			}
			// Reconciles the two playlists: when the service already holds an equal list, the
			// activity adopts the service's instance so both share one current index and state;
			// when the service holds nothing, the activity hands its own list over. A service
			// holding a different non-empty list is left alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist serviceList = audioService.getPlaylist();
				if ((serviceList != null) && (serviceList.size() != 0)) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						// startPosition 0 makes the next play start at the beginning of the track.
						audioService.startPosition = 0;
						// isCacheRefreshEnabled returns false, so auto-resume is switched off
						// here.
						audioService.setAutoResume(isCacheRefreshEnabled());
						isCacheRefreshEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(isCacheRefreshEnabled());
				}
				isCacheRefreshEnabled();
				// Autoplay never interrupts playback: it starts only when the service is stopped,
				// or paused on some other playlist. The index is consumed either way, so a second
				// connection does not replay it.
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = AUDIO_NOT_SPECIFIED;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Runs even without a playlist, so the shuffle and repeat icons always match the
			// stored preferences after connecting.
			updateModeButtons();
		}

		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The shared cache file is selected first, then this activity's own cache file is
			// merged in, and the scan starts only after that, so it works on the merged entries.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadForMerge("Audio34176_cache.dat");
			startPlaylistCacheTask();
			isCacheRefreshEnabled();
		}

		public void onServiceDisconnected(ComponentName componentName) {
			// cacheRequest is dropped together with the binding.
			cacheBound = false;
			cacheRequest = null;
			isCacheRefreshEnabled();
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		// blinkVisible is read before it is flipped: starting from false, the first tick hides the
		// time, the next shows it, and so on.
		public void run() {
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
	 * Moves the seek bar and current time once a second while the service plays; it reschedules
	 * itself only while playing, so a pause or stop ends the loop until updateMediaControls posts
	 * it again.
	 */
	private Runnable progressRunner = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getCurrentPosition();
					// A position of -1 means the player has none; the bar clamps it to its minimum
					// and the time text shows 0:00.
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTime(formatTime(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setCurrentTime(EMPTY_TITLE);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunner, 1000L);
					}
					// Returning here skips the debug branch, which is reached only when no seek
					// bar is attached.
					return;
				}
				isDebugLogging();
			}
		}
	};

	protected final boolean isHelperEnabled() {
		// Asks the static helper whether this activity is enabled, with the fixed key "none".
		return sharedHelper.isEnabled(this, "none");
	}

	public final String[] getActivityClasses() {
		// List of activity class names, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected final String getActivityTitle() {
		return getString(R.string.Audio34176_activity_title);
	}

	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters here: the controls must be inflated before the buttons are looked up, and
	 * saved state must be read before the playlist is chosen, because the saved info-dialog state
	 * changes the maximum age passed to loadPlaylist.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio34176_activity_title);

		ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of an
			// override id.
			musicStub.setInflatedId(View.NO_ID);
			View v = musicStub.inflate();
			if (v == null) {
				musicStub.setVisibility(View.GONE);
			}
		}

		// playButton and pauseButton are cached here; setPlayingButtons looks them up again only
		// when they are still null.
		if (playButton == null) {
			playButton = ((ImageButton)findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout is expected to contain the recycler; many methods call
		// recyclerView.getAdapter without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean waitingForTrackInfo = false;
		// A non-null pendingAudioItem means an info fetch was running when the activity was
		// destroyed, which later forces a fresh playlist load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
			if (pendingAudioItem != null) {
				waitingForTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Puts the last shown title back before any service state arrives.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The notification flag is read from the intent but its value is not kept.
			autoPlayTrackIndex = intent.getIntExtra(AUTOPLAY_EXTRA, AUDIO_NOT_SPECIFIED);
			intent.getBooleanExtra(AUTOPLAY_NOTIFICATION_EXTRA, false);
		}
		autoPlayPending = false;

		// When the manager is idle this activity decides how to get the playlist; when it is busy,
		// the result arrives later through PlaylistManagerReceiver.
		if (!Audio34176_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio34176_track_types, R.array.Audio34176_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Passes 0 instead of the one-day limit when the info dialog is showing or its
				// fetch was pending, and the one-day limit otherwise.
				loadPlaylist(showingTrackInfo || waitingForTrackInfo
						? 0L : PLAYLIST_MAX_AGE);
			} else {
				// A non-expandable playlist is built right here from the resource arrays, with the
				// stored shuffle and repeat modes and the class name as its id, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio34176/playlist_254216_214224_34176";

				Playlist.PlaylistExpander tracks = expander.addTracks(this,
						R.array.Audio34176_track_files, R.array.Audio34176_track_titles,
						R.array.Audio34176_track_descriptions, R.array.Audio34176_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshAdapter();
			}
		} else {
			// Only a fresh start recomputes the flags; a recreated activity keeps the values
			// restored from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio34176_track_types,
						R.array.Audio34176_track_files);
			}
			// While an expansion runs the refresh spinner is requested, and PLAYLIST_EXPANDED or
			// an ERROR_EXPANDING status collapses it.
			if (Audio34176_PlaylistManager.isExpanding(this)) {
				requestRefreshAction();
			}
		}

		// Volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Rotation at creation time, 0 to 3 as the Display constants define.
			lastRotation = display.getRotation();
		}
		// -1 tells applyColors to take the text colour from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * With -1 the primary colour comes from the toolbar theme's text colour, and keeps its
	 * previous value when the theme attribute is unset; any other value is used as given. The
	 * secondary colour is the theme's inactive variant of the primary, and only the shuffle and
	 * repeat indicators use it.
	 */
	private void applyColors(int newColor) {
		if (newColor == -1) {
			int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		} else {
			primaryColor = newColor;
		}

		// Without a toolbar theme, secondaryColor equals primaryColor, so the inactive indicators
		// look the same as active ones.
		secondaryColor = primaryColor;
		int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
		}

		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryColor);
		}

		image = (ImageView)findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
	}

	/**
	 * A bar colour of -1 leaves the control background unchanged; the text colour is always passed
	 * on, where -1 again means use the theme.
	 */
	protected final void applyColors(int newColorBars, int newColorText) {
		if (newColorBars != -1) {
			barColor = newColorBars;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(barColor);
			}
		}
		applyColors(newColorText);
	}

	private static String eventPrefix() {
		// Lower-cases the literal, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Runs on every start: reads the play mode, binds the audio service once, starts and binds the
	 * cache service, registers the three local receivers, and then draws the controls from
	 * whatever service state is known.
	 */
	protected void onStart() {
		super.onStart();
		playerPreference = PodcastPreferences.getDefaultPlayMode(this);

		// The two flags keep a start that follows a pending bind from calling bindService a second
		// time.
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;

			Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this,
					AudioService.class);
			// Player type 0 is the same value every other play request in this class sends.
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);

		// onStop unregisters each receiver and sets it to null, so each start registers every
		// receiver exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(RINGTONE_SET_BROADCAST);
			intentFilter.addAction(RINGTONE_ERROR_BROADCAST);
			intentFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34176.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34176.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34176.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Before the service connects this shows the no-track state; the connection callback calls
		// it again with real data.
		updateMediaControls();
	}

	/**
	 * Only expandable playlists react: a status of EXPANDED starts a new expand, SAVED reloads
	 * with the one-day limit, and any other status does nothing.
	 */
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio34176_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE);
			}
		}
	}

	protected void onResume() {
		super.onResume();
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	protected void onPause() {
		super.onPause();

		// Stores the scroll position and playback info in preferences, so a later refreshAdapter
		// can scroll back.
		savePlayerState();

		retainingInstance = false;
	}

	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	protected void onStop() {
		super.onStop();

		// A save is skipped while the manager is already saving or expanding, so two writes of the
		// playlist file are never started together.
		if ((playlistExpandable) && (!Audio34176_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds when a bind was requested even if it has not connected yet, since the binding
		// already exists from the bindService call.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The cache service is bound on every onStart, so it is unbound here without a check.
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

		// Dropping these views forces setTrackTitle and updateMediaControls to look them up again
		// after the next start.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh spinner and clears any pending request for it.
		hideRefreshAction();
	}

	protected void onDestroy() {
		// Stops the info fetch so its callback does not show a dialog for a destroyed activity.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingAudioItem = null;

		audioService = null;

		// Stops the blink ticks so they no longer run against this activity's views.
		if (blinkRunner != null) {
			blinkRunner.stop();
		}
		super.onDestroy();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here must match the one onCreate reads, including the "LastBad7Html"
	 * spelling. The scroll offset is written only while the info dialog shows; otherwise onCreate
	 * falls back to 0.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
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

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to expand the track resources into a full playlist and save it
	 * under PLAYLIST_FILE afterwards. The result comes back as a PLAYLIST_EXPANDED or ERROR
	 * broadcast, and the refresh spinner runs until then.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34176.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio34176_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio34176/playlist_254216_214224_34176";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		// The template playlist goes into the manager's static slot before startService, so the
		// service finds it once it handles the intent.
		Audio34176_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio34176_track_files);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio34176_track_titles);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio34176_track_descriptions);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio34176_track_types);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		requestRefreshAction();
	}

	/**
	 * Creates the adapter the first time and swaps the playlist on later calls, rescans the cache,
	 * scrolls back to the saved row, and then carries out a pending autoplay with the same rules
	 * as the service connection.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, this.playlist, R.layout.audio_list_row_audio34176));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startPlaylistCacheTask();

		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			int index = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			// Autoplay plays only when the service is stopped, or paused on a different playlist,
			// so it never cuts into current playback.
			if (autoPlayTrackIndex >= 0) {
				boolean rightPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || (audioService.isPaused() && (!rightPlaylist))) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = AUDIO_NOT_SPECIFIED;
			} else if (autoPlayPending) {
				boolean rightPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || (audioService.isPaused() && (!rightPlaylist))) {
					playTrack(0);
				}
			} else {
				// With nothing pending the method ends here, leaving autoPlayPending as it is.
				return;
			}
			// Reached after either autoplay branch, whether or not a track was started.
			autoPlayPending = false;
		}
	}

	public final void onTrackClicked(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		eventPrefix();
		getString(R.string.Audio34176_activity_title);

		Analytics.trackEvent("Audio", ANALYTICS_ACTION_PLAY, CLASS_NAME);
	}

	/**
	 * Needs both an adapter row at the index and a connected service; without either, only the
	 * playlist's current index changes. The service receives the whole playlist plus a play intent
	 * with the index, and auto-resume is turned off for this explicit choice.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem clickedItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			clickedItem = adapter.getItem(index);
		}

		if ((clickedItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());

			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);

			startService(intent);
			// Forces setTrackTitle to look the title view up again, so updateMediaControls
			// replaces the old title with the new one.
			trackTitleView = null;
			// When not yet bound, the same intent is used to bind, and the connection callback
			// then refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateMediaControls();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Named preference file for shuffle and repeat modes, separate from the activity-private
		// preferences that savePlayerState writes.
		return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, and stores the
	 * mode's name for getRepeatMode; the toast appears only for a non-empty message, so menu
	 * choices pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatButton(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(REPEAT_MODE_KEY, repeatMode.name());
				// commit writes synchronously, so a getRepeatMode call right after this reads the
				// new value.
				prefsEdit.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * Shuffles the local list, then brings the service's list to the same mode. The service's list
	 * is shuffled only when its order differs from the local one, for example not when
	 * onServiceConnected made both fields point to one instance that was just shuffled above.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || (!serviceList.hasSameOrder(playlist))) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleButton(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				// Stored under "PLAYLIST_MODE", the key getShuffleMode reads.
				prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEdit.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * Reads the stored name with OFF as default; valueOf throws IllegalArgumentException on a name
	 * that no longer exists in the enum. The playlist and service fallbacks are reached only when
	 * no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode rpt = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			rpt = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (rpt == null) {
			if (playlist != null) {
				rpt = playlist.repeatMode;
			} else if (audioService != null) {
				rpt = audioService.getRepeatMode();
			} else {
				rpt = Playlist.RepeatMode.OFF;
			}
		}
		return rpt;
	}

	/**
	 * Same pattern as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shf = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shf = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shf == null) {
			if (playlist != null) {
				shf = playlist.shuffleMode;
			} else if (audioService != null) {
				shf = audioService.getShuffleMode();
			} else {
				shf = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shf;
	}

	/**
	 * Records the first fully visible row, using 0 when none is, plus the playlist's state and
	 * current index. refreshAdapter later reads listIndex to scroll back.
	 */
	private void savePlayerState() {
		if (layoutManager != null) {
			int startPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (startPosition == RecyclerView.NO_POSITION) {
				startPosition = 0;
			}
			SharedPreferences playerState = getPreferences(MODE_PRIVATE);
			if (playerState != null) {
				SharedPreferences.Editor editor = playerState.edit();
				if (editor != null) {
					editor.putInt("listIndex", startPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The share item is pinned to the toolbar when enabled and removed otherwise. The refresh item
	 * survives only when needRefreshAction is set, and a spinner that was requested before the
	 * menu existed starts now.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				requestRefreshAction();
			}
		} else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Marks the submenu entries that match the stored modes each time the menu opens, so a change
	 * made with the indicator buttons also shows here.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
			if (shuffleModeSubMenu != null) {
				Playlist.ShuffleMode currentMode = getShuffleMode();
				MenuItem item;
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					item = shuffleModeSubMenu.findItem(R.id.shuffle_mode_off);
				} else {
					item = shuffleModeSubMenu.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode currentMode = getRepeatMode();
				int menuItemId;
				// The default branch covers OFF.
				switch (currentMode) {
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
				MenuItem item = repeatModeSubMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true only for handled items. The shuffle cases leave isKnownAction false, so the
	 * base class also sees them, and the repeat cases count as handled only when a playlist
	 * exists.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isKnownAction = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				isKnownAction = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isKnownAction = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isKnownAction = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isKnownAction = true;
				}
				break;
			case R.id.refresh:
				// The scroll position is saved first, so the rebuilt list can return to the same
				// row.
				savePlayerState();

				startPlaylistExpand();

				eventPrefix();
				getString(R.string.Audio34176_activity_title);

				Analytics.trackEvent("Audio", ANALYTICS_ACTION_REFRESH, CLASS_NAME);

				Analytics.trackEvent("Audio", ANALYTICS_ACTION_REFRESH, null);

				isKnownAction = true;

				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				isKnownAction = true;
				break;
			// Share text, in order of preference: the service's now-playing text followed by the
			// URI for a remote item; otherwise the local current item through buildListeningText;
			// otherwise a label for playingTrackIndex. Example: a remote track titled Psalm 1
			// gives the listening_to text for Psalm 1, a space, and its URI.
			case R.id.share: {
				StringBuilder builder = new StringBuilder();
				if ((audioService != null) && (audioService.hasTrack())) {
					String songTitle = audioService.getNowPlayingText();
					if ((songTitle != null) && (songTitle.length() > 0)
							&& (!songTitle.equals(getString(R.string.no_track)))) {
						builder.append(getString(R.string.listening_to, songTitle));
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.isRemote())) {
						if (builder.length() > 0) {
							builder.append(' ');
						}
						builder.append(audioItem.uri);
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					String listeningText = buildListeningText(playlist.getCurrentItem());
					builder.append(listeningText);
				}
				if (builder.length() == 0) {
					builder.append(getString(R.string.listening_to,
							TrackLabels.getLabel(this, playingTrackIndex)));
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", builder.toString());
				startActivity(intent);
				isKnownAction = true;
				break;
			}
			default:
				break;
		}
		return isKnownAction || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service is connected, a playlist exists, and the service holds an
		// equal playlist.
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Each item's group id names the action and its item id carries the row position, which
	 * onContextItemSelected reads back. The header shows the track title, or a generic title when
	 * the row has no item.
	 */
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem audio = playlist.getItem(position);
			if (audio != null) {
				menu.setHeaderTitle(audio.title);
				menu.add(TRACK_DETAILS_MENU_GROUP, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item also needs a telephony radio; see isNotWifiPhone.
			if ((ringtoneAllowed) && (isNotWifiPhone())) {
				menu.add(PERMISSIONS_REQUEST_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			// The cache-related items come from PlaylistAdapter, and their group numbers are
			// handled by the numbered cases in onContextItemSelected.
			PlaylistAdapter.addCacheMenuItems(menu, position, audio, audioCacheService, audioService, isPlayingThisPlaylist() && playlist.isCurrentIndex(position));
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row position given in onCreateTrackContextMenu; -1 marks an item not
		// built there, which goes to the base class.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			case TRACK_DETAILS_MENU_GROUP:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						pendingAudioItem = item;
						// The progress dialog is only a trigger: onPrepareDialog reads
						// pendingAudioItem and starts the matching fetch.
						showDialog(DIALOG_PROGRESS_TRACK_INFO);
					}
				}
				break;
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				// The write-settings grant is checked first; storage is checked only once it
				// exists, so both grants are in place before setRingtone runs.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						checkStoragePermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
					} else {
						checkSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
					}
				}
				break;
			case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						checkStoragePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
					} else {
						checkSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						checkStoragePermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
					} else {
						checkSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String listeningText = buildListeningText(item);
							String text = listeningText.length() == 0
									? getString(R.string.listening_to, TrackLabels.getLabel(this, playingTrackIndex))
									: listeningText;
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Download and play: builds a play request carrying the row, playlist id, manager
			// prefix, title and a pending intent to reload the saved playlist, and hands it to the
			// cache service together with the download.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
						// A fresh request code per PendingIntent keeps the system from returning
						// an earlier one with stale extras, since extras do not count when pending
						// intents are matched.
						int intentId = RequestCodes.next();
						Playlist pendingPlaylist = playlist;
						String title = item.title;
						Intent playServiceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
						playServiceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
						playServiceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE",
								0);
						if (pendingPlaylist != null) {
							playServiceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", pendingPlaylist.id);
						}
						playServiceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
								Audio34176_PlaylistManager.getActionPrefix());

						if ((title != null) && (!title.isEmpty())) {
							playServiceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
						}
						Intent loadIntent = Audio34176_PlaylistManager.createLoadIntent(this,
								PLAYLIST_FILE);
						playServiceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(),
										loadIntent, PendingIntent.FLAG_IMMUTABLE));
						// FLAG_IMMUTABLE keeps the receiver of the pending intent from changing
						// its extras.
						PendingIntent playIntent = PendingIntent.getService(this, intentId, playServiceIntent, PendingIntent.FLAG_IMMUTABLE);

						if (playIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.uri, false, true, playIntent);
							} else {
								Intent cacheIntent = new Intent(CACHE_DOWNLOAD_ACTION,
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
										item.uri);
								cacheIntent.putExtra(AUTOPLAY_EXTRA_KEY, true);
								cacheIntent.putExtra(AUTOPLAY_INTENT_EXTRA_KEY, playIntent);
								startService(cacheIntent);
							}
							eventPrefix();
							getString(R.string.Audio34176_activity_title);

							Analytics.trackEvent("Audio", ANALYTICS_ACTION_PLAY, CLASS_NAME);
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download without playing; live streams and items that cannot be downloaded are
			// skipped.
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false);
						} else {
							Intent cacheIntent = new Intent(
									CACHE_DOWNLOAD_ACTION,
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
									item.uri);
							cacheIntent.putExtra(AUTOPLAY_EXTRA_KEY, false);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound service; without it the choice does nothing.
			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 14:
				playTrack(position);

				eventPrefix();
				getString(R.string.Audio34176_activity_title);

				Analytics.trackEvent("Audio", ANALYTICS_ACTION_PLAY, CLASS_NAME);
				break;
			case 15:
				playTrack(position);

				eventPrefix();
				getString(R.string.Audio34176_activity_title);

				Analytics.trackEvent("Audio", ANALYTICS_ACTION_PLAY, CLASS_NAME);
				break;
			// Pause and stop act only when this row is the current track of the service's
			// playlist, so a menu on another row cannot stop unrelated playback.
			case 16:
				if ((audioService != null) && (playlist != null) &&
						(playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null) &&
						(playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// Resets the stored progress to 0; when the row is the current track the player also
			// seeks to 0. The rows are redrawn only if something was reset.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean playlistIsCurrent = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
					boolean updateAdapter;
					if (playlistIsCurrent) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						updateAdapter = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						updateAdapter = true;
					} else {
						updateAdapter = false;
					}
					if (updateAdapter) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy directly when bound, or through a DELETE intent otherwise.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
						} else {
							Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
									item.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Stores the request and row first, because the dialog callbacks and
	 * onRequestPermissionsResult read them back. Without the storage grant it shows a rationale or
	 * asks directly; with it, the sound is set at once and the pending pair is cleared.
	 */
	private void checkStoragePermission(int requestId, int trackIndex) {
		pendingPermissionRequest = requestId;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = AUDIO_NOT_SPECIFIED;
								pendingPermissionTrack = AUDIO_NOT_SPECIFIED;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The pending request type doubles as the request code, so
								// onRequestPermissionsResult knows which sound type to set.
								ActivityCompat.requestPermissions(Audio34176.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = AUDIO_NOT_SPECIFIED;
								pendingPermissionTrack = AUDIO_NOT_SPECIFIED;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = AUDIO_NOT_SPECIFIED;
						pendingPermissionTrack = AUDIO_NOT_SPECIFIED;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request),
						okListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						requestId);
			}
		} else {
			switch (requestId) {
				case PERMISSIONS_REQUEST_SET_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = AUDIO_NOT_SPECIFIED;
			pendingPermissionTrack = AUDIO_NOT_SPECIFIED;
		}
	}

	private void showPermissionDialog(String messageText, DialogInterface.OnClickListener okListener,
																		DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The track comes from pendingPermissionTrack, not from the callback. The pending pair is
	 * cleared whatever the result, including codes handled by the base class.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				// An empty results array means the request was interrupted, so nothing is set.
				if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}
		pendingPermissionRequest = AUDIO_NOT_SPECIFIED;
		pendingPermissionTrack = AUDIO_NOT_SPECIFIED;
	}

	/**
	 * Explains the need and, on OK, opens this app's write-settings page; the result returns to
	 * onActivityResult under SETTINGS_REQUEST_SET_RINGTONE.
	 */
	private void checkSettingsPermission(int requestId, int trackIndex) {
		pendingPermissionRequest = requestId;
		pendingPermissionTrack = trackIndex;

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = AUDIO_NOT_SPECIFIED;
						pendingPermissionTrack = AUDIO_NOT_SPECIFIED;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the system open the page for this app only.
						intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
						startActivityForResult(intent,
								SETTINGS_REQUEST_SET_RINGTONE);
						break;
					default:
						pendingPermissionRequest = AUDIO_NOT_SPECIFIED;
						pendingPermissionTrack = AUDIO_NOT_SPECIFIED;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = AUDIO_NOT_SPECIFIED;
				pendingPermissionTrack = AUDIO_NOT_SPECIFIED;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				okListener, cancelListener);
	}

	private boolean canWriteSettings() {
		// Below API 23 no runtime grant exists, so writing is taken as allowed.
		if (Build.VERSION.SDK_INT >= VERSION_CODE_MARSHMALLOW_M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * May be called from a fetch callback, so the task and pending item are cleared at once and
	 * all UI work is posted to the handler. There the progress dialog is removed, the fields are
	 * filled, the scroll is reset to the top, and the info dialog is shown.
	 */
	void showTrackInfoDialog(final AudioItem item, final ShoutcastMetadata metadata) {
		currentTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_PROGRESS_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// Only the analytics label depends on this check; the dialog is shown either
					// way.
					if (isNewHtml(item.uri)) {
						Analytics.trackEvent("Audio", ANALYTICS_ACTION_TRACK_INFO, "Valid 7.html");
						return;
					}
					Analytics.trackEvent("Audio", ANALYTICS_ACTION_TRACK_INFO, "Invalid 7.html");
				}
			});
		}
	}

	private boolean isNewHtml(String url) {
		// A null URL counts as not new, as does one equal to lastBadHtml.
		return (url != null) && (!url.equals(lastBadHtml));
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).
						inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case DIALOG_PROGRESS_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch; when no task is running,
						// the dialog simply closes.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingAudioItem = null;
							removeDialog(DIALOG_PROGRESS_TRACK_INFO);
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
	 * For the info dialog, each optional section (artist, album, year, stream status, description)
	 * is shown only when its text is non-empty, and hidden together with its heading and rule
	 * otherwise. For the progress dialog, it picks and starts the fetch for pendingAudioItem.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title shows the track_has_no_title text instead of a
					// blank line.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistSep = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistSep != null) {
						artistSep.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistSep != null) {
						artistSep.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumSep = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumSep != null) {
						albumSep.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumSep != null) {
						albumSep.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View releaseHeading = trackInfoView.findViewById(R.id.year_heading);
				View releaseSep = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (releaseHeading != null) {
						releaseHeading.setVisibility(View.VISIBLE);
					}
					if (releaseSep != null) {
						releaseSep.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (releaseHeading != null) {
						releaseHeading.setVisibility(View.GONE);
					}
					if (releaseSep != null) {
						releaseSep.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View descriptionSep = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionSep != null) {
						descriptionSep.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionSep != null) {
						descriptionSep.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				descriptionSep = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionSep != null) {
						descriptionSep.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out;
							// scrolling at once would clamp to the old content height.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionSep != null) {
						descriptionSep.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS_TRACK_INFO) {
			final AudioItem item = pendingAudioItem;
			if (item != null) {
				// Live streams read stream metadata, unless their URI equals lastBadHtml, in which
				// case the dialog opens right away with empty metadata.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingAudioItem = item;
						// Live streams: read the station status page
						TrackInfoLoader.ResultListener streamCallback = new Audio34176TrackDownloadListener(this, item);
						MetadataFetchTask streamTask = new MetadataFetchTask(streamCallback);
						currentTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfoDialog(item, ShoutcastMetadata.empty());
					return;
				}
				pendingAudioItem = item;
				MetadataCallback callback = new Audio34176TrackInfoCallback(this, item);
				// Bundled assets are opened from the playlist folder: folder "audio" and URI
				// "t1.mp3" give "audio/t1.mp3"; a null or empty folder gives the URI alone.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					currentTask = assetTask;
					try {
						String filename = item.uri;
						String assetFolder = playlist != null ? playlist.folder : null;
						String path = (assetFolder != null) && (!"".equals(assetFolder))
								? assetFolder + "/" + filename : filename;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// When the asset cannot be opened, the progress dialog is closed and the
						// info dialog shows the title and description alone.
						e.printStackTrace();
						currentTask = null;
						pendingAudioItem = null;
						if (handler != null) {
							handler.post(new Audio34176TrackInfoErrorTask(this, item));
						}
						return;
					}
				}
				// Any other item is read remotely from its URI.
				RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
				currentTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, a failure task is posted and the case is counted in analytics.
			if (handler != null) {
				handler.post(new Audio34176TrackInfoFailedTask(this));
			}
			Analytics.trackEvent("Audio", ANALYTICS_ACTION_TRACK_INFO, "Error (AudioItem null)");
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the settings screen: with the grant, and with both a request and a row
		// pending, the flow goes on to the storage check; without the grant, the pending pair is
		// dropped.
		if (requestCode == SETTINGS_REQUEST_SET_RINGTONE) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != AUDIO_NOT_SPECIFIED) && (pendingPermissionTrack != AUDIO_NOT_SPECIFIED)) {
					checkStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = AUDIO_NOT_SPECIFIED;
				pendingPermissionTrack = AUDIO_NOT_SPECIFIED;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isNotWifiPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
		// True when no telephony manager is returned or the phone type is anything but NONE, so
		// only a device reporting no radio gives false.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
	 * for ringtones a telephony radio; each failure shows its own toast. The actual setting is
	 * done by SetRingtoneService, which reports back through local broadcasts.
	 */
	private void setRingtone(int trackIndex, int type) {
		String extStorageState = Environment.getExternalStorageState();
		if ("mounted".equals(extStorageState)) {
			AudioItem track = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					track = playlist.getItem(trackIndex);
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();

						return;
					}
					if ((!isNotWifiPhone()) && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", track);

					intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

					intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		// Only the three RingtoneManager types used in this class are accepted; any other value
		// throws.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Builds "title (artist, album, year)" leaving out empty parts; remote items add a space and
	 * the URI. Example: title Genesis 1, artist Reader, no album, year 2000 gives "Genesis 1
	 * (Reader, 2000)". Without a title the URI alone is used, and with neither, an empty string
	 * goes into the listening_to text.
	 */
	private String buildListeningText(AudioItem audio) {
		String listeningTo = "";
		if (audio != null) {
			String title = audio.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = audio.artist;
				String album = audio.album;
				String year = audio.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if ((hasArtist) || (hasAlbum) || (hasYear)) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				if (audio.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + audio.uri;
				}
				listeningTo = title;
			} else {
				String url = audio.uri;
				if ((url != null) && (url.length() > 0)) {
					listeningTo = audio.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * Routes the control bar taps. Play sends the playlist's current index, or 0 without a
	 * playlist. Previous and next go to the service only when it plays this playlist; otherwise
	 * only the local index moves and the rows redraw.
	 */
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The service is given this playlist before every play, so the index in the intent
				// refers to this list.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;

				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", currentIndex);

				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				startService(intent);

				eventPrefix();
				getString(R.string.Audio34176_activity_title);

				Analytics.trackEvent("Audio", ANALYTICS_ACTION_PLAY, CLASS_NAME);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());

				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());

				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
			if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode currentRepeatMode = getRepeatMode();
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
			switch (currentRepeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Starts the spinner when the refresh item exists; otherwise it records the request for
	 * onCreateOptionsMenu.
	 */
	private void requestRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on each call. When the service plays some other list, or is not
	 * connected, everything is reset to the no-track state. Otherwise the bar's maximum is the
	 * duration in milliseconds, the times are filled in, and the progress loop is posted while
	 * playing.
	 */
	private void updateMediaControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService == null) || (!isPlayingThisPlaylist())) {

				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayingButtons(false);
				setCurrentTime(EMPTY_TITLE);
				setTotalTime(EMPTY_TITLE);
				setTrackTitle(getString(R.string.no_track));
				hideTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view was dropped, or when nothing or the
					// no_track text is shown, so a newer title from a broadcast is not
					// overwritten.
					if ((trackTitleView == null) || (statusText == null) ||
							(statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPos = audioService.getCurrentPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime(EMPTY_TITLE);
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime(EMPTY_TITLE);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunner, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on each call. User drags seek the player only for this
				// playlist, but the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if ((fromUser) && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(formatTime(progress));
						}
					}
				});

				setPlayingButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver expand instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.dalvitix.dev3.englishaudiobible.Audio34176.PlaylistManager.action.LOAD", null, this, Audio34176_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.dalvitix.dev3.englishaudiobible.Audio34176.PlaylistManager.action.SAVE", null, this, Audio34176_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The playlist is published in the manager's static slot before the service is started,
		// since that is where the save reads it from.
		Audio34176_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setPlayingButtons(boolean isPlaying) {
		// Pause shows only when the player is playing and holds this playlist; every other case
		// shows play.
		if ((isPlaying) && (isPlayingThisPlaylist())) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}
		if (playButton == null) {
			playButton = ((ImageButton)findViewById(R.id.play));
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
		final ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				// Shuffle keeps the current drawable and only switches to the active colour.
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (repeatMode) {
				case OFF:
					iv.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					// The later SRC_IN filter replaces this one, so the icon ends up in
					// primaryColor.
					iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

					iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so quick repeated taps replace the text instead of queueing several
	 * toasts.
	 */
	private void showToast(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = ((TextView)findViewById(R.id.time_total));
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = ((TextView)findViewById(R.id.time_current));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view is missing, so the title survives until the
		// view is found.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = ((TextView)findViewById(R.id.track_title));
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void hideTimeBlink() {
		// Works only once the time view has been looked up; it stops the blink and leaves the time
		// visible.
		if ((blinkRunner != null) && (currentTimeView != null)) {
			blinkRunner.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isCachedFileAvailable(String key) {
		// True only with a bound cache service, a non-empty key, and a file existing at the path
		// the service gives for that key.
		return (audioCacheService != null) && (key != null) && (key.length() > 0)
				&& (new File(audioCacheService.getPath(key)).exists());
	}

	/**
	 * With real metadata the title gets a blank line and the stream's song title appended, and the
	 * stream section lists status, listener counts and bitrate; a nonzero status reads as online.
	 * Artist, album and year are always cleared, so the dialog hides those sections.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(getString(metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime(EMPTY_TITLE);
	}

	private void startTimeBlink() {
		if (blinkRunner != null) {
			blinkRunner.start();
		}
	}

	// Hands the loaded playlist to the service, keeping the track it is currently on
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no playlist in the service the new one is simply handed over. When the service list
		// does not match the old local list but equals the new one, the current track's index is
		// found again in the new list: first the service index if its item is still the playing
		// one, then by item, then by URI. Example: the playing item moved from row 3 to row 5
		// gives 5.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// A service playing an unrelated playlist keeps it; nothing is handed
						// over.
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if ((trackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes the service's playback state, so the rows draw the right play
				// or pause marks.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeButtons() {
		// Icons follow the stored preferences, not the playlist fields.
		updateShuffleButton(getShuffleMode());
		updateRepeatButton(getRepeatMode());
	}

	private static boolean isControlsRefreshEnabled() {
		return true;
	}

	private static boolean isDebugLogging() {
		return false;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isCacheRefreshEnabled() {
		return false;
	}

	protected final boolean isRootActivity() {
		return false;
	}

	protected final String getActivityType() {
		return "Audio";
	}

	protected void onUserLeaveHint() {
	}

	/**
	 * Registered in onStart for both the ringtone-set and the ringtone-error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!RINGTONE_SET_BROADCAST.equals(action)) {
				RINGTONE_ERROR_BROADCAST.equals(action);
			}
		}
	}

	/**
	 * Handles the manager's results. LOADED adopts the loaded list with the user's current modes,
	 * syncs it to the service, refreshes the list and saves it again; NOT_LOADED falls back to
	 * expanding; EXPANDED adopts the list the same way and collapses the spinner; ERROR collapses
	 * the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			boolean firstPlaylistVisit;
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio34176.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old local one.
				firstPlaylistVisit = (audioService != null)
						&& ((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSameAs(playlist)));

				// Modes are read before the swap and put back on the new list, so loading never
				// changes the user's shuffle and repeat choice.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio34176_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeButtons();

					// Saving again writes the restored modes into the playlist file.
					savePlaylist();

					if (firstPlaylistVisit) {
						// Safe to use audioService here, because firstPlaylistVisit is true only
						// when it was non-null.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isControlsRefreshEnabled();
					updateMediaControls();
					isDebugLogging();
					if ((audioService != null) && (isPlayingThisPlaylist())
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startTimeBlink();
					}
					isCacheRefreshEnabled();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startPlaylistExpand();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34176.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				firstPlaylistVisit = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio34176_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeButtons();

					if (firstPlaylistVisit) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isCacheRefreshEnabled();
				}
				hideRefreshAction();
			} else if (!"com.dalvitix.dev3.englishaudiobible.Audio34176.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalvitix.dev3.englishaudiobible.Audio34176.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws on a status name the enum does not have.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			isCacheRefreshEnabled();
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this playlist, so another screen's
	 * playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");

				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title and the pause button at once, and resets the
					// time to 0:00 before a position is known.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayingButtons(true);

						hideTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime(EMPTY_TITLE);

						break;
					case Stopped:
						resetSeekBar();
						setPlayingButtons(false);

						hideTimeBlink();
						// On stop the title is blanked, unless it already shows the no_track text.
						if ((statusText != null) &&
								(!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						isControlsRefreshEnabled();
						updateMediaControls();
						setPlayingButtons(true);

						hideTimeBlink();
						break;
					case Paused:
						setPlayingButtons(false);

						startTimeBlink();
						break;
					default:
						break;
				}
				// Rows redraw after any state change so their play marks follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(formatTime(seekPosition));
					return;
				}
				isDebugLogging();
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track; while the player is stopped and a title is shown, new
				// text is blanked instead.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if ((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						(!statusText.equals(getString(R.string.no_track)))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				// Errors replace the title with the message, when one is given.
				String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player
	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask() {
		// Only runs with a bound cache service; any earlier scan is cancelled first, so at most
		// one scan writes cache states.
		if (audioCacheService != null) {
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new AudioPlaylistCacheTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * doInBackground runs off the main thread and reads the activity's fields directly;
	 * onPostExecute runs on the main thread and redraws the rows only when the scan changed
	 * something and was not cancelled.
	 */
	final class AudioPlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
		Audio34176 activity;

		protected void onPostExecute(Boolean modified) {
			if ((!isCancelled()) && (modified.booleanValue()) && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Each pass walks the playlist and stops early when cancelled. With the player connected
		 * it also fixes play states and starts queued downloads; without it, only the cached flags
		 * are reconciled.
		 */
		protected Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean modifiedCache = false;
			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean servicePlaylistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item is used, so no row counts
					// as current.
					AudioItem currentTrack = servicePlaylistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; (i < size) && (!isCancelled()); i++) {
						AudioItem audio = activity.playlist.getItem(i);
						if (audio == null) {
							continue;
						}
						String url = audio.uri;
						boolean isCurrent = audio.isSameAs(currentTrack);
						if (activity.audioCacheService.hasEntry(url)) {
							CacheItem item = activity.audioCacheService.getItem(url);
							// A row marked cached loses the mark when caching is off or its file
							// is gone; a DOWNLOADED row not yet marked gains it when the file
							// exists, and falls back to NONE otherwise.
							if (item.cached) {
								if (!((cacheEnabled) && (activity.isCachedFileAvailable(url)))) {
									activity.audioCacheService.setInCache(url, false);
									modifiedCache = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								if ((cacheEnabled) && (activity.isCachedFileAvailable(url))) {
									activity.audioCacheService.setInCache(url, true);
								} else {
									activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
								}
								modifiedCache = true;
							}
							CacheItem.CacheState state = item.state;
							// QUEUED rows start downloading only when auto-download is on; live
							// streams are skipped.
							if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
								if ((audio.isDownloadable()) && (!audio.type.isLiveStream())) {
									activity.audioCacheService.download(audio.uri, false);
								}
							} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
									&& ((!servicePlaylistIsCurrent) || (!isCurrent))) {
								activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);

								modifiedCache = true;
							}
						}
						// The current track is marked STREAMING, PLAYING or PAUSED from the
						// player; in any other player state it is left unchanged and not counted
						// as a change.
						if ((servicePlaylistIsCurrent) && (isCurrent)) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
							}
							modifiedCache = true;
						}
					}
				} else {
					// Without the player service, play states cannot be checked, so only the
					// cached flag and DOWNLOADED rows are reconciled.
					int size = activity.playlist.size();
					for (int i = 0; (i < size) && (!isCancelled()); i++) {
						AudioItem audio = activity.playlist.getItem(i);
						if (audio == null) {
							continue;
						}
						String url = audio.uri;
						if (activity.audioCacheService.hasEntry(url)) {
							CacheItem item = activity.audioCacheService.getItem(url);
							if (item.cached) {
								if ((cacheEnabled) && (activity.isCachedFileAvailable(url))) {
									continue;
								}
								activity.audioCacheService.setInCache(url, false);
							} else {
								if (item.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if ((cacheEnabled) && (activity.isCachedFileAvailable(url))) {
									activity.audioCacheService.setInCache(url, true);
								} else {
									activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
								}
							}
							modifiedCache = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The result is boxed for onPostExecute, which reads it with booleanValue.
			return new Boolean(modifiedCache);
		}

		protected void onCancelled() {
		}
	}
}
