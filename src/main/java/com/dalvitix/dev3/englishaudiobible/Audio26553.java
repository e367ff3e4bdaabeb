/*
 * Runs a screen for one audio playlist: it gets the playlist, binds to the playback and cache
 * services, and keeps the controls and track list in step with them. The playlist is either built
 * at once from array resources or requested from the playlist manager service, whose LOAD or
 * EXPAND broadcast later swaps it in, rebinds the adapter and restarts the cache scan. onStart
 * binds both services and registers local receivers for playback, ringtone and manager events, and
 * onStop undoes all of it, so any handler that uses audioService or cacheService has to allow for
 * null. Shuffle and repeat modes are kept in shared preferences and pushed to both the local and
 * the service playlist. Ringtone, notification and alarm actions pass through a write-settings
 * check and then a storage-permission check, with the request carried in pendingRequestCode and
 * pendingTrackId.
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

public class Audio26553 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
		ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {

	/**
	 * Last text given to setTrackTitle, even when no title view was found; code elsewhere compares
	 * it with the no_track string to tell a real title from the placeholder, and it is saved and
	 * restored with instance state.
	 */
	private String statusText;
	/**
	 * A single Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast statusToast = null;

	/**
	 * Default colour used until applyTextColor replaces it with the toolbar theme's text colour or
	 * a colour passed to applyColors.
	 */
	private int primaryColor = 0xdfffffff;
	/**
	 * Dimmer colour for the shuffle and repeat icons when their mode is off; applyTextColor sets
	 * it equal to primaryColor when no toolbar theme is found.
	 */
	private int secondaryColor = 0xdfffffff;
	private int controlsBackgroundColor;

	/**
	 * Static, so every instance of this screen shares the same helper.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected final boolean isHelperEnabled() {
		return themeHelper.isEnabled(this, "none");
	}

	/**
	 * Non-null from onServiceConnected until onDestroy; onServiceDisconnected only clears
	 * serviceBound, so this can still hold a service that has gone away.
	 */
	private AudioService audioService = null;
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind a second time and onStop still unbinds a bind that has not connected yet.
	 */
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheUpdateTask cacheTask;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean shareOptionEnabled = true;

	private View trackInfoView;
	/**
	 * True while the track-info dialog is open; cleared by its OK and cancel handlers, and used by
	 * onPrepareDialog and onSaveInstanceState to decide whether to fill or read the dialog view.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the dialog text, so onPrepareDialog can rebuild the dialog after
	 * the activity is recreated; all of them go through the saved-instance bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It must be set before
	 * showDialog(MESSAGE_GETTING_TRACK_INFO_DIALOG), because onPrepareDialog reads it to start the
	 * fetch. showTrackInfo, the error path and a cancel clear it.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A uri equal to this string makes isNewHtml false, which skips the live-stream metadata fetch
	 * and changes the analytics label in showTrackInfo.
	 */
	volatile String lastBadHtml;
	private static boolean isFirstLaunch = true;
	private TrackInfoLoader trackInfoLoader;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private boolean playlistExpandable;
	/**
	 * Asks for the first track to be played once both the playlist and the service are present;
	 * updatePlaylistAdapter and onServiceConnected consume it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records that the refresh progress view was asked for before the menu item existed;
	 * onCreateOptionsMenu replays the request once the item has been inflated.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it to true only for an
	 * expandable playlist.
	 */
	private boolean needRefreshAction;

	private boolean blinkVisible = false;
	/**
	 * On each tick the runnable flips currentTimeView between visible and invisible, so a paused
	 * track's elapsed time blinks; blinkVisible holds the state to use on the next tick.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = ! blinkVisible;
			}
		}
	});

	private final Handler mainHandler = new Handler();
	private LocalBroadcastManager broadcastManager;

	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Used only as the index passed to TrackLabels.getLabel when the share text would otherwise be
	 * empty.
	 */
	int playingIndex = -1;

	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1 when there is none; it is
	 * reset to -1 once it has been acted on.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Request code and row index of a ringtone-type action waiting on a permission dialog or the
	 * system settings screen; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackId = -1;

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final boolean isRootActivity() {
		return false;
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
	 * starts that track through playTrack.
	 */
	@Override
	public final void onTrackClicked(int position) {
		if (position < 0)
			return;

		playTrack(position);
		String prefix = getEventPrefix();
		String event = getString(R.string.Audio26553_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio26553");
	}

	/**
	 * In each menu entry the group id names the action and the item id is the row position;
	 * onContextItemSelected reads both back and uses the item id as the playlist index.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Track info is offered only when the row has an item, because the info fetch
				// needs the item's type and uri.
				menu.add(MENU_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is left out on devices whose TelephonyManager reports no phone
			// radio.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			// The adapter adds the cache entries and is told whether this row is the service's
			// current track in the playlist the service holds.
			PlaylistAdapter.addCacheMenuItems(menu, position, audioItem, cacheService, audioService, isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position));

			if (shareMenuEnabled) {
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Runs in this order: inflate and wire the controls, restore track-info and refresh state,
	 * read the auto-play extra, then obtain the playlist in one of three ways. These are: wait for
	 * a manager that is already busy, ask the manager to load a saved expandable playlist, or
	 * build a plain playlist in memory from array resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio26553_activity_title);

		// The stub is swapped for the music_controls layout; with an inflated id of NO_ID the
		// inflated root keeps the id given in its own layout.
		ViewStub controlsViewStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsViewStub != null) {
			controlsViewStub.setLayoutResource(R.layout.music_controls);
			controlsViewStub.setInflatedId(View.NO_ID);
			View controlsView = controlsViewStub.inflate();
			if (controlsView == null) {
				controlsViewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// There is no null check here, so the layout must contain R.id.recycler; several later
		// methods call recyclerView.getAdapter() without checking.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoPending;

		// After recreation, the dialog, refresh-spinner and expandable flags come back from the
		// bundle written by onSaveInstanceState under the same keys.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pendingItem means an info fetch was still running, so it counts as pending
			// track info even when the dialog was not yet showing.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The old title is shown at once, so the control bar is not blank until the service
			// connects and refreshControls runs.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is missing, which updatePlaylistAdapter and onServiceConnected
			// treat as no auto-play.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist to PlaylistManagerReceiver, so no new request is sent.
		boolean usePlaylistManager = Audio26553_PlaylistManager.isLoadingOrExpanding(this);
		if (! usePlaylistManager) {

			// A playlist is expandable according to the track type and file arrays; only then does
			// it go through the manager and get a refresh menu item.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio26553_track_types, R.array.Audio26553_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, sent as MAX_AGE_MILLISECS; the
				// same value is passed literally in onRestart. It becomes 0 when track info is
				// shown or pending.
				long maxAucAgeMilliseconds = 1000L * 60L * 60L * 24L;
				if (showingTrackInfo || trackInfoPending) {
					maxAucAgeMilliseconds = 0L;
				}

				loadPlaylist(maxAucAgeMilliseconds);
			}
			else {
				// A non-expandable playlist is built synchronously from the resource arrays, so
				// the adapter gets it at once with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio26553/playlist_254216_214224_26553";
				Playlist.PlaylistExpander trackExpander =
					expander.addTracks(this, R.array.Audio26553_track_files, R.array.Audio26553_track_titles,
						R.array.Audio26553_track_descriptions, R.array.Audio26553_track_types);
				trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				// The id is the class name, the same id expandPlaylist gives its playlist.
				trackExpander.id = getClass().getName();
				Playlist inMemoryPlaylist = trackExpander.build();
				playlist = inMemoryPlaylist;
				updatePlaylistAdapter();
			}
		}
		else {
			// Only on a fresh start; after recreation the flags restored from the bundle are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio26553_track_types, R.array.Audio26553_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion already under way shows the refresh progress, or arms it for when the
			// menu is created.
			boolean isExpanding = Audio26553_PlaylistManager.isExpanding(this);
			if (isExpanding) {
				updateRefreshAction();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the text colours from the toolbar theme.
		applyTextColor(-1);
	}

	/**
	 * A -1 background id leaves the controls background unchanged; the primary id goes to
	 * applyTextColor, where -1 again means take it from the theme.
	 */
	@Override
	protected final void applyColors(int controlsBackgroundColorId, int primaryColorId) {
		if (controlsBackgroundColorId != -1) {
			controlsBackgroundColor = controlsBackgroundColorId;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(controlsBackgroundColor);
		}

		applyTextColor(primaryColorId);
	}

	// -1 takes the text color from the toolbar theme
	private void applyTextColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
		}
		else {
			primaryColor = color;
		}

		// secondaryColor starts equal to primaryColor and is replaced by the theme's inactive
		// variant only when a toolbar theme is found.
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleText = (TextView)findViewById(R.id.track_title);
		if (trackTitleText != null)
			trackTitleText.setTextColor(primaryColor);

		TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setTextColor(primaryColor);

		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null)
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null)
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		TextView timeTotalText = (TextView)findViewById(R.id.time_total);
		if (timeTotalText != null)
			timeTotalText.setTextColor(primaryColor);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio26553_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Binds the playback service only when it is neither bound nor already requested. The cache
	 * service is started and bound on every start. Each receiver is registered only while its
	 * field is null, and onStop nulls the field, so each start and stop pair registers a receiver
	 * once.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && ! bindRequested) {
			bindRequested = true;

			Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
			// Player type 0 is sent, the same value onClick puts on its play intent.
			playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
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

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio26553.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26553.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26553.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before the service connects, so the controls first show the stopped state;
		// onServiceConnected calls it again.
		refreshControls();
	}

	/**
	 * Only for an expandable playlist: the manager status decides between a fresh expansion
	 * (EXPANDED) and reloading the saved file with a one-day age limit (SAVED); any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio26553_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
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

	/**
	 * The list scroll position and the playback state are written on every pause, so
	 * updatePlaylistAdapter can scroll back later.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();

		// Cleared here and set in onRetainCustomNonConfigurationInstance, so it is true only
		// between a configuration-change retain and the next pause.
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding, so a
		// second request is not started while one runs.
		if (playlistExpandable && ! Audio26553_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even when the bind has only been requested, since bindService registers the
		// connection straight away.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// Unbound without a check, because onStart binds the cache connection on every start.
		unbindService(cacheConnection);
		cacheServiceBound = false;

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulling the cached views makes refreshControls and setTrackTitle look them up again
		// after a restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels an unfinished info fetch and stops the blinker so neither keeps working on views of
	 * a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;

		if (blinker != null)
			blinker.stop();

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing; otherwise no offset
	 * is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstance) {
		super.onSaveInstanceState(savedInstance);

		if (pendingItem != null)
			savedInstance.putParcelable("GettingTrackInfo", pendingItem);

		savedInstance.putString("LastBad7Html", lastBadHtml);
		savedInstance.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstance.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstance.putString("TrackInfoTitle", trackInfoTitle);
		savedInstance.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstance.putString("TrackInfoArtist", trackInfoArtist);
		savedInstance.putString("TrackInfoYear", trackInfoYear);
		savedInstance.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstance.putString("TrackInfoDescription", trackInfoDescription);

		savedInstance.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstance.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstance.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstance.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstance) {
		super.onRestoreInstanceState(savedInstance);
	}

	/**
	 * Gives the manager an in-memory playlist with path, modes and id but no tracks from arrays,
	 * through the static setPlaylist, and then sends EXPAND with the resource ids of the track
	 * arrays and the JSON file name. The result comes back as a PLAYLIST_EXPANDED broadcast to
	 * PlaylistManagerReceiver; SAVE_AFTER_EXPANDING asks the manager to write the file too.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26553.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio26553_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio26553/playlist_254216_214224_26553";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Playlist inMemoryPlaylist = expander.build();
		Audio26553_PlaylistManager.setPlaylist(inMemoryPlaylist);

		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio26553_track_files);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio26553_track_titles);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio26553_track_descriptions);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio26553_track_types);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26553_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		updateRefreshAction();
	}

	/**
	 * Creates the adapter the first time and afterwards swaps its playlist, then restarts the
	 * cache scan, restores the saved scroll position, and finally handles a pending auto-play once
	 * the service is bound.
	 */
	private void updatePlaylistAdapter() {

		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio26553));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		startPlaylistCacheTask();

		// Restore the saved list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				Playlist activePlaylist = audioService.getPlaylist();
				boolean same = playlist.isSameAs(activePlaylist);
				// && binds tighter than ||: the track plays when the service is stopped, or when
				// it is paused on a different playlist. A pause on this same playlist is left
				// alone, which keeps its position.
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			}
			else if (autoPlayPending) {
				Playlist activePlaylist = audioService.getPlaylist();
				boolean same = playlist.isSameAs(activePlaylist);
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrack(0);
				}
			} else {
				// Returning here leaves autoPlayPending as it is; that is reached only when
				// neither auto-play request is set.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Moves the local cursor first, so even without a service the list shows the chosen row.
	 * Playback starts only when the adapter has an item at that index and the service is bound;
	 * the service gets this playlist, a start position of 0 and auto-resume off.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioItem item = null;
		// recyclerView must already be set, which onCreate ensures.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		if (adapter != null)
			item = adapter.getItem(index);

		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the view makes the next refreshControls rewrite the title for the new
			// track.
			trackTitleView = null;

			// If the service is not bound yet, binding with the same intent lets
			// onServiceConnected refresh the controls when it arrives.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshControls();
			}
		}
	}

	/**
	 * A shared preferences file separate from the getPreferences file used by savePlaylistState;
	 * it holds only the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * When preferences exist, a missing key gives OFF, so the fallback chain below runs only when
	 * getPrefs returns null. A stored string that is not a RepeatMode name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;

		if (prefs != null) {
			String text = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(text);
		}

		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode under "PLAYLIST_MODE", with SEQUENTIAL as the default; an
	 * unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;

		if (prefs != null) {
			String text = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(text);
		}

		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Applies the mode to the service, the local playlist and the button, then commits it
	 * synchronously to preferences; the toast appears only for a non-empty description.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatButton(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (description != null && description.length() > 0)
			showToast(description);
	}

	/**
	 * The local playlist is reshuffled each time SHUFFLE is chosen. The service's playlist is
	 * reshuffled only when its order differs from the local one or there is no local playlist.
	 * When both hold the same object, the order already matches and it is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String description) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean regenerate = false;
				if (playlist != null) {
					if (!activePlaylist.hasSameOrder(playlist))
						regenerate = true;
				}
				else {
					regenerate = true;
				}

				if (regenerate)
					activePlaylist.shuffle();
			}
		}

		updateShuffleButton(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (description != null && description.length() > 0)
			showToast(description);
	}

	/**
	 * Nothing is saved before layoutManager exists. A list with no fully visible row stores index
	 * 0 rather than NO_POSITION, so scrollToPosition never gets -1.
	 */
	private void savePlaylistState() {
		int firstVisibleItemIndex = 0;

		if (layoutManager != null) {
			firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemIndex == RecyclerView.NO_POSITION)
				firstVisibleItemIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemIndex);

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
	 * The share item is pinned to the action bar when sharing is enabled. The refresh item is kept
	 * only when needRefreshAction is set, and a progress request made before the menu existed
	 * (startProgressWhenReady) is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Marks the submenu entries that match the saved modes: SEQUENTIAL checks "off" and any other
	 * shuffle mode checks "on"; for repeat, any mode other than ONE_TRACK and ALL_TRACKS checks
	 * "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
				}

				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled starts as true; the cases that set it to false, such as the shuffle entries, also
	 * pass the item on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			case R.id.refresh:
				// The scroll position is saved first, so the list can return to it when the
				// expanded playlist arrives.
				savePlaylistState();

				expandPlaylist();
				String prefix = getEventPrefix();
				String event = getString(R.string.Audio26553_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio26553");
				Analytics.trackEvent("Audio", "Refresh", null);
				break;
			case R.id.share: {
				String text = "";

				// While the service holds a track, the share text comes from its now-playing text
				// plus the uri for remote items; otherwise it comes from the local current item.
				// If the text is still empty, a label for playingIndex is used.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, trackTitle);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem selectedItem = playlist.getCurrentItem();
					text = buildShareText(selectedItem);
				}

				String shareText = text.length() == 0 ? getString(R.string.listening_to, TrackLabels.getLabel(this, playingIndex)) : text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action))
			{
			}

		}

	}

	/**
	 * Reacts to playlist-manager results: LOADED and EXPANDED swap in the manager's playlist,
	 * NOT_LOADED falls back to expanding from resources, and an ERROR during expansion hides the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio26553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced, because isSameAs has to compare the
				// service's playlist with the old local one.
				boolean updateAudioService = audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist().isSameAs(playlist)));

				// Get current repeat mode and current shuffle mode
				//
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				// The modes are read before the swap and written onto the new playlist, so a
				// reload does not reset the user's shuffle and repeat choices.
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio26553_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					// Update playlist variable and apply old repeat and shuffle modes
					//
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// Runs after the field is reassigned, because syncServicePlaylist compares the
					// service's playlist with the field.
					syncServicePlaylist(playlist);

					updatePlaylistAdapter();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					// Hands the new playlist to the manager and asks it to write the JSON file.
					savePlaylist();

					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshControls();

					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio26553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio26553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same sequence as PLAYLIST_LOADED, but without saving, since the EXPAND request
				// already set SAVE_AFTER_EXPANDING, and it ends by hiding the refresh progress.
				boolean updateAudioService = audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist().isSameAs(playlist)));

				// Get current repeat mode and current shuffle mode
				//
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio26553_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					// Update playlist variable and apply old repeat and shuffle modes
					//
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);

					updatePlaylistAdapter();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());

					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio26553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio26553.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The STATUS extra must name a PlaylistStatus constant, otherwise valueOf
					// throws; only ERROR_EXPANDING changes anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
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

	/**
	 * Drops every playback broadcast unless the service's playlist is the same as this screen's,
	 * so events from another playlist never touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlaybackState constant; a null or
				// unknown value makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						// Passing true shows the pause button and hides play, provided this
						// playlist is the service's one.
						setPlayButtonVisible(true);
						startTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						setPlayButtonVisible(false);
						startTimeBlink();
						// The title is cleared on stop unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						refreshControls();
						setPlayButtonVisible(true);
						startTimeBlink();
						break;
					case Paused:
						setPlayButtonVisible(false);
						if (blinker != null)
							blinker.start();
						break;
					default:
						break;
				}

				// The whole list is redrawn after every state change, so the rows' playing
				// indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text shows the no_track placeholder. A real text is blanked
				// while the service is stopped and the title is not the placeholder, so a stopped
				// player does not show a stale title.
				String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				else {
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Reconciles the cache service's entries for each playlist item with the files on disk and,
	 * when the service is bound, with what it is playing. It returns a Boolean telling whether
	 * anything changed, and onPostExecute redraws the list on true. The activity field must be set
	 * before execute; startPlaylistCacheTask does that.
	 */
	final class CacheUpdateTask extends AsyncTask {

		Audio26553 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// With no playlist or no cache service it reports no change.
			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}

				return new Boolean(changed);
			}

			boolean cacheAudio = CacheSettings.isCacheEnabled();
			boolean queueItems = CacheSettings.isAutoDownloadEnabled();

			if (activity.audioService != null) {

				boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// When the service is playing another playlist, the placeholder from
				// AudioItem.empty() stands in for its current item when rows are compared.
				AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int trackCount = activity.playlist.size();
				// The loop checks isCancelled before each item, so cancel(true) from onStop or a
				// newer scan stops it between items.
				for (int i = 0; i < trackCount && ! isCancelled(); ++i) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;

					String uri = item.uri;
					boolean isCurrent = item.isSameAs(currentItem);

					if (activity.cacheService.hasEntry(uri)) {

						CacheItem cacheItem = activity.cacheService.getItem(uri);

						// An entry marked cached whose file is missing, or any cached entry while
						// caching is disabled, is unmarked.
						if (cacheItem.cached) {
							boolean hasFile = cacheAudio && activity.hasCachedFile(cacheItem.fileName);
							if (!hasFile) {
								activity.cacheService.setInCache(uri, false);
								changed = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean hasFile = cacheAudio && activity.hasCachedFile(cacheItem.fileName);
							if (hasFile) {
								activity.cacheService.setInCache(uri, true);
							}
							else {
								activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
							}

							changed = true;
						}

						CacheItem.CacheState state = cacheItem.state;

						// Queued entries start downloading only when auto-download is on and the
						// item is downloadable and not a live stream.
						if (queueItems && state == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && ! item.type.isLiveStream()) {
								activity.cacheService.download(item.uri, false);
							}
						}
						else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
							if (! active || ! isCurrent) {
								activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}

					// The current track's state is written from the service on every scan, whether
					// or not it already had a cache entry: STREAMING or PLAYING while playing,
					// PAUSED while paused.
					if (active && isCurrent) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming())
								activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
							else
								activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);

							changed = true;
						}
						else if (activity.audioService.isPaused()) {
							activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			}
			else {
				// With no playback service bound, only the file reconciliation runs and playback
				// states are left alone.
				int trackCount = activity.playlist.size();
				for (int i = 0; i < trackCount && ! isCancelled(); ++i) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;

					String uri = item.uri;
					if (activity.cacheService.hasEntry(uri)) {

						CacheItem cacheItem = activity.cacheService.getItem(uri);
						if (cacheItem.cached) {
							boolean hasFile = cacheAudio && activity.hasCachedFile(cacheItem.fileName);
							if (hasFile)
								continue;

							activity.cacheService.setInCache(uri, false);
							changed = true;
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean hasFile = cacheAudio && activity.hasCachedFile(cacheItem.fileName);
							if (hasFile) {
								activity.cacheService.setInCache(uri, true);
							}
							else {
								activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
							}

							changed = true;
						}
					}
				}
			}

			return new Boolean(changed);
		}

		/**
		 * The list is redrawn only when the scan changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object changedBoxed) {
			boolean changed = (Boolean)changedBoxed;
			if (! isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * False for null and for the last recorded string; any other string counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * A file counts only when the cache service is bound and the name is non-empty and exists on
	 * disk.
	 */
	private boolean hasCachedFile(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && (new File(fileName)).exists();
	}

	/**
	 * Called with the fetched metadata. It clears the task and pendingItem at once, then on the
	 * main thread removes the progress dialog, fills the dialog fields and shows the track-info
	 * dialog.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
		trackInfoTask = null;
		pendingItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(MESSAGE_GETTING_TRACK_INFO_DIALOG);

					// The result is compared by reference with ShoutcastMetadata.empty(), the same
					// object onPrepareDialog passes when it skips the fetch.
					if (result != null && result != ShoutcastMetadata.empty()) {
						String br = System.getProperty("line.separator");

						// A non-empty song title goes below the item title after a blank line, for
						// example "Station", an empty line, then "Song".
						if (result.getSongTitle().length() > 0)
							trackInfoTitle = item.title + br + br + result.getSongTitle();
						else
							trackInfoTitle = item.title;

						// A non-zero status reads as online, then one line each for current and
						// unique listeners, peak, max and bitrate.
						trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br + getString(R.string.metadata_peak_listeners, result.peakListeners) + br
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + br + getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared, so their sections stay hidden and only
					// title, stream details and description appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A new dialog starts scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					boolean isValid = isNewHtml(item.uri);
					if (isValid) {
						String category = "Audio";
						String action = "Show Track Info";
						String label = "Valid 7.html";
						Analytics.trackEvent(category, action, label);
					}
					else {
						String category = "Audio";
						String action = "Show Track Info";
						String label = "Invalid 7.html";
						Analytics.trackEvent(category, action, label);
					}
				}
			});
		}
	}

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int MESSAGE_GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * The inflated track-info view is kept in trackInfoView because onPrepareDialog and
	 * onSaveInstanceState read it. Closing that dialog by OK or cancel clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();

			case MESSAGE_GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the fetch and drops pendingItem.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							// removeDialog drops the managed dialog, so the activity no longer
							// keeps or restores it.
							removeDialog(MESSAGE_GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs on every showDialog. For track info it fills each section from the stored strings. For
	 * the progress dialog it starts the fetch, so when a recreated activity shows the dialog
	 * again, the fetch is restarted with the restored pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			// Nothing is filled when the dialog is not meant to be showing or has no view.
			if (!showingTrackInfo || trackInfoView == null)
				return;

			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					titleText.setText(trackInfoTitle);
				else
					titleText.setText(getString(R.string.track_has_no_title));

			// Each section's heading, divider and text are shown together when its string is
			// non-empty and set to GONE otherwise; the album, year, stream and description blocks
			// below follow the same rule.
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// Restore scrolled position
					//
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the new text has been laid out;
						// scrolling at once could be clamped to the old content height.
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
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
		}
		else if (id == MESSAGE_GETTING_TRACK_INFO_DIALOG) {
			if (pendingItem != null) {
				final AudioItem item = pendingItem;

				// Live streams get stream metadata only when their uri passes isNewHtml; otherwise
				// the dialog is shown at once with empty metadata.
				if (item.type.isLiveStream()) {
					boolean isValid = isNewHtml(item.uri);
					if (isValid) {
						pendingItem = item;
						TrackInfoLoader.ResultListener context = new Audio26553TrackDownloadListener(this, item);
						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(context);
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(item.uri);
					}
					else
					{
						ShoutcastMetadata metadata = ShoutcastMetadata.empty();
						showTrackInfo(item, metadata);
					}
				}
				else
				{
					pendingItem = item;

					MetadataCallback context = new Audio26553TrackInfoCallback(this, item);

					if (item.isAsset()) {
						// Local file

						AssetInfoTask assetInfoTask = new AssetInfoTask(context);
						trackInfoTask = assetInfoTask;
						AssetFileDescriptor fd;

						try {
							String path = item.uri;
							// A non-empty playlist folder is put in front of the asset path, so
							// folder "audio" and uri "a.mp3" open "audio/a.mp3".
							if (playlist != null && ! (playlist.folder == null || "".equals(playlist.folder)))
								path = playlist.folder + "/" + path;
							fd = getAssets().openFd(path);
							assetInfoTask.execute(fd);
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								Runnable infoFailed = new Audio26553TrackInfoErrorTask(this, item);
								mainHandler.post(infoFailed);
							}
						}
					}
					else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(context);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(item.uri);
					}
				}
			}
			else {
				// We didn't have the info we needed at the time of showDialog call
				//
				if (mainHandler != null) {
					Runnable missingItemRunnable = new Audio26553TrackInfoFailedTask(this);
					mainHandler.post(missingItemRunnable);
				}

				String category = "Audio";
				String action = "Show Track Info";
				String label = "Error (AudioItem null)";
				Analytics.trackEvent(category, action, label);
			}
		}
	}

	/**
	 * Play hands this playlist to the service and plays its current index, or 0 when there is no
	 * playlist. Prev and next go to the service only when it holds this playlist; otherwise they
	 * just move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				String category = getEventPrefix();
				String action = getString(R.string.Audio26553_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio26553");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev) {
			// isCurrentPlaylistPlaying also ensures audioService is non-null before it is used on
			// this line.
			if (isCurrentPlaylistPlaying())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each
			// step.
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
	 * Expands the refresh item's action view when the item exists; otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu does it later.
	 */
	private void updateRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The pending request is cleared even when there is no item, so a later onCreateOptionsMenu
	 * does not bring the progress back.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again each time and does nothing without one. When the service holds
	 * this playlist, it copies duration, position and title from the service and starts polling
	 * while playing. Otherwise it disables the seek bar, resets both times to 0:00 and shows the
	 * no_track title.
	 */
	private void refreshControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService != null && isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				// The seek bar's range is the track duration, so its progress values are the
				// service's position units.
				seekBar.setMax(audioService.getDuration());

				// The title is rewritten when the view is not cached or only the placeholder or
				// nothing is shown, so a title set by a broadcast is not overwritten.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int progress = audioService.getCurrentPosition();
				// A position of -1 is shown as 0 and 0:00.
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int maxDuration = audioService.getDuration();
				if (maxDuration != -1)
					setTotalTime(TimeFormatter.format(maxDuration));
				else
					setTotalTime("0:00");

				if (audioService.isPlaying()) {
					// Starts the one-second polling in progressUpdater, which posts itself again
					// while the service keeps playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek; progress set by the code passes through with fromUser
					// false.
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

			setPlayButtonVisible(audioService.isPlaying());
		}
		else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			setPlayButtonVisible(false);

			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));

			startTimeBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	// Hands the loaded playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {

				Playlist.prepare();

				// When this runs, the field already holds the loaded playlist, so this checks
				// whether the service's playlist matches it. A service playlist that neither
				// matches nor isSameAs the loaded one makes the method return without handing the
				// playlist over.
				if (! servicePlaylist.matches(playlist)) {

					if (! servicePlaylist.isSameAs(loadedPlaylist))
						return;

					// The service's index is kept while it still points at the item the service is
					// playing. Otherwise that item is looked up in the loaded playlist by identity
					// and then by uri. For example, if track "b.mp3" moved from index 1 to 3, the
					// index becomes 3. An index that is not valid leaves the loaded playlist's own
					// index.
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrackIndex = loadedPlaylist.indexOf(currentItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentTrackIndex = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
						loadedPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}

				// The loaded playlist takes over the service's playback state, so rows and
				// controls read the same state.
				loadedPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * On connect it refreshes the controls and blinks for a paused track. It gives the service
	 * this playlist when the service has none or an empty one, and adopts the service's own
	 * instance when they are the same playlist. Then it runs any pending auto-play and syncs the
	 * shuffle and repeat buttons.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			refreshControls();

			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				// Get current playlist (i.e. playlist passed when service was started)
				//
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else {
					if (playlist.isSameAs(currentPlaylist)) {
						// After this the screen and the service share one playlist object, so
						// index changes made by the service show in the list without copying.
						playlist = currentPlaylist;

						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playlist);
					}
				}

				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrackIndex);
					}

					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleButton(getShuffleMode());
			updateRepeatButton(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask() {
		if (cacheService != null) {
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheUpdateTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * selectCache runs before loadForMerge, and the first scan starts only after both, so it reads
	 * the entries for this screen.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;

			cacheService.selectCache("audio_cache.dat");
			cacheService.loadForMerge("Audio26553_cache.dat");
			startPlaylistCacheTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			trackInfoLoader = null;
		}
	};
	/**
	 * Polls the service once a second, updating the seek bar and elapsed time, and stops posting
	 * itself once the service is no longer playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int progress = audioService.getCurrentPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
				else {
					seekBar.setProgress(progress);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * True unless TelephonyManager reports PHONE_TYPE_NONE; a device with no TelephonyManager
	 * counts as having a phone.
	 */
	private boolean hasPhoneService() {
		boolean hasPhone = true;

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = false;
		}

		return hasPhone;
	}

	/**
	 * Context-menu group ids, read back in onContextItemSelected to pick the action.
	 */
	private static final int MENU_SET_RINGTONE = 1;
	private static final int MENU_SET_NOTIFICATION = 2;
	private static final int MENU_SET_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_SHOW_TRACK_INFO = 6;
	private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_CACHE_AUDIO = 12;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_PLAY = 14;
	private static final int MENU_ITEM_PLAY_TRACK = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_RESTART = 18;
	private static final int MENU_ITEM_DELETE_DOWNLOAD = 19;

	/**
	 * Codes 1 to 3 go to requestPermissions and come back in onRequestPermissionsResult; 50 marks
	 * the system write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * The item id is the row index given when the menu was built, and -1 goes to the superclass.
	 * Ringtone-type actions go straight to the storage check when writing system settings is
	 * allowed; otherwise the user is first sent to the settings screen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();

		if (id == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
			case MENU_SET_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings())
						checkStoragePermission(REQUEST_SET_RINGTONE, id);
					else
						checkWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
				}
				break;
			case MENU_SET_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings())
						checkStoragePermission(REQUEST_SET_NOTIFICATION, id);
					else
						checkWriteSettingsPermission(REQUEST_SET_NOTIFICATION, id);
				}
				break;
			case MENU_SET_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings())
						checkStoragePermission(REQUEST_SET_ALARM, id);
					else
						checkWriteSettingsPermission(REQUEST_SET_ALARM, id);
				}
				break;
			case MENU_SHARE:
				if (shareMenuEnabled) {
					Intent myIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String text = buildShareText(audioItem);
							String shareText = text.length() == 0 ? getString(R.string.listening_to, TrackLabels.getLabel(this, playingIndex)) : text;
							myIntent = new Intent(Intent.ACTION_SEND);
							myIntent.setType("text/plain");
							myIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (myIntent != null) {
						startActivity(myIntent);
					}
				}
				break;
			case MENU_SHOW_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						boolean isLive = audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(MESSAGE_GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			// For a downloadable, non-live item it builds a play intent and a playlist-load
			// intent, each wrapped in an immutable PendingIntent. It hands the play PendingIntent
			// to the cache service to fire after the download, or sends a DOWNLOAD intent when the
			// cache service is not bound.
			case MENU_ITEM_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist selectedPlaylist = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
						if (selectedPlaylist != null) {
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", selectedPlaylist.id);
						}

						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio26553_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);

						Intent loadIntent = Audio26553_PlaylistManager.createLoadIntent(this, "Audio26553_playlist.json");
						// The load PendingIntent gets its own fresh request code, separate from
						// the play one.
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

						// Without FLAG_UPDATE_CURRENT, an existing PendingIntent that matches is reused as it
						// stands; the fresh request code above avoids that match.
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (playPendingIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playPendingIntent);

								startService(downloadIntent);
							}

							String category = getEventPrefix();
							String action = getString(R.string.Audio26553_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio26553");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			case MENU_ITEM_CACHE_AUDIO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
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
				break;
			case MENU_ITEM_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case MENU_ITEM_PLAY:
				playTrack(id);
				getEventPrefix();
				getString(R.string.Audio26553_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio26553");
				break;
			case MENU_ITEM_PLAY_TRACK:
				playTrack(id);
				getEventPrefix();
				getString(R.string.Audio26553_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio26553");
				break;
			case MENU_ITEM_PAUSE:
				// Pause and stop act only when this row is the current track of the playlist the
				// service holds.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case MENU_ITEM_STOP:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// The current track is seeked back to 0 and its stored progress cleared. Any other row
			// only has its stored progress cleared, which needs the cache service. The list is
			// redrawn only when something was reset.
			case MENU_ITEM_RESTART:
				if (audioService != null && playlist != null) {
					boolean reset = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
						}
						reset = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(id), 0);
						reset = true;
					}

					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case MENU_ITEM_DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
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
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Records the request, then either acts at once when storage permission is already granted or
	 * asks for it, after a rationale dialog when the platform advises one. The answer arrives in
	 * onRequestPermissionsResult, which reads the recorded track index.
	 */
	private void checkStoragePermission(int requestCode, int trackId) {
		pendingRequestCode = requestCode;
		pendingTrackId = trackId;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Audio26553.this, new String[]{
										android.Manifest.permission.WRITE_EXTERNAL_STORAGE
									}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackId = -1;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackId = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// An unknown request code does nothing here, but the pending state is still cleared.
			switch (requestCode) {
				case REQUEST_SET_RINGTONE:
					setAsRingtone(trackId, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION:
					setAsRingtone(trackId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM:
					setAsRingtone(trackId, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackId = -1;
		}
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the which argument;
	 * dismissing the dialog goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Uses pendingTrackId recorded before the request, and clears the pending state whatever the
	 * outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
				}
			}

			break;
			case REQUEST_SET_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
				}
			}

			break;
			case REQUEST_SET_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackId, RingtoneManager.TYPE_ALARM);
				}
			}

			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		}

		pendingRequestCode = -1;
		pendingTrackId = -1;
	}

	/**
	 * OK opens the system write-settings screen for this package, and its result comes back to
	 * onActivityResult under REQUEST_MANAGE_WRITE_SETTINGS; any other button or a cancel drops the
	 * pending request.
	 */
	private void checkWriteSettingsPermission(int requestCode, int trackId) {
		pendingRequestCode = requestCode;
		pendingTrackId = trackId;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackId = -1;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackId = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Below API 23 (M) no runtime check exists, so writing is treated as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * The settings screen's result code does not report the choice, so the permission is checked
	 * again; if allowed, the pending request goes on to the storage check, otherwise it is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackId != -1) {
					checkStoragePermission(pendingRequestCode, pendingTrackId);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * External storage must be mounted, the index valid, and the item not a live stream; a
	 * ringtone also needs a phone radio, though notification and alarm sounds do not. The item,
	 * playlist folder and type go to SetRingtoneService.
	 */
	private void setAsRingtone(int index, int type) {
		AudioItem item = null;

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (! item.type.isLiveStream()) {
						boolean hasPhone = hasPhoneService();
						if (hasPhone || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						String description = getTypeLabel(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, description), Toast.LENGTH_LONG).show();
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
		else {
			String description = getTypeLabel(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, description), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used above and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getTypeLabel(int type) {
		String description = "";

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				description = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				description = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				description = getString(R.string.alarm_sound);
				break;
			default:
				throw (new IllegalArgumentException("Invalid type: " + type));
		}

		return description;
	}

	/**
	 * Adds whichever of artist, album and year are present in parentheses after the title, and the
	 * uri for remote items. For example, title "Song", artist "A" and year "1999" give "Song (A,
	 * 1999)". With no title the uri alone is used. The result is always wrapped in the
	 * listening_to string.
	 */
	private String buildShareText(AudioItem audioItem) {
		String trackTitle = "";

		if (audioItem != null) {
			String itemTitle = audioItem.title;
			boolean hasTrackTitle = itemTitle != null && itemTitle.length() > 0;

			if (hasTrackTitle) {
				String itemArtist = audioItem.artist;
				String itemAlbum = audioItem.album;
				String itemYear = audioItem.year;
				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					itemTitle += " (";
					if (hasArtist) {
						itemTitle += itemArtist;
						if (hasAlbum) {
							itemTitle += ", " + itemAlbum;
						}
						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					}
					else if (hasAlbum) {
						itemTitle += itemAlbum;
						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					}
					else if (hasYear) {
						itemTitle += itemYear;
					}

					itemTitle += ")";
				}

				trackTitle = itemTitle;

				if (audioItem.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}

					trackTitle += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				trackTitle = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * True whenever the service is bound and holds the same playlist per isSameAs, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAgeInMs) {
		Intent intent =	new Intent("com.dalvitix.dev3.englishaudiobible.Audio26553.PlaylistManager.action.LOAD", null, this, Audio26553_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26553_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMs);

		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26553.PlaylistManager.action.SAVE", null, this, Audio26553_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26553_playlist.json");
		// The playlist is published to the manager before the SAVE intent is sent.
		Audio26553_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True shows the pause button and hides play, but only when this playlist is the service's
	 * one; in every other case play is shown and pause hidden.
	 */
	private void setPlayButtonVisible(boolean visible) {
		boolean isCurrentPlaylist = visible && isCurrentPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			if (isCurrentPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			if (isCurrentPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with primaryColor; any other mode resets the
	 * drawable and tints it with secondaryColor.
	 */
	private void updateShuffleButton(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted with
	 * primaryColor; OFF and any other mode use the plain icon with secondaryColor.
	 */
	private void updateRepeatButton(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (mode) {
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String textValue) {
		if (textValue != null && textValue.length() > 0) {

			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (statusToast != null) {
				statusToast.setText(textValue);
				statusToast.show();
			}
		}
	}

	/**
	 * The view is looked up once and cached; onStop does not clear this cache.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * statusText is updated even when the title view cannot be found, so later comparisons still
	 * see the latest text.
	 */
	private void setTrackTitle(String title) {

		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Stops the blinking and leaves the elapsed time visible; it does nothing until
	 * currentTimeView has been looked up by setCurrentTime.
	 */
	private void startTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
