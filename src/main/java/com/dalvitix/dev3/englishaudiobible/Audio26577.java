/*
 * Lists audio tracks and drives playback through AudioService: play, pause, seek, skip, shuffle
 * and repeat, plus per-track info, sharing, caching and ringtone actions. The playlist is either
 * built straight from string-array resources or, when those are expandable, obtained from
 * Audio26577_PlaylistManager, which loads, expands and saves it and answers through local
 * broadcasts handled by PlaylistManagerReceiver. AudioService and AudioCacheService are bound in
 * onStart and released in onStop, and most player UI waits for serviceConnection to supply the
 * service. AudioServiceReceiver mirrors service broadcasts into the title, seek bar and buttons,
 * and CacheSyncTask reconciles cache entries with the playlist in the background.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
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
 * The activity is passed as all three listener arguments of its PlaylistAdapter. Row clicks
 * therefore reach onTrackClicked, and row context menus reach onCreateTrackContextMenu and
 * onContextItemSelected.
 */
public class Audio26577
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.TrackClickListener,
PlaylistAdapter.TrackMenuListener,
ContextMenuHelper.ContextMenuListener,
ContextMenuHelper.ContextItemCallback
{
	/**
	 * Request code for the system write-settings screen opened by checkWriteSettingsPermission.
	 * onActivityResult recognises the return by this value and then rechecks the permission
	 * itself.
	 */
	private static final int PERM_REQ_WRITE_SETTINGS = 50;
	/**
	 * One file name is used for load, save, expand and the deferred load intent in the
	 * download-and-play action, so every request refers to the same saved playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio26577_playlist.json";
	/**
	 * Maximum age passed with a load request: 86,400,000 ms is 24 hours. onCreate sends 0 instead
	 * when it is rebuilding a screen that showed or was fetching track info. onRestart sends this
	 * value after a save.
	 */
	private static final long EXPANDED_PLAYLIST_TTL_MILLIS = 86400000L;
	private static boolean autoPlayEnabled = true;
	private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();
	int currentTrackIndex = -1;
	/**
	 * Ringtone request held while a permission is obtained. The type is the context-menu group (1
	 * ringtone, 2 notification, 3 alarm) and also serves as the runtime permission request code,
	 * and the track is a playlist position. Both go back to -1 when the flow ends, and
	 * onActivityResult resumes only when neither is -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the transport controls and the player-bar text. applyColors, run at the end of
	 * onCreate, replaces this starting value.
	 */
	private int accentColor = -536870913;
	/**
	 * Tint for shuffle and repeat while their mode is off. applyColors derives it from the toolbar
	 * theme's inactive variant of accentColor.
	 */
	private int controlColor = -536870913;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private int toolbarColor;
	/**
	 * serviceBound becomes true only in onServiceConnected, while bindingRequested is set as soon
	 * as bindService is called. Because of that, onStart does not issue a second bind while the
	 * first connection is pending, and onStop still unbinds it.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false;
	/**
	 * With these starting values, the ringtone, notification and alarm entries are left out of the
	 * track context menu and their selections do nothing. The share entries in both menus are
	 * shown.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareContextEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * needRefreshAction keeps the refresh item in the options menu. playlistExpandable marks a
	 * playlist obtained through the playlist manager, which is what makes onStop save it and
	 * onRestart reload it. Both survive recreation through the saved bundle.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Phase flag for blinkTimer: each tick shows the time view when this is true and hides it when
	 * false, then flips the flag.
	 */
	private boolean blinkVisible = false;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Comparing it
	 * with the no_track string tells updatePlayerUi and the receiver whether a real title is on
	 * screen. It is saved and re-applied on recreation.
	 */
	private String statusText;
	private final Handler uiHandler = new Handler();
	/**
	 * One-shot request to start track 0 once both the service and the playlist are available.
	 * refreshPlaylistAdapter and onServiceConnected clear it after acting.
	 */
	private boolean startPlayback;
	private boolean retainingInstance;
	private int lastRotation = -1;
	/**
	 * At most one cache scan is tracked here. startPlaylistCacheTask cancels it before starting
	 * another, and onStop cancels it before the cache service is unbound.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Position to play on arrival, read from the AutoPlayTrack extra; -1 means none. It is
	 * consumed once, by refreshPlaylistAdapter or onServiceConnected, whichever finds both a
	 * playlist and a service first.
	 */
	private int autoPlayTrack = -1;
	/**
	 * infoTask is the running metadata fetch and pendingInfoItem the item it is for, both set
	 * while progress dialog 3 is up. pendingInfoItem is parceled into the saved state so a
	 * recreated activity can restart the fetch when dialog 3 is prepared again.
	 */
	TrackInfoTask infoTask;
	AudioItem pendingInfoItem;
	/**
	 * A live-stream URL equal to this value skips the network fetch in onPrepareDialog and shows
	 * title-only info instead.
	 */
	volatile String lastInvalidInfoUrl;
	/**
	 * True while the track info dialog (id 2) should be visible. Its OK and cancel handlers clear
	 * it, and it is saved so onPrepareDialog can refill the dialog after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Texts shown by dialog 2; each empty or null value hides its section in onPrepareDialog. They
	 * live in fields and in the saved bundle so the dialog can be refilled after a configuration
	 * change.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState,
	 * reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 whenever new info is
	 * shown.
	 */
	int trackInfoScrollY;
	private TrackInfoLoader trackInfoLoader;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh progress should show before the options menu exists.
	 * onCreateOptionsMenu replays it once refreshMenuItem is known.
	 */
	private boolean startProgressWhenReady;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	/**
	 * Playlist on screen, which playTrack hands to the service. It may be replaced by the
	 * service's own playlist in onServiceConnected, or by the manager's result in
	 * PlaylistManagerReceiver.
	 */
	private Playlist currentPlaylist;

	private static String buildEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected final boolean isRootActivity()
	{
		return false;
	}

	@Override
	protected final boolean isHelperEnabled()
	{
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio26577_activity_title);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final String[] getActivityClasses()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds the controls and list, restores track-info and refresh state, then either builds the
	 * playlist directly or leaves it to the playlist manager. Playback itself waits for the
	 * service binding made in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setActivityTitle(R.string.Audio26577_activity_title);
		// setInflatedId(View.NO_ID) leaves the inflated root with the id given by the
		// music_controls layout instead of overriding it.
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached in fields because setPlayButtonState toggles their visibility
		// repeatedly. Prev, next, shuffle and repeat only need their click listener.
		if (this.playButton == null)
		{
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		this.recycler = (RecyclerView)this.findViewById(R.id.recycler);
		// Tells RecyclerView that adapter changes do not resize the RecyclerView itself; the list
		// is redrawn with notifyDataSetChanged in many places.
		this.recycler.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recycler.setLayoutManager(this.layoutManager);
		boolean isRecreating;
		// A restored activity counts as recreating when the info dialog was showing or an info
		// fetch was pending. That choice later sets the load age limit.
		if (savedInstanceState != null)
		{
			isRecreating = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = isRecreating;
			this.lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingInfoItem != null)
			{
				isRecreating = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Reapplies the last title right away so the bar is not blank until the service
			// reconnects.
			if (this.statusText != null)
			{
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			isRecreating = false;
		}
		Intent intent = this.getIntent();
		if (intent != null)
		{
			// Gives -1 when the extra is absent. Any value of 0 or more triggers one play of that
			// position once a playlist and a service are ready.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.startPlayback = false;
		// When the manager is idle, this activity decides how to obtain the playlist. When the
		// manager is already loading or expanding, the result will arrive as a broadcast, so only
		// the flags and the progress display are set here.
		if (!Audio26577_PlaylistManager.isLoadingOrExpanding(this))
		{
			boolean loaded = Playlist.isExpandable(this, R.array.Audio26577_track_types, R.array.Audio26577_track_files);
			this.playlistExpandable = loaded;
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				// Worked cases: a fresh launch gives 24 hours, so a saved playlist up to a day old
				// is reused. A rotation while the info dialog is open or its fetch is pending
				// gives 0.
				long ttl = (!this.showingTrackInfo && !isRecreating) ? EXPANDED_PLAYLIST_TTL_MILLIS : 0L;
				this.requestPlaylistLoad(ttl);
			}
			else
			{
				// Non-expandable resources: the playlist is built at once from the four parallel
				// string arrays, with the stored shuffle and repeat modes and the class name as
				// id. expandPlaylist uses the same path, modes and id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio26577/playlist_254216_214224_26577";
				Playlist.PlaylistExpander withResources = expander
					.addTracks(this, R.array.Audio26577_track_files, R.array.Audio26577_track_titles,
						R.array.Audio26577_track_descriptions, R.array.Audio26577_track_types);
				withResources.loadMode = Playlist.LoadMode.AUTOMATIC;
				withResources.shuffleMode = this.getShuffleMode();
				withResources.repeatMode = this.getRepeatMode();
				withResources.id = this.getClass().getName();
				this.currentPlaylist = withResources.build();
				this.refreshPlaylistAdapter();
			}
		}
		else
		{
			// Only a first launch recomputes the flags from resources. On recreation the values
			// restored from the bundle are kept.
			if (savedInstanceState == null)
			{
				this.needRefreshAction = Playlist.isExpandable(this,
					R.array.Audio26577_track_types, R.array.Audio26577_track_files);
				this.playlistExpandable = this.needRefreshAction;
			}
			// An expansion in progress shows the refresh progress. It appears now, or once the
			// menu is built if startProgressWhenReady has to hold the request.
			if (Audio26577_PlaylistManager.isExpanding(this))
			{
				this.showRefreshItem();
			}
		}
		// Routes the hardware volume keys to the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)this.getSystemService("window");
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			this.lastRotation = display.getRotation();
		}
		// -1 means no explicit title color, so the accent comes from the toolbar theme's text
		// color.
		this.applyColors(-1);
	}

	/**
	 * A toolbar color of -1 leaves the bar background unchanged. Any other value repaints the
	 * music_controls layout before the control tints are recomputed.
	 */
	@Override
	protected final void applyColors(int defaultToolbarColor, int defaultTitleColor)
	{
		if (defaultToolbarColor != -1)
		{
			this.toolbarColor = defaultToolbarColor;
			LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyColors(defaultTitleColor);
	}

	/**
	 * Sets accentColor from the given color, or from the toolbar theme's text color when -1 is
	 * passed, and sets controlColor to the theme's inactive variant of it. Transport buttons,
	 * title and times get the accent. Shuffle and repeat get the control color, which
	 * updateShuffleIcon and updateRepeatIcon swap for the accent when their mode is on. Without a
	 * toolbar theme the accent stays as it was and controlColor simply copies it.
	 */
	private void applyColors(int defaultTitleColor)
	{
		if (defaultTitleColor == -1)
		{
			int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		}
		else
		{
			this.accentColor = defaultTitleColor;
		}
		this.controlColor = this.accentColor;
		int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			this.controlColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId),
				this.accentColor);
		}
		ImageView playIcon = (ImageView)this.findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)this.findViewById(R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor(this.accentColor);
		}
		TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(this.accentColor);
		}
		ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
		if (prevIcon != null)
		{
			prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
		if (nextIcon != null)
		{
			nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			shuffleIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			repeatIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(this.accentColor);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Binds the playback and cache services and registers the three local receivers. Each of these
	 * has a matching release in onStop, so the pairs must stay balanced.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!this.serviceBound && !this.bindingRequested)
		{
			this.bindingRequested = true;
			// Binding with BIND_AUTO_CREATE creates the service if needed, but binding alone does
			// not deliver this START intent to the service's start command. playTrack and the
			// buttons later use startService for that.
			Intent service = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null,
				this, AudioService.class);
			service.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			this.bindService(service, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, this.cacheConnection, BIND_AUTO_CREATE);
		// onStop unregisters and nulls each receiver, so every start registers a new one. The null
		// check prevents a double registration on a repeated onStart.
		if (this.audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null)
		{
			// Manager broadcasts carry the Audio26577 action prefix, so this filter only matches
			// results for this playlist's manager.
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
		// Runs before the binding completes, so at first it shows the stopped state.
		// onServiceConnected calls it again once the service is in place.
		this.updatePlayerUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only manager-backed playlists are refreshed on return, and the manager's last status
		// decides how. After an expansion the expansion is redone, and after a save the saved file
		// is loaded with the 24-hour age limit. Any other status leaves the list as it is.
		if (this.playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio26577_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				this.requestPlaylistLoad(EXPANDED_PLAYLIST_TTL_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Records the scroll position, playback state and current track each time the activity
		// pauses, so refreshPlaylistAdapter can restore the position later.
		this.savePlaylistState();
		this.retainingInstance = false;
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is handed to the manager for saving unless a save or an expand is already running.
		if (this.playlistExpandable && !Audio26577_PlaylistManager.isSavingOrExpanding(this))
		{
			this.requestPlaylistSave();
		}
		// The scan reads service fields from a background thread, so it is cancelled before either
		// service is unbound below.
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// bindingRequested covers a bind whose connection has not arrived yet; that binding still
		// has to be released.
		if (this.serviceBound || this.bindingRequested)
		{
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindingRequested = false;
		}
		// onStart binds the cache service on every start, so it is unbound here without a check.
		this.unbindService(this.cacheConnection);
		this.cacheBound = false;
		if (this.audioReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Dropping these references forces setTrackTitle and updatePlayerUi to look the views up
		// again on the next start.
		this.titleView = null;
		this.seekBar = null;
		// Collapses the refresh progress and clears any pending request to show it.
		this.hideRefreshItem();
	}

	@Override
	protected void onDestroy()
	{
		// The fetch callbacks act on this activity's dialogs, so the running task is cancelled
		// before the activity goes away.
		if (this.infoTask != null)
		{
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingInfoItem = null;
		this.audioService = null;
		// Stops the blink timer, whose ticks change the visibility of currentTimeView.
		if (this.blinkTimer != null)
		{
			this.blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only a pending fetch is stored. onCreate treats its presence as recreation, and dialog
		// 3's prepare step restarts the fetch.
		if (this.pendingInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
		}
		outState.putString("LastBad7Html", this.lastInvalidInfoUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read only while the dialog is up. Otherwise no offset is written,
		// and onCreate falls back to 0.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays. A playlist shell
	 * with only path, modes and id is published through setCurrentPlaylist before the EXPAND
	 * request is sent. The answer comes back as PLAYLIST_EXPANDED, or as ERROR with
	 * ERROR_EXPANDING, and both hide the refresh progress shown here.
	 */
	private void expandPlaylist()
	{
		Intent service = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.action.EXPAND",
			null, this.getApplicationContext(), Audio26577_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio26577/playlist_254216_214224_26577";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.id = this.getClass().getName();
		Playlist expandedPlaylist = expander.build();
		Audio26577_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
		service.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio26577_track_files);
		service.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio26577_track_titles);
		service.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio26577_track_descriptions);
		service.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio26577_track_types);
		service.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		// Asks the manager to write the expanded playlist to PLAYLIST_FILENAME, so a later LOAD
		// within the age limit finds it instead of getting PLAYLIST_NOT_LOADED.
		service.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(service);
		this.showRefreshItem();
	}

	/**
	 * Attaches the current playlist to the list, restarts the cache scan, restores the scroll
	 * position, then handles any pending auto-play. It is called at startup for resource playlists
	 * and from PlaylistManagerReceiver when a loaded or expanded playlist arrives.
	 */
	private void refreshPlaylistAdapter()
	{
		int index = 0;
		if (this.recycler == null)
		{
			return;
		}
		if (this.recycler.getAdapter() == null)
		{
			PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, this.currentPlaylist,
				R.layout.audio_list_row_audio26577);
			this.recycler.setAdapter(newAdapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)this.recycler.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(this.currentPlaylist);
			}
		}
		this.startPlaylistCacheTask();
		// listIndex is the first fully visible row stored by savePlaylistState; it reads as 0 when
		// nothing was stored.
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int saved = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(saved);
			}
		}
		// Without a playlist or a bound service, the auto-play request stays pending, and
		// onServiceConnected picks it up when the binding completes.
		if (this.currentPlaylist == null || this.audioService == null)
		{
			return;
		}
		// Auto-play starts only when the service is stopped, or is paused on a different playlist;
		// a paused session of this same playlist is left alone. Example: the service is paused on
		// this list and AutoPlayTrack is 3. Nothing plays, yet the request is still cleared to -1.
		if (this.autoPlayTrack >= 0)
		{
			Playlist svcPl = this.audioService.getPlaylist();
			boolean sameList = this.currentPlaylist.isSameAs(svcPl);
			if (this.audioService.isStopped()
				|| (this.audioService.isPaused() && !sameList))
			{
				index = this.autoPlayTrack;
				this.playTrack(index);
			}
			this.autoPlayTrack = -1;
		}
		else
		{
			// Without an auto-play track, startPlayback asks for track 0 under the same
			// stopped-or-paused-elsewhere rule.
			if (!this.startPlayback)
			{
				return;
			}
			Playlist svcPl = this.audioService.getPlaylist();
			boolean sameList = this.currentPlaylist.isSameAs(svcPl);
			if (this.audioService.isStopped()
				|| (this.audioService.isPaused() && !sameList))
			{
				index = 0;
				this.playTrack(index);
			}
		}
		this.startPlayback = false;
	}

	@Override
	public final void onTrackClicked(int position)
	{
		// RecyclerView reports NO_POSITION (-1) for a row that is no longer bound, so negative
		// positions are ignored.
		if (position < 0)
		{
			return;
		}
		this.playTrack(position);
		buildEventName();
		getString(R.string.Audio26577_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio26577");
	}

	/**
	 * Selects the track in the playlist, gives the whole playlist to the service and sends a play
	 * intent with the index. The index is set first, so it changes even when the method then
	 * returns for lack of an adapter item or a service.
	 */
	private void playTrack(int trackIndex)
	{
		if (this.currentPlaylist != null)
		{
			this.currentPlaylist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)this.recycler.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
		{
			audioItem = adapter.getItem(trackIndex);
		}
		if (audioItem == null || this.audioService == null)
		{
			return;
		}
		// A start position of 0 and auto-resume off are set before the play intent, as at the
		// other places in this class that hand the service a playlist to play.
		this.audioService.setPlaylist(this.currentPlaylist);
		this.audioService.startPosition = 0;
		this.audioService.setAutoResume(false);
		Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
		startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
		this.startService(startIntent);
		// Clearing titleView makes updatePlayerUi take the title from the service's now-playing
		// text instead of keeping the old one.
		this.titleView = null;
		// If the service is not bound yet, the same intent is used to bind it, and
		// onServiceConnected then refreshes the player UI.
		if (!this.serviceBound)
		{
			this.bindingRequested = true;
			this.bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			this.updatePlayerUi();
		}
	}

	/**
	 * Shared preference file for the shuffle choice (PLAYLIST_MODE) and the repeat choice
	 * (REPEAT_MODE). Unlike getPreferences, which holds the scroll position, its name is not tied
	 * to this activity class.
	 */
	private SharedPreferences getAudioPrefs()
	{
		String prefsName = "com.dalvitix.dev3.englishaudiobible.AudioActivity";
		return this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the local playlist and the icon, then stores it with
	 * commit before returning, so getRepeatMode reads the new value. A null or empty message shows
	 * no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String nextMessage)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(mode);
		}
		if (this.currentPlaylist != null)
		{
			this.currentPlaylist.repeatMode = mode;
		}
		this.updateRepeatIcon(mode);
		SharedPreferences prefs = this.getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (nextMessage != null && nextMessage.length() > 0)
		{
			this.showToast(nextMessage);
		}
	}

	/**
	 * Sets the shuffle mode on the local playlist, reshuffling it when shuffle is turned on, and
	 * on the service's playlist. The service copy is shuffled only when hasSameOrder says its
	 * order differs from the local one. A list whose order already matches is therefore not
	 * shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String nextMessage)
	{
		if (this.currentPlaylist != null)
		{
			this.currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				this.currentPlaylist.shuffle();
			}
		}
		Playlist svcPl = null;
		if (this.audioService != null)
		{
			svcPl = this.audioService.getPlaylist();
		}
		if (svcPl != null)
		{
			svcPl.shuffleMode = mode;
			boolean same = false;
			if (this.currentPlaylist != null)
			{
				same = svcPl.hasSameOrder(this.currentPlaylist);
			}
			if (mode == Playlist.ShuffleMode.SHUFFLE && !same)
			{
				svcPl.shuffle();
			}
		}
		this.updateShuffleIcon(mode);
		SharedPreferences prefs = this.getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				String key = "PLAYLIST_MODE";
				String value = mode.name();
				editor.putString(key, value);
				editor.commit();
			}
		}
		if (nextMessage != null && nextMessage.length() > 0)
		{
			this.showToast(nextMessage);
		}
	}

	/**
	 * Returns the stored repeat mode, or OFF when nothing is stored. valueOf throws
	 * IllegalArgumentException for a stored name that is not a RepeatMode constant. The playlist,
	 * service and OFF fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = this.getAudioPrefs();
		if (prefs != null)
		{
			String name = prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}
		if (mode == null)
		{
			if (this.currentPlaylist != null)
			{
				mode = this.currentPlaylist.repeatMode;
			}
			else if (this.audioService != null)
			{
				mode = this.audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Mirror of getRepeatMode for the shuffle choice stored as PLAYLIST_MODE, with SEQUENTIAL as
	 * the default and the same fallbacks and valueOf rule.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = this.getAudioPrefs();
		if (prefs != null)
		{
			String prefKey = "PLAYLIST_MODE";
			String name = prefs.getString(prefKey,
				Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		if (mode == null)
		{
			if (this.currentPlaylist != null)
			{
				mode = this.currentPlaylist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				mode = this.audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state name and current
	 * index, in this activity's own preferences; refreshPlaylistAdapter scrolls back to that row.
	 * Nothing is stored without a layout manager.
	 */
	private void savePlaylistState()
	{
		int firstVisible = 0;
		if (this.layoutManager != null)
		{
			firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when no row is fully visible, for example with an empty list,
			// and 0 is stored instead.
			if (firstVisible == RecyclerView.NO_POSITION)
			{
				firstVisible = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (this.currentPlaylist != null)
					{
						String stateName = this.currentPlaylist.playbackState.name();
						editor.putString("playerState", stateName);
						editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Keeps or removes the share and refresh items. refreshMenuItem is remembered only when the
	 * refresh action is kept, and a progress request made earlier is replayed now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareOptionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
			{
				this.showRefreshItem();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu entry that matches the stored modes each time the menu opens. Any shuffle
	 * mode but SEQUENTIAL checks the on entry, and any repeat mode other than ONE_TRACK or
	 * ALL_TRACKS checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null)
		{
			SubMenu subMenu = shuffleModeMenu.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null)
		{
			SubMenu subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu. Repeat entries need a playlist, stop sends the service's stop
	 * action, refresh saves the scroll state and re-expands the playlist, and share sends plain
	 * text through ACTION_SEND. Items left unhandled go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		switch (id)
		{
			case R.id.goto_current_track:
				{
					// Answers with the no_current_track toast whatever is playing.
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
					break;
				}
			case R.id.refresh:
				{
					// The scroll position is saved before the expansion replaces the list, so
					// refreshPlaylistAdapter can scroll back to it.
					this.savePlaylistState();
					this.expandPlaylist();
					buildEventName();
					getString(R.string.Audio26577_activity_title);
					Analytics.trackEvent("Audio", "Refresh", "Audio26577");
					Analytics.trackEvent("Audio", "Refresh", null);
					handled = true;
					break;
				}
			case R.id.repeat_mode_off:
				if (this.currentPlaylist == null)
				{
					break;
				}
				repeatMode = Playlist.RepeatMode.OFF;
				this.setRepeatMode(repeatMode, null);
				handled = true;
				break;
			case R.id.repeat_mode_single:
				if (this.currentPlaylist == null)
				{
					break;
				}
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				this.setRepeatMode(repeatMode, null);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (this.currentPlaylist == null)
				{
					break;
				}
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				this.setRepeatMode(repeatMode, null);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				this.setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				this.setShuffleMode(shuffleMode, null);
				break;
			// Stop needs a bound service, but the item is marked handled either way.
			case R.id.stop:
				if (this.audioService != null)
				{
					String action = this.audioService.getStopAction();
					Intent startIntent = new Intent(action, null,
						this, this.audioService.getClass());
					this.startService(startIntent);
				}
				handled = true;
				break;
			case R.id.share:
				{
					String shareText = "";
					// When the service has a track, the text is built from its now-playing text,
					// and a remote item adds its URI. Example: now-playing text T on a remote item
					// with URI u gives the listening_to text for T, a space, then u.
					if (this.audioService != null
						&& this.audioService.hasTrack())
					{
						String trackTitle = this.audioService.getNowPlayingText();
						if (trackTitle != null && trackTitle.length() > 0)
						{
							String noTrackStr = getString(R.string.no_track);
							// The no_track placeholder is not shared as a title.
							if (!trackTitle.equals(noTrackStr))
							{
								shareText = getString(
									R.string.listening_to, trackTitle);
							}
						}
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							boolean isStream = currentItem.isRemote();
							if (isStream)
							{
								if (shareText.length() > 0)
								{
									shareText = shareText + " ";
								}
								shareText = shareText + currentItem.uri;
							}
						}
					}
					else if (this.currentPlaylist != null)
					{
						// Without a service track, the playlist's current item, when one is
						// selected, is described by buildShareText.
						int currentTrack = this.currentPlaylist.getCurrentIndex();
						if (currentTrack != -1)
						{
							AudioItem trackItem = this.currentPlaylist.getCurrentItem();
							shareText = this.buildShareText(trackItem);
						}
					}
					// Fallback text is a label from TrackLabels for currentTrackIndex, wrapped in
					// listening_to.
					if (shareText.length() == 0)
					{
						String label = TrackLabels.getLabel(this, this.currentTrackIndex);
						shareText = getString(R.string.listening_to, label);
					}
					Intent shareIntent = new Intent("android.intent.action.SEND");
					shareIntent.setType("text/plain");
					String extraKey = "android.intent.extra.TEXT";
					shareIntent.putExtra(extraKey, shareText);
					this.startActivity(shareIntent);
					handled = true;
					break;
				}
			default:
				break;
		}
		boolean result = handled;
		if (!handled)
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * True when the bound service holds a playlist that isSameAs the one on screen; the service's
	 * play state is not consulted. Prev, next, seek and the receivers use it to decide whether to
	 * act through the service or only locally.
	 */
	private boolean isPlaylistPlaying()
	{
		boolean result = false;
		if (this.audioService != null && this.currentPlaylist != null)
		{
			Playlist svcPlaylist = this.audioService.getPlaylist();
			result = this.currentPlaylist.isSameAs(svcPlaylist);
		}
		return result;
	}

	/**
	 * Builds a row's context menu. The group id names the action and the item id carries the row
	 * position, which onContextItemSelected decodes. The groups are 6 track info, 1 ringtone, 2
	 * notification sound, 3 alarm sound and 4 share, plus whatever cache entries
	 * PlaylistAdapter.addCacheMenuItems adds. An invalid position gives an empty menu.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (this.currentPlaylist != null)
		{
			boolean valid = this.currentPlaylist.isValidIndex(position);
			if (valid)
			{
				AudioItem audioItem = this.currentPlaylist.getItem(position);
				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also needs a telephony radio, and hasPhoneService reports
				// true when the TelephonyManager is unavailable.
				if (this.ringtoneEnabled && this.hasPhoneService())
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (this.notificationEnabled)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (this.alarmEnabled)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				// The last argument tells the adapter whether this row is the current track of the
				// playlist the service is on.
				PlaylistAdapter.addCacheMenuItems(menu, position, audioItem, this.audioCacheService, this.audioService, this.isPlaylistPlaying() && this.currentPlaylist.isCurrentIndex(position));
				if (this.shareContextEnabled)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Decodes the menu item: the item id is the row position and the group id is the action. An
	 * item id of -1 is not a row item and goes to the base class, as do unknown groups. Every
	 * handled group returns true, even when its feature flag turned the action off.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId)
		{
			case 1:
				// Ringtone-type actions first need the system write-settings permission and then
				// the storage permission. Without the former, the user is sent to the settings
				// screen and the request resumes from onActivityResult.
				if (this.ringtoneEnabled)
				{
					if (this.canWriteSettings())
					{
						this.checkRingtonePermission(1, trackIndex);
					}
					else
					{
						this.checkWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (this.notificationEnabled)
				{
					if (this.canWriteSettings())
					{
						this.checkRingtonePermission(2, trackIndex);
					}
					else
					{
						this.checkWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (this.alarmEnabled)
				{
					if (this.canWriteSettings())
					{
						this.checkRingtonePermission(3, trackIndex);
					}
					else
					{
						this.checkWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				if (this.shareContextEnabled)
				{
					Intent shareIntent = null;
					if (this.currentPlaylist != null)
					{
						AudioItem audioItem = this.currentPlaylist.getItem(trackIndex);
						if (audioItem != null)
						{
							String shareText = this.buildShareText(audioItem);
							if (shareText.length() == 0)
							{
								shareText = TrackLabels.getLabel(this, this.currentTrackIndex);
								shareText = getString(R.string.listening_to, shareText);
							}
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							String extraKey = "android.intent.extra.TEXT";
							shareIntent.putExtra(extraKey, shareText);
						}
						else
						{
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						this.startActivity(shareIntent);
					}
				}
				break;
			// Track info: the item is stored and progress dialog 3 is shown, and the dialog's
			// prepare step starts the fetch.
			case 6:
				if (this.currentPlaylist != null)
				{
					AudioItem audioItem = this.currentPlaylist.getItem(trackIndex);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						this.pendingInfoItem = audioItem;
						this.showDialog(3);
					}
				}
				break;
			case 11:
				if (this.currentPlaylist != null)
				{
					AudioItem audioItem = this.currentPlaylist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Download and play: a PendingIntent wraps the service's PLAY intent for
						// this row, so the cache service can start playback once the file is
						// ready. Separate request codes from RequestCodes.next() keep the two
						// PendingIntents here distinct. PendingIntents with equal intents and the
						// same request code would otherwise be shared.
						int reqCode = RequestCodes.next();
						Playlist queuePlaylist = this.currentPlaylist;
						String title = audioItem.title;
						Intent playIntent = new Intent(
							"com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null,
							this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
						if (queuePlaylist != null)
						{
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", queuePlaylist.id);
						}
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
							Audio26577_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
						}
						// The nested PendingIntent wraps a manager LOAD of PLAYLIST_FILENAME and
						// travels as an extra inside the play intent.
						Intent playlistIntent = Audio26577_PlaylistManager.createLoadIntent(this,
							PLAYLIST_FILENAME);
						PendingIntent plIntentPending = PendingIntent.getService(this,
							RequestCodes.next(), playlistIntent, PendingIntent.FLAG_IMMUTABLE);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", plIntentPending);
						int flags = PendingIntent.FLAG_IMMUTABLE;
						PendingIntent pendingIntent = PendingIntent.getService(this,
							reqCode, playIntent, flags);
						if (pendingIntent == null)
						{
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
						else
						{
							String uri = audioItem.uri;
							boolean simulate = false;
							boolean autoplay = true;
							// With the cache service bound the call is direct. Otherwise a
							// DOWNLOAD intent carrying the URI, the autoplay flag and the play
							// PendingIntent is sent to the service.
							if (this.audioCacheService != null)
							{
								this.audioCacheService.startDownload(uri, simulate, autoplay, pendingIntent);
							}
							else
							{
								String action = "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD";
								Context context = this.getApplicationContext();
								Intent downloadIntent = new Intent(action, null,
									context, AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", uri);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", autoplay);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(downloadIntent);
							}
							buildEventName();
							getString(R.string.Audio26577_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio26577");
						}
					}
				}
				break;
			case 12:
				if (this.currentPlaylist != null)
				{
					AudioItem audioItem = this.currentPlaylist.getItem(trackIndex);
					// Download only: the same downloadable, non-live check applies, but autoplay
					// is off and no play intent is attached.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (this.audioCacheService != null)
						{
							String uri = audioItem.uri;
							boolean simulate = false;
							this.audioCacheService.download(uri, simulate);
						}
						else
						{
							String action = "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD";
							Context context = this.getApplicationContext();
							Intent downloadIntent = new Intent(action, null,
								context, AudioCacheService.class);
							downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it the selection does nothing.
				if (this.currentPlaylist != null && this.audioCacheService != null)
				{
					AudioItem audioItem = this.currentPlaylist.getItem(trackIndex);
					if (audioItem != null)
					{
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				{
					// Groups 14 and 15 both start the row through playTrack and log a play event.
					this.playTrack(trackIndex);
					buildEventName();
					getString(R.string.Audio26577_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio26577");
				}
				break;
			case 15:
				{
					this.playTrack(trackIndex);
					buildEventName();
					getString(R.string.Audio26577_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio26577");
				}
				break;
			case 16:
				// Pause here and stop in group 17 act only when the service is on this playlist
				// and this row is its current track; any other row does nothing.
				if (this.audioService != null
					&& this.currentPlaylist != null)
				{
					Playlist svcPl = this.audioService.getPlaylist();
					boolean isPlayingPlaylist = this.currentPlaylist.isSameAs(svcPl);
					if (isPlayingPlaylist)
					{
						boolean playingThis = this.currentPlaylist.isCurrentIndex(trackIndex);
						if (playingThis)
						{
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);
							String action = this.audioService.getPauseAction();
							Intent pauseIntent = new Intent(action, null,
								this, this.audioService.getClass());
							this.startService(pauseIntent);
						}
					}
				}
				break;
			case 17:
				if (this.audioService != null
					&& this.currentPlaylist != null)
				{
					Playlist svcPl = this.audioService.getPlaylist();
					boolean isPlayingPlaylist = this.currentPlaylist.isSameAs(svcPl);
					if (isPlayingPlaylist)
					{
						boolean playingThis = this.currentPlaylist.isCurrentIndex(trackIndex);
						if (playingThis)
						{
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);
							String action = this.audioService.getStopAction();
							Intent stopIntent = new Intent(action, null,
								this, this.audioService.getClass());
							this.startService(stopIntent);
						}
					}
				}
				break;
			// Resets the row's saved position to 0. For the row being played, the service also
			// seeks to 0. For any other row only the cache progress changes, and only when the
			// cache service is bound. The list is redrawn when something changed.
			case 18:
				if (this.audioService != null
					&& this.currentPlaylist != null)
				{
					Playlist svcPl = this.audioService.getPlaylist();
					boolean refresh = false;
					if (this.currentPlaylist.isSameAs(svcPl) && this.currentPlaylist.isCurrentIndex(trackIndex))
					{
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null)
						{
							String uri = this.currentPlaylist.getUri(trackIndex);
							int position = 0;
							this.audioCacheService.setProgress(uri, position);
						}
						refresh = true;
					}
					else if (this.audioCacheService != null)
					{
						String uri = this.currentPlaylist.getUri(trackIndex);
						this.audioCacheService.setProgress(uri, 0);
						refresh = true;
					}
					if (refresh)
					{
						RecyclerView.Adapter adapter = this.recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Deletes the cached file for the row, directly when the cache service is bound or
				// through a DELETE intent otherwise.
				if (this.currentPlaylist != null)
				{
					AudioItem audioItem = this.currentPlaylist.getItem(trackIndex);
					if (audioItem != null)
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							String action = "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE";
							Context context = this.getApplicationContext();
							Intent deleteIntent = new Intent(action, null,
								context, AudioCacheService.class);
							deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
							this.startService(deleteIntent);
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
	 * Gets the storage permission before setting a ringtone-type sound. The pending type and track
	 * are stored first because the request completes asynchronously. When the permission is
	 * already held, types 1, 2 and 3 become sound types 1, 2 and 4 for setRingtone, and the
	 * pending state is cleared.
	 */
	private void checkRingtonePermission(int permissionType, int trackIndex)
	{
		this.pendingPermissionType = permissionType;
		this.pendingPermissionTrack = trackIndex;
		String storagePerm = "android.permission.WRITE_EXTERNAL_STORAGE";
		boolean denied = ContextCompat.checkSelfPermission(this,
			storagePerm) != PackageManager.PERMISSION_GRANTED;
		if (denied)
		{
			String storagePerm2 = "android.permission.WRITE_EXTERNAL_STORAGE";
			// A rationale dialog comes first when the platform says one is due. Its positive
			// button makes the same request, using the pending type as the request code.
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
				this, storagePerm2);
			if (showRationale)
			{
				String rationale = this.getString(
					R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int whichButton)
					{
						switch (whichButton)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								Audio26577.this.pendingPermissionType = -1;
								Audio26577.this.pendingPermissionTrack = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio26577.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
									Audio26577.this.pendingPermissionType);
								return;
							default:
								Audio26577.this.pendingPermissionType = -1;
								Audio26577.this.pendingPermissionTrack = -1;
								return;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di)
					{
						Audio26577.this.pendingPermissionType = -1;
						Audio26577.this.pendingPermissionTrack = -1;
					}
				};
				this.showPermissionDialog(rationale, listener, cancelListener);
				return;
			}
			String storagePerm3 = "android.permission.WRITE_EXTERNAL_STORAGE";
			// The request code is the permission type, 1 to 3, which onRequestPermissionsResult
			// switches on.
			int reqCode = permissionType;
			ActivityCompat.requestPermissions(this, new String[] { storagePerm3 },
				reqCode);
		}
		else
		{
			switch (permissionType)
			{
				case 1:
					this.setRingtone(trackIndex, 1);
					break;
				case 2:
					this.setRingtone(trackIndex, 2);
					break;
				// Type 3 maps to 4, the value getRingtoneTypeName names as the alarm sound.
				case 3:
					this.setRingtone(trackIndex, 4);
					break;
				default:
					break;
			}
			this.pendingPermissionType = -1;
			this.pendingPermissionTrack = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 * Dismissing by back or an outside touch goes to the cancel listener, which clears the pending
	 * request.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Finishes a storage request started with request codes 1 to 3. An empty grantResults, as for
	 * an interrupted request, counts as denied. The pending state is cleared afterwards on every
	 * path, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				{
					boolean granted = false;
					if (grantResults.length > 0)
					{
						granted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
					}
					if (granted)
					{
						int track = this.pendingPermissionTrack;
						this.setRingtone(track, 1);
					}
					break;
				}
			case 2:
				{
					boolean granted = false;
					if (grantResults.length > 0)
					{
						granted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
					}
					if (granted)
					{
						int track = this.pendingPermissionTrack;
						this.setRingtone(track, 2);
					}
					break;
				}
			case 3:
				{
					boolean granted = false;
					if (grantResults.length > 0)
					{
						granted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
					}
					if (granted)
					{
						int track = this.pendingPermissionTrack;
						this.setRingtone(track, 4);
					}
					break;
				}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingPermissionType = -1;
		this.pendingPermissionTrack = -1;
	}

	/**
	 * Stores the pending request and explains why the system write-settings screen is needed. OK
	 * opens that screen for this package with PERM_REQ_WRITE_SETTINGS, and any other outcome
	 * clears the request.
	 */
	private void checkWriteSettingsPermission(int permissionType, int trackIndex)
	{
		this.pendingPermissionType = permissionType;
		this.pendingPermissionTrack = trackIndex;
		String rationale = this.getString(
			R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface di, int whichButton)
			{
				switch (whichButton)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						Uri uri = Uri.parse("package:com.dalvitix.dev3.englishaudiobible");
						settingsIntent.setData(uri);
						Audio26577.this.startActivityForResult(settingsIntent, Audio26577.PERM_REQ_WRITE_SETTINGS);
						break;
					default:
						Audio26577.this.pendingPermissionType = -1;
						Audio26577.this.pendingPermissionTrack = -1;
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						Audio26577.this.pendingPermissionType = -1;
						Audio26577.this.pendingPermissionTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				Audio26577.this.pendingPermissionType = -1;
				Audio26577.this.pendingPermissionTrack = -1;
			}
		};
		this.showPermissionDialog(rationale, listener, cancelListener);
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings grant, so true is returned. From 23 on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean writeSettings = true;
		int sdk = Build.VERSION.SDK_INT;
		int marshmallowSdk = Build.VERSION_CODES.M;
		if (sdk >= marshmallowSdk)
		{
			writeSettings = Settings.System.canWrite(this);
		}
		return writeSettings;
	}

	/**
	 * Shows fetched stream info. The pending fetch state is cleared at once, and the dialog work
	 * is posted to uiHandler, created with the activity, so it runs on the main thread even when
	 * called from a fetch callback.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
	{
		this.infoTask = null;
		this.pendingInfoItem = null;
		if (this.uiHandler != null)
		{
			Runnable runnable = new Runnable() {
				@Override
				public final void run()
				{
					// The progress dialog is removed, not just dismissed, so the next request
					// builds a fresh one. showDialog(2) then runs onPrepareDialog, which reads the
					// fields set just before.
					Audio26577.this.removeDialog(3);
					Audio26577.this.applyTrackMetadata(item, metadata);
					Audio26577.this.trackInfoScrollY = 0;
					Audio26577.this.showingTrackInfo = true;
					Audio26577.this.showDialog(2);
					String url = item.uri;
					// The analytics label records whether the URL differs from lastInvalidInfoUrl.
					boolean hasNew = Audio26577.this.isNewTrackInfo(url);
					String eventTrackInfo = "Show Track Info";
					if (hasNew)
					{
						Analytics.trackEvent("Audio", eventTrackInfo, "Valid 7.html");
						return;
					}
					Analytics.trackEvent("Audio", eventTrackInfo, "Invalid 7.html");
				}
			};
			this.uiHandler.post(runnable);
		}
	}

	private void applyTrackMetadata(AudioItem item, ShoutcastMetadata metadata)
	{
		// Missing metadata and the value from ShoutcastMetadata.empty() both produce a title-only
		// result with an empty stream block.
		if (metadata != null && metadata != ShoutcastMetadata.empty())
		{
			// Example: item title Morning with song title Hymn gives Morning, two line separators,
			// then Hymn. A status of 0 reads offline and any other value online, followed by the
			// listener, peak, max and bitrate lines.
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
			{
				this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else
			{
				this.trackInfoTitle = item.title;
			}
			String statusLabel = this.getString(metadata.status != 0
				? R.string.metadata_status_online : R.string.metadata_status_offline);
			String listenersLine = this.getString(R.string.metadata_current_listeners,
				Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
			String peakLine = this.getString(R.string.metadata_peak_listeners,
				Integer.valueOf(metadata.peakListeners));
			String maxLine = this.getString(R.string.metadata_max_listeners,
				Integer.valueOf(metadata.maxListeners));
			String bitrateLine = this.getString(R.string.metadata_bitrate,
				Integer.valueOf(metadata.bitrate));
			this.trackInfoShoutcast = statusLabel + lineSeparator + listenersLine + lineSeparator + peakLine
				+ lineSeparator + maxLine + lineSeparator + bitrateLine;
		}
		else
		{
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		// Stream info carries no artist, album or year, so those sections are hidden in the
		// dialog.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Returns false for a null URL, otherwise whether the URL differs from lastInvalidInfoUrl.
	 */
	private boolean isNewTrackInfo(String url)
	{
		boolean isNew = false;
		if (url != null)
		{
			isNew = !url.equals(this.lastInvalidInfoUrl);
		}
		return isNew;
	}

	/**
	 * Creates the managed dialogs. Dialog 2 shows the track info view inflated here and kept in
	 * trackInfoView for onPrepareDialog and the saved scroll offset. Dialog 3 is the indeterminate
	 * progress shown during a fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
				{
					LayoutInflater inflater = LayoutInflater.from(this);
					this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Closing the info dialog clears showingTrackInfo, so the dialog
								// is neither saved as open nor refilled.
								Audio26577.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								Audio26577.this.showingTrackInfo = false;
							}
						});
					AlertDialog dlg = builder.create();
					dialog = dlg;
				}
				break;
			case 3:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					String msg = this.getString(R.string.getting_track_info);
					progressDialog.setMessage(msg);
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Cancelling the progress dialog cancels the fetch and drops the
							// dialog. When no task is running, the cancel only dismisses it.
							TrackInfoTask task = Audio26577.this.infoTask;
							if (task != null)
							{
								task.cancel(true);
								Audio26577.this.infoTask = null;
								Audio26577.this.pendingInfoItem = null;
								Audio26577.this.removeDialog(3);
							}
						}
					});
					dialog = progressDialog;
				}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Fills dialog 2 from the stored fields and starts the fetch for dialog 3. It runs on every
	 * showDialog, including the one the platform repeats after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				// Each section (artist, album, year, stream, description) shows its heading, line
				// and text only when its value is non-empty. The title falls back to
				// track_has_no_title.
				if (this.showingTrackInfo && this.trackInfoView != null)
				{
					TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
						{
							textView.setText(this.trackInfoTitle);
						}
						else
						{
							String msg = this.getString(R.string.track_has_no_title);
							textView.setText(msg);
						}
					}
					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(this.trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(this.trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(this.trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(this.trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(this.trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout, when the content
							// height is known. The early return below ends dialog 2's preparation
							// here.
							final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								Runnable runnable = new Runnable() {
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, Audio26577.this.trackInfoScrollY);
									}
								};
								scrollView.post(runnable);
							}
							return;
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				{
					final AudioItem audioItem = this.pendingInfoItem;
					if (audioItem != null)
					{
						// For a live stream, a URL different from lastInvalidInfoUrl is fetched
						// with MetadataFetchTask, which reports through
						// Audio26577TrackDownloadListener. A matching URL shows title-only info at
						// once via ShoutcastMetadata.empty().
						boolean isLiveStream = audioItem.type.isLiveStream();
						if (isLiveStream)
						{
							boolean isNew = this.isNewTrackInfo(audioItem.uri);
							if (isNew)
							{
								this.pendingInfoItem = audioItem;
								TrackInfoLoader.ResultListener shoutcastCallback = new Audio26577TrackDownloadListener(this, audioItem);
								MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastCallback);
								this.infoTask = shoutcastTask;
								shoutcastTask.execute(new String[] { audioItem.uri });
								return;
							}
							this.showTrackInfo(audioItem, ShoutcastMetadata.empty());
							return;
						}
						this.pendingInfoItem = audioItem;
						// Callback for file tracks. A non-empty tag title wins, otherwise the item
						// title is used. A null tags object gives empty artist, album and year.
						// Stream info is cleared and the dialog is reshown from the top.
						MetadataCallback infoCallback = new MetadataCallback() {
							@Override
							public final void onMetadata(TrackMetadata tags)
							{
								Audio26577.this.infoTask = null;
								Audio26577.this.pendingInfoItem = null;
								Audio26577.this.removeDialog(3);
								if (tags != null && tags.title != null && tags.title.length() > 0)
								{
									Audio26577.this.trackInfoTitle = tags.title;
								}
								else
								{
									Audio26577.this.trackInfoTitle = audioItem.title;
								}
								Audio26577.this.trackInfoArtist = tags != null ? tags.artist : "";
								Audio26577.this.trackInfoAlbum = tags != null ? tags.album : "";
								Audio26577.this.trackInfoYear = tags != null ? tags.year : "";
								Audio26577.this.trackInfoShoutcast = "";
								Audio26577.this.trackInfoDescription = audioItem.description;
								Audio26577.this.trackInfoScrollY = 0;
								Audio26577.this.showingTrackInfo = true;
								Audio26577.this.showDialog(2);
							}
						};
						// Assets are read through a file descriptor; other items are fetched by
						// URI with RemoteInfoTask.
						boolean isAsset = audioItem.isAsset();
						if (isAsset)
						{
							AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
							this.infoTask = assetTask;
							try
							{
								String path = audioItem.uri;
								String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
								// Example: folder Audio26577 and URI a.mp3 give Audio26577/a.mp3.
								// A null or empty folder leaves the URI alone as the asset path.
								String trackPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
								AssetFileDescriptor afd = this.getAssets().openFd(trackPath);
								assetTask.execute(new AssetFileDescriptor[] { afd });
								return;
							}
							catch (IOException e)
							{
								// A missing asset closes the progress dialog and shows the item's
								// title and description without tags.
								e.printStackTrace();
								this.infoTask = null;
								this.pendingInfoItem = null;
								if (this.uiHandler != null)
								{
									Runnable runnable = new Audio26577TrackInfoErrorTask(this, audioItem);
									this.uiHandler.post(runnable);
								}
								return;
							}
						}
						RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
						this.infoTask = remoteTask;
						String path = audioItem.uri;
						remoteTask.execute(new String[] { path });
						return;
					}
					// With no pending item, a failure runnable is posted to the main thread and an
					// error event is logged.
					if (this.uiHandler != null)
					{
						Runnable runnable = new Audio26577TrackInfoFailedTask(this);
						this.uiHandler.post(runnable);
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The grant is re-read with canWriteSettings rather than taken from resultCode. With it,
		// the storage step resumes for the stored request; without it, the request is dropped.
		if (requestCode == PERM_REQ_WRITE_SETTINGS)
		{
			boolean canWrite = this.canWriteSettings();
			if (canWrite)
			{
				if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1)
				{
					this.checkRingtonePermission(this.pendingPermissionType, this.pendingPermissionTrack);
				}
			}
			else
			{
				this.pendingPermissionType = -1;
				this.pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns false only for a TelephonyManager reporting phone type 0, PHONE_TYPE_NONE. A missing
	 * manager counts as having a phone.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhone = true;
		String serviceName = "phone";
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(serviceName);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			int typeNone = 0;
			hasPhone = (phoneType != typeNone);
		}
		return hasPhone;
	}

	/**
	 * Hands a track to SetRingtoneService after several checks: external storage mounted, a valid
	 * row, not a live stream, and a phone radio when type 1 (ringtone) is asked for. Each failed
	 * check shows a toast. type is 1, 2 or 4, the values getRingtoneTypeName accepts.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		// The string mounted is the value of Environment.MEDIA_MOUNTED.
		String externalStorageState = Environment.getExternalStorageState();
		String stateMounted = "mounted";
		boolean mounted = stateMounted.equals(externalStorageState);
		if (mounted)
		{
			if (this.currentPlaylist != null)
			{
				AudioItem playlistItem = null;
				boolean valid = this.currentPlaylist.isValidIndex(trackIndex);
				if (valid)
				{
					playlistItem = this.currentPlaylist.getItem(trackIndex);
				}
				if (playlistItem != null)
				{
					boolean isLiveStream = playlistItem.type.isLiveStream();
					if (isLiveStream)
					{
						String ringtoneLabel = this.getRingtoneTypeName(type);
						String msg = this.getString(R.string.unable_to_set_live_stream, ringtoneLabel);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						return;
					}
					boolean hasPhoneService = this.hasPhoneService();
					if (!hasPhoneService && type == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					String itemKey = "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM";
					intent.putExtra(itemKey, playlistItem);
					String folder = this.currentPlaylist.folder;
					String folderKey = "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER";
					intent.putExtra(folderKey, folder);
					String typeKey = "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE";
					intent.putExtra(typeKey, type);
					this.startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String ringtoneLabel = this.getRingtoneTypeName(type);
			String msg = this.getString(R.string.unable_to_set_no_external_storage, ringtoneLabel);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Names a sound type for toasts: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
	 * value throws IllegalArgumentException, so callers must pass only these three.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName;
		switch (ringtoneType)
		{
			case 1:
				typeName = this.getString(R.string.ringtone);
				break;
			case 2:
				typeName = this.getString(R.string.notification_sound);
				break;
			case 4:
				typeName = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * Builds listening_to text for an item. Example: title T, artist A, no album and year Y give T
	 * (A, Y), while title T with only album B gives T (B). A remote item then gets a space and its
	 * URI appended. Without a title the URI alone is used, and a null item wraps an empty string.
	 */
	private String buildShareText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				text = itemTitle;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = false;
				if (artist != null)
				{
					hasArtist = artist.length() > 0;
				}
				boolean hasAlbum = false;
				if (album != null)
				{
					hasAlbum = album.length() > 0;
				}
				boolean hasYear = false;
				if (year != null)
				{
					hasYear = year.length() > 0;
				}
				if (hasArtist || hasAlbum || hasYear)
				{
					String result = text + " (";
					if (hasArtist)
					{
						result = result + artist;
						if (hasAlbum)
						{
							String sep = ", ";
							result = result + sep + album;
						}
						if (hasYear)
						{
							String sep2 = ", ";
							result = result + sep2 + year;
						}
					}
					else if (hasAlbum)
					{
						result = result + album;
						if (hasYear)
						{
							String sep3 = ", ";
							result = result + sep3 + year;
						}
					}
					else if (hasYear)
					{
						result = result + year;
					}
					String closeParen = ")";
					result = result + closeParen;
					text = result;
				}
				boolean isStream = item.isRemote();
				if (isStream)
				{
					int len = text.length();
					if (len > 0)
					{
						String streamUrl = item.uri;
						String withSpace = text + " ";
						text = withSpace + streamUrl;
					}
					else
					{
						text = item.uri;
					}
				}
			}
			else
			{
				String streamUrl = item.uri;
				if (streamUrl != null && streamUrl.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		String formatted = getString(R.string.listening_to, text);
		return formatted;
	}

	/**
	 * Routes the player-bar buttons. Play hands the playlist to the service and plays the
	 * playlist's current index, or 0 with no playlist. Prev and next go to the service when it is
	 * on this playlist, and otherwise only move the local selection and redraw the list. Shuffle
	 * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			int resId = R.id.play;
			if (id == resId)
			{
				if (this.audioService != null)
				{
					this.audioService.setPlaylist(this.currentPlaylist);
					this.audioService.startPosition = 0;
					String startAction = this.audioService.getPlayAction();
					Intent playIntent = new Intent(startAction, null,
						this, this.audioService.getClass());
					int currIdx = 0;
					if (this.currentPlaylist != null)
					{
						currIdx = this.currentPlaylist.getCurrentIndex();
					}
					String trackKey = "com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX";
					playIntent.putExtra(trackKey, currIdx);
					playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
					this.startService(playIntent);
					buildEventName();
					this.getString(R.string.Audio26577_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio26577");
				}
			}
			else
			{
				int resIdPause = R.id.pause;
				if (id == resIdPause)
				{
					if (this.audioService != null)
					{
						String action = this.audioService.getPauseAction();
						Intent pause = new Intent(action, null,
							this, this.audioService.getClass());
						this.startService(pause);
					}
				}
				else
				{
					int resIdStop = R.id.stop;
					if (id == resIdStop)
					{
						if (this.audioService != null)
						{
							String action = this.audioService.getStopAction();
							Intent stop = new Intent(action, null,
								this, this.audioService.getClass());
							this.startService(stop);
						}
					}
					else
					{
						int resIdPrev = R.id.prev;
						if (id == resIdPrev)
						{
							if (this.isPlaylistPlaying())
							{
								String action = this.audioService.getPreviousAction();
								Intent prev = new Intent(action, null,
									this, this.audioService.getClass());
								this.startService(prev);
							}
							else if (this.currentPlaylist != null)
							{
								this.currentPlaylist.previous();
								RecyclerView.Adapter adapter = this.recycler.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							int resIdNext = R.id.next;
							if (id == resIdNext)
							{
								if (this.isPlaylistPlaying())
								{
									String action = this.audioService.getNextAction();
									Intent next = new Intent(action, null,
										this, this.audioService.getClass());
									this.startService(next);
								}
								else if (this.currentPlaylist != null)
								{
									Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
									this.currentPlaylist.next(reason);
									RecyclerView.Adapter adapter = this.recycler.getAdapter();
									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								int resIdShuffle = R.id.indicator_shuffle;
								if (id == resIdShuffle)
								{
									Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
									Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
									String onMsg;
									if (shuffleMode == sequential)
									{
										Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
										onMsg = getString(R.string.audio_shuffle_is_on);
										this.setShuffleMode(shuffle, onMsg);
									}
									else
									{
										Playlist.ShuffleMode sequential2 = Playlist.ShuffleMode.SEQUENTIAL;
										onMsg = getString(R.string.audio_shuffle_is_off);
										this.setShuffleMode(sequential2, onMsg);
									}
								}
								else
								{
									int resIdRepeat = R.id.indicator_repeat;
									if (id == resIdRepeat)
									{
										Playlist.RepeatMode repeatMode = this.getRepeatMode();
										String message;
										switch (repeatMode)
										{
											case OFF:
												message = getString(R.string.repeating_current_song);
												Playlist.RepeatMode oneTrack = Playlist.RepeatMode.ONE_TRACK;
												this.setRepeatMode(oneTrack, message);
												break;
											case ONE_TRACK:
												message = getString(R.string.repeating_all_songs);
												Playlist.RepeatMode allTracks = Playlist.RepeatMode.ALL_TRACKS;
												this.setRepeatMode(allTracks, message);
												break;
											case ALL_TRACKS:
												message = getString(R.string.repeat_is_off);
												Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
												this.setRepeatMode(off, message);
												break;
											default:
												break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view to show progress. Before the menu exists, it records
	 * the request in startProgressWhenReady for onCreateOptionsMenu instead.
	 */
	private void showRefreshItem()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		}
		else
		{
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the progress view when present and drops a pending request to show it.
	 */
	private void hideRefreshItem()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Refreshes the seek bar, times, title and play/pause buttons from the service; nothing
	 * happens without a seek bar. The playing state is shown only when the service is bound and on
	 * this playlist. Otherwise everything resets to 0:00, no_track and the play button, blinking
	 * stops and the list redraws.
	 */
	private void updatePlayerUi()
	{
		int resId = R.id.seekbar;
		this.seekBar = (SeekBar)this.findViewById(resId);
		if (this.seekBar != null)
		{
			boolean shouldUpdateUi = this.audioService != null;
			if (shouldUpdateUi)
			{
				shouldUpdateUi = this.isPlaylistPlaying();
			}
			if (shouldUpdateUi)
			{
				this.seekBar.setEnabled(true);
				boolean hasCurrentTrack = this.audioService.hasTrack();
				if (hasCurrentTrack)
				{
					int max = this.audioService.getDuration();
					this.seekBar.setMax(max);
					// The title is taken from the service only when the view was dropped, no text
					// was recorded, or only the no_track placeholder is shown; any other title
					// text is kept.
					if (this.titleView == null || this.statusText == null
						|| this.statusText.equals(this.getString(R.string.no_track)))
					{
						String title = this.audioService.getNowPlayingText();
						this.setTrackTitle(title);
					}
					// A position or duration of -1 means unknown and shows 0:00.
					int trackPosition = this.audioService.getCurrentPosition();
					int positionUnknown = -1;
					if (trackPosition != positionUnknown)
					{
						this.seekBar.setProgress(trackPosition);
						String positionStr = TimeFormatter.format(trackPosition);
						this.setCurrentTime(positionStr);
					}
					else
					{
						this.seekBar.setProgress(0);
						String zeroTime = "0:00";
						this.setCurrentTime(zeroTime);
					}
					int trackDuration = this.audioService.getDuration();
					if (trackDuration != positionUnknown)
					{
						String durationStr = TimeFormatter.format(trackDuration);
						this.setTotalTime(durationStr);
					}
					else
					{
						String zeroTotal = "0:00";
						this.setTotalTime(zeroTotal);
					}
					// While playing, progressUpdater is scheduled after 1000 ms and keeps
					// rescheduling itself.
					boolean isPlayingTrack = this.audioService.isPlaying();
					if (isPlayingTrack)
					{
						long seekDelay = 1000L;
						this.seekBar.postDelayed(this.progressUpdater, seekDelay);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}
				// A new listener replaces the previous one on each call. User drags always update
				// the time text, but seek the service only when it is on this playlist.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							AudioService audioService = Audio26577.this.audioService;
							if (audioService != null)
							{
								boolean isPlaying = Audio26577.this.isPlaylistPlaying();
								if (isPlaying)
								{
									audioService.seekTo(progress);
								}
								String timeStr = TimeFormatter.format(progress);
								Audio26577.this.setCurrentTime(timeStr);
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				boolean isPlaying = this.audioService.isPlaying();
				this.setPlayButtonState(isPlaying);
			}
			else
			{
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.setPlayButtonState(false);
				String zeroTime = "0:00";
				this.setCurrentTime(zeroTime);
				zeroTime = "0:00";
				this.setTotalTime(zeroTime);
				int noTrackResId = R.string.no_track;
				String noTrackStr = this.getString(noTrackResId);
				this.setTrackTitle(noTrackStr);
				this.stopBlinking();
				RecyclerView.Adapter adapter = this.recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME if it is no older than cacheTTL ms. The reply is
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
	 */
	private void requestPlaylistLoad(long cacheTTL)
	{
		String action = "com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.action.LOAD";
		Intent loadIntent = new Intent(action, null, this, Audio26577_PlaylistManager.class);
		String fileKey = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
		loadIntent.putExtra(fileKey, PLAYLIST_FILENAME);
		String ttlKey = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
		loadIntent.putExtra(ttlKey, cacheTTL);
		this.startService(loadIntent);
	}

	/**
	 * Publishes the current playlist through the manager's static setter before the SAVE request
	 * that writes it to PLAYLIST_FILENAME.
	 */
	private void requestPlaylistSave()
	{
		String action = "com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.action.SAVE";
		Intent saveIntent = new Intent(action, null, this, Audio26577_PlaylistManager.class);
		String fileKey = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
		saveIntent.putExtra(fileKey, PLAYLIST_FILENAME);
		Playlist sourcePlaylist = this.currentPlaylist;
		Audio26577_PlaylistManager.setCurrentPlaylist(sourcePlaylist);
		this.startService(saveIntent);
	}

	/**
	 * Shows pause only when isPlaying is true and the service is on this playlist, and shows play
	 * otherwise. When both buttons exist, exactly one of them is visible.
	 */
	private void setPlayButtonState(boolean isPlaying)
	{
		boolean isPlayingPlaylist;
		if (isPlaying)
		{
			isPlayingPlaylist = this.isPlaylistPlaying();
		}
		else
		{
			isPlayingPlaylist = false;
		}
		if (this.playButton == null)
		{
			int id_play = R.id.play;
			ImageButton button = (ImageButton)this.findViewById(id_play);
			this.playButton = button;
		}
		if (this.playButton != null)
		{
			if (isPlayingPlaylist)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null)
		{
			int id_pause = R.id.pause;
			ImageButton button = (ImageButton)this.findViewById(id_pause);
			this.pauseButton = button;
		}
		if (this.pauseButton != null)
		{
			if (isPlayingPlaylist)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with accentColor. SEQUENTIAL and any other
	 * mode reload the shuffle drawable and tint it with controlColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (mode)
			{
				default:
					Resources res = this.getResources();
					int icon = R.drawable.ic_shuffle_black_24dp;
					Drawable drawable = res.getDrawable(icon);
					shuffleButton.setImageDrawable(drawable);
					int cachedColor = this.controlColor;
					shuffleButton.setColorFilter(cachedColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					int accentColorRef = this.accentColor;
					shuffleButton.setColorFilter(accentColorRef, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					Resources res2 = this.getResources();
					int icon2 = R.drawable.ic_shuffle_black_24dp;
					Drawable drawable2 = res2.getDrawable(icon2);
					shuffleButton.setImageDrawable(drawable2);
					int cachedColor2 = this.controlColor;
					shuffleButton.setColorFilter(cachedColor2, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain one, both in accentColor.
	 * OFF and any other mode show the plain drawable in controlColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (mode)
			{
				case OFF:
					Resources res = this.getResources();
					int icon = R.drawable.ic_repeat_black_24dp;
					Drawable drawable = res.getDrawable(icon);
					repeatButton.setImageDrawable(drawable);
					int cachedColor = this.controlColor;
					repeatButton.setColorFilter(cachedColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					Resources res2 = this.getResources();
					int icon2 = R.drawable.ic_repeat_one_black_24dp;
					Drawable drawable2 = res2.getDrawable(icon2);
					repeatButton.setImageDrawable(drawable2);
					repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					Resources res3 = this.getResources();
					int icon3 = R.drawable.ic_repeat_black_24dp;
					Drawable drawable3 = res3.getDrawable(icon3);
					repeatButton.setImageDrawable(drawable3);
					int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					repeatButton.setColorFilter(primaryColor);
					repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					Resources res4 = this.getResources();
					int icon4 = R.drawable.ic_repeat_black_24dp;
					Drawable drawable4 = res4.getDrawable(icon4);
					repeatButton.setImageDrawable(drawable4);
					int cachedColor2 = this.controlColor;
					repeatButton.setColorFilter(cachedColor2, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so a quick series of mode changes replaces its text instead of queueing
	 * several toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			boolean needToast = this.toast == null;
			if (needToast)
			{
				String toastMsg = "";
				Toast newToast = Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT);
				this.toast = newToast;
			}
			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * The view is looked up lazily and cached, and a missing view makes the call a no-op;
	 * setCurrentTime follows the same pattern.
	 */
	private void setTotalTime(String timeText)
	{
		if (this.totalTimeView == null)
		{
			int id_total = R.id.time_total;
			TextView view = (TextView)this.findViewById(id_total);
			this.totalTimeView = view;
		}
		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTime(String timeText)
	{
		if (this.currentTimeView == null)
		{
			int id_current = R.id.time_current;
			TextView view = (TextView)this.findViewById(id_current);
			this.currentTimeView = view;
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(timeText);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the title can be reapplied later
	 * and compared with no_track.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;
		if (this.titleView == null)
		{
			int id_title = R.id.track_title;
			TextView view = (TextView)this.findViewById(id_title);
			this.titleView = view;
		}
		if (this.titleView != null)
		{
			this.titleView.setText(title);
		}
	}

	/**
	 * Stops the timer and makes the time text visible again (0 is View.VISIBLE), since a tick may
	 * have left it hidden. It needs both the timer and a looked-up time view.
	 */
	private void stopBlinking()
	{
		boolean ready = this.blinkTimer != null;
		if (ready)
		{
			ready = this.currentTimeView != null;
		}
		if (ready)
		{
			this.blinkTimer.stop();
			TextView view = this.currentTimeView;
			int vis = 0;
			view.setVisibility(vis);
		}
	}

	private void startBlinking()
	{
		if (this.blinkTimer != null)
		{
			this.blinkTimer.start();
		}
	}

	/**
	 * Zeroes the seek bar and shows 0:00, looking the bar up again if onStop dropped it.
	 */
	private void resetSeekBar()
	{
		if (this.seekBar == null)
		{
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}

	/**
	 * True only with a bound cache service, a non-empty key and an existing file at the path the
	 * service maps the key to.
	 */
	private boolean hasCachedFile(String key)
	{
		return this.audioCacheService != null && key != null && key.length() > 0
			&& new File(this.audioCacheService.getPath(key)).exists();
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist svcCurrentPlaylist = this.audioService.getPlaylist();
			if (svcCurrentPlaylist != null)
			{
				Playlist.prepare();
				// If the service's playlist already matches the activity's playlist, only the
				// playback state is copied. If it is on a list that is not isSameAs the new one,
				// nothing is handed over at all.
				boolean isAlreadyCurrent = svcCurrentPlaylist.matches(this.currentPlaylist);
				if (!isAlreadyCurrent)
				{
					if (!svcCurrentPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The service's own index is trusted only while its item still equals the
					// service's current item. Otherwise the item is searched in the new list,
					// first as an item and then by URI. Example: service index 4 now holds another
					// track and the playing track sits at 7 in the new list, so 7 becomes current.
					int serviceIndex = svcCurrentPlaylist.getCurrentIndex();
					if (serviceIndex == -1
						|| !AudioItem.areSame(svcCurrentPlaylist.getItem(serviceIndex), this.audioService.getCurrentItem()))
					{
						AudioItem serviceItem = this.audioService.getCurrentItem();
						if (serviceItem != null)
						{
							serviceIndex = newPlaylist.indexOf(serviceItem);
							if (serviceIndex == -1)
							{
								serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							serviceIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's selection as it
					// was.
					if (newPlaylist.isValidIndex(serviceIndex))
					{
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// The service's playback state is copied so the new playlist reports the same
				// state as the service.
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask()
	{
		if (this.audioCacheService != null)
		{
			if (this.cacheSyncTask != null)
			{
				this.cacheSyncTask.cancel(true);
			}
			this.cacheSyncTask = new CacheSyncTask();
			this.cacheSyncTask.activity = this;
			this.cacheSyncTask.execute();
		}
	}

	/**
	 * Background pass over every row that brings cache entries in line with the keep-cache
	 * setting, the files on disk and the service's play state. It returns whether anything
	 * changed. It reads the activity's fields from the worker thread and stops early when
	 * cancelled.
	 */
	final class CacheSyncTask
	extends AsyncTask
	{
		Audio26577 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean notify = false;
			if (this.activity.currentPlaylist != null && this.activity.audioCacheService != null)
			{
				// prefKeep decides whether downloaded files stay marked as cached, and prefAuto
				// lets queued entries start downloading.
				boolean prefKeep = CacheSettings.isCacheEnabled();
				boolean prefAuto = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null)
				{
					Playlist svcPlaylist = this.activity.audioService.getPlaylist();
					boolean isPlayingPlaylist = this.activity.currentPlaylist.isSameAs(svcPlaylist);
					AudioItem currentItem;
					if (isPlayingPlaylist)
					{
						currentItem = this.activity.audioService.getCurrentItem();
					}
					else
					{
						// When the service is on another playlist, a placeholder item stands in
						// for the current one so that no row matches it.
						currentItem = AudioItem.empty();
					}
					int trackCount = this.activity.currentPlaylist.size();
					for (int index = 0; index < trackCount && !this.isCancelled(); ++index)
					{
						AudioItem audioItem = this.activity.currentPlaylist.getItem(index);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (this.activity.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								// Cached entries lose the mark when keeping is off or the file is
								// gone. DOWNLOADED entries become cached if kept and present, and
								// otherwise go back to NONE.
								if (cacheItem.cached)
								{
									if (!(prefKeep && this.activity.hasCachedFile(uri)))
									{
										this.activity.audioCacheService.setInCache(uri, false);
										notify = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (prefKeep && this.activity.hasCachedFile(uri))
									{
										this.activity.audioCacheService.setInCache(uri, true);
									}
									else
									{
										this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									notify = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading when auto-download is on,
								// unless the item is not downloadable or is a live stream. PLAYING
								// or STREAMING marks left on rows that are not the playing track
								// become STOPPED.
								if (prefAuto && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										this.activity.audioCacheService.download(audioItem.uri, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!isPlayingPlaylist || !isCurrentItem))
								{
									this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									notify = true;
								}
							}
							// The playing row takes STREAMING or PLAYING from the service, or
							// PAUSED. A service that is neither playing nor paused leaves the row
							// as it is.
							if (isPlayingPlaylist && isCurrentItem)
							{
								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
									{
										this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									if (!this.activity.audioService.isPaused())
									{
										continue;
									}
									this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								}
								notify = true;
							}
						}
					}
				}
				else
				{
					// Without the playback service, only the cached and DOWNLOADED reconciliation
					// runs.
					int trackCount = this.activity.currentPlaylist.size();
					for (int index = 0; index < trackCount && !this.isCancelled(); ++index)
					{
						AudioItem audioItem = this.activity.currentPlaylist.getItem(index);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (this.activity.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									if (prefKeep && this.activity.hasCachedFile(uri))
									{
										continue;
									}
									this.activity.audioCacheService.setInCache(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (prefKeep && this.activity.hasCachedFile(uri))
									{
										this.activity.audioCacheService.setInCache(uri, true);
									}
									else
									{
										this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								notify = true;
							}
						}
					}
				}
			}
			else if (this.activity.currentPlaylist != null)
			{
				AudioCacheService service = this.activity.audioCacheService;
			}
			return Boolean.valueOf(notify);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object data)
		{
			// A cancelled task never redraws, and a finished one redraws only when some entry
			// changed.
			Boolean result = (Boolean) data;
			if (!this.isCancelled() && result && this.activity.recycler != null)
			{
				RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Takes the service from the binder and syncs both sides. A non-empty service playlist that
	 * isSameAs the local one replaces it, while an empty or missing one receives the local
	 * playlist. Pending auto-play then runs under the stopped-or-paused-elsewhere rule, but
	 * startPlayback here plays track 0 without that check. Icons are refreshed from the stored
	 * modes last.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			AudioService service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Audio26577.this.audioService = service;
			Audio26577.this.serviceBound = true;
			Audio26577.this.updatePlayerUi();
			// If the service is paused on this playlist at connect time, the time starts blinking
			// as it does on a Paused broadcast.
			if (Audio26577.this.audioService != null && Audio26577.this.isPlaylistPlaying()
				&& Audio26577.this.audioService.getState() == AudioService.PlaybackState.Paused)
			{
				Audio26577.this.startBlinking();
			}
			if (Audio26577.this.currentPlaylist != null && Audio26577.this.audioService != null)
			{
				Playlist svcPlaylist = Audio26577.this.audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0)
				{
					boolean reloadPlaylist = Audio26577.this.currentPlaylist.isSameAs(svcPlaylist);
					if (reloadPlaylist)
					{
						Audio26577.this.currentPlaylist = svcPlaylist;
						Audio26577.this.audioService.startPosition = 0;
						Audio26577.this.audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)Audio26577.this.recycler.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}
				else
				{
					Audio26577.this.audioService.setPlaylist(Audio26577.this.currentPlaylist);
					Audio26577.this.audioService.startPosition = 0;
					Audio26577.this.audioService.setAutoResume(false);
				}
				if (Audio26577.this.autoPlayTrack >= 0)
				{
					int track = Audio26577.this.autoPlayTrack;
					if (Audio26577.this.audioService.isStopped() ||
							(Audio26577.this.audioService.isPaused() && !Audio26577.this.currentPlaylist.isSameAs(Audio26577.this.audioService.getPlaylist())))
					{
						Audio26577.this.playTrack(track);
					}
					Audio26577.this.autoPlayTrack = -1;
					Audio26577.this.startPlayback = false;
				}
				else if (Audio26577.this.startPlayback)
				{
					int track = 0;
					Audio26577.this.playTrack(track);
					Audio26577.this.startPlayback = false;
				}
			}
			Playlist.ShuffleMode shuffleMode = Audio26577.this.getShuffleMode();
			Audio26577.this.updateShuffleIcon(shuffleMode);
			Playlist.RepeatMode repeatMode = Audio26577.this.getRepeatMode();
			Audio26577.this.updateRepeatIcon(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			Audio26577.this.serviceBound = false;
		}
	};

	/**
	 * Calls selectCache with audio_cache.dat and loadForMerge with Audio26577_cache.dat before
	 * starting the first cache scan.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			AudioCacheService service = (AudioCacheService)
				((ServiceBinder) binder).serviceRef.get();
			Audio26577.this.audioCacheService = service;
			Audio26577.this.cacheBound = true;
			String persistentFilename = "audio_cache.dat";
			Audio26577.this.audioCacheService.selectCache(persistentFilename);
			String sessionFilename = "Audio26577_cache.dat";
			Audio26577.this.audioCacheService.loadForMerge(sessionFilename);
			Audio26577.this.startPlaylistCacheTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Audio26577.this.cacheBound = false;
			Audio26577.this.trackInfoLoader = null;
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible. startBlinking runs it while
	 * paused, and stopBlinking ends it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run()
		{
			TextView currentView = Audio26577.this.currentTimeView;
			if (currentView != null)
			{
				boolean visible = Audio26577.this.blinkVisible;
				if (visible)
				{
					currentView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentView.setVisibility(View.INVISIBLE);
				}
				Audio26577.this.blinkVisible = !visible;
			}
		}
	});

	/**
	 * Polls the service position into the seek bar and time text, rescheduling itself every 1000
	 * ms while the service reports playing; once playback stops, the chain ends until
	 * updatePlayerUi schedules it again. An unknown position of -1 is passed to setProgress, which
	 * ProgressBar clamps to its minimum, and the text shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			AudioService service = Audio26577.this.audioService;
			if (service != null)
			{
				SeekBar bar = Audio26577.this.seekBar;
				if (bar != null)
				{
					int position = service.getCurrentPosition();
					int unknown = -1;
					if (position != unknown)
					{
						Audio26577.this.seekBar.setProgress(position);
						String positionStr = TimeFormatter.format(position);
						Audio26577.this.setCurrentTime(positionStr);
					}
					else
					{
						Audio26577.this.seekBar.setProgress(position);
						String zeroTime = "0:00";
						Audio26577.this.setCurrentTime(zeroTime);
					}
					boolean isPlaying = service.isPlaying();
					if (isPlaying)
					{
						long delay = 1000L;
						Audio26577.this.seekBar.postDelayed(Audio26577.this.progressUpdater, delay);
					}
				}
			}
		}
	};

	/**
	 * Reflects service broadcasts in the player bar, but only while the service is on this
	 * playlist; broadcasts about another playlist are ignored.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!Audio26577.this.isPlaylistPlaying())
			{
				return;
			}
			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name. Preparing shows the title,
				// the pause button and 0:00, and Stopped resets the bar and blanks a real title.
				// Playing refreshes everything, and Paused shows play and starts blinking. The
				// list redraws after each state change.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (Audio26577.this.audioService != null)
						{
							Audio26577.this.setTrackTitle(Audio26577.this.audioService.getNowPlayingText());
						}
						Audio26577.this.setPlayButtonState(true);
						Audio26577.this.stopBlinking();
						if (Audio26577.this.seekBar != null)
						{
							Audio26577.this.seekBar.setProgress(0);
						}
						Audio26577.this.setCurrentTime("0:00");
						break;
					case Stopped:
						Audio26577.this.resetSeekBar();
						Audio26577.this.setPlayButtonState(false);
						Audio26577.this.stopBlinking();
						if (Audio26577.this.statusText != null
							&& !Audio26577.this.statusText.equals(Audio26577.this.getString(R.string.no_track)))
						{
							Audio26577.this.setTrackTitle("");
						}
						break;
					case Playing:
						Audio26577.this.updatePlayerUi();
						Audio26577.this.setPlayButtonState(true);
						Audio26577.this.stopBlinking();
						break;
					case Paused:
						Audio26577.this.setPlayButtonState(false);
						Audio26577.this.startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = Audio26577.this.recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Audio26577.this.seekBar != null)
				{
					// Position updates move the seek bar and time text, with 0 as the default when
					// the extra is absent.
					int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					Audio26577.this.seekBar.setProgress(position);
					Audio26577.this.setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes no_track. Non-empty text is replaced by a blank
				// while the service is stopped and a real title is showing, matching the blank
				// title set on Stopped.
				if (text != null && text.length() != 0)
				{
					if (Audio26577.this.audioService != null
						&& Audio26577.this.audioService.getState() == AudioService.PlaybackState.Stopped
						&& Audio26577.this.statusText != null
						&& !Audio26577.this.statusText.equals(Audio26577.this.getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = Audio26577.this.getString(R.string.no_track);
				}
				Audio26577.this.setTrackTitle(text);
				return;
			}
			// Of the remaining actions, only ERROR passes this test, and its message, when
			// present, replaces the title.
			if (!"com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)
				&& "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					Audio26577.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the manager's results. LOADED and EXPANDED adopt the manager's playlist with the
	 * stored modes, sync it to the service and refresh the list and icons; LOADED also saves it
	 * again and refreshes the player bar. NOT_LOADED starts an expansion, and ERROR with
	 * ERROR_EXPANDING hides the refresh progress.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String playlistLoaded = "com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.broadcast.PLAYLIST_LOADED";
			boolean isLoaded = playlistLoaded.equals(action);
			boolean didConnect = true;
			if (isLoaded)
			{
				// && binds tighter than ||, so didConnect turns false when no service is bound, or
				// when the service holds a playlist that is not isSameAs the one still on screen.
				// It stays true for a bound service with no playlist or the same one, and that
				// service is then given the new list.
				if (Audio26577.this.audioService == null
					|| Audio26577.this.audioService.getPlaylist() != null
					&& !Audio26577.this.audioService.getPlaylist().isSameAs(Audio26577.this.currentPlaylist))
				{
					didConnect = false;
				}
				Playlist.RepeatMode repeatMode = Audio26577.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio26577.this.getShuffleMode();
				Playlist loadedPlaylist = Audio26577_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					Audio26577.this.currentPlaylist = loadedPlaylist;
					Audio26577.this.currentPlaylist.repeatMode = repeatMode;
					Audio26577.this.currentPlaylist.shuffleMode = shuffleMode;
					Audio26577.this.syncServicePlaylist(Audio26577.this.currentPlaylist);
					Audio26577.this.refreshPlaylistAdapter();
					Audio26577.this.updateShuffleIcon(Audio26577.this.getShuffleMode());
					Audio26577.this.updateRepeatIcon(Audio26577.this.getRepeatMode());
					// The loaded playlist is saved back right away through requestPlaylistSave.
					Audio26577.this.requestPlaylistSave();
					// audioService is non-null here, because a null service sets didConnect to
					// false.
					if (didConnect)
					{
						Audio26577.this.audioService.setPlaylist(Audio26577.this.currentPlaylist);
						Audio26577.this.audioService.startPosition = 0;
					}
					Audio26577.this.updatePlayerUi();
					if (Audio26577.this.audioService != null && Audio26577.this.isPlaylistPlaying()
						&& Audio26577.this.audioService.getState() == AudioService.PlaybackState.Paused)
					{
						Audio26577.this.startBlinking();
					}
				}
				return;
			}
			String notLoaded = "com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			if (notLoaded.equals(action))
			{
				Audio26577.this.expandPlaylist();
				return;
			}
			String expanded = "com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			if (expanded.equals(action))
			{
				if (Audio26577.this.audioService == null
					|| Audio26577.this.audioService.getPlaylist() != null
					&& !Audio26577.this.audioService.getPlaylist().isSameAs(Audio26577.this.currentPlaylist))
				{
					didConnect = false;
				}
				Playlist.RepeatMode repeatMode2 = Audio26577.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode2 = Audio26577.this.getShuffleMode();
				Playlist expandedPlaylist = Audio26577_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					Audio26577.this.currentPlaylist = expandedPlaylist;
					Audio26577.this.currentPlaylist.repeatMode = repeatMode2;
					Audio26577.this.currentPlaylist.shuffleMode = shuffleMode2;
					Audio26577.this.syncServicePlaylist(Audio26577.this.currentPlaylist);
					Audio26577.this.refreshPlaylistAdapter();
					Audio26577.this.updateShuffleIcon(Audio26577.this.getShuffleMode());
					Audio26577.this.updateRepeatIcon(Audio26577.this.getRepeatMode());
					if (didConnect)
					{
						Audio26577.this.audioService.setPlaylist(Audio26577.this.currentPlaylist);
						Audio26577.this.audioService.startPosition = 0;
					}
				}
				Audio26577.this.hideRefreshItem();
				return;
			}
			String saved = "com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.broadcast.PLAYLIST_SAVED";
			String error = "com.dalvitix.dev3.englishaudiobible.Audio26577.PlaylistManager.broadcast.ERROR";
			if (!saved.equals(action) && error.equals(action))
			{
				String statusKey = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
				String status = intent.getStringExtra(statusKey);
				if (status != null)
				{
					// valueOf throws for an unknown status. ERROR_SAVING and ERROR_LOADING change
					// nothing, while ERROR_EXPANDING ends the refresh progress.
					PlaylistStatus parsedStatus = PlaylistStatus.valueOf(status);
					switch (parsedStatus)
					{
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							Audio26577.this.hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
}
