/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService handles downloads, cached copies and per-track cache state.
 * onStart binds both services and registers three local broadcast receivers, and onStop undoes all
 * of it, so the service fields are only usable between those two calls. The playlist is built
 * straight from string-array resources, or, when those resources mark it expandable, it comes from
 * Audio113408_PlaylistManager: LOAD and EXPAND requests are answered later by PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcasts. Shuffle and repeat choices and the list scroll position live in
 * shared preferences, and state broadcasts from the audio service update the seek bar, title and
 * buttons only while the service holds this activity's playlist. Context menu items carry the
 * track index as their item id and the action as their group id.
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

import com.dalvitix.dev3.englishaudiobible.AudioService.PlaybackState;
import com.dalvitix.dev3.englishaudiobible.CacheItem.CacheState;
import com.dalvitix.dev3.englishaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev3.englishaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for button clicks, row clicks, row menus and context menu
 * callbacks, so PlaylistAdapter and the control buttons call straight back into the methods below.
 */
public class Audio113408 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
	// Dialog ids
	private static final int SHOW_METADATA = 2;
	/**
	 * DETERMINE_TRACK is an indeterminate progress dialog. Its onPrepareDialog starts the metadata
	 * fetch, and the fetch result removes it and shows SHOW_METADATA with the texts that were
	 * gathered.
	 */
	private static final int DETERMINE_TRACK = 3;

	// Context menu groups; the sound groups double as permission request codes
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	/**
	 * Groups 11 to 19 are handled in onContextItemSelected, but this class never adds items under
	 * them itself. The menu is also handed to PlaylistAdapter.addCacheMenuItems, so items in those
	 * groups can only come from there.
	 */
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_PLAY_AFTER_DOWNLOAD = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_REMOVE_FROM_CACHE = 13;
	private static final int GROUP_REPLAY = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_STOP_AND_DELETE = 18;
	private static final int GROUP_DELETE = 19;

	/**
	 * Request code for the system write-settings screen. It is checked in onActivityResult and
	 * differs from the group codes 1 to 3 that serve as runtime permission request codes.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * KEY_CURRENT_TRACK, KEY_PLAYER_STATE and KEY_LIST_INDEX are keys in the activity's own
	 * getPreferences file, written by savePlaybackState. Of the three, only KEY_LIST_INDEX is read
	 * back here, by refreshPlaylistView, to restore the scroll position.
	 */
	private static final String KEY_CURRENT_TRACK = "currentTrack";

	private static final String KEY_PLAYER_STATE = "playerState";

	/**
	 * Named shared preferences file holding the shuffle and repeat choices under PLAYLIST_MODE and
	 * REPEAT_MODE. Values are stored as enum names and parsed back with valueOf.
	 */
	private static final String PREF_PLAYER = "com.dalvitix.dev3.englishaudiobible.AudioActivity";

	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	private static final String REPEAT_MODE = "REPEAT_MODE";

	private static final String KEY_LIST_INDEX = "listIndex";

	/**
	 * Time text used wherever no position or duration is known: a value of -1 from the service, a
	 * stopped player, or no track at all.
	 */
	private static final String SECONDS_TEMPLATE = "0:00";

	private static boolean firstRun = true;
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private int controlsBackgroundColor;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether the title may be replaced or blanked.
	 */
	private String statusText;
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy. It stays null until
	 * binding completes, which is why nearly every method below checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only one cache scan exists at a time: startPlaylistCacheTask cancels the previous scan
	 * before starting a new one, and onStop cancels the scan and clears this field.
	 */
	private Audio113408.CacheRefreshTask cacheTask;
	/**
	 * Inflated anew each time onCreateDialog builds SHOW_METADATA. It is read by onPrepareDialog
	 * to fill the texts, and by onSaveInstanceState to capture the scroll offset.
	 */
	private View trackInfoView;
	// The scroll position of the track info dialog, restored after an
	// orientation change
	int trackInfoScrollY;
	/**
	 * Texts shown in the track info dialog, filled by showTrackInfo or by the asset failure path.
	 * They are saved and restored with the instance state, so the dialog can be refilled after
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is non-null only while a fetch is pending, and when
	 * restored from state it makes onCreate treat the dialog as showing.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewInfoUrl. A live stream whose uri equals this value skips the network fetch
	 * and goes straight to showTrackInfo with empty metadata.
	 */
	volatile String lastInvalidInfoUrl;
	/**
	 * True when the resource arrays describe a playlist that has to be expanded. It decides
	 * whether the manager loads or saves the playlist, whether onRestart refreshes it, and whether
	 * onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once both the playlist and the service exist. Whichever path
	 * makes the attempt clears the flag.
	 */
	private boolean playFirstOnLoad;
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and also null when the refresh action
	 * is removed. startRefreshSpinner checks it to decide whether to show the spinner now or defer
	 * it.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is set for expandable playlists and
	 * restored from saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open or being restored. It is cleared by the dialog's OK
	 * button and by cancelling it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader cacheStatusLoader;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to TrackLabels.getLabel to build the fallback share text when no other text is
	 * available.
	 */
	int currentTrackIndex = -1;
	/**
	 * The pending sound type (a GROUP_* sound code) and track index waiting on a permission; -1 in
	 * both means nothing is pending. The pair survives the detour through the settings screen or
	 * permission dialog and is reset after every outcome.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast that showToast reuses by changing its text, so repeated indicator taps do not
	 * create one toast per message.
	 */
	private Toast toast = null;
	/**
	 * Tint colors for the controls. They are overwritten by applyThemeColors from the toolbar
	 * theme or from the color passed in.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBinding marks a bindService call still in flight, so onStart does not bind twice.
	 * onStop unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * With these starting values, only sharing is offered in the track context menu. The sound
	 * items are neither added to the menu nor acted on when selected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean titleBlinkOn = false;
	/**
	 * Created together with the activity, so it posts to the main thread. It is used to show
	 * dialogs from the callbacks of fetch tasks.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none. It is
	 * consumed once, by onServiceConnected or by refreshPlaylistView, whichever first finds both
	 * the playlist and the service.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder binder) {
			// get service
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef
					.get();
			serviceBound = true;

			// The playback UI is refreshed against the newly bound service before the playlists
			// are reconciled below.
			refreshPlaybackUi();

			// If the service is paused on this playlist, the time text resumes blinking, the same
			// signal the Paused state broadcast gives.
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == PlaybackState.Paused) {
				if (titleBlinkHelper != null) {
					titleBlinkHelper.start();
				}
			}

			// Reconciles the two playlists. If the service already holds the same playlist, the
			// activity adopts the service's instance, so both share one current index and order.
			// If the service's list is empty, the service takes the activity's list. A different,
			// non-empty service list is left untouched.
			if (Audio113408.this.playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					boolean samePlaylist = Audio113408.this.playlist
							.isSameAs(serviceList);
					if (samePlaylist) {
						// Use the service's instance of the same playlist
						Audio113408.this.playlist = serviceList;
						// Every hand-over of a playlist in this class also resets the service's
						// start position to 0 and turns auto resume off.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// The service's playlist is blank
					audioService.setPlaylist(Audio113408.this.playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// Handle auto play of track
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !Audio113408.this.playlist.isSameAs(audioService.getPlaylist()))) {
						Audio113408.this.playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstOnLoad = false;
				} else if (playFirstOnLoad) {
					Audio113408.this.playTrack(0);
					playFirstOnLoad = false;
				}
			}

			// The indicators read the saved preferences rather than the service, so they show the
			// user's last choice.
			updateIndicators(getPlaylistMode(), getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder binder) {
			// get service
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
					.get();
			cacheServiceBound = true;
			// The shared cache file is selected and this activity's own cache file is loaded
			// before the scan starts. The scan reads entries through hasEntry and getItem.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadForMerge("Audio113408_cache.dat");
			startPlaylistCacheTask();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			cacheStatusLoader = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible, with BlinkTimer
	 * deciding the interval. resetTitleBlink stops the timer and leaves the text visible.
	 */
	private BlinkTimer titleBlinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (titleBlinkOn) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Reposts itself once a second on the seek bar for as long as the service reports playing.
	 * When playback stops it is not reposted, and refreshPlaybackUi starts it again. A position of
	 * -1 shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) {
				return;
			}

			int pos = audioService.getCurrentPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(pos);
				setCurrentTime(SECONDS_TEMPLATE);
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000L);
			}
		}
	};

	@Override
	protected final boolean isHelperEnabled() {
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Audio113408_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		boolean showingTrackInfo = false;
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setActivityTitle(R.string.Audio113408_activity_title);

		// The controls layout is inflated into the stub. With NO_ID as the inflated id, the root
		// keeps the id set in music_controls, and applyColors finds the controls through that id.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up once and cached. A button missing from the layout is tolerated,
		// since each listener is set only when its view exists.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// Unlike the controls, the recycler view is used here without a null check, so audio_main
		// must contain R.id.recycler.
		this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
		this.playlistView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);

		// Restores the dialog and menu flags written in onSaveInstanceState. A saved pending fetch
		// item also counts as showing track info, which changes the load age below.
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			this.lastInvalidInfoUrl = icicle.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				showingTrackInfo = true;
			}
			this.trackInfoTitle = icicle.getString("TrackInfoTitle");
			this.trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			this.trackInfoArtist = icicle.getString("TrackInfoArtist");
			this.trackInfoYear = icicle.getString("TrackInfoYear");
			this.trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = icicle
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			this.statusText = icicle.getString("StatusText");
			if (this.statusText != null) {
				// The restored status text is shown at once, before any service connection can
				// supply a fresh one.
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = icicle
					.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = icicle
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = icicle
					.getBoolean("PlaylistIsExpandable");
		}

		Intent i = this.getIntent();
		if (i != null) {
			// The track to auto play, or -1 when the extra is absent.
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = i.getBooleanExtra(
					"fromNotification", false);
		}

		this.playFirstOnLoad = false;

		// See if the playlist manager is still loading or expanding
		if (Audio113408_PlaylistManager.isLoadingOrExpanding(this)) {
			if (icicle == null) {
				boolean expandable = Playlist.isExpandable(this,
						R.array.Audio113408_track_types,
						R.array.Audio113408_track_files);
				this.playlistExpandable = expandable;
				this.needRefreshAction = expandable;
			}
			if (Audio113408_PlaylistManager.isExpanding(this)) {
				// Start the refresh spinner in the menu
				this.startRefreshSpinner();
			}
		} else {
			boolean expandable = Playlist.isExpandable(this,
					R.array.Audio113408_track_types,
					R.array.Audio113408_track_files);
			playlistExpandable = expandable;
			// An expandable playlist is requested from the manager. The maximum age is one day
			// normally and 0 while the track info dialog is being restored; for example, a
			// rotation with the dialog open passes 0.
			if (expandable) {
				this.needRefreshAction = true;
				// The playlist arrives with the PLAYLIST_LOADED broadcast
				long maxAgeMillis = (!this.showingTrackInfo && !showingTrackInfo)
						? DateUtils.DAY_IN_MILLIS
						: 0;
				this.loadPlaylist(maxAgeMillis);
			} else {
				// A fixed playlist is built synchronously from four parallel string arrays, using
				// the saved shuffle and repeat modes and the class name as id, the same id that
				// expandPlaylist gives its shell.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.path = "Audio113408/playlist_254216_214224_113408";
				expander = expander.addTracks(this, R.array.Audio113408_track_files,
						R.array.Audio113408_track_titles,
						R.array.Audio113408_track_descriptions,
						R.array.Audio113408_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = this.getPlaylistMode();
				expander.repeatMode = this.getRepeatMode();
				expander.id = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshPlaylistView();
			}
		}

		// Hardware volume keys then adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Colors the player controls; -1 takes the color from the toolbar theme.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeAttrId != 0) {
				Context bgColor = ThemeUtils.getThemedContext(this,
						themeAttrId);
				this.activeColor = ThemeUtils.getTextColor(bgColor);
			}
		} else {
			this.activeColor = color;
		}
		// The inactive color defaults to the active color and is replaced only when a toolbar
		// theme exists. Without a theme, the shuffle and repeat indicators look the same whether
		// on or off.
		int accentColor = this.activeColor;
		this.inactiveColor = accentColor;
		// Get a contrasting accent color for controls that shouldn't be obvious
		int themeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeAttrId != 0) {
			Context bgColor = ThemeUtils.getThemedContext(this, themeAttrId);
			this.inactiveColor = ThemeUtils.getInactiveColor(bgColor, accentColor);
		}
		// Play, pause, previous, next and the time texts take the active color. The shuffle and
		// repeat icons start out inactive, and updateShuffleIndicator and updateRepeatIndicator
		// later recolor them by mode.
		ImageView play = (ImageView) this.findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) this.findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		ImageView prev = (ImageView) this.findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) this.findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView freq;
		freq = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (freq != null) {
			freq.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		freq = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (freq != null) {
			freq.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected final void applyColors(int col, int activeColor) {
		// A col of -1 leaves the controls background unchanged. activeColor is forwarded
		// unchanged, so -1 again means the color comes from the toolbar theme.
		if (col != -1) {
			this.controlsBackgroundColor = col;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.controlsBackgroundColor);
			}
		}
		this.applyThemeColors(activeColor);
	}

	private static String eventKey() {
		// Lowercases the activity type, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		// Read on every start, so a change to the preference applies the next time the activity
		// returns to view.
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to our service
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent i = new Intent(
					"com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this,
					AudioService.class);
			i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			this.bindService(i, audioConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if onStop has cleared it, so repeated starts do not
		// register twice. All three go through the in-process LocalBroadcastManager.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dalvitix.dev3.englishaudiobible.Audio113408.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113408.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113408.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
			}
		}

		// Uses whatever service is bound at this point. Before the connection completes, this
		// shows the no-track state, and onServiceConnected refreshes again.
		this.refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On a return to view, an expandable playlist is refreshed according to the manager's
		// status. EXPANDED runs the expansion again, SAVED reloads the saved file with a one-day
		// age limit, and any other status leaves the list as it is.
		if (this.playlistExpandable) {
			// Activity is returning back into view
			AdManager.refresh();
			final PlaylistStatus status = Audio113408_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Just load saved playlist
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				this.loadPlaylist(maxAgeMillis);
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

		// Scroll position, playback state and current index are written on every pause.
		this.savePlaybackState();
		// Cleared again here after onRetainCustomNonConfigurationInstance set it.
		this.retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		unbindService(cacheConnection);
		this.cacheServiceBound = false;
		// An expandable playlist is saved, unless the manager reports it saving or expanding, before the
		// activity leaves view.
		if (this.playlistExpandable) {
			boolean saved = Audio113408_PlaylistManager
					.isSavingOrExpanding(this);
			if (!saved) {
				savePlaylist();
			}
		}

		// The scan is cancelled with interruption allowed, and its loop also checks isCancelled
		// between tracks.
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Unbind from service
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager
					.unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager
					.unregisterReceiver(setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager
					.unregisterReceiver(playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Dropping the cached views makes setTrackTitle and refreshPlaybackUi look them up again
		// after a restart. With the seek bar cleared, a pending progressUpdater tick returns
		// without doing anything.
		this.trackTitleText = null;
		this.seekBar = null;

		// Any parked spinner request is dropped as well, so a restart does not start the spinner
		// without a new request.
		this.stopRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		// The fetch task is cancelled and the item cleared before the base class tears down. The
		// blink timer is stopped, so no further ticks touch the time text.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		if (this.titleBlinkHelper != null) {
			this.titleBlinkHelper.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the flag.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastInvalidInfoUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read live from the dialog's scroll view, and only while the dialog
		// shows. Otherwise the key is absent and onCreate falls back to 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction",
				this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				this.playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist() {
		// Builds a playlist shell with path, modes and id but no tracks, and makes it the
		// manager's current playlist. The manager service is then asked to fill it from the four
		// resource arrays and save it to the JSON file afterwards. The outcome arrives as
		// PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop the spinner started at
		// the end.
		final Intent intent = new Intent(
				"com.dalvitix.dev3.englishaudiobible.Audio113408.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio113408_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.path = "Audio113408/playlist_254216_214224_113408";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = this.getPlaylistMode();
		expander.repeatMode = this.getRepeatMode();
		expander.id = this.getClass().getName();
		final Playlist existingPlaylist = expander.build();
		Audio113408_PlaylistManager
				.setCurrentPlaylist(existingPlaylist);

		intent.putExtra(
				"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio113408_track_files);
		intent.putExtra(
				"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio113408_track_titles);
		intent.putExtra(
				"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio113408_track_descriptions);
		intent.putExtra(
				"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio113408_track_types);
		intent.putExtra(
				"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
				"Audio113408_playlist.json");
		intent.putExtra(
				"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		this.startService(intent);
		this.startRefreshSpinner();
	}

	private void refreshPlaylistView() {
		if (this.playlistView == null)
			return;

		// The first call creates the adapter, with this activity as all three listeners; later
		// calls only swap the playlist into the existing adapter.
		if (this.playlistView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					this.playlist,
					R.layout.audio_list_row_audio113408);
			this.playlistView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		// Rescans the cache status for the new list. Until the cache service is bound, this does
		// nothing.
		startPlaylistCacheTask();
		// Restore scroll position
		SharedPreferences playerSettings = this
				.getPreferences(Context.MODE_PRIVATE);
		if (playerSettings != null) {
			// The index saved by savePlaybackState under KEY_LIST_INDEX, or 0 if none was ever
			// saved.
			int listIndex = playerSettings.getInt(KEY_LIST_INDEX, 0);
			if (this.layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (this.playlist == null || this.audioService == null) {
			return;
		}

		// Applies the same auto-play rule as onServiceConnected, and the index is consumed whether
		// or not playback starts. The playFirstOnLoad branch clears its flag after its check too,
		// while the final else returns early without touching it.
		if (this.autoPlayTrack >= 0) {
			Playlist serviceList = this.audioService.getPlaylist();
			boolean isSamePlaylist = this.playlist.isSameAs(serviceList);

			if (this.audioService.isStopped()
					|| (this.audioService.isPaused() && !isSamePlaylist)) {
				this.playTrack(this.autoPlayTrack);
			}
			this.autoPlayTrack = -1;
		} else if (this.playFirstOnLoad) {
			Playlist serviceList = this.audioService.getPlaylist();
			boolean isSamePlaylist = this.playlist.isSameAs(serviceList);

			if (this.audioService.isStopped()
					|| (this.audioService.isPaused() && !isSamePlaylist)) {
				this.playTrack(0);
			}
		} else {
			return;
		}
		this.playFirstOnLoad = false;
	}

	@Override
	public final void onTrackClicked(int index) {
		// A negative index, such as a row no longer in the adapter, is ignored. A valid click
		// plays the track and logs an analytics event.
		if (index < 0) {
			return;
		}

		this.playTrack(index);

		eventKey();
		this.getString(R.string.Audio113408_activity_title);
		Analytics.trackEvent("Audio", "Play",
				"Audio113408");
	}

	private void playTrack(int index) {
		if (this.playlist != null) {
			// The playlist's current index is set before the item check, so an index the adapter
			// has no item for still moves the selection without starting playback.
			this.playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView
				.getAdapter();
		final AudioItem audioItem = adapter != null ? adapter
				.getItem(index) : null;
		if (audioItem == null || this.audioService == null) {
			return;
		}

		// The service gets the whole playlist and a PLAY intent naming the track index. If the
		// service is not bound yet, the same intent also binds it, and the connection callback
		// refreshes the UI.
		this.audioService.setPlaylist(this.playlist);
		this.audioService.startPosition = 0;
		this.audioService.setAutoResume(false);

		// Start Audio service with intent
		final Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
				this.audioService.getClass());
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
		this.startService(intent);

		// Clearing the cached title view makes refreshPlaybackUi replace the title with the
		// service's now-playing text.
		this.trackTitleText = null;
		if (!this.serviceBound) {
			this.serviceBinding = true;
			this.bindService(intent, audioConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			this.refreshPlaybackUi();
		}
	}

	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences(PREF_PLAYER, Context.MODE_PRIVATE);
	}

	private void setRepeatMode(RepeatMode mode, String message) {
		// Applies the mode to the service and the playlist, updates the indicator, and persists
		// the enum name synchronously with commit; getRepeatMode parses it back. A null or empty
		// message shows no toast.
		if (this.audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatIndicator(mode);

		// Save preference
		SharedPreferences playerSettings = this.getPlayerPreferences();
		if (playerSettings != null) {
			SharedPreferences.Editor editor = playerSettings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void setPlaylistMode(ShuffleMode mode, String message) {
		Playlist serviceList = null;

		// Switching to shuffle reshuffles the local list. Switching to sequential only sets the
		// mode here and does not reorder anything.
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		if (this.audioService != null) {
			serviceList = this.audioService.getPlaylist();
		}
		// The service's list is shuffled only when hasSameOrder reports that it differs from the
		// local list. If the service holds the same instance, it was already shuffled above.
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				boolean same;
				if (this.playlist != null) {
					same = serviceList.hasSameOrder(this.playlist);
				} else {
					same = false;
				}
				if (!same) {
					serviceList.shuffle();
				}
			}
		}
		this.updateShuffleIndicator(mode);

		// Save preference
		SharedPreferences playerSettings = this.getPlayerPreferences();
		if (playerSettings != null) {
			SharedPreferences.Editor editor = playerSettings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private RepeatMode getRepeatMode() {
		// The preference wins, with OFF stored by name as the default. valueOf throws on an
		// unknown stored name rather than returning null, so the fallbacks below are used only
		// when no preferences object is returned.
		RepeatMode repeatMode = null;
		SharedPreferences preferences = this.getPlayerPreferences();
		if (preferences != null) {
			repeatMode = RepeatMode.valueOf(preferences.getString(REPEAT_MODE,
					RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode getPlaylistMode() {
		// Mirrors getRepeatMode: the stored name wins, with SEQUENTIAL as the default, and the
		// fallbacks apply only when no preferences object is returned.
		ShuffleMode shuffleMode = null;
		SharedPreferences preferences = this.getPlayerPreferences();
		if (preferences != null) {
			shuffleMode = ShuffleMode.valueOf(preferences.getString(
					PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the list position and the playlist's playback state
	 */
	private void savePlaybackState() {
		if (this.layoutManager == null) {
			return;
		}

		int currentTrack;
		// The first fully visible row is stored. When no row is fully visible, for example with an
		// empty list, 0 is stored instead.
		int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}

		SharedPreferences playerSettings = this.getPreferences(Context.MODE_PRIVATE);
		if (playerSettings != null) {
			SharedPreferences.Editor editor = playerSettings.edit();
			if (editor != null) {
				editor.putInt(KEY_LIST_INDEX, listIndex);
				// Playback state and current index are written only when a playlist exists; the
				// list index is written regardless.
				if (this.playlist != null) {
					editor.putString(KEY_PLAYER_STATE,
							this.playlist.playbackState.name());
					currentTrack = this.playlist.getCurrentIndex();
					editor.putInt(KEY_CURRENT_TRACK, currentTrack);
				}
				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.showShareAction) {
			// Set the icon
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

		// The refresh item stays only when a refresh action is needed. If a spinner was requested
		// before the menu existed, it starts now that refreshMenuItem is set.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshSpinner();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu items from the saved preferences each time the menu opens. Any
		// shuffle mode other than SEQUENTIAL counts as on, and any repeat mode other than
		// ONE_TRACK or ALL_TRACKS checks "off".
		MenuItem muItem = menu.findItem(R.id.shuffle_mode);
		if (muItem != null) {
			SubMenu sub = muItem.getSubMenu();
			if (sub != null) {
				boolean isShuffle = this.getPlaylistMode() != ShuffleMode.SEQUENTIAL;
				MenuItem item = sub
						.findItem(isShuffle ? R.id.shuffle_mode_on
								: R.id.shuffle_mode_off);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		muItem = menu.findItem(R.id.repeat_mode);
		if (muItem != null) {
			SubMenu sub = muItem.getSubMenu();
			if (sub != null) {
				RepeatMode currentMode = this.getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (currentMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean success = false;
		int id = item.getItemId();
		switch (id) {
		// Repeat changes need a playlist; without one, success stays false and the base class gets
		// the item. The shuffle cases run even without a playlist, but they also leave success
		// false.
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				success = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				success = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				success = true;
			}
			break;
		case R.id.shuffle_mode_off:
			this.setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			this.setPlaylistMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.goto_current_track: {
			// Always shows the no_current_track toast and counts as handled.
			success = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;
		}
		case R.id.refresh:
			// Saves the scroll and playback state, then asks the manager to expand again. The new
			// list arrives through PLAYLIST_EXPANDED, which stops the spinner.
			savePlaybackState();
			expandPlaylist();

			eventKey();
			this.getString(R.string.Audio113408_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio113408");
			Analytics.trackEvent("Audio", "Refresh", null);
			success = true;
			break;
		case R.id.share: {
			// The text comes first from the service's now-playing text, skipped when it equals
			// no_track, followed by a remote item's uri after a space. Failing that, it comes from
			// the local current item through buildNowPlayingText. If it is still empty, a label
			// for currentTrackIndex is used.
			String text = "";
			String trackTitle;

			if (this.audioService != null && this.audioService.hasTrack()) {
				trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(this.getString(R.string.no_track))) {
					text = this.getString(R.string.listening_to, trackTitle);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null) {
					if (current.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += current.uri;
					}
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				final AudioItem audioItem = this.playlist.getCurrentItem();
				text = buildNowPlayingText(audioItem);
			}
			if (text.length() == 0) {
				text = this.getString(R.string.listening_to,
						TrackLabels.getLabel(this, this.currentTrackIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			this.startActivity(shareIntent);
			success = true;
			break;
		}
		case R.id.stop:
			if (this.audioService != null) {
				// Sends the service its stop action. Without a bound service nothing is sent, but
				// the item still counts as handled.
				final Intent intent = new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass());
				this.startService(intent);
			}
			success = true;
			break;
		}
		// Unhandled ids, and the repeat and shuffle cases that left success false, fall through to
		// the base class.
		return success || super.onOptionsItemSelected(item);
	}

	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds this playlist, whether it is playing, paused or stopped.
		// The playback state itself is not checked.
		return audioService != null
				&& this.playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Create the context menu that appears when an item in the audio track list
	 * is held down
	 *
	 * @param menu
	 *            Context menu
	 * @param index
	 *            Index of item selected
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		Playlist currentList = this.playlist;

		// An invalid index gets no menu at all. Each item's id is the track index, so
		// onContextItemSelected can find the track from integers alone.
		if (currentList != null && currentList.isValidIndex(index)) {
			final AudioItem trackItem = this.playlist.getItem(index);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(GROUP_TRACK_INFO, index, 0,
						R.string.audio_context_menu_track_info);

			} else {
				// A null item still gets the sound, cache and share items, with a generic header
				// and no track info entry.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled) {
				// The ringtone item also requires a phone radio. hasTelephony counts a missing
				// TelephonyManager as having one.
				if (this.hasTelephony()) {
					menu.add(GROUP_RINGTONE, index, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (this.notificationEnabled) {
				menu.add(GROUP_NOTIFICATION_SOUND, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(GROUP_ALARM_SOUND, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			// Which cache items appear depends on both services and on whether this row is the
			// service's current track within this playlist.
			PlaylistAdapter.addCacheMenuItems(menu, index, trackItem, audioCacheService, audioService, isCurrentPlaylistPlaying() && this.playlist.isCurrentIndex(index));
			if (this.shareEnabled) {
				menu.add(GROUP_SHARE, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// We need to use only the integer data because the item itself is
		// transient. The menu item is deleted when the activity is destroyed
		// during, for example, a change in orientation.
		int itemId = item.getItemId();
		// An id of -1 is not a track index, so such items go to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
		case GROUP_RINGTONE: {
			if (!this.ringtoneEnabled) {
				break;
			}

			// Ensure that we have permission to write to external storage
			if (this.canWriteSettings()) {
				this.requestStoragePermissionAndSet(GROUP_RINGTONE, itemId);
			}
			else {
				// Ensure that we have system settings permission (permission to modify system settings)
				this.requestWriteSettingsPermission(GROUP_RINGTONE, itemId);
			}
			break;
		}
		case GROUP_NOTIFICATION_SOUND: {
			if (!this.notificationEnabled) {
				break;
			}

			// Ensure that we have permission to write to external storage
			if (this.canWriteSettings()) {
				this.requestStoragePermissionAndSet(GROUP_NOTIFICATION_SOUND, itemId);
			}
			else {
				// Ensure that we have system settings permission (permission to modify system settings)
				this.requestWriteSettingsPermission(GROUP_NOTIFICATION_SOUND, itemId);
			}
			break;
		}
		case GROUP_ALARM_SOUND: {
			if (!this.alarmEnabled) {
				break;
			}

			// Ensure that we have permission to write to external storage
			if (this.canWriteSettings()) {
				this.requestStoragePermissionAndSet(GROUP_ALARM_SOUND, itemId);
			}
			else {
				// Ensure that we have system settings permission (permission to modify system settings)
				this.requestWriteSettingsPermission(GROUP_ALARM_SOUND, itemId);
			}
			break;
		}
		case GROUP_SHARE: {
			if (!this.shareEnabled) {
				break;
			}
			Intent shareIntent = null;
			// Sharing from a row uses that row's track, not the current one. A missing item or
			// playlist shows an error toast and no chooser.
			if (this.playlist != null) {
				final AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					String text = this.buildNowPlayingText(audioItem);
					if (text.length() == 0) {
						text = this.getString(R.string.listening_to,
								TrackLabels.getLabel(this, this.currentTrackIndex));
					}
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			if (shareIntent != null) {
				this.startActivity(shareIntent);
			}
			break;
		}
		case GROUP_TRACK_INFO:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// Stores the item and opens DETERMINE_TRACK, whose onPrepareDialog starts the
					// fetch that matches the item's type.
					this.trackInfoItem = audioItem;
					this.showDialog(DETERMINE_TRACK);
				}
			}
			break;
		case GROUP_PLAY_AFTER_DOWNLOAD:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				// Downloads the track and plays it once the download is done. The play request
				// becomes an immutable PendingIntent for AudioService carrying the index, playlist
				// id, manager prefix, title, and a second PendingIntent that reloads the saved
				// playlist JSON. The two PendingIntents get separate codes from RequestCodes.next.
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					final Playlist playlistToPlay = this.playlist;
					final String title = audioItem.title;

					// Start Audio service with intent
					final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", itemId);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
					if (playlistToPlay != null) {
						intent.putExtra(
								"com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
								playlistToPlay.id);
					}
					intent.putExtra(
							"com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
							Audio113408_PlaylistManager
									.ACTION_PREFIX);
					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
					}
					final Intent loadIntent = Audio113408_PlaylistManager
							.createLoadIntent(this, "Audio113408_playlist.json");
					// Lets the player reload this playlist once the download
					// has finished
					intent.putExtra(
							"com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(
									this, RequestCodes
											.next(),
									loadIntent, PendingIntent.FLAG_IMMUTABLE));

					PendingIntent playIntent = PendingIntent
							.getService(this, requestCode,
									intent, PendingIntent.FLAG_IMMUTABLE);
					if (playIntent != null) {
						// With the cache service bound, the download starts directly with the play
						// intent. Otherwise a DOWNLOAD intent carries the uri, the autoplay flag
						// and the play intent.
						if (this.audioCacheService != null) {
							this.audioCacheService.startDownload(audioItem.uri,
									false, true, playIntent);
						}
						else {
							// Get the cache service to download the audio and then play it when the download is complete
							final Intent cacheIntent = new Intent(
									"com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
									audioItem.uri);
							cacheIntent.putExtra(
									"com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
							// Pass a PendingIntent to play the audio after its downloaded
							cacheIntent.putExtra(
									"com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT",
									playIntent);
							this.startService(cacheIntent);
						}
						eventKey();
						this.getString(R.string.Audio113408_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio113408");
					}
					else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case GROUP_DOWNLOAD:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				// Same two routes as above but without autoplay. Live streams and items that are
				// not downloadable are skipped silently.
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					if (this.audioCacheService != null) {
						/* Start AudioCache service to cache audio */
						this.audioCacheService.download(audioItem.uri, false);
					} else {
						final Intent intent = new Intent(
								"com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra(
								"com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
						this.startService(intent);
					}
				}
			}
			break;
		case GROUP_REMOVE_FROM_CACHE:
			// Cancels an active download. This needs the bound cache service and has no intent
			// fallback, so while unbound the selection does nothing.
			if (this.playlist != null && this.audioCacheService != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					this.audioCacheService
							.cancelDownload(audioItem.uri);
				}
			}
			break;
		case GROUP_REPLAY:
			/* Start Audio service with intent */
			this.playTrack(itemId);
			eventKey();
			this.getString(R.string.Audio113408_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio113408");
			break;
		case GROUP_PLAY: {
			this.playTrack(itemId);
			eventKey();
			this.getString(R.string.Audio113408_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio113408");
			break;
		}
		case GROUP_PAUSE: {
			/* If this is the current item, pause the player */
			if (this.audioService != null && this.playlist != null
					&& this.playlist.isSameAs(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(itemId)) {
				this.audioService.startPosition = 0;
				this.audioService.setAutoResume(false);
				final Intent intent = new Intent(
						this.audioService.getPauseAction(), null,
						this, this.audioService.getClass());
				this.startService(intent);
			}
			break;
		}
		case GROUP_STOP: {
			/* If this is the current item, stop the player */
			if (this.audioService != null && this.playlist != null
					&& this.playlist.isSameAs(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(itemId)) {
				this.audioService.startPosition = 0;
				this.audioService.setAutoResume(false);
				final Intent intent = new Intent(
						this.audioService.getStopAction(), null,
						this, this.audioService.getClass());
				this.startService(intent);
			}
			break;
		}
		case GROUP_STOP_AND_DELETE: {
			/* If this is the current item, stop the player */
			boolean isCurrentIndex = false;
			// Resets the row's saved progress to 0, and if the row is the service's current track,
			// the service also seeks to 0. The flag is reused to mark that progress was reset and
			// the rows need redrawing.
			if (this.audioService != null && this.playlist != null) {
				Playlist serviceList = this.audioService.getPlaylist();
				if (this.playlist.isSameAs(serviceList)) {
					if (this.playlist.isCurrentIndex(itemId)) {
						isCurrentIndex = true;
					}
				}
				if (isCurrentIndex) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
					}
					isCurrentIndex = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
					isCurrentIndex = true;
				}
				if (isCurrentIndex) {
					RecyclerView.Adapter adapter = this.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		case GROUP_DELETE:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					// Deletes the cached file through the bound service or, when unbound, through
					// a DELETE intent carrying the uri.
					if (this.audioCacheService != null) {
						this.audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						final Intent intent = new Intent(
								"com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
								this.getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
								audioItem.uri);
						this.startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Requests storage permission and sets track as sound upon success
	 *
	 * @param settingType The context menu group of the sound type
	 * @param index Index of the track in the playlist
	 */
	private void requestStoragePermissionAndSet(int settingType, int index) {
		// Kept in fields because onRequestPermissionsResult receives only the request code, which
		// here is the sound type, and not the track index.
		this.pendingPermissionType = settingType;
		this.pendingPermissionTrack = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show dialog explaining why we need the permission
				String message = this.getString(R.string.file_save_permission_request);
				this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio113408.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							}
							case Dialog.BUTTON_NEGATIVE: {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							}
							default: {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						settingType);
			}
		} else {
			// Permission is granted, set the track as a sound
			switch (settingType) {
				case GROUP_RINGTONE: {
					this.setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case GROUP_NOTIFICATION_SOUND: {
					this.setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case GROUP_ALARM_SOUND: {
					this.setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			this.pendingPermissionType = -1;
			this.pendingPermissionTrack = -1;
		}
	}

	private void showPermissionDialog(final String message,
			final DialogInterface.OnClickListener onClickListener,
			final DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			// The result array is empty when the request was cancelled, and only a grant of the
			// first permission sets the sound. The pending pair is cleared after every code,
			// including codes handed to the base class.
			case GROUP_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case GROUP_NOTIFICATION_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case GROUP_ALARM_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		this.pendingPermissionType = -1;
		this.pendingPermissionTrack = -1;
	}

	/**
	 * Requests system settings (write) permission and sets track as sound upon success
	 *
	 * @param settingType The context menu group of the sound type
	 * @param index Index of the track in the playlist
	 */
	private void requestWriteSettingsPermission(int settingType, int index) {
		this.pendingPermissionType = settingType;
		this.pendingPermissionTrack = index;
		// The positive button opens the system screen for this package. The outcome is checked in
		// onActivityResult under WRITE_SETTINGS_REQUEST, and any other button or a cancel clears
		// the pending pair.
		String message = this.getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE: {
						Intent intent;
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					}
					case Dialog.BUTTON_NEGATIVE: {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
					}
					default: {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// Writing system settings needs no runtime grant below API 23, so the check reports true
		// there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.System.canWrite(this);
	}

	void showTrackInfo(final AudioItem audioItem,
			final ShoutcastMetadata metadata) {
		// Called with a fetch result. The task and item are cleared first, so a later
		// onSaveInstanceState no longer records a pending fetch. The dialog texts are then built
		// on the UI thread, where the progress dialog is replaced.
		this.trackInfoTask = null;
		this.trackInfoItem = null;

		if (this.uiHandler != null) {
			// Need to show dialog in UI thread
			this.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					Audio113408.this.removeDialog(DETERMINE_TRACK);
					// Metadata is compared by reference with the value ShoutcastMetadata.empty()
					// returns. The song title follows the item title after a blank line, for
					// example the item title, two separators, then the song title.
					if (metadata != null && metadata != ShoutcastMetadata.empty()) {
						String separator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							Audio113408.this.trackInfoTitle = audioItem.title + separator + separator + metadata.getSongTitle();
						}
						else {
							Audio113408.this.trackInfoTitle = audioItem.title;
						}
						// A status of 0 reads as offline and any other value as online. The
						// listener counts and the bitrate follow, one per line.
						Audio113408.this.trackInfoShoutcast =
							Audio113408.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
							Audio113408.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
							Audio113408.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
							Audio113408.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
							Audio113408.this.getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						Audio113408.this.trackInfoTitle = audioItem.title;
						Audio113408.this.trackInfoShoutcast = "";
					}
					// This path blanks artist, album and year, which makes onPrepareDialog hide
					// those rows.
					Audio113408.this.trackInfoArtist = "";
					Audio113408.this.trackInfoAlbum = "";
					Audio113408.this.trackInfoYear = "";
					Audio113408.this.trackInfoDescription = audioItem.description;
					Audio113408.this.trackInfoScrollY = 0;
					Audio113408.this.showingTrackInfo = true;
					Audio113408.this.showDialog(SHOW_METADATA);
					// The event is logged as valid when the item's uri differs from
					// lastInvalidInfoUrl.
					if (Audio113408.this.isNewInfoUrl(audioItem.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					}
					else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	private boolean isNewInfoUrl(final String infoUrl) {
		// A null uri never counts as new, while a null lastInvalidInfoUrl makes every non-null uri
		// new.
		return infoUrl != null && !infoUrl.equals(this.lastInvalidInfoUrl);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// The activity creates each id's dialog once and keeps it. onPrepareDialog refills it on
		// every showDialog, and removeDialog forces a fresh create next time.
		switch (id) {
		case SHOW_METADATA: {
			LayoutInflater factory = LayoutInflater.from(this);
			this.trackInfoView = factory.inflate(R.layout.audio_track_info,
					null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closing by either route clears the flag, so the dialog is not
							// restored after recreation.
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
		}

		case DETERMINE_TRACK: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops a running fetch and removes the dialog. With no task, the
					// dialog just closes and nothing else is reset.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DETERMINE_TRACK);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case SHOW_METADATA: {
			// A call after the dialog was closed, or before its view exists, leaves the dialog
			// unchanged.
			if (!this.showingTrackInfo || this.trackInfoView == null) {
				return;
			}
			// An empty title falls back to track_has_no_title. Each other section shows its
			// heading, divider and text only when its text is non-empty, and hides all three
			// otherwise.
			TextView channelLabel = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (channelLabel != null) {
				if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
					channelLabel.setText(this.trackInfoTitle);
				}
				else {
					channelLabel.setText(this.getString(R.string.track_has_no_title));
				}
			}

			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(this.trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else {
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

			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(this.trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else {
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

			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(this.trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else {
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

			View shoutCastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutCastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutCastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if (shoutCastHeading != null) {
					shoutCastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutCastLine != null) {
					shoutCastLine.setVisibility(View.VISIBLE);
				}
				if (shoutCastText != null) {
					shoutCastText.setText(this.trackInfoShoutcast);
					shoutCastText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutCastHeading != null) {
					shoutCastHeading.setVisibility(View.GONE);
				}
				if (shoutCastLine != null) {
					shoutCastLine.setVisibility(View.GONE);
				}
				if (shoutCastText != null) {
					shoutCastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(this.trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The saved scroll offset is applied through post, so it runs after the dialog
					// content has been laid out.
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, Audio113408.this.trackInfoScrollY);
							}
						});
				}
			}
			else {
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
			break;
		}
		case DETERMINE_TRACK: {
			// There are three routes. Live streams fetch stream metadata from their uri unless it
			// is the remembered invalid one; asset tracks read tags through a file descriptor;
			// other tracks read tags from their uri. Each route stores its task in trackInfoTask,
			// so cancelling the dialog or onDestroy can stop it.
			final AudioItem audioItem = this.trackInfoItem;
			String infoUrl;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					infoUrl = audioItem.uri;
					if (this.isNewInfoUrl(infoUrl)) {
						this.trackInfoItem = audioItem;
						final TrackInfoLoader.ResultListener listener = new Audio113408TrackDownloadListener(this, audioItem);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						this.trackInfoTask = task;
						task.execute(new String[]{infoUrl});
					}
					else {
						this.showTrackInfo(audioItem, ShoutcastMetadata.empty());
					}
				}
				else {
					// Not a live stream: read the track's own tags
					this.trackInfoItem = audioItem;
					final MetadataCallback listener = new Audio113408TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						this.trackInfoTask = task;
						try {
							final String uri = audioItem.uri;
							// The asset path joins the playlist folder and the uri. For example,
							// folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null or
							// empty folder opens the uri as it is.
							final String audioFolder = this.playlist != null ? this.playlist.folder : null;
							String filePath;
							if (audioFolder == null
									|| "".equals(audioFolder)) {
								filePath = uri;
							} else {
								filePath = audioFolder + "/"
										+ uri;
							}
							// Open an AssetFileDescriptor for the file path
							final AssetFileDescriptor afd = this.getAssets()
									.openFd(filePath);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e1) {
							e1.printStackTrace();
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							// Need to show dialog in UI thread
							if (this.uiHandler != null) {
								this.uiHandler.post(new Runnable() {
									@Override
									public void run() {
										Audio113408.this.removeDialog(DETERMINE_TRACK);
										trackInfoTitle = audioItem.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(SHOW_METADATA);
									}
								});
							}
						}
						// Returns here so the remote task below does not also start for an asset.
						return;
					}
					RemoteInfoTask task = new RemoteInfoTask(listener);
					this.trackInfoTask = task;
					infoUrl = audioItem.uri;
					task.execute(new String[]{infoUrl});
				}
			} else {
				// Without an item there is nothing to fetch; the progress dialog is removed and a
				// toast tells the user.
				if (this.uiHandler != null) {
					this.uiHandler.post(new Audio113408TrackInfoFailedTask(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info",
						"Error (AudioItem null)");
			}

			break;
		}

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not used; canWriteSettings is checked again instead. A grant
		// continues to the storage step with the remembered pair, and a refusal clears the pair.
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (this.canWriteSettings()) {
				// We now have system settings permission. We can try to set the track as a sound
				if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
					this.requestStoragePermissionAndSet(this.pendingPermissionType, this.pendingPermissionTrack);
				}
			}
			else {
				this.pendingPermissionType = -1;
				this.pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(
				Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// without.
		return tm == null || tm.getPhoneType()
				!= TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Sets the track as the ringtone, notification, or alarm sound
	 *
	 * @param index Index of the track to set
	 * @param ringtoneType One of RingtoneManager.TYPE_*
	 */
	private void setTrackAsSound(final int index, final int ringtoneType) {
		// Ensure that external storage is available for writing
		String state = Environment.getExternalStorageState();
		// Checks run in order: mounted external storage, a playlist, a valid index, not a live
		// stream, and a phone radio for ringtones. Each failure shows its own toast. On success,
		// the item, folder and type go to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (this.playlist != null) {
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(index)) {
					audioItem = this.playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// Don't set live stream as sound
						Toast.makeText(this,
							this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					} else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Set item as sound
						Intent intent = new Intent(Audio113408.this, SetRingtoneService.class);
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gets the sound type name from the type
	 *
	 * @param soundType One of RingtoneManager.TYPE_*
	 * @return The display name of the sound type
	 * @throws IllegalArgumentException If soundType is not among the defined values
	 */
	private String getRingtoneTypeName(final int soundType) {
		// Only the three sound types that setTrackAsSound passes are mapped; any other value
		// throws.
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return this.getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return this.getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return this.getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * Builds the "listening to" text for a track: its title with the artist,
	 * album and year in parentheses, followed by the URL for remote tracks.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The details in parentheses join whichever of artist, album and year are present,
				// using commas. For example, title T with artist A and year 1999 gives "T (A,
				// 1999)"; with only an album it gives "T (Album)". With none of the three, the
				// title stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				// Remote items get their uri after a space. A missing title falls back to the uri
				// alone; with neither, listening_to receives an empty argument.
				text = audioItem.isRemote()
						? (title.length() > 0 ? title + " " : title) + audioItem.uri
						: title;
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			// Play sends the playlist's current index, or 0 without a playlist. Unlike playTrack,
			// it leaves auto resume as it is. Without a bound service the tap does nothing.
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
						this.audioService.getClass());
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
						this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				eventKey();
				this.getString(R.string.Audio113408_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio113408");
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getPauseAction(), null, this,
						this.audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service only when it holds this playlist. Otherwise only
			// the local selection moves and the rows redraw, with no playback started.
			if (this.isCurrentPlaylistPlaying()) {
				this.startService(new Intent(this.audioService.getPreviousAction(), null, this,
						this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (this.isCurrentPlaylistPlaying()) {
				this.startService(new Intent(this.audioService.getNextAction(), null, this,
						this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes. The repeat button cycles OFF to
			// ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
			if (this.getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
				this.setPlaylistMode(ShuffleMode.SHUFFLE,
						this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setPlaylistMode(ShuffleMode.SEQUENTIAL,
						this.getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			switch (this.getRepeatMode()) {
			case OFF:
				this.setRepeatMode(RepeatMode.ONE_TRACK,
						this.getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				this.setRepeatMode(RepeatMode.ALL_TRACKS,
						this.getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	private void startRefreshSpinner() {
		// Expanding the refresh item's action view shows the spinner. Before the menu exists, the
		// request is parked in startProgressWhenReady, which onCreateOptionsMenu acts on.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
			return;
		}
		// Start once the menu has been created
		this.startProgressWhenReady = true;
	}

	private void stopRefreshSpinner() {
		// Collapses the spinner if the item exists, and always drops any parked request.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up afresh on each call because onStop clears it. Without a seek
		// bar, nothing here is updated.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar == null) {
			return;
		}
		// Live state is shown only when the service holds this playlist. Otherwise every control
		// is reset to the no-track state and the rows are redrawn.
		if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
			this.seekBar.setEnabled(true);
			if (this.audioService.hasTrack()) {
				// The seek bar works in the service's own time units, so its maximum is the
				// duration and its progress is the position.
				this.seekBar.setMax(this.audioService.getDuration());
				if (this.trackTitleText == null || this.statusText == null
						|| this.statusText.equals(this.getString(R.string.no_track))) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				int pos = this.audioService.getCurrentPosition();
				if (pos != -1) {
					this.seekBar.setProgress(pos);
					this.setCurrentTime(TimeFormatter.format(pos));
				} else {
					this.seekBar.setProgress(0);
					this.setCurrentTime(SECONDS_TEMPLATE);
				}
				int duration = this.audioService.getDuration();
				if (duration != -1) {
					this.setTotalTime(TimeFormatter.format(duration));
				} else {
					this.setTotalTime(SECONDS_TEMPLATE);
				}
				// The updater is posted only while the service plays, and from then on it reposts
				// itself each second.
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.seekBar.setProgress(0);
			}
			// A new listener replaces the previous one on each refresh. A user drag seeks only
			// while the service still holds this playlist, but the time text follows the thumb
			// either way.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			});
			this.updatePlayPauseButtons(this.audioService.isPlaying());
			return;
		}
		this.seekBar.setEnabled(false);
		this.seekBar.setProgress(0);
		this.updatePlayPauseButtons(false);
		this.setCurrentTime(SECONDS_TEMPLATE);
		this.setTotalTime(SECONDS_TEMPLATE);
		this.setTrackTitle(this.getString(R.string.no_track));
		this.resetTitleBlink();
		RecyclerView.Adapter adapter = this.playlistView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager to load the saved JSON playlist, passing maxAgeMillis as the maximum
		// age. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
		// expandPlaylist.
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113408.PlaylistManager.action.LOAD",
				null, this, Audio113408_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
				"Audio113408_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113408.PlaylistManager.action.SAVE",
				null, this, Audio113408_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
				"Audio113408_playlist.json");
		// The manager takes the playlist from its static current slot, so the slot is set before
		// the service starts.
		Audio113408_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Registered in onStart for the ringtone service's two result actions. Both are received and
	 * neither causes any change.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do once the sound is set
			} else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not reported here
			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			boolean playing;

			// playing is true when the service holds the same list as the old local one, or holds
			// no list at all. It decides whether the service is given the new list afterwards.
			if ("com.dalvitix.dev3.englishaudiobible.Audio113408.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null) {
					final Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null) {
						playing = serviceList.isSameAs(playlist);
					} else {
						playing = true;
					}
				} else {
					playing = false;
				}
				// The modes are read from preferences before the swap, so the loaded file's modes
				// do not override the user's choice.
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist loadedPlaylist = Audio113408_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Reset repeat and shuffle modes to what
					// the user may have changed them to
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptLoadedPlaylist(playlist);
					refreshPlaylistView();
					updateIndicators(getPlaylistMode(), getRepeatMode());
					// A loaded playlist is saved back right away. An expanded one is not, since
					// expandPlaylist already asked the manager to save after expanding.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == PlaybackState.Paused) {
						if (titleBlinkHelper != null) {
							titleBlinkHelper.start();
						}
					}
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist
				expandPlaylist();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113408.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					final Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null) {
						playing = serviceList.isSameAs(playlist);
					} else {
						playing = true;
					}
				} else {
					playing = false;
				}
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist expandedPlaylist = Audio113408_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					// Reset repeat and shuffle modes to what
					// the user may have changed them to
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptLoadedPlaylist(playlist);
					refreshPlaylistView();
					updateIndicators(getPlaylistMode(), getRepeatMode());
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops after expansion even when no playlist came back.
				stopRefreshSpinner();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113408.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Don't do anything
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113408.PlaylistManager.broadcast.ERROR".equals(action)) {
				// ERROR carries a status name. Loading and saving errors are ignored, and only
				// expansion errors stop the spinner.
				String tempStatus = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (tempStatus == null) {
					return;
				}
				final PlaylistStatus status = PlaylistStatus.valueOf(tempStatus);
				switch (status) {
					case ERROR_LOADING: {
						return;
					}
					case ERROR_SAVING: {
						return;
					}
					case ERROR_EXPANDING: {
						stopRefreshSpinner();
						break;
					}
					default:
						break;
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			// Process only if current playlist is playing
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

				switch (PlaybackState.valueOf(playbackState)) {
					// Preparing shows the pause button and the new title right away, and resets
					// the time to 0:00 before playing starts.
					case Preparing: {
						if (audioService != null) {
							Audio113408.this
									.setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime(SECONDS_TEMPLATE);
						break;
					}

					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;
					}
					// Paused starts the blinking of the time text; Preparing, Playing and Stopped
					// all stop it.
					case Paused: {
						updatePlayPauseButtons(false);

						if (titleBlinkHelper != null) {
							titleBlinkHelper.start();
						}
						break;
					}
					// Stopped blanks the title unless it already reads no_track.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime(SECONDS_TEMPLATE);
						updatePlayPauseButtons(false);
						resetTitleBlink();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default: {
						break;
					}
				}

				// Every state change redraws the rows, whichever state arrived.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the seek bar and the time text directly. Without a seek
				// bar, the broadcast is ignored.
				if (seekBar != null) {
					int extra = intent.getIntExtra(
							"com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(extra);
					setCurrentTime(TimeFormatter.format(extra));
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text is blanked while the service is
				// stopped and the title is not no_track, which matches the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					PlaybackState state = audioService.getState();
					if (state == PlaybackState.Stopped && statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				// An error message replaces the title, while the seek bar and buttons wait for the
				// next state broadcast.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Hands the loaded playlist to the service, keeping the service's current
	 * track selected in it when both lists match.
	 */
	private void adoptLoadedPlaylist(Playlist loadedPlaylist) {
		// With no service bound, the list is not handed over here.
		if (this.audioService == null || loadedPlaylist == null) {
			return;
		}

		int index;
		AudioItem storedItem;
		Playlist servicePlaylist = this.audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			// The service list is compared with this.playlist, which both callers have already set
			// to the loaded list. If it neither matches nor is the same playlist, the service
			// keeps its own list and nothing changes.
			if (!servicePlaylist.matches(this.playlist)) {
				if (!servicePlaylist.isSameAs(loadedPlaylist)) {
					return;
				}

				// Finds the service's current track in the loaded list: its own index if that
				// still points at the current item, otherwise by item equality, otherwise by uri.
				// For example, if the service is at index 4 but its item is no longer there, the
				// item might be found at 6 and index 6 is selected.
				index = servicePlaylist.getCurrentIndex();
				if (index == -1
						|| !AudioItem.areSame(
								servicePlaylist.getItem(index),
								audioService.getCurrentItem())) {
					storedItem = audioService.getCurrentItem();
					if (storedItem != null) {
						index = loadedPlaylist.indexOf(storedItem);
						if (index == -1) {
							index = loadedPlaylist.indexOfUri(storedItem.uri);
						}
					} else {
						index = -1;
					}
				}
				if (loadedPlaylist.isValidIndex(index)) {
					// Select the track the service is currently on
					loadedPlaylist.setCurrentIndex(index);
				}
			}
			// Whenever the service has a list, the loaded list takes over the service's playback
			// state.
			loadedPlaylist.playbackState = this.audioService.getState();
		}

		this.audioService.setPlaylist(loadedPlaylist);
		this.audioService.startPosition = 0;
	}

	/**
	 * Updates the shuffle and repeat mode indicators
	 *
	 * @param shuffleMode
	 *            The current playlist ShuffleMode
	 * @param repeatMode
	 *            The current playlist RepeatMode
	 */
	private void updateIndicators(ShuffleMode shuffleMode, RepeatMode repeatMode) {
		updateShuffleIndicator(shuffleMode);
		updateRepeatIndicator(repeatMode);
	}

	private boolean isCachedFileAvailable(String fileName) {
		// True only when the bound cache service maps the name to the path of an existing file.
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask() {
		if (audioCacheService != null) {
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheRefreshTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * AsyncTask for refreshing the cache status of the playlist's tracks
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Void, Object> {
		Audio113408 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean changed = false;

			Playlist list = this.activity.playlist;
			if (list != null && this.activity.audioCacheService != null) {
				final boolean getInternalFiles = CacheSettings.isCacheEnabled();
				final boolean autoDownloadQueued = CacheSettings.isAutoDownloadEnabled();
				// With the audio service bound, entries are also synced with playback. Queued
				// entries start downloading when auto download is on, PLAYING or STREAMING entries
				// that are not the current track become STOPPED, and the current track gets
				// STREAMING, PLAYING or PAUSED.
				if (this.activity.audioService != null) {
					boolean inPlaylist = this.activity.playlist
							.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem nowPlaying = inPlaylist ? this.activity.audioService
							.getCurrentItem() : AudioItem
							.empty();
					final int n = this.activity.playlist.size();
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < n && !this.isCancelled(); i++) {
						final AudioItem audioItem = this.activity.playlist
								.getItem(i);
						if (audioItem != null) {
							final String key = audioItem.uri;
							boolean isPlaying = audioItem
									.isSameAs(nowPlaying);
							if (activity.audioCacheService
									.hasEntry(key)) {
								// Fix status if needed. Stop if switched to
								// different playlist or song
								CacheItem cacheItem = activity.audioCacheService
										.getItem(key);
								if (cacheItem.cached) {
									if (!(getInternalFiles
											&& activity.isCachedFileAvailable(key))) {
										// The cached file is gone
										activity.audioCacheService
												.setInCache(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (getInternalFiles
											&& activity.isCachedFileAvailable(key)) {
										activity.audioCacheService
												.setInCache(key, true);
									} else {
										activity.audioCacheService
												.setState(key, CacheState.NONE);
									}
									changed = true;
								}
								CacheState state = cacheItem.state;
								if (autoDownloadQueued
										&& state == CacheState.QUEUED) {
									if (audioItem.isDownloadable()
											&& !audioItem.type.isLiveStream()) {
										activity.audioCacheService
												.download(audioItem.uri, false);
									}
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
										&& (!inPlaylist || !isPlaying)) {
									activity.audioCacheService
											.setState(key, CacheState.STOPPED);
									changed = true;
								}
							}
							if (inPlaylist && isPlaying) {
								if (activity.audioService
										.isPlaying()) {
									if (activity.audioService
											.isStreaming()) {
										activity.audioCacheService
												.setState(key,
														CacheState.STREAMING);
									} else {
										activity.audioCacheService
												.setState(key,
														CacheState.PLAYING);
									}
									changed = true;
								} else if (this.activity.audioService
										.isPaused()) {
									activity.audioCacheService
											.setState(key, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					/* We don't have stream playback service available */
					final int n = this.activity.playlist.size();
					// Without the audio service, only the file checks run, and no playback states
					// are changed.
					for (int i = 0; i < n && !this.isCancelled(); i++) {
						final AudioItem audioItem = this.activity.playlist
								.getItem(i);
						if (audioItem != null) {
							final String key = audioItem.uri;
							if (activity.audioCacheService
									.hasEntry(key)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(key);
								if (cacheItem.cached) {
									if (!(getInternalFiles
											&& activity.isCachedFileAvailable(key))) {
										// The cached file is gone
										activity.audioCacheService
												.setInCache(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (getInternalFiles
											&& activity.isCachedFileAvailable(key)) {
										activity.audioCacheService
												.setInCache(key, true);
									} else {
										activity.audioCacheService
												.setState(key, CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// Reports whether any entry was written, so the rows are redrawn only when something
			// changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(final Object obj) {
			final Boolean changed = (Boolean) obj;
			// Runs on the main thread, and redraws only if the scan was not cancelled and changed
			// something.
			if (!this.isCancelled() && changed.booleanValue()) {
				if (activity.playlistView != null) {
					final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private void updatePlayPauseButtons(boolean playbackActive) {
		// Pause shows only when playback is active and the service holds this playlist; otherwise
		// play shows. Exactly one of the two is visible whenever both views exist.
		playbackActive = playbackActive && this.isCurrentPlaylistPlaying();

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playbackActive) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playbackActive) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton freq = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (freq == null) {
			return;
		}

		// SHUFFLE only tints the current icon with the active color. Every other mode resets the
		// shuffle icon and tints it inactive.
		switch (mode) {
		case SHUFFLE:
			freq.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
			break;
		case SEQUENTIAL:
			freq.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			freq.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			freq.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			freq.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView freq = (ImageView) findViewById(R.id.indicator_repeat);

		if (freq == null) {
			return;
		}

		// ALL_TRACKS and OFF use the repeat icon, and ONE_TRACK uses the repeat-one icon. Active
		// modes take the active tint and OFF the inactive one; in ALL_TRACKS, the second
		// setColorFilter call sets the tint that stays.
		switch (repeatMode) {
		case ALL_TRACKS: {
			freq.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			freq.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
			freq.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
			break;
		}
		case OFF: {
			freq.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			freq.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
		case ONE_TRACK: {
			freq.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			freq.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
			break;
		}
		default:
			freq.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			freq.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Show the toast message stored in msg, if it's non-null and not empty
	 *
	 * @param msg
	 *            Toast message
	 */
	private void showToast(final String msg) {
		if (msg != null && msg.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(msg);
				this.toast.show();
			}
		}
	}

	private void setTotalTime(String timeText) {
		if (this.totalTimeText == null) {
			this.totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeText != null) {
			this.totalTimeText.setText(timeText);
		}
	}

	private void setCurrentTime(String timeText) {
		if (this.currentTimeText == null) {
			this.currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeText != null) {
			this.currentTimeText.setText(timeText);
		}
	}

	private void setTrackTitle(String trackText) {
		// statusText is updated even when the view is missing, so later checks against no_track
		// see the latest text.
		this.statusText = trackText;
		if (this.trackTitleText == null) {
			this.trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleText != null) {
			this.trackTitleText.setText(trackText);
		}
	}

	private void resetTitleBlink() {
		// Acts only once the current-time view has been looked up; before that, the timer is left
		// as it is.
		if (this.titleBlinkHelper != null && this.currentTimeText != null) {
			this.titleBlinkHelper.stop();
			this.currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected final boolean isRootActivity() {
		return false;
	}

	@Override
	protected final String getActivityType() {
		// The same "Audio" label is used as the analytics category throughout this class.
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
