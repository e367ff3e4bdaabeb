/*
 * An Android activity that lists an audio playlist in a RecyclerView and controls playback through
 * a bound AudioService, while a second bound AudioCacheService tracks downloaded copies of tracks.
 * onCreate builds the playlist directly or asks Audio114195_PlaylistManager to load or expand it.
 * onStart binds both services and registers three local broadcast receivers, and onStop undoes
 * each of those steps. The receivers push playlist results, playback state and position into the
 * list and the controls, and several paths replace the shared playlist field and hand the new
 * object to the service. Track context menus open a track info dialog, manage downloads, or set a
 * track as a system sound after a chain of permission checks.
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
 * The activity implements the button, track click, track menu and context menu callbacks itself,
 * so it is passed as the listener wherever those events are wired up.
 */
public class Audio114195 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
	PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
	/**
	 * Bundle keys that onSaveInstanceState writes and onCreate reads back, so dialog, status and
	 * refresh state survive recreation.
	 */
	private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * This key holds the parcelled pendingItem rather than a boolean; onCreate treats a non-null
	 * value as a track info lookup that was running.
	 */
	private final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String STATE_LAST_BAD_7_HTML = "LastBad7Html";
	private final static String STATE_STATUS_TEXT = "StatusText";
	/**
	 * Stores startProgressWhenReady, whatever the key string says.
	 */
	private final static String STATE_REFRESHING = "StartProgressWhenActionReady";
	private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Text of the track info dialog, kept so the dialog content can be rebuilt after recreation;
	 * the scroll offset is read from the dialog's ScrollView.
	 */
	private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Ids of the managed dialogs. onCreateDialog builds them once and onPrepareDialog fills them
	 * before each show.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Base request code for storage permission. Ringtone uses 1, notification sound 2 and alarm
	 * sound 3, so the request code alone tells onRequestPermissionsResult which RingtoneManager
	 * type to set.
	 */
	private final static int REQUEST_READ_EXTERNAL_STORAGE = 1;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it lies
	 * outside the 1 to 3 range used by the storage requests.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;

	private static boolean firstLaunch = true;

	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private TrackInfoLoader cacheObserver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Passed to TrackLabels.getLabel when the share text would otherwise be empty; no code in this
	 * class assigns it after this initializer.
	 */
	int selectedIndex = -1;

	/**
	 * The last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no-track string to decide whether a status message is on screen.
	 */
	private String statusText;
	/**
	 * The media type and track for a permission request whose answer arrives later in
	 * onRequestPermissionsResult or onActivityResult; -1 in either field means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast, so a new message replaces the text of the toast already shown instead
	 * of queueing another one.
	 */
	private Toast toast = null;
	private int musicControlsColor;
	/**
	 * ARGB tints for active and inactive control icons, used until applyThemeColors replaces them
	 * with colors from the toolbar theme.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int themeColorInactive = 0xDFFFFFFF;
	/**
	 * Fixed switches for the context menu. The ringtone, notification and alarm entries start
	 * hidden, and the share entries start shown.
	 */
	private boolean showRingtoneOption = false;
	private boolean showNotificationOption = false;
	private boolean showAlarmOption = false;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;
	/**
	 * True while the track info dialog is open. Its OK and cancel handlers clear it, and it is
	 * saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The track whose info is being fetched. It is set when Track info is chosen and cleared by
	 * the result, the error path or cancellation.
	 */
	AudioItem pendingItem;
	/**
	 * At most one cache scan runs at a time, because startPlaylistCacheTask cancels the previous
	 * scan and onStop cancels the last one.
	 */
	private CacheSyncTask cacheSyncTask;
	private BlinkTimer blinkTimer;
	/**
	 * Flipped on each blink tick. The tick shows the time view while this is true and hides it
	 * while it is false, then inverts it.
	 */
	private boolean blinkState = false;
	/**
	 * True when the playlist resources need expanding by the playlist manager. It decides whether
	 * the playlist goes through the manager for loading and saving or is built directly from the
	 * resources.
	 */
	private boolean playlistExpandable;

	//
	// Constructors
	//

	public Audio114195() {
		super();

		this.cacheSyncTask = null;

		// Flashes the current time while playback is paused.
		this.blinkTimer = new BlinkTimer(new Runnable() {
			public void run() {
				// The tick does nothing until setCurrentTime has looked up and cached the time
				// view.
				if (timeCurrentView != null) {
					if (blinkState) { timeCurrentView.setVisibility(View.VISIBLE); }
					else { timeCurrentView.setVisibility(View.INVISIBLE); }
					blinkState = !blinkState;
				}
			}
		});
	}

	//
	// Overrides
	//

	@Override
	public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	////////////////////////////
	////// AndromoActivity
	////////////////////////////

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio114195_activity_title);
	}

	@Override
	protected final boolean isRootActivity() {
		return false;
	}

	@Override
	protected final boolean isHelperEnabled() {
		return helper.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	//
	// Activity Methods
	//

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// All three receivers registered in onStart use this manager, so they only get broadcasts
		// sent inside this app's process.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio114195_activity_title);

		// Inflate the music controls into their ViewStub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated view keeps the id set in its own layout instead of taking
			// an id from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			// If inflation produced no view, hide the stub so it takes no space.
			if (inflated == null) { stub.setVisibility(View.GONE); }
		}

		// The buttons may already be cached, because updatePlayButtons looks them up lazily as
		// well; either way, their clicks go to onClick.
		if (this.playButton == null) { this.playButton = (ImageButton) this.findViewById(R.id.play); }
		if (this.playButton != null) { this.playButton.setOnClickListener(this); }

		if (this.pauseButton == null) { this.pauseButton = (ImageButton) this.findViewById(R.id.pause); }
		if (this.pauseButton != null) { this.pauseButton.setOnClickListener(this); }

		// Wire up the buttons to handlers for their click events
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) { prevButton.setOnClickListener(this); }

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) { nextButton.setOnClickListener(this); }

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) { shuffleButton.setOnClickListener(this); }

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) { repeatButton.setOnClickListener(this); }

		// Later code uses this field without null checks, so the layout must contain this view.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// The content of the list does not change the size of the view, so set the size as fixed.
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// These flags also shorten the playlist age limit further down, and they set the dialog
		// state.
		boolean showTrackInfo = false;
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			this.showingTrackInfo = showTrackInfo;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);

			// A non-null parcel means a track info lookup was in progress when the previous
			// instance was destroyed.
			this.pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			gettingTrackInfo = (this.pendingItem != null);

			this.trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			this.statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// Put the last status text back in the title view at once, before the audio service
			// reconnects.
			if (this.statusText != null) { this.setTrackTitle(this.statusText); }
			// The refresh indicator can only be expanded once the options menu exists, so the
			// pending flag is carried over to onCreateOptionsMenu.
			this.startProgressWhenReady = savedInstanceState.getBoolean(STATE_REFRESHING);
			this.needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		// An optional intent extra selects a track to be played automatically.
		Intent intent = this.getIntent();
		// An index of 0 or more is consumed by refreshAdapter or onServiceConnected, whichever
		// first has both the playlist and the bound service.
		if (intent != null) {
			this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;

		// If the manager is still loading or expanding for an earlier instance, no new request is
		// made here; its broadcast will deliver the playlist. The refresh indicator is shown only
		// while it expands.
		if (Audio114195_PlaylistManager.isLoadingOrExpanding(this)) {
			// On a fresh start, expandability is computed here; after recreation it was restored
			// from the saved state.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio114195_track_types, R.array.Audio114195_track_files);
				this.needRefresh = this.playlistExpandable;
			}
			if (Audio114195_PlaylistManager.isExpanding(this)) {
				this.setRefreshing();
			}
		}
		else {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio114195_track_types, R.array.Audio114195_track_files);
			if (this.playlistExpandable) {
				// Load the saved playlist; a refresh may follow.
				this.needRefresh = true;
				// One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. This fits in an int
				// before it widens to long.
				long maxAge = 1000 * 60 * 60 * 24;
				// An age limit of 0 is passed instead of one day when a track info dialog is
				// showing or being fetched.
				if (this.showingTrackInfo || showTrackInfo || gettingTrackInfo) { maxAge = 0L; }
				this.loadPlaylist(maxAge);
			}
			else {
				// The playlist is not dynamic, so build it from the resources and make it available to the UI.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Audio114195/playlist_254216_214224_114195";
				Playlist.PlaylistExpander resources = pe.addTracks(this, R.array.Audio114195_track_files,
					R.array.Audio114195_track_titles, R.array.Audio114195_track_descriptions,
					R.array.Audio114195_track_types);
				resources.loadMode = Playlist.LoadMode.AUTOMATIC;
				resources.shuffleMode = this.getPlaylistMode();
				resources.repeatMode = this.getRepeatMode();
				// The class name serves as the playlist id, as in expandPlaylist. The
				// download-then-play menu action sends it as the playlist id extra.
				resources.id = this.getClass().getName();
				this.playlist = resources.build();
				this.refreshAdapter();
			}
		}

		// Set up the volume control so that only music streams are affected.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) { this.lastRotation = display.getRotation(); }

		// -1 asks applyThemeColors to take the text color from the toolbar theme.
		this.applyThemeColors(-1);
	}

	/**
	 * Tints the playback controls. Play, pause, previous, next and both time texts get themeColor.
	 * Shuffle and repeat start with themeColorInactive, and updateShuffleIcon and updateRepeatIcon
	 * change that by mode. -1 is also the int value of opaque white (0xFFFFFFFF), so passing that
	 * color selects the theme color instead.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			// Get the color from the toolbar theme.
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			// A theme resource id of 0 means the attribute is not set, so themeColor keeps its
			// previous value.
			if (toolbarTheme != 0) {
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else { this.themeColor = textColor; }

		// Without an inactive style in the theme, inactive icons use the active color.
		this.themeColorInactive = this.themeColor;

		// If the theme has a style for inactive elements, use it.
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.themeColorInactive = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
				this.themeColor);
		}

		ImageView button = (ImageView) this.findViewById(R.id.play);
		if (button != null) { button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN); }
		button = (ImageView) this.findViewById(R.id.pause);
		if (button != null) { button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN); }

		TextView tv = (TextView) this.findViewById(R.id.track_title);
		if (tv != null) { tv.setTextColor(this.themeColor); }
		tv = (TextView) this.findViewById(R.id.time_current);
		if (tv != null) { tv.setTextColor(this.themeColor); }

		button = (ImageView) this.findViewById(R.id.prev);
		if (button != null) { button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN); }
		button = (ImageView) this.findViewById(R.id.next);
		if (button != null) { button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN); }
		button = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (button != null) { button.setColorFilter(this.themeColorInactive, PorterDuff.Mode.SRC_IN); }
		ImageView ind = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (ind != null) { ind.setColorFilter(this.themeColorInactive, PorterDuff.Mode.SRC_IN); }
		tv = (TextView) this.findViewById(R.id.time_total);
		if (tv != null) { tv.setTextColor(this.themeColor); }
	}

	/**
	 * Called by the base activity. A background of -1 leaves the controls' background alone, and
	 * textColor goes to applyThemeColors with the same -1 convention.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			this.musicControlsColor = backgroundColor;
			LinearLayout llo = (LinearLayout) this.findViewById(R.id.music_controls);
			if (llo != null) {
				llo.setBackgroundColor(this.musicControlsColor);
			}
		}
		this.applyThemeColors(textColor);
	}

	/**
	 * Produces "audio_event" from the lower-cased type name.
	 */
	private static String getEventPrefix() { return "Audio".toLowerCase() + "_event"; }

	/**
	 * Binds both services and registers the receivers. onStop reverses each step, so additions
	 * here need a matching release there.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		AudioServiceReceiver audioServiceReceiver;

		// The default play mode is re-read on every start, so a change in preferences applies the
		// next time the screen starts.
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Connect to the audio service.
		if (!this.serviceBound && !this.serviceBinding) {
			// serviceBinding blocks a second bind while the first connection has not reported yet;
			// onServiceConnected then sets serviceBound.
			this.serviceBinding = true;
			Intent audioServiceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null,
				this, AudioService.class);
			// The player type extra is 0 here, as in the play and download-then-play requests
			// elsewhere in this class.
			audioServiceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			this.bindService(audioServiceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);

		// Receivers are created once per start. onStop unregisters them and sets the fields to
		// null, so the next onStart registers new ones.
		if (this.audioServiceReceiver == null) {
			// Set up a receiver for playback state/progress updates.
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			this.audioServiceReceiver = audioServiceReceiver;
			if (audioServiceReceiver != null) { this.broadcastManager.registerReceiver(audioServiceReceiver, filter); }
		}

		if (this.setRingtoneReceiver == null) {
			// Set up a receiver for set ringtone updates.
			IntentFilter ringFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			ringFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			ringFilter.addCategory(Intent.CATEGORY_DEFAULT);
			SetRingtoneReceiver ring = new SetRingtoneReceiver();
			this.setRingtoneReceiver = ring;
			if (ring != null) {
				this.broadcastManager.registerReceiver(ring, ringFilter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			// Set up a receiver for playlist updates.
			IntentFilter pmrFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio114195.PlaylistManager.broadcast.PLAYLIST_LOADED");
			pmrFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			pmrFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114195.PlaylistManager.broadcast.PLAYLIST_SAVED");
			pmrFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114195.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			pmrFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114195.PlaylistManager.broadcast.ERROR");
			pmrFilter.addCategory(Intent.CATEGORY_DEFAULT);
			PlaylistManagerReceiver pmr = new PlaylistManagerReceiver();
			this.playlistManagerReceiver = pmr;
			if (pmr != null) {
				this.broadcastManager.registerReceiver(pmr, pmrFilter);
			}
		}

		// Bring the controls up to date now. If the service is not bound yet, this shows the
		// stopped state until onServiceConnected runs.
		this.updatePlaybackUi();
	}

	/**
	 * When the activity returns from the stopped state with an expandable playlist, it acts on the
	 * manager's status. EXPANDED starts another expansion, SAVED reloads with the one-day limit,
	 * and any other status leaves the current playlist.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus expansionStatus = Audio114195_PlaylistManager.getStatus(this);
			if (expansionStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (expansionStatus == PlaylistStatus.SAVED) {
				long maxAge = 1000 * 60 * 60 * 24;
				this.loadPlaylist(maxAge);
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
		// The list position and playback state are saved on every pause, so refreshAdapter can
		// scroll back to the same row later.
		super.onPause();

		this.savePlaylistState();

		this.retainedInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();

		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The expandable playlist is saved unless the manager is already saving or expanding it.
		if (this.playlistExpandable) {
			if (!Audio114195_PlaylistManager.isSavingOrExpanding(this)) {
				this.savePlaylist();
			}
		}

		// A scan still running would keep using the cache service, which is unbound below.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinding also covers a bind that has not connected yet, since bindService was already
		// called for this connection.
		if (this.serviceBound || this.serviceBinding) {
			// Disconnect from the service.
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		// onStart binds the cache service without conditions, so it is unbound here without
		// conditions too.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;

		// Release the audio receiver.
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		// Release the set ringtone receiver.
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		// Release the playlist manager receiver.
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Dropping the cached views makes the next update look them up again.
		this.trackTitleView = null;
		this.seekBar = null;

		// Collapses the refresh indicator and clears the pending flag.
		this.stopRefreshing();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running track info task and drops the references to the pending item and the
		// service before the activity goes away.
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
		this.retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is written only when set. onCreate reads an absent entry as null, which
		// means no lookup was running.
		if (this.pendingItem != null) {
			outState.putParcelable(Audio114195.STATE_GETTING_TRACK_INFO, this.pendingItem);
		}
		outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
		// The scroll offset is saved only while the dialog is showing and its view exists;
		// otherwise onCreate falls back to its default of 0.
		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				View sv = this.trackInfoView.findViewById(R.id.scrollview);
				if (sv != null) {
					this.trackInfoScrollY = sv.getScrollY();
					outState.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
				}
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
		outState.putBoolean(STATE_REFRESHING, this.startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefresh);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Receives the set-ringtone service's result and error actions while the activity is started.
	 */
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playlist manager results. A loaded or expanded playlist replaces the field, keeps
	 * the stored repeat and shuffle modes, is synced with the audio service and is redrawn. A
	 * failed load falls back to expanding, and an expansion error collapses the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean nowPlayingPlaylist = false;
			if ("com.dalvitix.dev3.englishaudiobible.Audio114195.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced. It is true when the service has no
				// playlist or plays the one shown here, which means the service should switch to
				// the new version.
				if (audioService != null) {
					nowPlayingPlaylist = (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				}
				// The stored modes are read before the playlist is replaced, so the new playlist
				// takes the user's choices instead of whatever modes it was saved with.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentPlaylistMode = getPlaylistMode();
				Playlist newPlaylist = Audio114195_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Apply the current repeat and shuffle modes to the new playlist.
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentPlaylistMode;

					syncPlaylistWithService(playlist);

					refreshAdapter();

					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is saved here. The expansion branch below skips this
					// step because expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if (nowPlayingPlaylist) {
						// The audio service was playing the old version of the playlist, so update it.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					// Restart the blink if this playlist is paused, because updatePlaybackUi never
					// starts the blink itself.
					boolean isPaused = (audioService != null && isPlayingPlaylist()) &&
						audioService.getState() == AudioService.PlaybackState.Paused;
					if (isPaused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio114195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, build one by expanding the resources
				// instead.
				Audio114195.this.expandPlaylist();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio114195.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					nowPlayingPlaylist = (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				}
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentPlaylistMode = getPlaylistMode();
				Playlist updatedPlaylist = Audio114195_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;

					// Apply the current repeat and shuffle modes to the new playlist.
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentPlaylistMode;

					syncPlaylistWithService(playlist);

					refreshAdapter();

					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					if (nowPlayingPlaylist) {
						// The audio service was playing the old version of the playlist, so update it.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Expansion has ended, so the indicator is collapsed even when no playlist came
				// back.
				stopRefreshing();
			}
			else if (!"com.dalvitix.dev3.englishaudiobible.Audio114195.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.dalvitix.dev3.englishaudiobible.Audio114195.PlaylistManager.broadcast.ERROR".equals(action)) {

				// Saved broadcasts need no action, so only the error action reaches this branch.
				String errorText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (errorText != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only an expansion error collapses the indicator;
					// other errors leave it as it is.
					PlaylistStatus error = PlaylistStatus.valueOf(errorText);
					if (error == PlaylistStatus.ERROR_EXPANDING) {
						stopRefreshing();
					}
				}
			}
		}

	}

	/**
	 * Mirrors the audio service's broadcasts into the controls, but only while the service plays
	 * this activity's playlist. Playback started from another screen therefore does not change
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlayingThisActivity = isPlayingPlaylist();
			if (!isPlayingThisActivity) {
				// Only respond when the audio service playlist matches the activity playlist.
				return;
			}
			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant, because valueOf throws for a
				// null or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing resets the position to 0:00 and shows the pause button, so the
					// controls react before audio actually starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						resetBlinkTimer();
						if (seekBar != null) { seekBar.setProgress(0); }
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						resetBlinkTimer();
						break;
					// Paused starts blinking the current time until another state resets it.
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Stopped resets the position and buttons and clears any title other than the
					// no-track text. The seek bar is looked up again because onStop drops the
					// cached reference.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) { seekBar.setProgress(0); }
						setCurrentTime("0:00");
						updatePlayButtons(false);
						resetBlinkTimer();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					default:
						// Ignore.
				}
				// Every row is redrawn so the list reflects the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are ignored while no seek bar is cached, until updatePlaybackUi
				// looks it up again.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				// A null or empty text shows the no-track string.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				}
				else {
					// Keep a message that is already shown while playback is stopped.
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// While playback is stopped and some other text is shown, the incoming
						// text is replaced by an empty title.
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				// Error text becomes the title, and through statusText it then counts as a status
				// message in the stopped-state checks above.
				String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				if (status != null) {
					setTrackTitle(status);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the cached files and the playback state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startPlaylistCacheTask before execute. doInBackground reads this activity's
		 * playlist and both services from the worker thread.
		 */
		Audio114195 activity;

		/**
		 * Runs on the main thread. Only an uncancelled scan that reports a change redraws the
		 * list.
		 */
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

		/**
		 * For each track that has a cache entry, a cached entry whose file is gone, or any cached
		 * entry while caching is off, is marked not cached. A DOWNLOADED entry becomes cached if
		 * its file exists and is reset to NONE otherwise. With the audio service bound, queued
		 * entries start downloading when auto download is on, and the current track's entry
		 * follows playback.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Playback states apply only when the service plays this same playlist.
					// Otherwise the current item is AudioItem.empty(), and isCurrent counts only
					// together with playingPlaylist below.
					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// isCancelled is checked on every step, so a replaced or stopped scan ends
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Any change to the cached flag or the state sets changed, which
								// makes onPostExecute redraw the list.
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setInCache(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setInCache(uri, true);
									}
									else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Only queued entries are auto downloaded, and only for
								// downloadable items that are not live streams.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playingPlaylist || !isCurrent)) {
									// An entry left in PLAYING or STREAMING for any track that is
									// not the current track of this playlist is set to STOPPED.
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// This runs whether or not the track has a cache entry. setState is
							// called with the track's uri either way.
							if (playingPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										// A current track that is neither playing nor paused is
										// skipped, so changed is left as it is.
										continue;
									}
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else {
					// Without the audio service, only the file checks run, and changed is set for
					// each entry whose flags were rewritten.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setInCache(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setInCache(uri, true);
									}
									else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}
	}

	//
	// Playlist handling
	//

	private Playlist playlist;
	private int lastRotation = -1;
	private int autoPlayIndex = -1;
	private boolean autoPlayPending;
	private boolean retainedInstance;

	/**
	 * Gives the manager a playlist built with this path, these modes and this id but with no
	 * tracks added, then starts expansion from the track resource arrays passed in the extras. The
	 * result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		// Ask the playlist manager to expand the playlist and save it afterwards.
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114195.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio114195_PlaylistManager.class);

		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Audio114195/playlist_254216_214224_114195";
		pe.loadMode = Playlist.LoadMode.AUTOMATIC;
		pe.shuffleMode = this.getPlaylistMode();
		pe.repeatMode = this.getRepeatMode();
		pe.id = this.getClass().getName();
		Audio114195_PlaylistManager.setCurrentPlaylist(pe.build());

		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio114195_track_files);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio114195_track_titles);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio114195_track_descriptions);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio114195_track_types);
		// The same file name as loadPlaylist and savePlaylist, so the playlist saved after
		// expanding is the one the next load reads.
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114195_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// Starts the refresh indicator, or defers it to onCreateOptionsMenu if the menu is not
		// built yet.
		this.setRefreshing();
	}

	/**
	 * Shows the current playlist, creating the adapter on first use. It then starts a cache scan,
	 * scrolls to the saved row, and runs any pending auto play once the service is bound.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) { return; }

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
				this, this, this.playlist, R.layout.audio_list_row_audio114195));
		}
		else {
			PlaylistAdapter plAda = (PlaylistAdapter) recyclerView.getAdapter();
			if (plAda != null) {
				plAda.setPlaylist(this.playlist);
			}
		}
		startPlaylistCacheTask();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is written by savePlaylistState; when nothing was saved yet, the list
			// scrolls to row 0.
			int firstIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(firstIndex);
			}
		}

		if (playlist != null) {
			if (audioService != null) {
				// Auto play starts a track only when the service is stopped, or is paused on
				// another playlist, so playback of this playlist is not interrupted. For example,
				// autoPlayIndex 3 with a stopped service plays track 3, while a service playing
				// anything leaves it untouched.
				if (this.autoPlayIndex >= 0) {
					// Play the track requested by the intent.
					boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() ||
						audioService.isPaused() && !playlistMatch) {
						playTrack(this.autoPlayIndex);
					}
					// The request is cleared either way, so it is acted on at most once.
					this.autoPlayIndex = -1;
					this.autoPlayPending = false;
				}
				else if (this.autoPlayPending) {
					// Play the first track.
					boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() ||
						audioService.isPaused() && !playlistMatch) {
						playTrack(0);
					}
					this.autoPlayPending = false;
				}
			}
		}
	}

	@Override
	public final void onTrackClicked(int index) {
		// Negative indexes are ignored. Otherwise the track plays at once and a play event is sent
		// to Analytics.
		if (index < 0) { return; }

		playTrack(index);

		getEventPrefix();
		this.getString(R.string.Audio114195_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio114195");
	}

	/**
	 * Track selection handling.
	 *
	 * @param index zero-based playlist track index
	 */
	private void playTrack(int index) {
		// The index is stored in the playlist before the playlist goes to the service, and the
		// same index is sent in the intent extra.
		if (playlist != null) { playlist.setCurrentIndex(index); }

		// The adapter lookup checks that the index names a track. Nothing happens when it does
		// not, or when the service is not bound.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = (adapter != null) ? adapter.getItem(index) : null;
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(this.playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null,
					Audio114195.this, audioService.getClass());
				audioServiceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
				startService(audioServiceIntent);

				// Dropping the cached title view makes updatePlaybackUi fetch the title from the
				// service again.
				this.trackTitleView = null;
				// If the binding was lost, bind again, and onServiceConnected updates the controls
				// when it arrives.
				if (!Audio114195.this.serviceBound) {
					this.serviceBinding = true;
					this.bindService(audioServiceIntent, Audio114195.this.serviceConnection,
						Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * The gate used by the receivers and the controls: it is true only when the service is bound
	 * and its playlist matches this one by isSameAs.
	 */
	private boolean isPlayingPlaylist() {
		if (audioService != null) {
			if (playlist != null) {
				return playlist.isSameAs(audioService.getPlaylist());
			}
		}
		return false;
	}

	/**
	 * A preferences file opened by name, shared by the two mode settings. getPreferences, used for
	 * the list position, is instead private to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to the shown playlist, updates the icon, and saves the
	 * mode's name under REPEAT_MODE, which getRepeatMode reads first.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
		if (audioService != null) { audioService.setRepeatMode(newMode); }
		if (playlist != null) { playlist.repeatMode = newMode; }
		updateRepeatIcon(newMode);
		// Persist the new repeat mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				// commit writes synchronously on the calling thread, here the main thread.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) { showToast(toastMessage); }
	}

	/**
	 * Sets the shuffle mode on both the shown playlist and the service's playlist, updates the
	 * icon, saves the name under PLAYLIST_MODE, and shows the toast if one is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) { playlist.shuffle(); }
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's copy is shuffled only when its order now differs from the shown
				// playlist. When both fields refer to one object, the first shuffle already covers
				// it.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(newMode);
		// Persist the new play order mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) { showToast(toastMessage); }
	}

	/**
	 * Returns the current repeat mode from the preferences, falling back on the playlist, then the audio service.
	 *
	 * @return current repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode currentMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// When preferences are available, the stored name decides, with OFF when none is
			// stored; the fallbacks below only apply while currentMode is still null. valueOf
			// throws for a stored name that is not a RepeatMode constant.
			currentMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (currentMode == null) {
			if (playlist != null) { currentMode = playlist.repeatMode; }
			else if (audioService != null) { currentMode = audioService.getRepeatMode(); }
			else { currentMode = Playlist.RepeatMode.OFF; }
		}

		return currentMode;
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode currentMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The same pattern as getRepeatMode, with SEQUENTIAL as the default and the fallback.
			currentMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (currentMode == null) {
			if (playlist != null) { currentMode = playlist.shuffleMode; }
			else if (audioService != null) { currentMode = audioService.getShuffleMode(); }
			else { currentMode = Playlist.ShuffleMode.SEQUENTIAL; }
		}

		return currentMode;
	}

	/**
	 * Saves the list position and, when there is a playlist, its playback state and current track,
	 * in this activity's private preferences.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, so row 0 is stored instead.
			if (firstVisibleIndex == RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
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
	 * Hands the new playlist to the audio service, keeping the current track selected if it is the same playlist.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// At the call sites this.playlist is already the new playlist. When the service's
				// playlist does not match it, the service's current track is carried over only if
				// the two are the same playlist by isSameAs; for an unrelated playlist the method
				// returns and leaves the service alone.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is kept if it still points at the item being played.
					// Otherwise the new playlist is searched for that item, first with indexOf and
					// then by uri. For example, index 2 with the playing item now at position 5
					// gives 5.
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
					// An index of -1 or one outside the list leaves the new playlist's current
					// track unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the new playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			// This is also reached when the service has no playlist, so such a service receives
			// the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * True only for a non-empty file name whose path, as resolved by the cache service, exists on
	 * disk. It is false while the cache service is unbound.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getPath(fileName)).exists();
	}

	//
	// Menu methods
	//

	protected MenuItem refreshMenuItem;
	/**
	 * Set when the refresh indicator was requested before the menu existed; onCreateOptionsMenu
	 * starts the indicator then.
	 */
	protected boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the menu. onCreate sets it only for an expandable
	 * playlist.
	 */
	protected boolean needRefresh;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.showShareMenu) {
			// Show the share menu item.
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

		// The item is kept so setRefreshing and stopRefreshing can expand and collapse its action
		// view later. When the item is removed the field is null, and both methods then only
		// update the flag.
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.setRefreshing();
			}
		}
		else {
			// Remove the refresh menu item.
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Each time the menu opens, the submenu entries that match the stored shuffle and repeat modes
	 * are checked, so changes made with the indicator buttons show up.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem playlistModeMenuItem;
		Menu playlistModeMenu;

		playlistModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (playlistModeMenuItem != null) {
			playlistModeMenu = playlistModeMenuItem.getSubMenu();
			if (playlistModeMenu != null) {
				Playlist.ShuffleMode playlistMode = this.getPlaylistMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				MenuItem subItem = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ?
					playlistModeMenu.findItem(R.id.shuffle_mode_off) :
					playlistModeMenu.findItem(R.id.shuffle_mode_on);
				if (subItem != null) { subItem.setChecked(true); }
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			Menu repeatModeMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeMenu != null) {
				int subItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						subItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subItemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						subItemId = R.id.repeat_mode_off;
				}
				MenuItem subItem = repeatModeMenu.findItem(subItemId);
				if (subItem != null) { subItem.setChecked(true); }
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean optionHandled = true;
		switch (item.getItemId()) {
			// Only shows the no-current-track message; the list does not move.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
				String listeningToText = "";
				// The service's now-playing text comes first, with the uri added for remote items.
				// Without a track in the service, the playlist's current item is described
				// instead. If the text is still empty, a label for selectedIndex is used.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
						listeningToText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.isRemote()) {
						if (listeningToText.length() > 0) { listeningToText = listeningToText + " "; }
						listeningToText = listeningToText + ai.uri;
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						listeningToText = buildListeningText(playlist.getCurrentItem());
					}
				}

				if (listeningToText.length() == 0) {
					String selectedTitle = TrackLabels.getLabel(this, this.selectedIndex);
					listeningToText = getString(R.string.listening_to, selectedTitle);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
				startActivity(shareIntent);
				break;
			case R.id.shuffle_mode_off:
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// optionHandled is false, so after the mode is set the superclass also receives
				// the click.
				optionHandled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				optionHandled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat changes need a playlist; without one, the item goes to the superclass.
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					optionHandled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					optionHandled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					optionHandled = false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.refresh:
				// Save the current list position, then have the playlist manager rebuild the playlist.
				this.savePlaylistState();

				// Expansion also starts the refresh indicator, and PlaylistManagerReceiver
				// collapses it when the result arrives.
				this.expandPlaylist();

				getEventPrefix();
				this.getString(R.string.Audio114195_activity_title);

				Analytics.trackEvent("Audio",
					"Refresh", "Audio114195");
				Analytics.trackEvent("Audio", "Refresh", null);
				break;
			default:
				optionHandled = false;
		}

		return (optionHandled) ? true :
			super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a track's context menu. The item id carries the track index and the group id selects
	 * the action in onContextItemSelected: 6 for info, 1 for ringtone, 2 for notification, 3 for
	 * alarm and 4 for share. Groups 11 to 19 cover cache and playback actions, and
	 * addCacheMenuItems receives the item, both services and whether this row is the current
	 * track.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = this.playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also requires a phone radio, as reported by hasTelephony.
		if (this.showRingtoneOption && hasTelephony()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (this.showNotificationOption) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (this.showAlarmOption) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		PlaylistAdapter.addCacheMenuItems(menu, index, item, audioCacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(index));

		if (this.showShareOption) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// An item id of -1 goes straight to the superclass.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();

		switch (groupId) {
			// Setting a system sound first needs the write-settings grant and then storage
			// permission. Without the grant, the settings screen opens and onActivityResult
			// continues the chain.
			case 1: // Ringtone
				if (this.showRingtoneOption) {
					if (this.canWriteSettings()) {
						this.checkStoragePermission(REQUEST_READ_EXTERNAL_STORAGE, index);
					}
					else {
						this.checkWriteSettingsPermission(REQUEST_READ_EXTERNAL_STORAGE, index);
					}
				}
				break;

			case 2: // Notification sound
				if (this.showNotificationOption) {
					if (this.canWriteSettings()) {
						// Request code plus one selects the notification sound in the permission
						// handlers.
						this.checkStoragePermission(REQUEST_READ_EXTERNAL_STORAGE + 1, index);
					}
					else {
						this.checkWriteSettingsPermission(REQUEST_READ_EXTERNAL_STORAGE + 1, index);
					}
				}
				break;

			case 3: // Alarm sound
				if (this.showAlarmOption) {
					if (this.canWriteSettings()) {
						this.checkStoragePermission(REQUEST_READ_EXTERNAL_STORAGE + 2, index);
					}
					else {
						this.checkWriteSettingsPermission(REQUEST_READ_EXTERNAL_STORAGE + 2, index);
					}
				}
				break;

			case 4: // Share
				if (this.showShareOption) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem ai = this.playlist.getItem(index);
						if (ai != null) {
							String listeningToText = this.buildListeningText(ai);
							if (listeningToText.length() == 0) {
								String selectedTitle = TrackLabels.getLabel(this, this.selectedIndex);
								listeningToText = getString(R.string.listening_to, selectedTitle);
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;

			// Stores the item and shows the progress dialog; onPrepareDialog then starts the
			// actual lookup.
			case 6: { // Track info
				if (this.playlist != null) {
					AudioItem ai = this.playlist.getItem(index);
					if (ai != null) {
						ai.type.isLiveStream();
						this.pendingItem = ai;
						this.showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			case 11: { // Download, then play
				if (this.playlist != null) {
					AudioItem ai = this.playlist.getItem(index);
					if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
						// Each PendingIntent gets its own request code. Without FLAG_UPDATE_CURRENT, an Intent
						// that differs only in extras would otherwise return the existing
						// PendingIntent along with its old extras, such as another track's index.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String title = ai.title;
						Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null,
							this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
							Audio114195_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
						}

						// The playlist load request goes inside the play request as a second
						// PendingIntent, with its own request code.
						Intent loadIntent = Audio114195_PlaylistManager.createLoadIntent(this, "Audio114195_playlist.json");
						// From API 31 on, a PendingIntent must say whether it is mutable; these are not.
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

						// The play request is wrapped as an immutable PendingIntent that is handed
						// to the cache service together with the download.
						PendingIntent pendingIntent = PendingIntent.getService(this,
							requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (pendingIntent != null) {
							// With the cache service bound, the download starts directly;
							// otherwise the same request is sent as a DOWNLOAD intent.
							if (this.audioCacheService != null) {
								this.audioCacheService.startDownload(ai.uri, false, true, pendingIntent);
							}
							else {
								// Have the cache service download the track and start playback when done.
								Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", ai.uri);
								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}

							getEventPrefix();
							this.getString(R.string.Audio114195_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio114195");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// A plain download without playback. Live streams and items that are not downloadable
			// are skipped.
			case 12: { // Download
				if (this.playlist != null) {
					AudioItem ai = this.playlist.getItem(index);
					if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(ai.uri, false);
						}
						else {
							Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
								ai.uri);
							cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}

			case 13: { // Cancel download
				// Cancelling needs the bound cache service; unlike download and delete, there is
				// no intent fallback.
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem ai = this.playlist.getItem(index);
					if (ai != null) {
						this.audioCacheService.cancelDownload(ai.uri);
					}
				}
				break;
			}

			// Both groups play the track, as tapping its row does.
			case 14:
			case 15:
				this.playTrack(index);

				getEventPrefix();
				this.getString(R.string.Audio114195_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio114195");
				break;

			// Pause and stop act only when the service plays this playlist and the index is its
			// current track, so choosing them on another row does nothing.
			case 16: { // Pause
				boolean showingTrack1 = (this.audioService != null && this.playlist != null) &&
					this.playlist.isSameAs(audioService.getPlaylist()) &&
					this.playlist.isCurrentIndex(index);
				if (showingTrack1) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					Intent intent = new Intent(this.audioService.getPauseAction(), null,
						Audio114195.this, this.audioService.getClass());
					startService(intent);
				}
				break;
			}

			case 17: { // Stop
				boolean showingTrack2 = (this.audioService != null && this.playlist != null) &&
					this.playlist.isSameAs(audioService.getPlaylist()) &&
					this.playlist.isCurrentIndex(index);
				if (showingTrack2) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					Intent intent = new Intent(this.audioService.getStopAction(), null,
						Audio114195.this, this.audioService.getClass());
					startService(intent);
				}
				break;
			}

			// Restart seeks the current track back to 0 and also clears its saved cache progress.
			// For any other track, it only resets the cache service's progress to 0. The list is
			// redrawn only when something was reset.
			case 18: { // Restart
				boolean showingTrack3 = (this.audioService != null && this.playlist != null);
				if (showingTrack3) {
					showingTrack3 = this.playlist.isSameAs(audioService.getPlaylist()) &&
						this.playlist.isCurrentIndex(index);
					if (showingTrack3) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (audioCacheService != null) {
							// Set the start time to zero seconds.
							this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
						}
					}
					else if (audioCacheService != null) {
						// Set the start time to zero seconds.
						this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
						// Marks that a reset happened, so the list below is redrawn.
						showingTrack3 = true;
					}

					if (showingTrack3) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) { adapter.notifyDataSetChanged(); }
					}
				}
				break;
			}

			// Deletes the downloaded copy, directly through the bound service or by a DELETE
			// intent to the cache service.
			case 19: { // Delete the downloaded copy
				if (this.playlist != null) {
					AudioItem ai = this.playlist.getItem(index);
					if (ai != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(ai.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
								ai.uri);
							startService(cacheIntent);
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

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * The last step of the set-as-media chain. requestType is 1, 2 or 3 for ringtone, notification
	 * or alarm, and it is stored with the track. With WRITE_EXTERNAL_STORAGE already granted the
	 * task runs at once; otherwise the system request is made, after a rationale dialog when
	 * Android says one should be shown.
	 */
	private void checkStoragePermission(int requestType, int trackIndex) {
		this.pendingPermissionRequest = requestType;
		this.pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking again.
				String messageText = this.getString(R.string.file_save_permission_request);
				this.showPermissionDialog(messageText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface pdi, int clickType) {
						switch (clickType) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored request code, which every cancel path resets to
								// -1.
								ActivityCompat.requestPermissions(Audio114195.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel this task.
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
						}
					}}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel this task.
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}});
			}
			else {
				// Request the permission
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestType);
			}

		}
		else {
			// Permission already granted, so do the task.
			switch (requestType) {
				case REQUEST_READ_EXTERNAL_STORAGE:
					this.setAsMedia(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_READ_EXTERNAL_STORAGE + 1:
					this.setAsMedia(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_READ_EXTERNAL_STORAGE + 2:
					this.setAsMedia(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The pending task is cleared, so a later result cannot run it a second time.
			this.pendingPermissionRequest = -1;
			this.pendingPermissionTrack = -1;
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the button constant. Back or
	 * a touch outside the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String messageText, DialogInterface.OnClickListener onButtonClick,
									  DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
			.setMessage(messageText)
			.setPositiveButton(android.R.string.ok, onButtonClick)
			.setNegativeButton(android.R.string.cancel, onButtonClick)
			.setOnCancelListener(onCancelListener);
		AlertDialog ad = alertDialogBuilder.create();
		ad.show();
	}

	/**
	 * Maps the request code back to a media type. An empty result array means the request was
	 * interrupted, and nothing is set. The track comes from pendingPermissionTrack because the
	 * result does not carry it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_READ_EXTERNAL_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsMedia(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_READ_EXTERNAL_STORAGE + 1: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsMedia(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_READ_EXTERNAL_STORAGE + 2: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsMedia(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Cleared after every result, including codes passed on to the superclass.
		this.pendingPermissionRequest = -1;
		this.pendingPermissionTrack = -1;
	}

	/**
	 * Explains the request, then opens the system screen for this app's modify-system-settings
	 * grant. The request type and track are stored first because the screen returns no data, and
	 * onActivityResult continues with the storage check.
	 */
	private void checkWriteSettingsPermission(int requestType, int trackIndex) {
		this.pendingPermissionRequest = requestType;
		this.pendingPermissionTrack = trackIndex;
		String messageText = this.getString(R.string.write_settings_permission_request);
		this.showPermissionDialog(messageText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface pdi, int clickType) {
				switch (clickType) {
					case DialogInterface.BUTTON_POSITIVE:
						// Let the user grant permission to modify the system settings.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: uri limits the settings screen to this app.
						intent.setData(Uri.parse("package:" + getPackageName()));
						Audio114195.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// Cancel this task.
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
				}
			}}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancel this task.
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}});
	}

	/**
	 * Before Android 6.0 (API 23) this grant does not exist, so true is returned.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
			Settings.System.canWrite(this) : true;
	}

	/**
	 * The track info task in flight. onDestroy and the progress dialog's cancel listener cancel
	 * it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Saved and restored with the instance state, and compared with a track's uri by isNewStatus.
	 * volatile makes a write from another thread visible to the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Fills in the track info for the item and shows the track info dialog.
	 */
	void showTrackInfo(final AudioItem ai, final ShoutcastMetadata metadata) {
		// The dialog work is posted through handler, which was created on the main thread with the
		// activity, so the caller need not run on the main thread.
		this.pendingTask = null;
		this.pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio114195.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					Audio114195.this.fillTrackInfo(ai, metadata);
					Audio114195.this.trackInfoScrollY = 0;

					Audio114195.this.showingTrackInfo = true;
					Audio114195.this.showDialog(DIALOG_TRACK_INFO);

					// The analytics label depends on whether the item's uri differs from
					// lastBadHtml.
					boolean isNew = Audio114195.this.isNewStatus(ai.uri);
					if (isNew) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					}
					else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}});
		}
	}

	/**
	 * Sets the title and description from the item, and for stream metadata builds a status block.
	 * Artist, album and year are cleared here; the tag callback in onPrepareDialog fills them
	 * afterwards when it has them.
	 */
	private void fillTrackInfo(AudioItem ai, ShoutcastMetadata metadata) {
		// ShoutcastMetadata.empty() is compared by reference and yields a title-only record with no
		// stream text.
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String eol = System.getProperty("line.separator");
			// A known song title goes under the item title after a blank line.
			if (metadata.getSongTitle().length() > 0) {
				this.trackInfoTitle = ai.title + eol + eol +
					metadata.getSongTitle();
			}
			else {
				this.trackInfoTitle = ai.title;
			}
			// Five lines: online or offline by a non-zero status, current and unique listeners,
			// peak listeners, maximum listeners, and bitrate.
			this.trackInfoShoutcast = this.getString(metadata.status != 0 ?
				R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
				this.getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + eol +
				this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + eol +
				this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + eol +
				this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		}
		else {
			this.trackInfoTitle = ai.title;
			this.trackInfoShoutcast = "";
		}
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = ai.description;
	}

	/**
	 * False for a null uri or one equal to lastBadHtml. A stream whose uri matches it skips the
	 * metadata query in onPrepareDialog.
	 */
	private boolean isNewStatus(String byteString) {
		return byteString != null && !byteString.equals(this.lastBadHtml);
	}

	/**
	 * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;

	/**
	 * Managed dialogs are created once and reused. onPrepareDialog runs before every show, so the
	 * content and the lookup are handled there.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				dlg = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the lookup and removes the dialog
						// only when a task is running.
						if (Audio114195.this.pendingTask != null) {
							Audio114195.this.pendingTask.cancel(true);
							Audio114195.this.pendingTask = null;
							Audio114195.this.pendingItem = null;
							Audio114195.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}});
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder alertDialogBuilder2 =
					new AlertDialog.Builder(
						this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag keeps onSaveInstanceState from saving the
								// dialog as open.
								Audio114195.this.showingTrackInfo = false;
							} })
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Audio114195.this.showingTrackInfo = false;
							} });

				// create alert dialog
				dlg = alertDialogBuilder2.create();
				break;
			default:
				dlg = super.onCreateDialog(id);
		}

		return dlg;
	}

	/**
	 * Showing the progress dialog starts the lookup for pendingItem: stream metadata for live
	 * streams, tags from the asset file for bundled tracks, and a remote read for other tracks.
	 * Each successful path ends by showing DIALOG_TRACK_INFO, whose preparation below shows only
	 * the fields that have text.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);

		View ll, vo;
		TextView tv;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				if (this.pendingItem != null) {
					final AudioItem ai = this.pendingItem;
					if (ai.type.isLiveStream()) {
						// A stream whose uri equals lastBadHtml skips the query and shows its
						// title alone.
						boolean isNew = isNewStatus(ai.uri);
						if (isNew) {
							// Query the stream's metadata.
							this.pendingItem = ai;
							TrackInfoLoader.ResultListener streamCb = new Audio114195TrackDownloadListener(this, ai);

							MetadataFetchTask streamTask = new MetadataFetchTask(streamCb);
							this.pendingTask = streamTask;
							streamTask.execute(new String[]{ai.uri});
						}
						else {
							this.showTrackInfo(ai, ShoutcastMetadata.empty());
						}
						return;
					}

					this.pendingItem = ai;
					// Shared by the asset and remote tasks. A non-empty tag title replaces the
					// item title, and album, artist and year are copied as given, even when empty
					// or null.
					MetadataCallback taskCb = new MetadataCallback() {
						@Override
						public void onMetadata(final TrackMetadata tags) {
							Audio114195.this.pendingTask = null;
							Audio114195.this.pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Audio114195.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
										Audio114195.this.fillTrackInfo(ai, ShoutcastMetadata.empty());
										if (tags != null) {
											if (tags.title != null && tags.title.length() > 0) {
												Audio114195.this.trackInfoTitle = tags.title;
											}
											Audio114195.this.trackInfoAlbum = tags.album;
											Audio114195.this.trackInfoArtist = tags.artist;
											Audio114195.this.trackInfoYear = tags.year;
										}
										Audio114195.this.trackInfoScrollY = 0;
										Audio114195.this.showingTrackInfo = true;
										Audio114195.this.showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};

					// Bundled tracks are read from the app's assets through a file descriptor.
					if (ai.isAsset()) {
						AssetInfoTask localTask = new AssetInfoTask(taskCb);
						this.pendingTask = localTask;
						try {
							// Open the track from the playlist's asset folder.
							String trackFile = ai.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// For example, folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
							// null or empty folder opens the uri as it is.
							String infoFileName = (folder != null && !"".equals(folder)) ?
								folder + "/" + trackFile : trackFile;
							// openFd throws IOException when the asset cannot be opened, and the
							// catch then clears the task and posts the error runnable.
							localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(infoFileName)});
						} catch (IOException e) {
							e.printStackTrace();
							this.pendingTask = null;
							this.pendingItem = null;
							if (handler != null) {
								handler.post(new Audio114195TrackInfoErrorTask(this, ai));
							}
						}
						return;
					}

					RemoteInfoTask remoteTask = new RemoteInfoTask(taskCb);
					this.pendingTask = remoteTask;
					remoteTask.execute(new String[]{ai.uri});
				}
				else {
					// Without a pending item, a failure runnable is posted and an error event is
					// sent.
					if (handler != null) {
						handler.post(new Audio114195TrackInfoFailedTask(this));
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;

			case DIALOG_TRACK_INFO:
				// Show only the fields that have text, then show the dialog.
				if (!this.showingTrackInfo) { break; }
				// Nothing is filled when the dialog is not marked as showing or its view was not
				// inflated.
				if (this.trackInfoView == null) { break; }

				tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						tv.setText(this.trackInfoTitle);
					}
					else {
						// An empty title shows a placeholder string instead of hiding the row.
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each optional field has a heading, a divider and a text view, and all three are
				// shown or hidden together.
				ll = this.trackInfoView.findViewById(R.id.artist_heading);
				vo = this.trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (ll != null) { ll.setVisibility(View.VISIBLE); }
					if (vo != null) { vo.setVisibility(View.VISIBLE); }
					if (tv != null) {
						tv.setText(this.trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (ll != null) { ll.setVisibility(View.GONE); }
					if (vo != null) { vo.setVisibility(View.GONE); }
					if (tv != null) { tv.setVisibility(View.GONE); }
				}

				ll = this.trackInfoView.findViewById(R.id.album_heading);
				vo = this.trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (ll != null) { ll.setVisibility(View.VISIBLE); }
					if (vo != null) { vo.setVisibility(View.VISIBLE); }
					if (tv != null) {
						tv.setText(this.trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (ll != null) { ll.setVisibility(View.GONE); }
					if (vo != null) { vo.setVisibility(View.GONE); }
					if (tv != null) { tv.setVisibility(View.GONE); }
				}

				ll = this.trackInfoView.findViewById(R.id.year_heading);
				vo = this.trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (ll != null) { ll.setVisibility(View.VISIBLE); }
					if (vo != null) { vo.setVisibility(View.VISIBLE); }
					if (tv != null) {
						tv.setText(this.trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (ll != null) { ll.setVisibility(View.GONE); }
					if (vo != null) { vo.setVisibility(View.GONE); }
					if (tv != null) { tv.setVisibility(View.GONE); }
				}

				ll = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				vo = this.trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (ll != null) { ll.setVisibility(View.VISIBLE); }
					if (vo != null) { vo.setVisibility(View.VISIBLE); }
					if (tv != null) {
						tv.setText(this.trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (ll != null) { ll.setVisibility(View.GONE); }
					if (vo != null) { vo.setVisibility(View.GONE); }
					if (tv != null) { tv.setVisibility(View.GONE); }
				}

				ll = this.trackInfoView.findViewById(R.id.description_heading);
				vo = this.trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (ll != null) { ll.setVisibility(View.VISIBLE); }
					if (vo != null) { vo.setVisibility(View.VISIBLE); }
					if (tv != null) {
						tv.setText(this.trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView sc = (ScrollView) Audio114195.this.trackInfoView
							.findViewById(R.id.scrollview);
						if (sc != null) {
							// The scroll is posted so it runs after layout, once the ScrollView
							// knows its content height. It is restored only when a description is
							// shown.
							sc.post(new Runnable() {
								@Override
								public void run() {
									// Restore the saved scroll position.
									sc.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (ll != null) { ll.setVisibility(View.GONE); }
					if (vo != null) { vo.setVisibility(View.GONE); }
					if (tv != null) { tv.setVisibility(View.GONE); }
				}

				break;

			default:
		}
	}

	/**
	 * Handles the return from the system screen for modifying system settings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (this.canWriteSettings()) {
				// Both pending values must still be set, because the dialog's cancel paths clear
				// them.
				if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
					this.checkStoragePermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
				}
			}
			else {
				this.pendingPermissionRequest = -1;
				this.pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True when the device reports a phone type, and also when no TelephonyManager is available.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Refuses when external storage is not mounted, when there is no playlist, for an invalid
	 * index, for live streams, and for a ringtone on a device without telephony. Otherwise it
	 * passes the item, the playlist folder and the RingtoneManager type to SetRingtoneService.
	 */
	private void setAsMedia(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (this.playlist != null) {
				AudioItem ai = (this.playlist.isValidIndex(trackIndex)) ? this.playlist.getItem(trackIndex) : null;
				if (ai != null) {
					if (ai.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							this.getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// Have the service set the track as the selected type.
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", ai);
						ringtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						ringtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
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
			int idResource = R.string.unable_to_set_no_external_storage;
			String mediaType = this.getMediaTypeName(ringtoneType);
			String statusText = this.getString(idResource, mediaType);
			Toast.makeText(this, statusText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getMediaTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return this.getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return this.getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return this.getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	/**
	 * Builds "title (album, artist, year)", leaving out the parts that are absent, adds the uri
	 * for remote items, uses the uri alone when there is no title, and wraps the result in the
	 * listening_to string. For example, title "Track 1" with artist "Narrator" and no album or
	 * year gives "Track 1 (Narrator)".
	 */
	private String buildListeningText(AudioItem ai) {
		String listeningToText = "";
		if (ai != null) {
			String trackTitle = ai.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = ai.album;
				String artist = ai.artist;
				String year = ai.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					String details = trackTitle + " (";
					if (hasAlbum) { // title (album, artist, year)
						details = details + album;
						if (hasArtist) { details = details + ", " + artist; }
						if (hasYear) { details = details + ", " + year; }
					}
					else if (hasArtist) { // title (artist, year)
						details = details + artist;
						if (hasYear) { details = details + ", " + year; }
					}
					else if (hasYear) { // title (year)
						details = details + year;
					}
					trackTitle = details + ")";
				}

				listeningToText = trackTitle;
				if (ai.isRemote()) {
					if (listeningToText.length() > 0) { listeningToText = listeningToText + " "; }
					listeningToText = listeningToText + ai.uri;
				}
			}
			else {
				// If there is no title, use the URI.
				String trackUrl = ai.uri;
				if (trackUrl != null && trackUrl.length() > 0) {
					listeningToText = ai.uri;
				}
			}
		}
		listeningToText = getString(R.string.listening_to, listeningToText);
		return listeningToText;
	}

	//
	// Audio control section:
	//

	private final Handler handler = new Handler();
	/**
	 * Set when the binder connects. onServiceDisconnected keeps this reference, and onDestroy
	 * clears it.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is true from bindService until the connection reports; onStop clears both
	 * flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;

	/**
	 * Takes the service from the binder. If the service plays the same playlist, the activity
	 * adopts the service's copy; if the service has no playlist or an empty one, it receives this
	 * one. Pending auto play runs here when refreshAdapter could not run it earlier.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service object comes from the binder's serviceRef.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service already playing a different, non-empty playlist keeps that playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Show the service's copy of the playlist.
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
				if (autoPlayIndex >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					// Unlike refreshAdapter, this path plays the first track without checking the
					// service state.
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Selects the shared cache file, loads this screen's cache file with loadForMerge, then starts
	 * a cache scan now that the service is available.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadForMerge("Audio114195_cache.dat");
			startPlaylistCacheTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask() {
		if (audioCacheService != null) {
			// With cancel(true) the old scan may be interrupted, and a cancelled AsyncTask skips
			// onPostExecute.
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}


	/**
	 * Routes the control buttons. Play gives this playlist to the service and starts its current
	 * index. Previous and next go to the service when it plays this playlist; otherwise they only
	 * move the playlist's current track. Shuffle toggles its mode, and repeat cycles through OFF,
	 * ONE_TRACK and ALL_TRACKS.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				// Play the currently selected track.
				if (audioService != null) {
					audioService.setPlaylist(this.playlist);
					audioService.startPosition = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					// With no playlist, index 0 is sent; otherwise getCurrentIndex is sent as it
					// is, including -1, which other code treats as no current track.
					int currentIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", currentIndex);
					serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
					this.startService(serviceIntent);

					getEventPrefix();
					this.getString(R.string.Audio114195_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio114195");
				}
			}
			else if (viewId == R.id.pause) {
				// Pause the current track.
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						Audio114195.this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop) {
				// Stop the current track.
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						Audio114195.this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev) {
				// Go to the previous track.
				if (this.isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
						Audio114195.this, audioService.getClass());
					startService(prevIntent);
				}
				else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) { adapter.notifyDataSetChanged(); }
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				// Go to the next track.
				if (this.isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
						Audio114195.this, audioService.getClass());
					startService(nextIntent);
				}
				else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) { adapter.notifyDataSetChanged(); }
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Each press flips between SEQUENTIAL and SHUFFLE and shows a toast naming the new
				// state.
				if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycle through the repeat modes.
				Playlist.RepeatMode oldMode = this.getRepeatMode();
				// For example, pressing with ONE_TRACK stored switches to ALL_TRACKS, and the next
				// press turns repeat OFF.
				switch (oldMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The refresh item's expanded action view serves as the progress indicator.
	 */
	private void setRefreshing() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		}
		else {
			// The menu has not been created yet, so start the progress indication when it is.
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so onCreateOptionsMenu does not restart the
	 * indicator.
	 */
	private void stopRefreshing() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar again on each call. When the service plays this playlist, it syncs the
	 * bar, both times, the title and the buttons with the service; otherwise it shows the stopped
	 * state with the no-track title. A new seek listener is set each time the first branch runs.
	 */
	private void updatePlaybackUi() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null &&
				isPlayingPlaylist()) {
				// Sync up the time and the seek bar.
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is refreshed from the service only when no title view is cached or
					// the current text is the no-track string, so error and status messages stay
					// visible.
					if (this.trackTitleView == null || this.statusText == null ||
						this.statusText.equals(getString(R.string.no_track))) {
						String nowPlaying = audioService.getNowPlayingText();
						setTrackTitle(nowPlaying);
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else { // A position of -1 means the position is currently unknown.
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int length = audioService.getDuration();
					if (length != -1) {
						setTotalTime(TimeFormatter.format(length));
					}
					else { // A length of -1 means the length is currently unknown.
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts the one-second progress loop, which reposts itself while playback
						// continues.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only the user's drags seek. setProgress calls from this code arrive with
						// fromUser false.
						if (fromUser) {
							if (audioService != null) {
								// Change the track time if it is the current track.
								if (Audio114195.this.isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								Audio114195.this.setCurrentTime(TimeFormatter.format(progress));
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
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(Audio114195.this.getString(R.string.no_track));
				resetBlinkTimer();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file with the given age limit. The outcome
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114195.PlaylistManager.action.LOAD", null,
			Audio114195.this, Audio114195_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114195_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		Audio114195.this.startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114195.PlaylistManager.action.SAVE", null,
			Audio114195.this, Audio114195_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114195_playlist.json");
		// The manager saves the playlist it holds, so the current playlist is handed over before
		// the request is sent.
		Audio114195_PlaylistManager.setCurrentPlaylist(Audio114195.this.playlist);
		Audio114195.this.startService(intent);
	}

	private void updatePlayButtons(boolean showPause) {
		// The pause button is shown while this playlist is playing, otherwise the play button.
		showPause = showPause && this.isPlayingPlaylist();
		// Both buttons are looked up lazily and cached, and exactly one of the two is visible
		// afterwards.
		if (this.playButton == null) { this.playButton = (ImageButton) this.findViewById(R.id.play); }
		if (this.playButton != null) {
			if (showPause) { playButton.setVisibility(View.GONE); }
			else { playButton.setVisibility(View.VISIBLE); }
		}

		if (this.pauseButton == null) { this.pauseButton = (ImageButton) this.findViewById(R.id.pause); }
		if (this.pauseButton != null) {
			if (showPause) { pauseButton.setVisibility(View.VISIBLE); }
			else { pauseButton.setVisibility(View.GONE); }
		}
	}

	/**
	 * SHUFFLE tints the current drawable with the active color. SEQUENTIAL and any other mode
	 * reset the drawable and use the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode playbackMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (playbackMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS share the plain drawable
	 * and differ only by tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					// The last setColorFilter call wins, so ALL_TRACKS ends up tinted with
					// themeColor.
					indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * Updates the seek bar and the current time every second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Reads the position from the service and shows it on the seek bar and the current-time
		// text.
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						// -1 is passed to the seek bar as well. ProgressBar clamps progress to its
						// range, so the bar shows 0.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// The loop ends by itself once playback stops, because it reposts only while
					// playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setTotalTime(final String timeText) {
		if (this.timeTotalView == null) {
			this.timeTotalView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.timeTotalView != null) { this.timeTotalView.setText(timeText); }
	}

	private void setCurrentTime(final String timeText) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(timeText);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the saved state and the
	 * stopped-state checks see the latest text.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) { trackTitleView.setText(trackTitle); }
	}

	/**
	 * Stops the blink timer and shows the time indicator.
	 */
	private void resetBlinkTimer() {
		if (this.blinkTimer != null) {
			// Acts only once setCurrentTime has looked up the time view.
			if (this.timeCurrentView != null) {
				this.blinkTimer.stop();
				this.timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}
}
