/*
 * Drives a screen listing the tracks of one audio playlist, playing them through a bound
 * AudioService and managing downloads through a bound AudioCacheService. The playlist is built at
 * once from resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Audio34172_PlaylistManager, whose local broadcasts replace the playlist field. Services are
 * bound and receivers registered in onStart and released in onStop; the connection callbacks
 * reconcile the local and service playlists, start any requested track and refresh the controls.
 * The playlist field is shared by the list adapter, the controls, the context-menu actions and a
 * background cache-state scan.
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
 * Acts as the click listener of every control button and is handed to PlaylistAdapter as its
 * listener objects; onTrackClicked and onCreateTrackContextMenu are the methods it implements for
 * those adapter interfaces.
 */
public class Audio34172 extends AndromoActivity
								implements View.OnClickListener,
														PlaylistAdapter.TrackClickListener,
														PlaylistAdapter.TrackMenuListener,
														ContextMenuHelper.ContextMenuListener,
														ContextMenuHelper.ContextItemCallback {

	private static boolean firstLaunch = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isHelperEnabled asks it
	 * with the fixed key "none".
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Index given to TrackLabels.getLabel when the share text would otherwise be empty; it starts
	 * at -1.
	 */
	int currentTrackIndex = -1;
	/**
	 * Background color last applied to the music controls by applyColors; a value of -1 passed
	 * there leaves it unchanged.
	 */
	private int controlsBackground;
	/**
	 * Text last sent to setTrackTitle, kept even when the title view is missing so it survives in
	 * the saved state; several checks compare it with R.string.no_track to tell a real title from
	 * the idle placeholder.
	 */
	private String statusText;

	@Override
	protected final boolean isHelperEnabled()
	{
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	public final String [] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio34172_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	private static String getEventName()
	{
		// Always yields "audio_event": "Audio" lowered to "audio" plus the "_event" suffix.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Set from the binder in playerConnection.onServiceConnected and cleared only in onDestroy, so
	 * it can outlive an unbind in onStop; uses guard it against null, directly or through
	 * isPlayingPlaylist.
	 */
	private AudioService audioService;
	/**
	 * Set in cacheConnection.onServiceConnected; while it is null, most cache actions fall back to
	 * sending intents to AudioCacheService, and no cache scan is started.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered: onStart registers
	 * only when the field is null and onStop unregisters and clears it, so a second onStart cannot
	 * register twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The latest cache scan; startPlaylistCacheTask cancels the previous one before replacing it,
	 * and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog for dialog 2;
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info text, kept across re-creation and reset to 0
	 * whenever showTrackInfo loads new info.
	 */
	int trackInfoScrollY;
	/**
	 * Strings shown in the track info dialog; onPrepareDialog hides the heading, divider and text
	 * of any section whose string is null or empty, and all six are kept in the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is saved as a parcelable, and a non-null value after
	 * re-creation makes onCreate treat the info dialog as showing.
	 */
	AudioItem pendingItem;
	/**
	 * Background lookup started by onPrepareDialog for dialog 3; cancelled when that progress
	 * dialog is cancelled and in onDestroy, and cleared by showTrackInfo.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Address for which hasNewTrackInfo returns false, so live-stream metadata is not fetched for
	 * it again; kept in the saved state.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the playlist comes from Audio34172_PlaylistManager rather than being built in
	 * place; then it is handed over for saving in onStop and reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is started once both the playlist and the service are available; onCreate
	 * resets it to false.
	 */
	private boolean pendingPlay;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, held only when needRefresh is set; its action view is expanded while the
	 * playlist is being expanded.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the options menu existed;
	 * onCreateOptionsMenu honours it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and kept in
	 * the saved state.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is open; cleared by its OK button and by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm, matching the context-menu group) and track
	 * position of a sound request waiting on permission prompts; both are -1 when nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Playlist shown in the list; it may be replaced by the manager's playlist or by the service's
	 * own instance, and many methods allow it to be null.
	 */
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;

	private TrackInfoLoader trackInfoLoader;
	/**
	 * Single Toast reused by showToast, so a new message replaces the shown one instead of queuing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Active and inactive tint for the control icons and texts; applyThemeColors replaces these
	 * initial values from the toolbar theme or from the color passed to applyColors.
	 */
	private int themeColor = -536870913;
	private int themeColorInactive = -536870913;

	/**
	 * serviceBinding is true between bindService and the connection callback, serviceBound after
	 * it; onStart binds only when both are false, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Switches for optional menu entries; onCreateTrackContextMenu adds an entry only when its
	 * switch is on and onContextItemSelected checks it again before acting, while shareMenuEnabled
	 * keeps or removes the share item in the options menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * View references looked up lazily by the setters below; onStop clears trackTitleView and
	 * seekBar so they are found again, and a null seekBar also ends the progressUpdater loop.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Visibility flag flipped on each blinkTimer tick to flash the elapsed time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Handler bound to the thread that creates the activity; showTrackInfo and the lookup error
	 * paths post their UI work through it.
	 */
	private final Handler handler = new Handler();

	@Override
	protected final boolean isRootActivity() {
		return false;
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved state, reads the auto-play
	 * request and then either starts a playlist load through the manager or builds the playlist
	 * directly. Playback control waits for the service connection started in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio34172_activity_title);

		// Replaces the stub with the music controls layout; NO_ID as the inflated id lets the
		// inflated root keep the id declared in its layout.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();

			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Play and pause may already have been looked up; each button is optional, so layouts
		// without some controls still work.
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

		// The layout must contain the list; this method and playTrack use it directly.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showTrackInfo = false;
		// The track info flags are read first because they choose the max age of the playlist load
		// below.
		if (savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a lookup was in progress when the state was saved, so it
			// counts as showing track info.
			if (pendingItem != null) {
				showTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown right away, before the service connects and
			// updateControls replaces it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Refresh-progress and menu flags are restored as saved; the branches below may still
			// override needRefresh and playlistExpandable.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested; a requested index is played by
			// updatePlaylistAdapter or by the service connection callback, whichever finds both
			// the playlist and the service.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingPlay = false;
		// When the manager is not already loading or expanding, the playlist is either requested
		// from it or built here; when it is busy, its later broadcast delivers the playlist.
		if (!Audio34172_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio34172_track_types, R.array.Audio34172_track_files);
			// The max age passed is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, unless track
			// info was showing or being fetched, in which case 0 is passed.
			if (playlistExpandable) {
				// Force refresh display.
				needRefresh = true;

				// When re-creating from a previous state, accept a saved playlist of any age.
				loadPlaylist(!showingTrackInfo && !showTrackInfo ? 1000L * 60 * 60 * 24 : 0L);
			}
			else {
				// Non-expandable playlist: built synchronously from the four resource arrays with
				// the saved shuffle and repeat modes, then shown at once without a manager round
				// trip.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio34172/playlist_254216_214224_34172";
				Playlist.PlaylistExpander tracksExpander = playlistExpander.addTracks(this,
						R.array.Audio34172_track_files, R.array.Audio34172_track_titles, R.array.Audio34172_track_descriptions, R.array.Audio34172_track_types);
				tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				// The class name becomes the playlist id, which the download-and-play intent later
				// sends as PLAYLIST_ID.
				tracksExpander.id = getClass().getName();
				playlist = tracksExpander.build();

				updatePlaylistAdapter();
			}
		}
		else {
			// On a fresh start both flags follow whether the playlist is expandable; after
			// re-creation the saved values are kept.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio34172_track_types, R.array.Audio34172_track_files);
			}

			// Shows the refresh progress while an expansion is running; if the menu does not exist
			// yet, startProgressWhenReady defers it.
			if (Audio34172_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive the tint from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * A toolbarColor of -1 means derive the active tint from the toolbar theme's text color; any
	 * other value is used as is. If no toolbar theme is set and -1 is passed, the previous tint is
	 * kept.
	 */
	private void applyThemeColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context toolbarColorPrimary = ThemeUtils.getThemedContext(this, toolbarTheme);
				themeColor = ThemeUtils.getTextColor(toolbarColorPrimary);
			}
		}
		else {
			themeColor = toolbarColor;
		}
		// The inactive tint defaults to the active one and is replaced by a derived inactive shade
		// only when a toolbar theme exists.
		themeColorInactive = themeColor;

		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context toolbarColorPrimary = ThemeUtils.getThemedContext(this, toolbarTheme);
			themeColorInactive = ThemeUtils.getInactiveColor(toolbarColorPrimary, themeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
		// switch them to the active tint for the enabled modes.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(themeColorInactive, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(themeColorInactive, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}

	/**
	 * -1 as background leaves the controls' background alone; the toolbar color is always passed
	 * on to applyThemeColors.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int toolbarColor) {
		if (backgroundColor != -1) {
			controlsBackground = backgroundColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackground);
			}
		}

		applyThemeColors(toolbarColor);
	}

	/**
	 * Reads the default play mode, binds both services, registers the three local receivers and
	 * refreshes the controls; onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// The binding flag guards against a second bind while the first connection is still
		// pending.
		if (!serviceBound && !serviceBinding) {
			// Bind to AudioService.
			serviceBinding = true;
			// bindService will create the service if it doesn't already exist.
			Intent intent =
					new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class)
							.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			// The bind intent carries the START action and player type 0; onServiceConnected runs
			// later, so audioService is not set by this call.
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34172.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34172.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34172.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// audioService may still hold the reference from an earlier start because onStop does not
		// clear it; with none, the controls show the idle state until onServiceConnected calls
		// this again.
		updateControls();
	}

	/**
	 * Runs when the activity returns from stopped. For an expandable playlist, an EXPANDED manager
	 * status triggers a fresh expansion and a SAVED status a reload of the saved file with the
	 * one-day max age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio34172_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60 * 60 * 24);
			}
		}
	}

	private int lastRotation = -1;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the scroll position and playback index on every pause, so updatePlaylistAdapter can
	 * restore them.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Releases what onStart acquired. The playlist is handed to the manager for saving, except
	 * while the manager is already saving or expanding. Unbinding does not clear audioService.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio34172_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next updateControls or setTrackTitle looks the views up again; a null
		// seekBar also stops progressUpdater from rescheduling itself.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * Cancels a running info lookup and stops the blink timer before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Remember that we are retaining our config.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing; otherwise no
	 * TrackInfoScrollY is stored and onCreate restores 0.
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
			View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewView != null) {
				trackInfoScrollY = scrollViewView.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restoring scroll position is handled when the dialog is prepared, via onPrepareDialog.
	}

	/**
	 * Asks Audio34172_PlaylistManager to rebuild the playlist from the resource arrays. A
	 * track-less template carrying path, modes and id is handed over first through the static
	 * setCurrentPlaylist, then the intent names the arrays and the save file and asks for a save
	 * after expanding.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34172.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio34172_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio34172/playlist_254216_214224_34172";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.id = getClass().getName();
		Audio34172_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio34172_track_files);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio34172_track_titles);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio34172_track_descriptions);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio34172_track_types);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34172_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast handled by
		// PlaylistManagerReceiver, which hides the refresh progress shown below.
		startService(intent);

		showRefreshItem();
	}
	/**
	 * Puts the current playlist into the list adapter, creating it on first use, starts a cache
	 * scan, restores the saved scroll position and, when the service is bound, starts a requested
	 * track.
	 */
	private void updatePlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio34172);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Each playlist change restarts the cache scan so cache states are checked against the new
		// items.
		startPlaylistCacheTask();

		// Restore scroll position.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Index stored by savePlaylistState; 0 when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start a requested track, if the service is not busy with this playlist.
		if (playlist != null && audioService != null) {
			// A requested track is played only when the service is stopped, or paused on another
			// playlist; a paused copy of this playlist is left alone. Either way the request is
			// consumed.
			if (autoPlayTrack >= 0) {
				boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// Reset even when nothing was played, so for example a request for track 3 made
				// while the service was already playing is not replayed later.
				autoPlayTrack = -1;
			}
			else if (pendingPlay) {
				boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
					playTrack(0);
				}
			}
			else {
				// No request: pendingPlay is already false here, so nothing is left to reset.
				return;
			}
			pendingPlay = false;
		}
	}

	@Override
	public final void onTrackClicked(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getString(R.string.Audio34172_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio34172");
	}

	private int autoPlayTrack = -1;

	/**
	 * Makes position current in the local playlist, hands the playlist to the service and starts
	 * playback there with a PLAY intent. Without a bound service or an adapter item only the local
	 * index changes.
	 */
	private void playTrack(int position) {
		// Set the current track to the selected track.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// Get the selected item.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, so position must be an adapter position; a null item
		// stops here.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			// Pass the index of the clicked track to the AudioService for playback.
			audioService.setPlaylist(playlist);

			// Reset the resume position.
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// The play action name comes from the service itself and the track index travels as an
			// extra; the same intent is reused for binding below.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
			startService(intent);

			// Look up the title view again.
			trackTitleView = null;

			// If we are not bound to the AudioService, bind to it; otherwise update the controls now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				updateControls();
			}
		}
	}

	/**
	 * Shared preferences file for the shuffle and repeat modes, separate from the activity's own
	 * getPreferences file that holds the scroll and playback state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * Applies a repeat mode to the service, the local playlist and the icon, persists it
	 * synchronously with commit, then shows the optional toast; null or empty text shows none.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIcon(repeat);

		// Save the setting.
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		// Show the toast message, if not null.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	/**
	 * Sets the shuffle mode on both the local and the service playlist, reshuffling when SHUFFLE
	 * is chosen, then updates the icon, persists the mode and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;

			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			// Audio service playlist gets the same shuffle mode.
			audioServicePlaylist.shuffleMode = shuffle;

			// The service playlist gets its own shuffle only when hasSameOrder says its order
			// differs from the local playlist's; with no local playlist it is shuffled whenever
			// SHUFFLE is chosen.
			if (shuffle == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
				audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffle);

		// Save the setting.
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		// Show the toast message, if not null.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Reads the saved repeat mode, defaulting to OFF. Enum valueOf throws on a stored name that is
	 * not a constant and never returns null, so the fallbacks below run only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = null;

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			repeat = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			}
			else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}

		return repeat;
	}
	/**
	 * Same lookup for the shuffle mode, stored under PLAYLIST_MODE and defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Writes the list scroll index and, with a playlist, its playback state name and current index
	 * to the activity's own preferences.
	 */
	private void savePlaylistState() {
		// Save scroll position.
		if (layoutManager != null) {
			// The first fully visible row is stored; when none is fully visible, NO_POSITION
			// becomes 0 so the restore scrolls to the top.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// Write immediately.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Shows share as an always-visible action when enabled and keeps the refresh item only when
	 * needRefresh is set; a progress request made before the menu existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Check if there is a refresh menu item, and store its reference for update if so.
		if (needRefresh) {
			// The item reference is kept so showRefreshItem and hideRefreshItem can expand and
			// collapse its action view later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu entries that match the current modes. Repeat maps ONE_TRACK to single,
	 * ALL_TRACKS to all and anything else to off; shuffle shows off only for SEQUENTIAL.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (modeMenuItem != null) {
			SubMenu subMenu = modeMenuItem.getSubMenu();
			if (subMenu != null) {
				int modeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem item = subMenu.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		modeMenuItem = menu.findItem(R.id.repeat_mode);
		if (modeMenuItem != null) {
			SubMenu subMenu = modeMenuItem.getSubMenu();
			if (subMenu != null) {
				int modeId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem item = subMenu.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the toolbar actions. Shuffle choices leave handled false, so the item is also passed
	 * to the superclass; repeat choices count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;

			// The scroll position is saved before expanding so the refreshed list can return to
			// it.
			case R.id.refresh: {
				savePlaylistState();

				expandPlaylist();

				// Analytics.
				getEventName();
				getString(R.string.Audio34172_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio34172");
				Analytics.trackEvent("Audio", "Refresh", null);

				handled = true;
				break;
			}

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;

			// Share text priority: the service's now-playing text, unless it is the no_track
			// placeholder, plus a remote address; then the local current item; then a label from
			// TrackLabels.
			case R.id.share: {
				String listeningToText = "";

				if (audioService != null && audioService.hasTrack()) {
					// Include the current playlist track.
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						listeningToText = getString(R.string.listening_to, title);
					}

					// Include the remote address, if any.
					AudioItem remoteItem = audioService.getCurrentItem();
					// The address is appended after a space when a title is already present,
					// otherwise it becomes the whole text.
					if (remoteItem != null && remoteItem.isRemote()) {
						String url = remoteItem.uri;
						if (listeningToText.length() > 0) {
							listeningToText += " " + url;
						}
						else {
							listeningToText += url;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningToText = getListeningToText(playlist.getCurrentItem());
				}

				if (listeningToText.length() == 0) {
					listeningToText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is bound and holds this playlist by isSameAs; controls, receivers
	 * and prev/next routing use it to ignore playback of other playlists.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Item ids carry the track position and group ids the action, which onContextItemSelected
	 * decodes; group 6 is track info, 1 to 3 the sound types and 4 share. Cache entries come from
	 * PlaylistAdapter.addCacheMenuItems, told whether the row is the service's current track.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// A ringtone needs a phone; hasTelephony also counts a missing TelephonyManager as
			// one.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			PlaylistAdapter.addCacheMenuItems(menu, position, item, cacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(position));
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes the position from the item id and dispatches on the group id; -1 and unknown groups
	 * go to the superclass. Every known group returns true, even when its checks skip the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info: the item is remembered and the progress dialog shown; onPrepareDialog for
		// dialog 3 starts the actual lookup.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
		}
		else if (groupId == 11) {
			// Download then play, only for downloadable items that are not live streams. A PLAY
			// intent for AudioService, wrapped in a PendingIntent, goes to the cache service with
			// the download request, along with a nested PendingIntent that asks the manager to
			// load the saved playlist file.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from RequestCodes.next(), since
					// PendingIntents that differ only in extras would otherwise be treated as the
					// same one.
					int serviceRequestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String trackTitle = audioItem.title;

					// Ask the audio service to play the track once it is downloaded.
					Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio34172_PlaylistManager.getPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", trackTitle);
					}

					// Get the intent for the PlaylistManager to load the playlist.
					Intent playlistIntent = Audio34172_PlaylistManager.loadIntent(this, "Audio34172_playlist.json");

					// Add the playlist load intent to the audio service intent.
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, PendingIntent.FLAG_IMMUTABLE));

					// A null PendingIntent shows an error toast instead of starting the download.
					PendingIntent pendingIntent = PendingIntent.getService(this, serviceRequestCode, intent, PendingIntent.FLAG_IMMUTABLE);
					if (pendingIntent != null) {
						// With the cache service bound the download is started directly; otherwise
						// a DOWNLOAD intent carries the address, the autoplay flag and the
						// PendingIntent.
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}

						getEventName();
						getString(R.string.Audio34172_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio34172");
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		else if (groupId == 12) {
			// Download only: same eligibility as above, with autoplay false and no play intent.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Use the bound cache service if we have one; otherwise send it a download intent.
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false);
					}
					else {
						Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
		}
		else if (groupId == 13) {
			// Cancelling needs the bound cache service; without it nothing happens.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
		}
		else if (groupId == 14) {
			// Groups 14 and 15 both start the track, like a row click, and record the same
			// analytics event.
			playTrack(position);

			getEventName();
			getString(R.string.Audio34172_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio34172");
		}
		else if (groupId == 15) {
			playTrack(position);

			getEventName();
			getString(R.string.Audio34172_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio34172");
		}
		else if (groupId == 16) {
			// Pause (16) and stop (17) act only when the chosen row is the current track of this
			// playlist in the service; the start position is reset first.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (groupId == 17) {
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (groupId == 18) {
			// Resets the saved progress of a track to 0: the current service track is also seeked
			// to 0, and with the cache service bound its stored progress is cleared; the list is
			// redrawn only when something was reset.
			if (audioService != null && playlist != null) {
				boolean positionReset = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					// Set the seek position to 0.
					audioService.seekTo(0);

					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
					}
					positionReset = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(position), 0);
					positionReset = true;
				}

				if (positionReset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		else if (groupId == 19) {
			// Deletes the cached file through the bound service or, when unbound, through a DELETE
			// intent.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
					}
					else {
						Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
		}
		else if (groupId == 1) {
			// Sound requests (groups 1 to 3) pass first through the write-settings check and then
			// the storage permission; the chain resumes in onActivityResult and
			// onRequestPermissionsResult.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(1, position);
				}
				else {
					requestWriteSettingsPermission(1, position);
				}
			}
		}
		else if (groupId == 2) {
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(2, position);
				}
				else {
					requestWriteSettingsPermission(2, position);
				}
			}
		}
		else if (groupId == 3) {
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(3, position);
				}
				else {
					requestWriteSettingsPermission(3, position);
				}
			}
		}
		else if (groupId == 4) {
			// Shares the chosen row's text, falling back to the TrackLabels label; a missing
			// playlist or item is reported with a toast.
			Intent intent = null;

			if (shareEnabled) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String listeningToText = getListeningToText(audioItem);
						if (listeningToText.length() == 0) {
							listeningToText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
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
		}
		else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Stores the request, then either runs setAsSound at once when storage permission is held, or
	 * asks for it with permissionType as the request code so onRequestPermissionsResult can map 1,
	 * 2 or 3 back to a sound type.
	 */
	private void requestStoragePermission(int permissionType, int selectedPosition) {
		pendingRequestCode = permissionType;
		pendingTrackIndex = selectedPosition;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the dialog asks first; OK requests the permission, while
			// Cancel or dismissing clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation first; the permission is requested if the user accepts.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio34172.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						permissionType);
				return;
			}
		}

		// We already have a storage permission - just execute the request!
		switch (permissionType) {
			case 1:
				setAsSound(selectedPosition, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(selectedPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(selectedPosition, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		// Cleared here only on the immediate path; the request paths above return with the pending
		// values kept for the callbacks.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button id it receives.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, onClickListener)
								.setNegativeButton(android.R.string.cancel, onClickListener)
								.setOnCancelListener(onCancelListener)
								.create();
		dialog.show();
	}

	/**
	 * Request codes 1 to 3 come from requestStoragePermission; a denied or empty result does
	 * nothing. The pending values are cleared in every case, including codes passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// The request was granted and we can now perform the deferred action.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				// The request was granted and we can now perform the deferred action.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				// The request was granted and we can now perform the deferred action.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// Asks the user to allow changing system settings, which setting sounds needs on API 23 and later.
	private void requestWriteSettingsPermission(int permissionType, int selectedPosition) {
		// Records the request, then explains why the system setting is needed; OK opens the system
		// screen for this package with request code 50.
		pendingRequestCode = permissionType;
		pendingTrackIndex = selectedPosition;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Before API 23 there is no separate permission for writing settings, so this reports true
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Fills the track info strings from the item and optional stream metadata and shows dialog 2.
	 * The pending lookup is cleared at once; the UI work is posted to handler so it runs on the
	 * handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata trackMetadata) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so the next lookup
					// builds a fresh one in onCreateDialog.
					removeDialog(3);

					// Load the track metadata into the string members, then show the dialog.
					if (trackMetadata != null && trackMetadata != ShoutcastMetadata.empty()) {
						String newLine = System.getProperty("line.separator");

						// With a song title the result is, for example, "Station", a blank line,
						// then "Song": the item title, two line separators and the song title.
						if (trackMetadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + trackMetadata.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// Status reads online for any non-zero status, followed by lines for
						// current and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = new StringBuilder()
								.append(getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
								.append(newLine)
								.append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)))
								.append(newLine)
								.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners)))
								.append(newLine)
								.append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners)))
								.append(newLine)
								.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate)))
								.toString();
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are not read from the item here, so those dialog
					// sections stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// Always start at the top of the track info.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// The analytics label depends on hasNewTrackInfo for the item's address.
					showDialog(2);

					// Track Viewed
					if (hasNewTrackInfo(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * False for a null address and for the address stored in lastBadUrl; true otherwise.
	 */
	private boolean hasNewTrackInfo(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Dialog 2 is the track info view, dialog 3 the indeterminate progress shown while info is
	 * fetched; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder =
						new AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
								});
				dialog = builder.create();
				break;

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the lookup and removes the
						// dialog, but only when a task is running.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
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
	 * Runs each time a managed dialog is shown. For dialog 2 it copies the info strings into the
	 * view; for dialog 3 it starts the lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title falls back to the no-title string instead of hiding the
					// section.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section follows the same rule: heading, divider and text are
				// visible only when the string is non-empty.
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
				}
				else {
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
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

						// The scroll is restored only when a description is shown, and posted so
						// it runs after the new text is laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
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
		}
		else if (id == 3) {
			// Lookup choice: live streams fetch stream metadata, assets read tags from the bundled
			// file, anything else reads tags from the remote address. Each task reports to a
			// listener built with this activity and the item.
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream whose address is lastBadUrl is not fetched again; its dialog shows
				// just the title and description.
				if (item.type.isLiveStream()) {
					if (hasNewTrackInfo(item.uri)) {
						this.pendingItem = item;
						TrackInfoLoader.ResultListener listener = new Audio34172TrackDownloadListener(this, item);

						// Fetch the stream metadata in the background.
						MetadataFetchTask task = new MetadataFetchTask(listener);
						pendingTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, ShoutcastMetadata.empty());
					return;
				}

				this.pendingItem = item;
				MetadataCallback tagListener = new Audio34172TrackInfoCallback(this, item);

				if (item.isAsset()) {
					// Read the track tags from the bundled asset.
					AssetInfoTask assetTask = new AssetInfoTask(tagListener);
					pendingTask = assetTask;
					try {
						String url = item.uri;
						String audioFolder = playlist != null ? playlist.folder : null;
						// The asset path prefixes the playlist's audio folder when it is not
						// empty, for example "audio" and "a.mp3" give "audio/a.mp3".
						String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + url : url;
						// The asset is opened here on the calling thread; only the tag reading
						// runs in the task.
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e) {
						e.printStackTrace();

						// A failure to open clears the pending state and posts the error task
						// instead of leaving the progress dialog waiting.
						pendingTask = null;
						this.pendingItem = null;
						if (handler != null) {
							handler.post(new Audio34172TrackInfoErrorTask(this, item));
						}
						return;
					}
				}

				// Read the track tags from the remote file.
				RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
				pendingTask = remoteTask;
				remoteTask.execute(new String[] { item.uri });
				return;
			}

			// Without a pending item the failure task is posted and an error event recorded.
			if (handler != null) {
				handler.post(new Audio34172TrackInfoFailedTask(this));
			}

			// Track Viewed
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * Request code 50 is the write-settings screen; permission is read again with canWriteSettings
	 * rather than from resultCode, and a granted check continues with the storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// The request was granted and we can now perform the deferred action.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			// The request was denied, so we cannot perform the deferred action.
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
	 * manager counts as a phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Needs mounted external storage, a playlist, a valid index and a non-live item; a ringtone
	 * also needs telephony. Each failed condition shows a toast naming the problem. The work runs
	 * in SetRingtoneService, which receives the item, the playlist folder and the sound type.
	 */
	private void setAsSound(final int selectedPosition, final int soundType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = null;

			if (playlist.isValidIndex(selectedPosition)) {
				audioItem = playlist.getItem(selectedPosition);
			}

			if (audioItem != null) {
				if (!audioItem.type.isLiveStream()) {
					if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}
				else {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Accepts only the three RingtoneManager types used by the sound requests and throws
	 * IllegalArgumentException for any other.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * Builds the share text for one item, always passed through R.string.listening_to; a null item
	 * gives an empty title inside that string.
	 */
	private String getListeningToText(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			String audioTitle = audioItem.title;
			if (audioTitle != null && audioTitle.length() > 0) {
				String audioAlbum = audioItem.album;
				String audioArtist = audioItem.artist;
				String audioExtra = audioItem.year;
				boolean hasAlbum = audioAlbum != null && audioAlbum.length() > 0;
				boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
				boolean hasExtra = audioExtra != null && audioExtra.length() > 0;

				// Include everything we have.
				if (hasAlbum || hasArtist || hasExtra) {
					// The parenthesis holds the present parts among album, artist and year,
					// comma-separated: title "T" with album "A" and year "Y" but no artist gives
					// "T (A, Y)".
					title = audioTitle;
					title += " (";
					if (hasAlbum) {
						title += audioAlbum;
						if (hasArtist) {
							title += (", " + audioArtist);
							if (hasExtra) {
								title += (", " + audioExtra);
							}
						}
						else if (hasExtra) {
							title += (", " + audioExtra);
						}
					}
					else {
						if (hasArtist) {
							title += audioArtist;
							if (hasExtra) {
								title += (", " + audioExtra);
							}
						}
						else if (hasExtra) {
							title += audioExtra;
						}
					}
					title += ")";
				}
				else {
					title = audioTitle;
				}

				// Include the remote address, if any.
				if (audioItem.isRemote()) {
					// Remote items also get their address after a space; untitled items skip the
					// parenthesis and this step.
					String url = audioItem.uri;
					if (title.length() > 0) {
						title += " " + url;
					}
					else {
						title += url;
					}
				}
			}
			else {
				// Without a title the address is used, or an empty string when it is missing too.
				title = audioItem.uri;
				if (title == null || title.length() <= 0) {
					title = "";
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Handles the control buttons. Play, pause and stop need the bound service; prev and next go
	 * to the service only when it plays this playlist, otherwise they move the local selection.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play starts the local current index, or 0 without a playlist, with player type
				// 0.
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getString(R.string.Audio34172_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio34172");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// Local moves only change the highlighted row; nothing is played.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();

				// Update the list to show the new selected track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				// Update the list to show the new selected track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its toast.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Expands the refresh item's action view as a progress indicator; without the item yet, it
	 * sets startProgressWhenReady so onCreateOptionsMenu does it later.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	/**
	 * Collapses the action view and drops any deferred request.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Refreshes the seek bar and elapsed time and reschedules itself every 1000 ms while the
	 * service is playing; it stops once the service or the seek bar is gone or playback ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) {
				return;
			}

			// -1 means no position is known; the text then shows 0:00.
			int currentMilliseconds = audioService.getCurrentPosition();
			if (currentMilliseconds != -1) {
				seekBar.setProgress(currentMilliseconds);
				setElapsedTime(TimeFormatter.format(currentMilliseconds));
			}
			else {
				seekBar.setProgress(currentMilliseconds);
				setElapsedTime("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	/**
	 * Rebuilds the control state from the service. Only when the service plays this playlist is
	 * the seek bar enabled, ranged to the track duration and wired to seek; otherwise everything
	 * shows the idle no_track state.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// Update seek bar.
		if (audioService != null && isPlayingPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				// Make sure we update the track title and elapsed time.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					// The title is pulled from the service when no view is cached yet or the
					// current text is missing or the placeholder.
					String audioServiceTitle = audioService.getNowPlayingText();
					setTrackTitle(audioServiceTitle);
				}
				int currentMilliseconds = audioService.getCurrentPosition();
				if (currentMilliseconds != -1) {
					seekBar.setProgress(currentMilliseconds);
					setElapsedTime(TimeFormatter.format(currentMilliseconds));
				}
				else {
					seekBar.setProgress(0);
					setElapsedTime("0:00");
				}
				int totalMilliseconds = audioService.getDuration();
				if (totalMilliseconds != -1) {
					String durationText = TimeFormatter.format(totalMilliseconds);
					setTotalTime(durationText);
				}
				else {
					setTotalTime("0:00");
				}
				// Starts the one-second progress loop while playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			// Seek the player when the user moves the seek bar.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek; progress set by code is ignored. The elapsed time
					// follows the drag even when the seek is skipped.
					if (fromUser && audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setElapsedTime(TimeFormatter.format(progress));
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
		else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);

			setElapsedTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			// Update the shown track in the list.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Flips the elapsed-time view between visible and invisible on each tick; onServiceConnected
	 * and the Paused broadcast start it, stopBlinking and onDestroy stop it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Receives the bound AudioService through the ServiceBinder's serviceRef, refreshes the
	 * controls, starts blinking when paused on this playlist and then reconciles playlists.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateControls();

			// Blink the elapsed time while paused.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// When the service holds a non-empty playlist that isSameAs the local one, its
				// instance replaces the local one so both share one object; an empty or missing
				// service playlist is replaced by the local one; a different non-empty playlist is
				// left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Use the service's copy when it holds the same playlist.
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
					// Set our local playlist as the service playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// Pending auto-play follows the same rules as updatePlaylistAdapter; both requests
				// are consumed here.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingPlay = false;
				}
				else if (pendingPlay) {
					playTrack(0);
					pendingPlay = false;
				}
			}

			// Update playlist management UI.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Asks the manager to load the saved playlist file, passing maxAgeMillis as the allowed age;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34172.PlaylistManager.action.LOAD", null, this, Audio34172_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34172_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * The playlist must be published through the static setCurrentPlaylist before the SAVE intent
	 * is sent; the intent itself only names the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34172.PlaylistManager.action.SAVE", null, this, Audio34172_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34172_playlist.json");

		// Store the playlist.
		Audio34172_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the new playlist to the service, keeping the service's current track selected in it.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service playlist, the new playlist is handed over at once.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					// If the service holds something other than the old local playlist, the new
					// one is handed over only when it isSameAs the service's; otherwise the
					// service keeps its own.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current index is kept when it still points at the service's
					// current item; otherwise that item is searched for in the new playlist, first
					// as an item, then by address. An index of -1 or outside the new list leaves
					// the new playlist's current index as it was.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state before being handed over,
				// and the service's start position is reset.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty key and an existing file at the path the
	 * service maps the key to.
	 */
	private boolean cachedFileExists(String key) {
		return cacheService != null && key != null && key.length() > 0 && new File(cacheService.getPath(key)).exists();
	}

	/**
	 * Updates state of play/pause buttons.
	 *
	 * @param playing true if the current track is playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing and the service plays this playlist; when both buttons
		// exist, exactly one is visible.
		boolean isPlaying = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (!isPlaying) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * SHUFFLE keeps the current drawable and uses the active tint; other modes reset the drawable
	 * and use the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the active tint,
	 * OFF and others the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Empty text shows nothing; the Toast is created once and then reused.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	private void setElapsedTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	private void setTrackTitle(String title) {
		// statusText is updated before the view lookup, so the text is kept even when the layout
		// has no title view.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Does nothing until the elapsed-time view has been looked up; otherwise stops the timer and
	 * leaves the view visible.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();

			// Make sure the elapsed time is visible.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask() {
		// Does nothing until the cache service is bound; cacheConnection calls this again once it
		// is.
		if (cacheService != null) {
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * Runs the cache-state scan off the main thread and redraws the list on completion if anything
	 * changed. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio34172 activity;

		@Override
		protected final void onPostExecute(Object changedObject) {
			Boolean changed = (Boolean) changedObject;

			// A cancelled scan skips the redraw.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		// Brings the cache states of the playlist items in line with the cached files and the player.
		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				// With cache disabled, every cached flag is cleared and DOWNLOADED entries are
				// reset to NONE, since the short-circuit skips cachedFileExists.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean serviceHasPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared with an empty
					// item instead.
					AudioItem audioServiceItem = serviceHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int position = 0; position < size && !isCancelled(); position++) {
						AudioItem audioItem = activity.playlist.getItem(position);
						if (audioItem != null) {
							String contentUri = audioItem.uri;
							boolean isServiceItem = audioItem.isSameAs(audioServiceItem);

							if (activity.cacheService.hasEntry(contentUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(contentUri);

								// Cache flags are reconciled with the disk: a cached entry without
								// its file is unflagged, a DOWNLOADED entry is flagged when its
								// file exists and reset to NONE when it does not.
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.cachedFileExists(contentUri))) {
										activity.cacheService.setInCache(contentUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(contentUri)) {
										activity.cacheService.setInCache(contentUri, true);
									} else {
										activity.cacheService.setState(contentUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// The state read here is from before the changes above. QUEUED
								// items are downloaded when auto-download is on; PLAYING or
								// STREAMING entries for items the service is not playing become
								// STOPPED.
								CacheItem.CacheState serviceCacheState = cacheItem.state;
								if (autoDownloadEnabled && serviceCacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.uri, false);
									}
								} else if ((serviceCacheState == CacheItem.CacheState.PLAYING || serviceCacheState == CacheItem.CacheState.STREAMING)
										&& (!serviceHasPlaylist || !isServiceItem)) {
									activity.cacheService.setState(contentUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Mirror the player state on the item the service is playing.
							if (serviceHasPlaylist && isServiceItem) {
								// The service's current item mirrors the player: STREAMING or
								// PLAYING while playing, PAUSED while paused; a stopped service
								// leaves it as it is.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(contentUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(contentUri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setState(contentUri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the disk reconciliation runs; entries that need no
					// change leave the changed flag alone.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String contentUri = item.uri;

							if (activity.cacheService.hasEntry(contentUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(contentUri);

								if (cacheItem.cached) {
									if (cacheEnabled && activity.cachedFileExists(contentUri)) {
										continue;
									}
									activity.cacheService.setInCache(contentUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.cachedFileExists(contentUri)) {
										activity.cacheService.setInCache(contentUri, true);
									} else {
										activity.cacheService.setState(contentUri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			// The result is the Boolean that onPostExecute unboxes.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cache calls selectCache and loadForMerge with the two cache file names before
			// the scan starts.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadForMerge("Audio34172_cache.dat");
			startPlaylistCacheTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};
	/**
	 * Updates the controls from AudioService broadcasts, ignoring all of them unless the service
	 * plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String audioState = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(audioState);

				switch (playbackState) {
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused keeps the elapsed time but starts blinking it.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					// Preparing shows the service's now-playing text and the pause button, and
					// zeros the progress.
					case Preparing:
						if (audioService != null) {
							String status = audioService.getNowPlayingText();
							setTrackTitle(status);
						}

						// Set the correct buttons for the state.
						updatePlayPauseButtons(true);

						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						// Empty the current time string.
						setElapsedTime("0:00");
						break;

					// Stopped zeros progress and clears the title, except when the title is
					// already the no_track placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						// Empty the current time string.
						setElapsedTime("0:00");

						// Set the correct buttons for the state.
						updatePlayPauseButtons(false);

						stopBlinking();

						// Clear the status message from the last title, but not if we don't have a track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// Update the list to show whether or not current track is preparing, paused, stopped.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				// A seek reported by the service moves the bar and time; a missing extra means 0.
				if (seekBar != null) {
					// The local media player was seeked, so we should update display.
					int currentMilliseconds = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentMilliseconds);
					setElapsedTime(TimeFormatter.format(currentMilliseconds));
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a non-empty one is replaced by an empty title
				// while the service is stopped and a real title is shown.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else {
					// Keep the title cleared while the service is stopped.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				// Errors replace the title text; a missing message changes nothing.
				String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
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
	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED install the manager's playlist with the
	 * saved modes and sync it with the service; NOT_LOADED starts an expansion; ERROR hides the
	 * progress after a failed expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio34172.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field changes: the service takes the new playlist
				// only when it has none or holds the old local one.
				boolean updateServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Saved modes override whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist nextPlaylist = Audio34172_PlaylistManager.getCurrentPlaylist();
				if (nextPlaylist != null) {
					playlist = nextPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Update local data.
					updatePlaylistAdapter();

					// Update the shuffle and repeat shown states.
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist is handed back to the manager for saving right away.
					savePlaylist();

					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();

					// Blink the elapsed time while paused.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio34172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file: the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio34172.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist nextPlaylist = Audio34172_PlaylistManager.getCurrentPlaylist();
				if (nextPlaylist != null) {
					playlist = nextPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Update local data.
					updatePlaylistAdapter();

					// Update the shuffle and repeat shown states.
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Progress is hidden even when the manager returned no playlist.
				hideRefreshItem();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio34172.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio34172.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (status != null) {
					// STATUS must name a PlaylistStatus constant, or valueOf throws; only
					// ERROR_EXPANDING changes the screen.
					PlaylistStatus currentStatus = PlaylistStatus.valueOf(status);
					switch (currentStatus) {
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshItem();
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
}
