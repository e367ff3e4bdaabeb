/*
 * Shows one playlist of audio tracks in a RecyclerView with a player bar, and drives playback
 * through a bound AudioService and downloads through a started and bound AudioCacheService. The
 * playlist is either built at once from resource arrays or, when those arrays need expanding,
 * loaded, expanded and saved by Audio114201_PlaylistManager, which answers through local
 * broadcasts handled by PlaylistManagerReceiver. Connections, receivers and the cache scan are set
 * up in onStart and released in onStop, so audioService, audioCacheService and playlist may each
 * be null and are checked before use. A track index asked for by the launching intent waits in
 * autoPlayIndex until both the playlist and the service exist.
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
 * The activity is itself the listener for its buttons, for row clicks and for row menus, so all of
 * those callbacks arrive in the methods below and share the same fields.
 */
public class Audio114201 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener,
		ContextMenuHelper.ContextMenuListener,
		ContextMenuHelper.ContextItemCallback {

	/**
	 * Keys under which onSaveInstanceState writes the dialog, refresh and title state and onCreate
	 * reads it back. EXTRA_AUTOPLAY is instead read from the launching intent and gives the track
	 * index to start, with -1 meaning none.
	 */
	private static final String
			EXTRA_AUTOPLAY = "AutoPlayTrack",
			BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo",
			BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle",
			BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum",
			BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear",
			BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist",
			BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
			BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
			BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY",
			BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo",
			BUNDLE_LAST_BAD_7_HTML = "LastBad7Html",
			BUNDLE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady",
			BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction",
			BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable",
			BUNDLE_STATUS_TEXT = "StatusText";

	/**
	 * Ids for the managed dialogs. The same id goes through showDialog, onCreateDialog and
	 * onPrepareDialog, and removeDialog discards the built dialog so the next showDialog creates a
	 * new one.
	 */
	private static final int
			TRACK_INFO_DIALOG = 2,
			GETTING_TRACK_INFO_DIALOG = 3;
	private static boolean enabledFlag = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isHelperEnabled asks it
	 * with the key "none".
	 */
	private static AndromoActivity.ActivityHelper sharedActivityState = new AndromoActivity.ActivityHelper();
	private int backgroundColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The cache scan now running, if any. startPlaylistCacheTask cancels it before starting a new
	 * one, and onStop cancels it and clears the field.
	 */
	private Audio114201.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
	 * into the views and the bundle carries them over a restart, so a dialog that is showing comes
	 * back with the same text and scroll position.
	 */
	int trackInfoScrollY;
	String
			trackInfoTitle,
			trackInfoAlbum,
			trackInfoArtist,
			trackInfoYear,
			trackInfoShoutcast,
			trackInfoDescription;

	/**
	 * Item whose details are being fetched while the progress dialog is up. It is parceled into
	 * the bundle, and a non-null value on restore makes onCreate pass a max age of zero when it
	 * loads the playlist.
	 */
	AudioItem pendingItem;

	/**
	 * Task started in onPrepareDialog to fetch track details; cancelling the progress dialog or
	 * destroying the activity cancels it.
	 */
	TrackInfoTask loadTask;
	/**
	 * Compared with a live stream's URL by isNewHtml. On a match the metadata fetch is skipped and
	 * empty metadata is shown instead. The value is saved across restarts.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resource arrays need the playlist manager to expand them. In that case
	 * the playlist is loaded in onCreate and onRestart and saved in onStop, and the refresh action
	 * is offered.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the service are ready.
	 * updatePlaylistView and onServiceConnected clear it after acting on it, so it fires once.
	 */
	private boolean autoPlayPending;

	private boolean retainedInstance;

	protected RecyclerView
			recyclerView;
	protected LinearLayoutManager
			layoutManager;

	/**
	 * The refresh menu item, whose action view is expanded to show progress. It is null until the
	 * menu is created and whenever the refresh item is removed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * startProgressWhenReady records a startRefreshing call made before the menu existed, so that
	 * onCreateOptionsMenu can start the progress later. needRefreshAction decides whether the
	 * refresh item stays in the menu at all.
	 */
	private boolean
			startProgressWhenReady,
			needRefreshAction;

	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader pendingCacheTask;

	private SeekBar seekBar;

	private TextView
			currentTimeView,
			totalTimeView,
			trackTitleView;

	private ImageButton
			playButton,
			pauseButton;

	/**
	 * Index used only to pick a fallback label when the share text turns out empty.
	 */
	int trackIndex = -1;
	/**
	 * A pending ringtone request, kept across the permission dialogs and the system settings
	 * screen. The code is 1 for ringtone, 2 for notification and 3 for alarm, the id is the
	 * playlist index, and -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	/**
	 * Refreshed from the podcast preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tint colors; applyThemeColors replaces both during onCreate, before any indicator
	 * is drawn with them.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBinding becomes true when bindService is called and serviceBound when the connection
	 * arrives. onStop unbinds if either is set, and onStart binds only when neither is.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean titleBlinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * background task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from EXTRA_AUTOPLAY in onCreate; -1 means no autoplay was asked for.
	 */
	private int autoPlayIndex = -1;

	@Override
	protected final boolean isHelperEnabled() {
		// The enabled check is handed to the shared static helper with the key "none".
		return sharedActivityState.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio114201_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio114201_activity_title);

		// The player bar is inflated from a ViewStub. setInflatedId(NO_ID) lets the inflated root
		// keep the id its own layout gives it, and the button lookups that follow only find
		// anything after this inflation.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubContents = stub.inflate();
			if (stubContents == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up lazily and cached in fields; updatePlayButtons repeats the
		// same lookup if these fields are still null.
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout is expected to contain the recycler view, because the calls after this line
		// do not check it for null.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean needTrackInfo = false;
		// On recreation the dialog, refresh and title state comes back from the bundle.
		// needTrackInfo records that a detail fetch was still running, and it later changes the
		// max age used for loading.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				needTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			// The restored title is shown at once, before the service connects and
			// updatePlayerControls runs.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayIndex = intent.getIntExtra(EXTRA_AUTOPLAY, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the playlist manager is not already loading or expanding, this instance decides
		// for itself how to obtain its playlist.
		if (!Audio114201_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio114201_track_types,
					R.array.Audio114201_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The playlist is loaded with a max age of one day (24 × 60 × 60 × 1000 =
				// 86,400,000 ms) on a plain start. When the track info dialog is showing or a
				// fetch is pending, 0 is passed instead.
				long maxAge = !showingTrackInfo && !needTrackInfo ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				// A playlist that does not need expanding is built here on the main thread from
				// the resource arrays, using the stored shuffle and repeat modes, and shown
				// straight away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio114201/playlist_254216_214224_114201";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
						R.array.Audio114201_track_files,
						R.array.Audio114201_track_titles,
						R.array.Audio114201_track_descriptions,
						R.array.Audio114201_track_types);
				trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander
						.id = getClass().getName();
				playlist = trackExpander.build();
				updatePlaylistView();
			}
		} else {
			// The manager is already busy, so nothing new is requested. Expandability is worked
			// out again only on a fresh start, because after a restart the bundle has already
			// supplied it. If the manager is expanding, the progress indicator is turned on.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio114201_track_types,
						R.array.Audio114201_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio114201_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColors read the primary color from the toolbar theme instead
		// of taking it as an argument.
		applyThemeColors(-1);
	}

	private void applyThemeColors(int oldPrimaryColor) {
		// -1 is the marker for "take the color from the theme", so a color whose int value is -1
		// cannot be passed in through this path. A theme id of 0 leaves the color at its previous
		// value.
		if (oldPrimaryColor == -1) {
			int themeResId = ThemeUtils.getThemeResId(
					this,
					R.attr.toolbar_theme);
			if (themeResId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			primaryColor = oldPrimaryColor;
		}

		// The accent falls back to the primary color when the theme attribute is missing;
		// otherwise it is the theme's inactive shade of the primary color.
		accentColor = primaryColor;

		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}

		// The play, pause, previous and next buttons and the title and time labels take the
		// primary color. Shuffle and repeat take the accent color here, and their update methods
		// tint them again to match the current mode.
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}

		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	@Override
	protected final void applyColors(int backgroundColor, int primaryColor) {
		// A background of -1 leaves the player bar unchanged. The primary color is passed on
		// unchanged, so -1 there also means that the theme's color is used.
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(this.backgroundColor);
			}
		}

		applyThemeColors(primaryColor);
	}

	private static String getEventName() {
		// Returns "audio" + "_event", which is "audio_event". The callers in this class discard
		// the value.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The playback service is bound only when no connection exists or is pending, so a second
		// onStart before the connection arrives does not bind twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent bindIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START",
					null, this, AudioService.class);
			bindIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// sets the field back to null. As a result, one start gives exactly one registration of
		// each receiver.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			AudioServiceReceiver receiver = new AudioServiceReceiver();
			audioServiceReceiver = receiver;
			if (receiver != null) {
				broadcastManager.registerReceiver(receiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			SetRingtoneReceiver receiver = new SetRingtoneReceiver();
			setRingtoneReceiver = receiver;
			if (receiver != null) {
				broadcastManager.registerReceiver(receiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio114201.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114201.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114201.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
			playlistManagerReceiver = receiver;
			if (receiver != null) {
				broadcastManager.registerReceiver(receiver, filter);
			}
		}

		// This call can run before the service connects. With audioService still null it shows the
		// idle player state, and onServiceConnected calls it again once the service is known.
		updatePlayerControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return from the background, an expandable playlist checks the manager's stored
		// status. EXPANDED leads to expanding again, SAVED leads to reloading the file with a
		// one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio114201_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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

	@Override
	protected void onPause() {
		super.onPause();

		// Writes the list scroll position, playback state and current index to this activity's
		// private preferences. updatePlaylistView reads the scroll position back from there.
		saveListPosition();

		retainedInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The save is skipped while the manager is still saving or expanding.
		if (playlistExpandable) {
			if (!Audio114201_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The playback service is unbound if it is bound or a bind is pending. The cache service
		// is unbound in every case, because onStart binds it on each start.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes the next lookups run again. A null trackTitleView also
		// lets updatePlayerControls reset the title from the service.
		trackTitleView = null;
		seekBar = null;

		stopRefreshing();
	}

	@Override
	protected void onDestroy() {
		// Cancels any running detail fetch and forgets its item, so a result that arrives late has
		// nothing to display against.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;

		audioService = null;

		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The fetch item is saved only while a fetch is running, so that on restore its presence
		// signals that the progress dialog needs to continue.
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
		}

		outState.putString(BUNDLE_LAST_BAD_7_HTML, lastBadHtml);

		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the live dialog view only while the dialog is showing.
		// Otherwise no key is written, and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null) {
					trackInfoScrollY = sv.getScrollY();
					outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}

		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);

		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Registers a playlist that holds only the path, modes and id as the manager's current
	 * playlist, then asks the manager service to expand the resource arrays into
	 * Audio114201_playlist.json and save it afterwards. The reply is a PLAYLIST_EXPANDED or ERROR
	 * broadcast, and both of these stop the progress shown here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114201.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio114201_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio114201/playlist_254216_214224_114201";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio114201_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio114201_track_files);
		expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio114201_track_titles);
		expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio114201_track_descriptions);
		expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio114201_track_types);
		expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
				"Audio114201_playlist.json");
		expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshing();
	}

	/**
	 * Binds the playlist to the list, restarts the cache scan against it and restores the saved
	 * scroll position, which defaults to row 0. It then runs any pending autoplay, but only if the
	 * service is already connected.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio114201));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startPlaylistCacheTask();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			boolean servicePlaylistEquals;

			// An explicit autoplay index wins over autoPlayPending. It plays only when the service
			// is stopped, or paused on a different playlist, so playback of this same playlist is
			// not interrupted. Either way the index is used up. For example, with autoPlayIndex 3
			// and the service paused on this playlist, nothing plays and the index becomes -1.
			if (autoPlayIndex >= 0) {
				servicePlaylistEquals = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !servicePlaylistEquals)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
				autoPlayPending = false;
				return;
			}

			// With no autoplay pending there is nothing more to do. Otherwise track 0 is played
			// under the same stopped-or-paused-elsewhere rule.
			if (!autoPlayPending) {
				return;
			}

			servicePlaylistEquals = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped()
					|| (audioService.isPaused() && !servicePlaylistEquals)) {
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	@Override
	public final void onTrackClicked(int trackIndex) {
		// Negative indexes, such as a row whose adapter position is no longer valid, are ignored.
		if (trackIndex < 0) {
			return;
		}

		// The results of these two calls are discarded; only the analytics event is recorded.
		playTrack(trackIndex);

		getEventName();
		getString(R.string.Audio114201_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio114201");
	}

	/**
	 * Makes trackIndex current in the local playlist, hands the playlist to the service and starts
	 * playback of that index through a service intent. The start position is reset to 0 and
	 * auto-resume is turned off first, so the track plays from the beginning.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The local index is moved even when the method then returns early because there is no
			// item or no service.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item == null) {
			return;
		}

		if (audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoResume(false);

		Intent startPlayerIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
		startPlayerIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
		startService(startPlayerIntent);

		// Clearing the cached title view makes the next updatePlayerControls take the title from
		// the service.
		trackTitleView = null;

		// If the connection has been lost, the activity binds again with the same intent and
		// returns. onServiceConnected then redraws the controls.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(startPlayerIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			return;
		}

		updatePlayerControls();
	}

	/**
	 * A shared preferences file for the repeat and shuffle modes. It is separate from the
	 * activity-private preferences that hold the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator and saves the
	 * mode name with a synchronous commit. It shows a toast only for a non-empty message, which
	 * the menu path does not pass.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Choosing SHUFFLE reorders the local playlist immediately; choosing SEQUENTIAL only
			// records the mode and does not restore the order here.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled only when hasSameOrder reports that its order
				// differs from the local one, so a list already in the local order is not shuffled
				// a second time.
				boolean doShuffle;
				if (playlist != null) {
					doShuffle = !servicePlaylist.hasSameOrder(playlist);
				} else {
					doShuffle = true;
				}
				if (doShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			// A stored name that is not a RepeatMode constant makes valueOf throw
			// IllegalArgumentException. The fallbacks below apply only when the preferences object
			// is null, since getString returns the OFF default for a missing key.
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(s);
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

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			// Same pattern as getRepeatMode: the stored name defaults to SEQUENTIAL, and an
			// unknown name makes valueOf throw.
			String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(s);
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

	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION is returned when no row is fully visible, for example with an empty
			// list, and it is stored as 0 so that scrollToPosition gets a valid index.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						int playlistPos = playlist.getCurrentIndex();
						editor.putInt("currentTrack", playlistPos);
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

		// When sharing is offered it is shown as an action with its own icon; otherwise the item
		// is removed from the menu.
		if (showShareAction) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mi != null) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable playlists. Keeping a reference to it lets a
		// progress request made before the menu existed start now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio item that matches the stored shuffle mode, then the one that matches
		// the stored repeat mode, each time the menu is about to open.
		MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
		if (parentItem != null) {
			SubMenu subMenu = parentItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				int id = playlistMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem mi = subMenu.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		parentItem = menu.findItem(R.id.repeat_mode);
		if (parentItem != null) {
			SubMenu subMenu = parentItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem mi = subMenu.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
			// This item always answers with a "no current track" toast.
			case R.id.goto_current_track: {
				handled = true;
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.shuffle_mode_off: {
				// The shuffle items leave handled false, so after the mode changes the base class
				// still receives the selection.
				handled = false;
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				handled = false;
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.repeat_mode_off: {
				// The repeat items act only when a playlist exists. Without one, the mode stays
				// unchanged and the selection passes to the base class.
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			}

			case R.id.share: {
				String shareText = "";

				// When the service has a track, the text is the now-playing text, wrapped in
				// listening_to and followed by the URI for remote items. Without a service track,
				// the local current item is used. If the result is still empty, a label for
				// trackIndex is used.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildShareText(playlist.getCurrentItem());
				}

				String s = shareText.length() == 0
						? getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex))
						: shareText;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, s);
				startActivity(shareIntent);

				handled = true;
				break;
			}

			case R.id.refresh: {
				// The scroll position is saved before expanding, so that the reloaded list can
				// return to the same rows.
				saveListPosition();

				expandPlaylist();

				getEventName();
				getString(R.string.Audio114201_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio114201");
				Analytics.trackEvent("Audio", "Refresh", null);

				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service exists, the local playlist exists and isSameAs reports the
	 * service holding this playlist. The service's play, pause or stop state is not checked.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Each menu item's group id names the action and its item id carries the track index, which
	 * onContextItemSelected reads back. Invalid indexes give no menu.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null) {
			contextMenu.setHeaderTitle(audioItem.title);
			// Group 6 opens the track info dialog. Groups 1, 2 and 3 set a ringtone, notification
			// sound or alarm sound, and group 4 shares. The adapter helper adds the cache and
			// playback items, which are handled below as groups 11 to 19.
			contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on a device that reports a phone type, and only when
		// ringtone setting is enabled.
		if (ringtoneEnabled && hasTelephony()) {
			contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		PlaylistAdapter.addCacheMenuItems(contextMenu, trackIndex, audioItem, audioCacheService, audioService, isCurrentPlaylistPlaying() && playlist.isCurrentIndex(trackIndex));

		if (shareEnabled) {
			contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int playlistIndex = item.getItemId();
		// An item id of -1 does not name a track, so the item belongs to the base class.
		if (playlistIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Storing the item and showing the progress dialog is enough, because
						// onPrepareDialog starts the fetch for pendingItem.
						pendingItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				return true;
			}
			case 1: {
				if (ringtoneEnabled) {
					// Setting a sound requires write-settings access first and storage access
					// second. Without the first, the user is sent to the settings screen, and
					// onActivityResult then continues with the storage step.
					if (canWriteSettings()) {
						ensureStoragePermission(1, playlistIndex);
					} else {
						ensureWriteSettingsPermission(1, playlistIndex);
					}
				}
				return true;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, playlistIndex);
					} else {
						ensureWriteSettingsPermission(2, playlistIndex);
					}
				}
				return true;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, playlistIndex);
					} else {
						ensureWriteSettingsPermission(3, playlistIndex);
					}
				}
				return true;
			}
			case 4: {
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(playlistIndex);
						if (audioItem != null) {
							String shareText = buildShareText(audioItem);
							String s = shareText.length() == 0
									? getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex))
									: shareText;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, s);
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
						startActivity(shareIntent);
					}
				}
				return true;
			}
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							// Group 12 downloads without playing afterwards. It uses the bound
							// cache service directly or, while unbound, sends the request as a
							// DOWNLOAD intent.
							audioCacheService.download(audioItem.uri, false);
						} else {
							Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			}
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

						// Group 11 downloads and then plays. A fresh request code is drawn for
						// each PendingIntent, because PendingIntents whose intents differ only in
						// extras are matched by request code. Reusing a code would hand back an
						// existing PendingIntent that carries an earlier track's extras.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						// The play intent carries everything the service needs to play this track
						// later without the activity: the index, the playlist id, the manager's
						// action prefix, the title and an intent that reloads the playlist file.
						Intent playIntent = new Intent(
								"com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
								null,
								Audio114201.this,
								AudioService.class);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlistIndex);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra(
								"com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
								Audio114201_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
						}

						Intent loadPlaylistIntent = Audio114201_PlaylistManager
								.createLoadIntent(this, "Audio114201_playlist.json");
						// From API 31 on, a PendingIntent must say whether it is mutable; these are not.
						playIntent.putExtra(
								"com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										Audio114201.this,
										RequestCodes.next(),
										loadPlaylistIntent,
										PendingIntent.FLAG_IMMUTABLE));

						PendingIntent pendingIntent = PendingIntent.getService(
								Audio114201.this,
								requestCode,
								playIntent,
								PendingIntent.FLAG_IMMUTABLE);
						// The cache service receives the play PendingIntent and fires it after the
						// download, with autoplay set to true.
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}

							getEventName();
							getString(R.string.Audio114201_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio114201");
						} else {
							Toast.makeText(Audio114201.this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			}
			case 13: {
				// Cancelling a download needs the bound cache service; when it is not bound, this
				// item does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			}
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;
			}
			case 14: {
				playTrack(playlistIndex);

				getEventName();
				getString(R.string.Audio114201_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio114201");
				return true;
			}
			case 15: {
				playTrack(playlistIndex);

				getEventName();
				getString(R.string.Audio114201_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio114201");
				return true;
			}

			case 16: {
				// Group 16 pauses and group 17 stops, but only when this row is the current track
				// of the playlist the service is playing.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(playlistIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
				return true;
			}

			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(playlistIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				return true;
			}

			case 18: {
				if (audioService != null && playlist != null) {
					boolean needsSeekDialogUpdate = false;

					// Group 18 resets the saved progress to 0. For the track that is playing, it
					// also seeks the player to the start. In either case the stored cache progress
					// is cleared and the list is redrawn to show it.
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(playlistIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							String url = playlist.getUri(playlistIndex);
							audioCacheService.setProgress(url, 0);
						}
						needsSeekDialogUpdate = true;
					} else if (audioCacheService != null) {
						String url = playlist.getUri(playlistIndex);
						audioCacheService.setProgress(url, 0);
						needsSeekDialogUpdate = true;
					}

					if (needsSeekDialogUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Records the pending request and then either applies it or asks for WRITE_EXTERNAL_STORAGE.
	 * The request code (1 to 3) is also used as the permission request code, so
	 * onRequestPermissionsResult can tell which sound type to set.
	 */
	private void ensureStoragePermission(final int requestCode, final int id) {
		pendingRequestCode = requestCode;
		pendingItemId = id;

		int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, a confirm dialog explains the
			// request first. Declining or cancelling it clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio114201.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingRequestCode = -1;
										pendingItemId = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemId = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			return;
		}

		// Permission is already held, so the sound is set at once and the pending request is
		// cleared.
		switch (requestCode) {
			case 1: {
				setRingtone(id, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setRingtone(id, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by which, so OK requests the
		// permission and Cancel clears the pending state.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// Codes 1 to 3 set the matching sound type for pendingItemId, but only when the first
		// result is granted. An empty or denied result sets nothing, and the pending request is
		// cleared in every case.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Stores the request and, once the user agrees, opens the system screen where this package can
	 * be allowed to modify settings. The screen is started with request code 50, and
	 * onActivityResult continues from there.
	 */
	private void ensureWriteSettingsPermission(final int requestCode, final int id) {
		pendingRequestCode = requestCode;
		pendingItemId = id;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) there is no separate write-settings permission, so the check passes.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * Called when a detail fetch ends. It clears the task and the pending item at once and then
	 * posts to the main thread. The posted code closes the progress dialog, builds the dialog
	 * fields from the item and any stream metadata, and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
		loadTask = null;
		pendingItem = null;

		if (handler == null) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(GETTING_TRACK_INFO_DIALOG);

				String newLine = System.getProperty("line.separator");
				// Without metadata the title is the item's title alone. With metadata, a non-empty
				// song title is added after two line separators. For example "Station" and "Song"
				// give "Station", a blank line, then "Song".
				if (metadata == null || metadata == ShoutcastMetadata.empty()) {
					trackInfoTitle = audioItem.title;
					trackInfoShoutcast = "";
				} else {
					if (metadata.getSongTitle().length() > 0) {
						trackInfoTitle = audioItem.title + newLine + newLine + metadata.getSongTitle();
					} else {
						trackInfoTitle = audioItem.title;
					}

					// One line each for online status, current and unique listeners, peak
					// listeners, maximum listeners and bitrate, separated by the platform line
					// separator.
					trackInfoShoutcast =
							getString(metadata.status != 0
									? R.string.metadata_status_online
									: R.string.metadata_status_offline) + newLine
								+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners,
								metadata.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners,
								metadata.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate,
								metadata.bitrate);
				}
				// Artist, album and year are cleared, so onPrepareDialog hides those sections, and
				// the dialog opens scrolled to the top.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG);

				// The event label records whether the URL differs from lastBadHtml; nothing here
				// changes lastBadHtml.
				if (isNewHtml(audioItem.uri)) {
					Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
				} else {
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			}
		});
	}

	private boolean isNewHtml(String url) {
		// A null URL counts as not new, so a live stream without a URI skips the fetch.
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case TRACK_INFO_DIALOG: {
				// The inflated view is kept in a field, so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView =
						LayoutInflater
								.from(this)
								.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog
						.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK or cancel clears the flag, so the dialog is not restored
								// after a restart.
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

			case GETTING_TRACK_INFO_DIALOG: {
				dialog = new ProgressDialog(this);

				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch only when a task exists,
						// and removes the dialog so that the next request builds a new one.
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Runs before every showing, including the automatic re-show after recreation. For that
		// reason, the views are filled from the fields rather than from the fetch result.
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					// For each optional section (artist, album, year, stream details and
					// description), the heading, rule and text are shown only when the field is
					// non-empty and hidden otherwise.
					View header = trackInfoView.findViewById(R.id.artist_heading);
					View rule = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (rule != null) {
							rule.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (rule != null) {
							rule.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.album_heading);
					rule = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (rule != null) {
							rule.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (rule != null) {
							rule.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.year_heading);
					rule = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (rule != null) {
							rule.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (rule != null) {
							rule.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					rule = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (rule != null) {
							rule.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (rule != null) {
							rule.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.description_heading);
					rule = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (rule != null) {
							rule.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)
									trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted, so that it runs after the new text has
								// been laid out; scrolling earlier could be limited by the old
								// content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (rule != null) {
							rule.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			if (pendingItem != null) {
				final AudioItem audioItem = pendingItem;
				// For live streams, the metadata is fetched by URL unless the URL matches
				// lastBadHtml. In that case the dialog opens at once with empty metadata.
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						pendingItem = audioItem;
						TrackInfoLoader.ResultListener callback = new Audio114201TrackDownloadListener(this, audioItem);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						loadTask = task;
						task.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, ShoutcastMetadata.empty());
					}
					return;
				}

				pendingItem = audioItem;
				MetadataCallback callback = new Audio114201TrackInfoCallback(this, audioItem);

				// Assets are opened from the playlist's folder. For example, folder "audio" and
				// URI "a.mp3" give "audio/a.mp3", while a null or empty folder leaves just
				// "a.mp3". A missing asset posts the error task and ends the fetch.
				if (audioItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					loadTask = task;

					AssetFileDescriptor afd = null;
					try {
						String assetName = audioItem.uri;
						String folderName = playlist != null ? playlist.folder : null;
						String filePath = folderName != null && !"".equals(folderName)
								? folderName + "/" + assetName
								: assetName;
						afd = getAssets().openFd(filePath);
					} catch (IOException ioe) {
						ioe.printStackTrace();
						loadTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio114201TrackInfoErrorTask(this, audioItem));
						}
						return;
					}

					task.execute(afd);
				} else {
					RemoteInfoTask task = new RemoteInfoTask(callback);
					loadTask = task;
					task.execute(audioItem.uri);
				}
			} else {
				// The dialog was shown with no item, as can happen when it is restored without
				// one, so a failure task is posted instead of starting a fetch.
				if (handler != null) {
					handler.post(new Audio114201TrackInfoFailedTask(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 marks the return from the write-settings screen. If access is now allowed and a
		// request is still pending, the flow goes on to the storage check; otherwise the request
		// is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					ensureStoragePermission(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
		// as a device without a phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks that external storage is mounted, the index is valid and the item is not a live
	 * stream, and for the ringtone type also checks telephony. It then passes the item, its folder
	 * and the type to SetRingtoneService, whose result comes back as a broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(int menuItemId, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(menuItemId)
						? playlist.getItem(menuItemId)
						: null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
			default: {
				// Only the ringtone, notification and alarm types have names; any other value
				// throws, and the callers in this class pass only those three.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
	}

	/**
	 * Builds the text wrapped in the listening_to string. For example, title "Psalm 23", album
	 * "Psalms", no artist and year "2001" give "Psalm 23 (Psalms, 2001)". For a remote item a
	 * space and the URI follow. With no title the URI alone is used, and a null item gives an
	 * empty text inside the wrapper.
	 */
	private String buildShareText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String detail = title + " (";
					if (hasAlbum) {
						detail += album;
						if (hasArtist) {
							detail += ", " + artist;
						}
						if (hasYear) {
							detail += ", " + year;
						}
					} else if (hasArtist) {
						detail += artist;
						if (hasYear) {
							detail += ", " + year;
						}
					} else if (hasYear) {
						detail += year;
					}
					detail += ")";
					title = detail;
				}
				if (audioItem.isRemote()) {
					text = title.length() > 0 ? title + " " : title;
					text += audioItem.uri;
				} else {
					text = title;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					text = audioItem.uri;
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
			if (audioService != null) {
				// Play hands the playlist to the service and starts its current index from
				// position 0, or index 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(
					audioService.getPlayAction(),
					null,
					Audio114201.this,
					audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventName();
				getString(R.string.Audio114201_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio114201");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(
						audioService.getPauseAction(),
						null,
						Audio114201.this,
						audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						Audio114201.this,
						audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist, previous and next are sent to it. Otherwise
			// only the local selection moves and the list is redrawn; nothing starts playing.
			if (isCurrentPlaylistPlaying()) {
				Intent prevIntent = new Intent(
						audioService.getPreviousAction(),
						null,
						Audio114201.this,
						audioService.getClass());
				startService(prevIntent);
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
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent nextIntent = new Intent(
						audioService.getNextAction(),
						null,
						Audio114201.this,
						audioService.getClass());
				startService(nextIntent);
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
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode playlistMode = getPlaylistMode();
			if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves the repeat mode one step through the cycle OFF, ONE_TRACK, ALL_TRACKS
			// and back to OFF, with a toast naming the new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * With the menu item present, its action view is expanded to show progress now. Otherwise the
	 * request is recorded, and onCreateOptionsMenu acts on it.
	 */
	private void startRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Redraws the seek bar, times, title and play buttons from the service. With no seek bar in
	 * the layout it does nothing, and when the service is not on this playlist it shows a
	 * disabled, zeroed bar with the "no track" title.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null && isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				int total = audioService.getDuration();
				// The bar's range is the track duration, so its progress and the service's
				// positions use the same units.
				seekBar.setMax(total);

				// The title comes from the service only when it is unknown or still shows "no
				// track", so a title already on screen is kept.
				if (trackTitleView == null
						|| statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getCurrentPosition();
				// A position of -1 means none is known, and it is shown as 0:00; a duration of -1
				// is shown the same way.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				total = audioService.getDuration();
				if (total != -1) {
					setTotalTime(TimeFormatter.format(total));
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					// While playing, progressUpdater takes over the bar and refreshes it once a
					// second.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user seek the player, and only while the service still
					// plays this playlist; the time label follows the drag either way.
					if (fromUser) {
						if (audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayButtons(false);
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

	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service; the activity keeps the service object
			// itself for direct calls.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updatePlayerControls();

			// A service found paused on this playlist starts the blinking of the time label.
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service already has a non-empty playlist that isSameAs the local one, the
				// activity adopts the service's object, so that both share the current index and
				// order. If the service has no playlist or an empty one, it receives the local
				// one.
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
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// This is the deferred half of the autoplay request. updatePlaylistView skips it
				// while audioService is null. Here the index is played under the same check and then
				// consumed, so it runs once.
				if (autoPlayIndex >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName service) {
			// Only the bound flag is cleared. audioService stays set until onDestroy, so methods
			// that check it for null may still call the old service.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The cache file is selected and the per-playlist file merged into it before the scan
			// starts, so the scan reads the combined entries.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadForMerge("Audio114201_cache.dat");
			startPlaylistCacheTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Forgets any pending cache task, because no service remains to run it.
			pendingCacheTask = null;
		}
	};

	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask() {
		// Nothing starts until the cache service is bound; onServiceConnected calls this again
		// once it is.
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
	 * Asks the manager to load Audio114201_playlist.json if it is no older than maxAgeMillis. The
	 * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expand.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent =
				new Intent("com.dalvitix.dev3.englishaudiobible.Audio114201.PlaylistManager.action.LOAD",
						null,
						this,
						Audio114201_PlaylistManager.class);
		loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
				"Audio114201_playlist.json");
		loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent =
				new Intent("com.dalvitix.dev3.englishaudiobible.Audio114201.PlaylistManager.action.SAVE",
						null,
						this,
						Audio114201_PlaylistManager.class);
		saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
				"Audio114201_playlist.json");
		// The manager takes the playlist from its static slot, so the slot is filled before the
		// SAVE intent is sent.
		Audio114201_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Hands a newly loaded playlist to the service, keeping the service's
	 * current track selected when it plays an equivalent playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// At both call sites playlist already refers to newPlaylist. When the service's
				// list matches it, the index logic is skipped. When the two are not even the same
				// playlist, the method returns without handing anything to the service.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept unless it is -1 or points at an item other than
					// the one playing. In that case the playing item is looked up in the new list,
					// first as an item and then by URI. For example, a service at index 4 playing
					// an item that now sits at 2 gives the new list index 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceAudioItem = audioService.getCurrentItem();
						if (serviceAudioItem != null) {
							index = newPlaylist.indexOf(serviceAudioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(serviceAudioItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes the service's playback state, so the list shows whether
				// its current track is playing.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updatePlayButtons(boolean isPlaying) {
		// Pause is shown in place of play only when playback is active and it is this playlist
		// that plays.
		boolean playingMine = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingMine) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingMine) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		// Shuffle on is shown by the primary tint. Shuffle off resets the icon and applies the
		// accent tint.
		if (button != null) {
			switch (mode) {
				case SHUFFLE: {
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL:
				default: {
					button.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			// ONE_TRACK has its own icon. OFF and ALL_TRACKS share the plain repeat icon and
			// differ only in tint: accent for OFF and primary for ALL_TRACKS.
			switch (mode) {
				case OFF: {
					iv.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					iv.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					iv.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					iv.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created on first use and reused afterwards, so a new message changes
			// the text of the toast already on screen instead of queuing another.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Each run copies the service position into the bar and time label and schedules itself one
	 * second later while the service is playing. It stops once playback stops, the service is null
	 * or onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Each label is looked up on first use and cached; onStop does not clear the time labels, so
	 * the cached ones stay in use across restarts.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTrackTitle(String title) {
		// The text is stored even when the view is missing, so it is kept in the bundle and can be
		// re-applied later.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Each tick flips the current-time label between visible and invisible. It is started when
	 * playback pauses.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Stops the blinking and leaves the time label visible; it does nothing while the time view
	 * has not been looked up yet.
	 */
	private void startTitleBlink() {
		if (titleBlinker != null) {
			if (currentTimeView != null) {
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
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

	/**
	 * Receives the ringtone service's result broadcasts, registered in onStart; both actions are
	 * accepted and ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do once the ringtone is set.
			} else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not reported.
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalvitix.dev3.englishaudiobible.Audio114201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// needUpdate is worked out before playlist is replaced. It is true when the
				// service exists and either has no playlist or holds one that isSameAs the old
				// local one, so that the service gets the new list afterwards.
				boolean needUpdate = audioService != null;

				if (needUpdate) {
					if (audioService.getPlaylist() != null) {
						needUpdate = audioService.getPlaylist().isSameAs(playlist);
					}
				}

				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentPlaylistMode = getPlaylistMode();
				Playlist newPlaylist = Audio114201_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The loaded list keeps the user's stored repeat and shuffle modes instead of
					// whatever was saved in the file.
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentPlaylistMode;

					syncServicePlaylist(playlist);

					updatePlaylistView();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// The newly loaded list is written back at once through the manager.
					savePlaylist();

					if (needUpdate) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerControls();

					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio114201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable file was found, so the playlist is built by expanding the arrays,
				// which also saves it.
				expandPlaylist();

			} else if ("com.dalvitix.dev3.englishaudiobible.Audio114201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED, except that it neither saves nor redraws the
				// player bar, and it ends the refresh progress.
				boolean needUpdate = audioService != null;

				if (needUpdate) {
					if (audioService.getPlaylist() != null) {
						needUpdate = audioService.getPlaylist().isSameAs(playlist);
					}
				}

				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentPlaylistMode = getPlaylistMode();
				Playlist newPlaylist = Audio114201_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentPlaylistMode;

					syncServicePlaylist(playlist);

					updatePlaylistView();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (needUpdate) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshing();

			} else if (!"com.dalvitix.dev3.englishaudiobible.Audio114201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalvitix.dev3.englishaudiobible.Audio114201.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING changes anything, by ending the refresh progress. A status
				// name that PlaylistStatus does not define makes valueOf throw.
				String errorStatus = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
						case ERROR_SAVING: {
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshing();
							break;
						}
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

	/**
	 * Listens to the playback service's broadcasts. Each one is dropped unless the service is
	 * playing this activity's playlist, so that another playlist's playback does not change this
	 * screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				// A missing state extra makes valueOf throw, because Enum.valueOf rejects a null
				// name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the new title and the pause button and resets the bar.
					// Playing redraws everything from the service. Paused starts the blinking.
					// Stopped zeroes the bar and blanks any real title.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);
						startTitleBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						updatePlayerControls();
						updatePlayButtons(true);
						startTitleBlink();
						break;
					}
					case Paused: {
						updatePlayButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						startTitleBlink();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}

				// Every state change redraws the list, so rows can show the new playing or paused
				// marker.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position arrives in the same units as the bar; a missing extra moves it
					// to 0.
					int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty text shows "no track". A non-empty text that arrives after the service
				// has stopped, while a real title is shown, is replaced by an empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes are reflected through state broadcasts.
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Runs in the background and, for each track, brings the cache record in line with the local
	 * file and marks the track the service is on. It returns whether anything changed, and
	 * onPostExecute then redraws the list. The activity field must be set before execute, because
	 * every step reads it.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio114201 activity;

		@Override
		protected final Object doInBackground(Object[] dummyParams) {
			boolean needNotify = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autocacheEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playlistPlaying = activity.playlist.isSameAs(
							activity.audioService.getPlaylist());
					// When the service plays a different playlist, an empty item stands in as the
					// player item, so isSameAs has a non-null value to compare each track against.
					AudioItem playerItem = playlistPlaying
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					for (int i = 0, count = activity.playlist.size();
							i < count && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String url = audioItem.uri;
						boolean isPlayerItem = audioItem.isSameAs(playerItem);

						if (activity.audioCacheService.hasEntry(url)) {
							boolean needUpdateCacheItem = false;
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							// A record marked cached whose file is missing goes back to not
							// cached. If caching is disabled or there is no file name, the file is
							// never checked, so such records also become not cached.
							if (cacheItem.cached) {

								boolean fileExists = false;
								if (cacheEnabled && activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0) {
									String localFilePath = activity.audioCacheService
											.getPath(url);
									File file = new File(localFilePath);
									fileExists = file.exists();
								}
								if (!fileExists) {
									needUpdateCacheItem = true;
									activity.audioCacheService.setInCache(url, false);
								}

							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

								boolean fileExists = false;
								if (cacheEnabled && activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0) {
									String localFilePath = activity.audioCacheService
											.getPath(url);
									File file = new File(localFilePath);
									fileExists = file.exists();
								}

								if (fileExists) {
									needUpdateCacheItem = true;
									activity.audioCacheService.setInCache(url, true);
								} else {
									needUpdateCacheItem = true;
									activity.audioCacheService
											.setState(url, CacheItem.CacheState.NONE);
								}

							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// With automatic downloading on, a queued entry for a downloadable,
							// non-live track starts downloading.
							if (autocacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.download(audioItem.uri, false);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) {
								if (!playlistPlaying || !isPlayerItem) {
									needUpdateCacheItem = true;
									activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
								}
							}

							if (needUpdateCacheItem) {
								needNotify = true;
							}
						}

						// The service's current track takes its state from the player: STREAMING
						// or PLAYING while it plays, PAUSED while paused. A stopped player leaves
						// the record as it was.
						if (playlistPlaying && isPlayerItem) {
							CacheItem.CacheState cacheState = null;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									cacheState = CacheItem.CacheState.STREAMING;
								} else {
									cacheState = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								cacheState = CacheItem.CacheState.PAUSED;
							}

							if (cacheState != null) {
								activity.audioCacheService.setState(url, cacheState);
								needNotify = true;
							}
						}
					}
				} else {
					for (int i = 0, count = activity.playlist.size();
							i < count && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String url = audioItem.uri;
						if (activity.audioCacheService.hasEntry(url)) {

							CacheItem cacheItem = activity.audioCacheService.getItem(url);

							if (cacheItem.cached) {

								boolean fileExists = false;
								if (cacheEnabled && activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0) {
									String localFilePath = activity.audioCacheService
											.getPath(url);
									File file = new File(localFilePath);
									fileExists = file.exists();
								}

								if (fileExists) {
									continue;
								}

								activity.audioCacheService.setInCache(url, false);
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

								boolean fileExists = false;
								if (cacheEnabled && activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0) {
									String localFilePath = activity.audioCacheService
											.getPath(url);
									File file = new File(localFilePath);
									fileExists = file.exists();
								}

								if (fileExists) {
									activity.audioCacheService.setInCache(url, true);
								} else {
									activity.audioCacheService
											.setState(url, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
							needNotify = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(needNotify);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needNotify = (Boolean) result;

			// A cancelled run does not redraw, so a scan replaced by a newer one leaves the list
			// alone.
			if (!isCancelled()) {
				if (needNotify && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
}
