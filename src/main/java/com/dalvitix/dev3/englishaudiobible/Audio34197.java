/*
 * Shows a playlist of audio tracks with play controls, a seek bar and a track list, while playback
 * runs in AudioService and file caching in AudioCacheService, both bound in onStart and unbound in
 * onStop. onCreate either builds a fixed playlist from resource arrays or, for an expandable one,
 * asks Audio34197_PlaylistManager to load or expand it; results come back as local broadcasts to
 * PlaylistManagerReceiver, which installs the playlist and shares it with the service. Commands
 * reach the service as intents or direct calls, and its state returns as broadcasts that
 * AudioServiceReceiver applies only while the service plays this activity's playlist. Shuffle and
 * repeat modes live in shared preferences, a background scan keeps cache states in step with disk
 * and playback, and a track info dialog fetches metadata in background tasks and survives restarts
 * through the saved state. The service references can be null in any callback, so nearly every
 * method checks them first.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Audio34197
	extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener,
		ContextMenuHelper.ContextItemCallback,
		ContextMenuHelper.ContextMenuListener
{
	private static boolean firstLaunch = true;
	/**
	 * Static, so one helper is shared by every instance of this activity and outlives each one;
	 * isHelperEnabled asks it, passing the current activity.
	 */
	private static AndromoActivity.ActivityHelper adManager = new AndromoActivity.ActivityHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * Set by showRefreshAction when the refresh menu item does not exist yet, and cleared once the
	 * item's action view is expanded or collapsed. onCreateOptionsMenu reads it after finding the
	 * item, so a refresh that starts before the menu is built still shows its progress. It is
	 * saved with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only for an expandable playlist; onCreateOptionsMenu keeps the refresh item when it is
	 * set and removes it otherwise. Saved with the instance state, and worked out again on a fresh
	 * launch.
	 */
	private boolean needRefreshAction;

	//
	// Constants
	//

	private static final String CACHE_FILE = "Audio34197_cache.dat";
	/**
	 * When the cache service connects, it selects CACHE_STATE_FILE as its state store and then
	 * merges entries from CACHE_FILE, in that order.
	 */
	private static final String CACHE_STATE_FILE = "audio_cache.dat";
	/**
	 * Intent extra holding the index of a track to start once both the service and the playlist
	 * are ready; absent or -1 means no automatic start.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    //
    // Other data members
    //

	private Playlist playlist;
	private TrackInfoLoader cacheServiceHandle;

	/**
	 * {@code true} if the current playlist is able to expand.
	 */
	private boolean playlistExpandable;

	/**
	 * {@code true} if we should start playing the first track after data is
	 * loaded or expanded.
	 */
	private boolean playFirstTrack;

    private SeekBar seekBar;
    private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	//
	// UI state
	//

	private int musicControlsColor;
	private String statusText;

	//
	// Track info dialog members
	//

	private View trackInfoView;
	/**
	 * Starts at -1 and is read only by the share paths, as the position passed to
	 * TrackLabels.getLabel when no other share text could be built.
	 */
	int selectedPosition = -1;
	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it while the
	 * dialog shows, onPrepareDialog scrolls back to it, and each new lookup resets it to 0.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a lookup is pending. It is written to the
	 * saved state, and onCreate treats its presence as pending track info. onPrepareDialog of the
	 * progress dialog reads it to start a lookup, and loadTrackInfo, the metadata callback and the
	 * cancel listener clear it.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Running lookup task, if any. Cancelled in onDestroy and when the user cancels the progress
	 * dialog; cleared when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Live stream URI that isNewTrackInfo treats as already known to give no usable info, so the
	 * dialog is shown without fetching again. Restored from and written to the saved state.
	 */
	volatile String lastInvalidTrackHtml;

	//
	// Permission request response members
	//

	private int pendingPermissionRequest = -1;
	/**
	 * Together with pendingPermissionRequest, remembers which sound to set and for which playlist
	 * index while a permission prompt or the system settings screen is open. The request value is
	 * 1 for ringtone, 2 for notification sound and 3 for alarm sound, and doubles as the
	 * permission request code; -1 in either field means nothing is pending.
	 */
	private int pendingPermissionItemId = -1;

	/**
	 * How to structure streaming vs downloaded media, as read from the
	 * {@link PodcastPreferences}.
	 */
	private PlayerType streamingMode = PlayerType.STREAM;

	private Toast toast = null;

	//
	// Theme color init to an invalid color meaning no user-defined theme color
	//

	private int themeColor = -536870913;
	/**
	 * Both theme colors start at a sentinel that the comment above calls invalid. applyThemeColor
	 * overwrites themeColor from the toolbar theme or a given color and derives this inactive
	 * color from it; the inactive one tints the shuffle and repeat indicators while those modes
	 * are off.
	 */
	private int themeColorInactive = -536870913;

	//
	// Music manager broadcast receiver
	//

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered with
	 * localBroadcastManager: onStart registers and assigns it only when null, and onStop
	 * unregisters and nulls it, so a second onStart cannot register twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// Service classes
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	// Service connection state
	private boolean serviceBound = false;
	/**
	 * Set before bindService in onStart so that a repeated onStart does not bind again while a
	 * connection is still on its way. onServiceConnected sets serviceBound, and onStop clears both
	 * flags after unbinding.
	 */
	private boolean serviceBindPending = false;
	private boolean cacheServiceBound;

	// Context menu state
	private boolean ringtoneEnabled = false;
	/**
	 * With ringtoneEnabled above, these flags decide which entries onCreateTrackContextMenu adds
	 * and whether onContextItemSelected acts on the matching group; both methods check them.
	 */
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean contextShareEnabled = true;

	// 'Share' button in the upper right
	private boolean shareMenuEnabled = true;

    /**
     * Current background scan of cache entries. At most one runs: startPlaylistCacheTask cancels
     * the previous one before starting another, and onStop cancels it and nulls the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Tracks whether or not the current time text is showing while flashing.
     */
    private boolean titleBlinkVisible = false;

	/**
	 * Blink timer which causes the current time text to flash when paused.
	 */
	private BlinkTimer titleBlinker;

	/**
	 * Handler on the main thread, used to post work from background tasks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Update loop which causes the seekbar and its time indicator to move
	 * when playing.
	 */
	private Runnable progressUpdater;

	/**
	 * The last-known device rotation.
	 */
	private int lastRotation = -1;

	//
	// Auto play
	//

	private int autoPlayTrackIndex = -1;

	@Override
	protected final boolean isHelperEnabled()
	{
		return Audio34197.adManager.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio34197_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio34197_activity_title);

		// Created once per activity instance. Each tick flips currentTimeView between visible and
		// invisible, applying the value titleBlinkVisible held before flipping it, so the time
		// text flashes while paused; stopTitleBlink stops it and makes the text visible again.
		if (titleBlinker == null)
			titleBlinker = new BlinkTimer(new Runnable()
			{
				@Override
				public void run()
				{
					if (currentTimeView != null)
					{
						if (titleBlinkVisible)
							currentTimeView.setVisibility(View.VISIBLE);
						else
							currentTimeView.setVisibility(View.INVISIBLE);
						titleBlinkVisible = !titleBlinkVisible;
					}
				}
			});

	    // Each run copies the service position into the seek bar and time label; -1 means no
	    // position and shows as 0:00. It reposts itself one second later only while the service
	    // reports playing, so the loop ends by itself on pause or stop, and refreshPlaybackUi
	    // starts it again.
	    if (progressUpdater == null)
	        progressUpdater = new Runnable()
	        {
	            @Override
	            public void run()
					{
						if (audioService == null)
							return;

						if (seekBar != null)
						{
							int pos = audioService.getCurrentPosition();
							if (pos != -1)
							{
								seekBar.setProgress(pos);
								setCurrentTimeText(TimeFormatter.format(pos));
							}
							else
							{
								seekBar.setProgress(pos);
								setCurrentTimeText("0:00");
							}

							// If the track is playing, queue up another update in a second.
							if (audioService.isPlaying())
								seekBar.postDelayed(this, 1000);
						}
					}
	        };

		// inflate the music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// Inflates the controls layout in place of the stub. With NO_ID as the inflated id, the
		// inflated root keeps the id from its own layout. If inflation gives nothing, the stub is
		// hidden.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// The play and pause buttons are cached in fields because setPlayPauseVisible toggles them
		// often; all six control buttons send their clicks to onClick.
		if (this.playButton == null)
			this.playButton = (ImageButton)findViewById(R.id.play);
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);

		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);

		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);

		ImageButton shuf = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuf != null)
			shuf.setOnClickListener(this);

		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// true if track info was showing or being fetched before a restart
		boolean trackInfoPending;
		// On a restart, track info counts as pending when the info dialog was showing or a lookup
		// was in flight. The dialog texts, scroll offset, title text and refresh flags come back
		// from the keys onSaveInstanceState writes, and the title text is applied again at once
		// through setTrackTitle.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastInvalidTrackHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingAudioItem != null)
				trackInfoPending = true;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				setTrackTitle(this.statusText);

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;

		Intent intent = getIntent();
		if (intent != null)
		{
			// A value of 0 or more is consumed by onServiceConnected or updatePlaylistAdapter,
			// whichever first sees both a bound service and a playlist; each resets it to -1.
			this.autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.playFirstTrack = false;

		// With no load or expand already running, an expandable playlist is requested from the
		// playlist manager, and a fixed one is built right here from resource arrays. In both
		// cases the list fills only once this.playlist is set, either below or in
		// PlaylistManagerReceiver.
		if (!Audio34197_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio34197_track_types, R.array.Audio34197_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				// The maximum age is 86400000 ms, that is 24 hours, on a normal start, and 0 when
				// track info was showing or pending before the restart. The result arrives as a
				// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
				this.loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				// The four resource arrays are read as parallel lists of files, titles,
				// descriptions and types. Shuffle and repeat come from the stored preferences, and
				// the id is this class's name, which the download-and-play path later sends as
				// PLAYLIST_ID.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio34197/playlist_254216_214224_34197";
				Playlist.PlaylistExpander configured = expander.addTracks(this,
					R.array.Audio34197_track_files,
					R.array.Audio34197_track_titles,
					R.array.Audio34197_track_descriptions,
					R.array.Audio34197_track_types);
				configured.loadMode = Playlist.LoadMode.AUTOMATIC;
				configured.shuffleMode = this.getPlaylistMode();
				configured.repeatMode = this.getRepeatMode();
				configured.id = this.getClass().getName();
				this.playlist = configured.build();

				// Attaches the new playlist to the list and starts a cache scan if the cache
				// service is already bound.
				this.updatePlaylistAdapter();
			}
		}
		else
		{
			// There's an expand or load in progress.
			if (savedInstanceState == null)
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio34197_track_types, R.array.Audio34197_track_files);

			// An expand or load is already under way, for example across a rotation. On a fresh
			// launch the expandable flag is worked out again since there is no saved value, and
			// the manager's result is then picked up by the receiver registered in onStart.
			if (Audio34197_PlaylistManager.isExpanding(this))
				this.showRefreshAction();
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// cache the last-known device rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			this.lastRotation = display.getRotation();

		// -1 selects the colors from the theme
		this.applyThemeColor(-1);
	}

	/**
	 * With -1, the color is the text color of the toolbar theme, and stays unchanged when the
	 * theme has no such attribute; any other value is used as is. The inactive color is derived
	 * from the theme and the active color. Play, pause, skip buttons and the time and title texts
	 * take the active color, while shuffle and repeat start out inactive until their indicators
	 * are updated.
	 */
	private void applyThemeColor(int playlistColor)
	{
		// Init theme color from theme attribute
		if (playlistColor == -1)
		{
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0)
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
		}
		else
			this.themeColor = playlistColor;

		this.themeColorInactive = this.themeColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0)
			this.themeColorInactive = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), this.themeColor);

		// apply theme colors
		ImageView iv;
		iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		TextView tv;
		tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(this.themeColor);
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(this.themeColor);
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(this.themeColorInactive, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(this.themeColorInactive, PorterDuff.Mode.SRC_IN);
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(this.themeColor);
	}

	/**
	 * A playlistColor of -1 leaves the controls' background as it is. playerColor goes to
	 * applyThemeColor unchanged, so -1 there falls back to the theme color.
	 */
	@Override
	protected final void applyColors(int playlistColor, int playerColor)
	{
		if (playlistColor != -1)
		{
			this.musicControlsColor = playlistColor;

			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(this.musicControlsColor);
		}

		this.applyThemeColor(playerColor);
	}

	@Override
	protected final boolean isRootActivity()
	{
		return false;
	}

	//
	// Logging functions
	//

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	private static String getEventPrefix()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Reads the default play mode, binds the playback and cache services and registers the three
	 * local receivers. The cache service is bound on every call, matching the unconditional unbind
	 * in onStop.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		this.streamingMode = PodcastPreferences.getDefaultPlayMode(this);

		// start music manager if not already started
		if (!this.serviceBound && !this.serviceBindPending)
		{
			// The pending flag blocks a second bind from a later onStart until onStop unbinds.
			// BIND_AUTO_CREATE creates the service if it is not running, and onServiceConnected
			// then fills audioService.
			this.serviceBindPending = true;
			Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);

		// Playback broadcasts for state, now-playing text, position, track change and errors, all
		// handled by AudioServiceReceiver.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
		}

		if (this.setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
		}

		if (this.playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34197.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34197.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34197.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
		}

		// The service may not be connected yet, in which case this shows the idle state;
		// onServiceConnected calls it again.
		this.refreshPlaybackUi();
	}

	/**
	 * Only expandable playlists are refreshed here. If the manager reports EXPANDED, an expand is
	 * started again; if it reports SAVED, the saved copy is loaded when under 24 hours old. Any
	 * other status leaves things as they are.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio34197_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				this.loadPlaylist(86400000L);
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder exposes the service object itself, so the activity can call its methods
			// directly; the checks below allow for a null result.
			ServiceBinder binder = (ServiceBinder)service;

			//get service
			audioService = (AudioService) binder.serviceRef.get();

			serviceBound = true;

			// Music related UI
			refreshPlaybackUi();

			// If the service is paused on this playlist, the time text starts blinking right away.
			if (audioService != null)
			{
				if (isPlayingCurrentPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused && titleBlinker != null)
						titleBlinker.start();
				}
			}

			// Three cases. If the service has no playlist or an empty one, it gets this activity's
			// list. If its list is the same as ours, the activity adopts the service's instance so
			// both share one current index and order, and the adapter is pointed at it. If it
			// holds some other playlist, nothing is changed, so what plays elsewhere keeps
			// playing.
			if (playlist != null && audioService != null)
			{
				final Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0)
				{
					// AudioService has no playlist, so share our playlist with it
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					if (playlist.isSameAs(serviceList))
					{
						// The service list is valid, so use it.
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)Audio34197.this.recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playlist);
					}
				}

				// determine whether to start playing automatically
				if (autoPlayTrackIndex >= 0)
				{
                    // An auto-play request starts the track only when the service is stopped, or
                    // paused on another playlist; playback that is running, or paused on this
                    // list, is left alone. The request is consumed either way, so a later rebind
                    // does not replay it.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
					playFirstTrack = false;
				}
				else if (playFirstTrack)
				{
					playTrack(0);
					playFirstTrack = false;
				}
			}

			// Indicators are drawn from the stored preferences rather than from the service.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The state file is selected before the entries from CACHE_FILE are merged into it,
			// and the scan is started last.
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCache(CACHE_STATE_FILE);
			audioCacheService.loadForMerge(CACHE_FILE);
			startPlaylistCacheTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheServiceHandle = null;
		}
	};

	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask()
	{
		// Does nothing when the cache service is not bound yet; cacheServiceConnection calls this
		// again once it is.
		if (audioCacheService != null)
		{
			if (cacheSyncTask != null)
				cacheSyncTask.cancel(true);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Creates the adapter on first use, with this activity as its click, menu and context
	 * listeners, and afterwards only swaps the playlist into it. It then starts a cache scan,
	 * scrolls back to the row stored by savePlaybackState, 0 if none, and handles a pending
	 * auto-play.
	 */
	private void updatePlaylistAdapter()
	{
		if (this.recyclerView == null)
			return;

		if (this.recyclerView.getAdapter() == null)
		{
			this.recyclerView.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio34197));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		startPlaylistCacheTask();

		// if there a bookmark stored for the current activity, scroll to it
		final SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null)
		{
			final int listIndex = pref.getInt("listIndex", 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(listIndex);
		}

		if (this.playlist != null && this.audioService != null)
		{
			// This path covers the service connecting before the playlist arrives, and
			// onServiceConnected covers the reverse order; the same stopped or paused-elsewhere
			// rule decides whether to start.
			if (this.autoPlayTrackIndex >= 0)
			{
				boolean playingMatchingPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped())
				{
					playTrack(autoPlayTrackIndex);
				}
				else if (audioService.isPaused() && !playingMatchingPlaylist)
				{
					// The service is paused on another playlist, so switch
					// to this one.
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else
			{
				if (!this.playFirstTrack)
					return;

				boolean playingMatchingPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped())
				{
					playTrack(0);
				}
				else if (audioService.isPaused() && !playingMatchingPlaylist)
				{
					playTrack(0);
				}
			}
			this.playFirstTrack = false;
		}
	}

	//
	// Music related
	//

	@Override
	public final void onTrackClicked(int position)
	{
		// Negative positions are ignored, which covers RecyclerView.NO_POSITION from a row that is
		// no longer bound.
		if (position < 0)
			return;

		playTrack(position);

		getEventPrefix();
		getString(R.string.Audio34197_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio34197");
	}

	/**
	 * The playlist's current index is moved first, even when the method then returns because the
	 * row has no item or the service is not bound yet. Otherwise the service receives this
	 * playlist and a play intent carrying the index, with start position 0 and auto-resume off set
	 * before sending.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem ae = adapter != null ? adapter.getItem(position) : null;
		if (ae == null || audioService == null)
			return;

		audioService.setPlaylist(this.playlist);
		audioService.startPosition = 0;
		audioService.setAutoResume(false);

		// start playback
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
		startService(intent);

		// invalidate the cached title textview
		this.trackTitleView = null;

		// The title view cache was cleared just above, so the next setTrackTitle looks it up
		// again. If the service is not connected, the same play intent is used to bind and the UI
		// refresh waits for onServiceConnected; otherwise the controls are refreshed right away.
		if (!this.serviceBound)
		{
			// bind to the service if we haven't yet
			this.serviceBindPending = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlaybackUi();
		}
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes; the list position uses the
	 * activity's own preferences from getPreferences instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The mode goes to the service, the local playlist, the indicator and the preferences, so
	 * getRepeatMode returns it after a restart. commit writes synchronously. A toast appears only
	 * for a non-empty message, so the options menu passes null to switch silently while the
	 * indicator button shows text.
	 */
	private void setRepeatMode(Playlist.RepeatMode value, final String message)
	{
		if (this.audioService != null)
			this.audioService.setRepeatMode(value);

		if (this.playlist != null)
			this.playlist.repeatMode = value;

		updateRepeatIndicator(value);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, value.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			this.showToast(message);
	}

	/**
	 * The local playlist is reshuffled whenever shuffle is chosen. The service's list is
	 * reshuffled only when there is no local list or its order differs from the local one; when
	 * the two already match it is left alone, so they stay in step.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode value, final String message)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = value;
			if (value == Playlist.ShuffleMode.SHUFFLE)
				this.playlist.shuffle();
		}

		Playlist serviceList = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = value;
			if (value == Playlist.ShuffleMode.SHUFFLE &&
				(this.playlist == null || !serviceList.hasSameOrder(this.playlist)))
			{
				serviceList.shuffle();
			}
		}

		this.updateShuffleIndicator(value);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, value.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			this.showToast(message);
	}

	//
	// Music button state
	//

	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Enum.valueOf never returns null and throws IllegalArgumentException for a name it does not
	 * know, so with a preferences object the result is the stored mode or OFF. The fallback to the
	 * playlist, the service and finally OFF is reached only when getPrefs gives null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode value = null;

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
			value = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

		if (value == null)
		{
			if (this.playlist != null)
				value = this.playlist.repeatMode;
			else if (this.audioService != null)
				value = this.audioService.getRepeatMode();
			else
				value = Playlist.RepeatMode.OFF;
		}

		return value;
	}

	/**
	 * Same pattern as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode value = null;

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
			value = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (value == null)
		{
			if (this.playlist != null)
				value = this.playlist.shuffleMode;
			else if (this.audioService != null)
				value = this.audioService.getShuffleMode();
			else
				value = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return value;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, in the activity's
	 * private preferences, where updatePlaylistAdapter reads it back. The playback state name and
	 * current index are stored alongside when there is a playlist.
	 */
	private void savePlaybackState()
	{
		if (this.layoutManager == null)
			return;

		// hold on to the top visible item from the list
		int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION)
			listIndex = 0;

		// store the listIndex so if the Activity is relaunched we will refocus
		// on the position where the user was
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null)
		{
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);

				// save the player state and current track
				if (this.playlist != null)
				{
					editor.putString("playerState", this.playlist.playbackState.name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	//
	// Life cycle
	//

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/** Handles the back button */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves the position of the list and the player state.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Runs on every pause, so the stored position reflects the last moment the activity was in
		// front.
		this.savePlaybackState();

		// onRetainCustomNonConfigurationInstance sets this flag, and the next pause resets it.
		this.isConfigChanging = false;
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();

		AdManager.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the playlist if needed, stops the cache sync, unbinds the audio
	 * service and unregisters the receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is written back unless the manager reports it is already saving
		// or expanding.
		if (this.playlistExpandable && !Audio34197_PlaylistManager.isSavingOrExpanding(this))
			this.savePlaylist();

		// The scan is stopped before the cache service is unbound below.
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinds whenever a bind was requested, connected or not. serviceBindPending is cleared
		// too, so the next onStart binds again.
		if (this.serviceBound || this.serviceBindPending)
		{
			unbindService(audioServiceConnection);

			this.serviceBound = false;
			this.serviceBindPending = false;
		}
		// Matches the bind made in every onStart.
		unbindService(cacheServiceConnection);

		if (this.audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next refresh looks them up again; a queued progress
		// update then finds no seek bar and does not repost itself.
		this.trackTitleView = null;
		this.seekBar = null;

		this.hideRefreshAction();
	}

	@Override
	protected void onDestroy()
  {
		// Cancels a running info lookup, clears the pending item, drops the service reference and
		// stops the blink timer before the base class tears down.
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingAudioItem = null;

		this.audioService = null;

		if (this.titleBlinker != null)
		{
			this.titleBlinker.stop();
		}
		super.onDestroy();
	}

	private boolean isConfigChanging;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.isConfigChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * These key strings must stay equal to the literals onCreate reads, such as "ShowingTrackInfo"
	 * and "LastBad7Html", since the restore side does not use the constants.
	 */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";

	/**
	 * The scroll offset is written only while the info dialog shows, so otherwise onCreate reads
	 * its default of 0. The pending item is written only when a lookup is running.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Track info may still be loading when the configuration changes,
		// so save the item to fetch it again afterwards.
		if (this.pendingAudioItem != null)
			outState.putParcelable(GETTING_TRACK_INFO_KEY, this.pendingAudioItem);
		outState.putString(LAST_BAD_7_HTML_KEY, this.lastInvalidTrackHtml);

		outState.putBoolean(SHOWING_TRACK_INFO_KEY, this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, this.trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE_KEY, this.trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, this.trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, this.trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, this.trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, this.trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, this.trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, this.startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, this.needRefreshAction);
		outState.putBoolean(Audio34197.PLAYLIST_IS_EXPANDABLE_KEY, this.playlistExpandable);

		outState.putString(STATUS_TEXT_KEY, this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * A fresh playlist with the stored modes and this class's name as id is handed to the manager
	 * through its static setter before the EXPAND intent passes the four resource array ids and
	 * the file name. SAVE_AFTER_EXPANDING asks the manager to store the result, and the refresh
	 * progress shows until PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.dalvitix.dev3.englishaudiobible.Audio34197.PlaylistManager.action.EXPAND",
			null, this.getApplicationContext(), Audio34197_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio34197/playlist_254216_214224_34197";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = this.getPlaylistMode();
		expander.repeatMode = this.getRepeatMode();
		expander.id = this.getClass().getName();
		Audio34197_PlaylistManager.setPlaylist(expander.build());

		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio34197_track_files);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio34197_track_titles);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio34197_track_descriptions);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio34197_track_types);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34197_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		this.showRefreshAction();
	}

	//
	// Options menu
	//

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is forced into the action bar when enabled and removed otherwise. The
		// refresh item is kept only for expandable playlists, and its reference is held so
		// showRefreshAction can expand it; a refresh that started before the menu existed is shown
		// now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareMenuEnabled)
		{
			// 'Share' button in upper-right
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
				this.showRefreshAction();
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Each time the menu opens, the shuffle and repeat submenus mark the entry matching the stored
	 * modes: SEQUENTIAL checks off and any other shuffle mode checks on; ALL_TRACKS and ONE_TRACK
	 * check their entries and anything else checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;

		// get the current repeat and shuffle to initialize the menu
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				Playlist.ShuffleMode value = this.getPlaylistMode();
				int id = value == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = sub.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				Playlist.RepeatMode value = this.getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (value)
				{
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					default: break;
				}
				item = sub.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// Repeat choices count as handled only with a playlist loaded, and the shuffle choices
		// leave handled false, so in those cases the base class also receives the item.
		boolean handled = false;

		switch (menuItem.getItemId())
		{
			case R.id.repeat_mode_off:
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (this.audioService != null)
				{
					Intent intent = new Intent(
						this.audioService.getStopAction(), null,
						this, this.audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;
			// The list position is saved before the expand so the refreshed list can scroll back
			// to it in updatePlaylistAdapter.
			case R.id.refresh:
				this.savePlaybackState();
				this.expandPlaylist();

				getEventPrefix();
				getString(R.string.Audio34197_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio34197");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			// This entry only shows the no-current-track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Example: with a service track whose now-playing text is "Psalm 23" and a remote URI,
			// the text is the listening_to string filled with "Psalm 23", then a space and the
			// URI. A no-track placeholder or empty text yields only the URI for remote items.
			// Without a service track, the playlist's current item is formatted by buildShareText;
			// if the result is still empty, the label for selectedPosition is used.
			case R.id.share:
			{
				String title = "";
				if (this.audioService != null && this.audioService.hasTrack())
				{
					// Create a shareable text string from the now playing
					// text and, for web tracks, the URI

					title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					{
						title = getString(R.string.listening_to, title);
					}
					else
						title = "";

					final AudioItem ae = this.audioService.getCurrentItem();
					if (ae != null && ae.isRemote())
					{
						if (title.length() > 0)
							title = title + " ";
						title = title + ae.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
					title = buildShareText(this.playlist.getCurrentItem());

				if (title.length() == 0)
					title = getString(R.string.listening_to, TrackLabels.getLabel(this, this.selectedPosition));

				final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				handled = true;
				break;
			}
		}

		// Unhandled items fall through to the base class.
		return handled || super.onOptionsItemSelected(menuItem);
	}

	//
	// Context menu implementation
	//

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the service is bound, a playlist is loaded and the service holds one that
		// isSameAs this one; most playback UI and commands are gated on it.
		return this.audioService != null && this.playlist != null &&
			this.playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, which
	 * onContextItemSelected reads back: 6 for info, 1 to 3 for the sound types and 4 for share.
	 * The cache and playback entries come from PlaylistAdapter.addCacheMenuItems, told whether
	 * this row is the service's current track. Nothing is added for an invalid position.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{

		if (this.playlist != null && this.playlist.isValidIndex(position))
		{
			AudioItem ae = this.playlist.getItem(position);
			if (ae != null)
			{
				menu.setHeaderTitle(ae.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry is offered only where hasTelephony is true, matching the check in
			// setRingtoneOrSound.
			if (this.ringtoneEnabled && this.hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (this.notificationSoundEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (this.alarmSoundEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			PlaylistAdapter.addCacheMenuItems(menu, position, ae, this.audioCacheService, this.audioService, this.isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(position));
			if (this.contextShareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * An item id of -1 carries no row position, so the base class handles it. For the sound groups
	 * the write-settings permission is checked first; without it the user is sent to the system
	 * settings screen and onActivityResult resumes the request. Most cases return true even when
	 * their guard skips the action, and unknown groups go to the base class.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		final int id = menuItem.getItemId();
		if (id == -1)
			return super.onContextItemSelected(menuItem);

		Intent intent = null;

		final int type = menuItem.getGroupId();
		switch (type)
		{
			case 1: // ringtone
				if (this.ringtoneEnabled)
				{
					if (this.canWriteSettings())
						this.setRingtoneWithPermission(1, id);
					else
						this.requestWriteSettingsPermission(1, id);
				}
				break;
			case 2: // notification sound
				if (this.notificationSoundEnabled)
				{
					if (this.canWriteSettings())
						this.setRingtoneWithPermission(2, id);
					else
						this.requestWriteSettingsPermission(2, id);
				}
				break;
			case 3: // alarm sound
				if (this.alarmSoundEnabled)
				{
					if (this.canWriteSettings())
						this.setRingtoneWithPermission(3, id);
					else
						this.requestWriteSettingsPermission(3, id);
				}
				break;
			// The progress dialog's onPrepareDialog reads pendingAudioItem to start the lookup, so
			// the item is stored before showDialog.
			case 6: // track info
				if (this.playlist != null)
				{
					AudioItem ae = this.playlist.getItem(id);
					if (ae != null)
					{
						ae.type.isLiveStream();
						this.pendingAudioItem = ae;
						this.showDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
				break;
			case 4: // share
				if (this.contextShareEnabled)
				{
					if (this.playlist != null)
					{
						AudioItem ae = this.playlist.getItem(id);
						if (ae != null)
						{
							String title = this.buildShareText(ae);
							if (title.length() == 0)
								title = getString(R.string.listening_to, TrackLabels.getLabel(this, this.selectedPosition));

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				break;
			// Download and play: the cache service gets a PendingIntent that asks AudioService to
			// play this index. Besides the index it names the playlist id, the manager's action
			// prefix, the title, and a nested PendingIntent that makes the manager load the saved
			// playlist file. Two request codes are drawn from RequestCodes.next so the two
			// PendingIntents stay distinct, and both are immutable.
			case 11: // download and play
				if (this.playlist != null)
				{
					AudioItem ae = this.playlist.getItem(id);
					if (ae != null && ae.isDownloadable() && !ae.type.isLiveStream())
					{
						PendingIntent pendingIntent = null;

						int requestCode = RequestCodes.next();

						// play after download
						Playlist playlist = this.playlist;
						final String title = ae.title;
						Intent pendingIntentObj = new Intent(
							"com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null,
							this, AudioService.class);
						pendingIntentObj.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", id);
						pendingIntentObj.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							pendingIntentObj.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
						pendingIntentObj.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio34197_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							pendingIntentObj.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);

						// Pass an Intent that loads the playlist along with
						// the play request.
						Intent loadIntent = Audio34197_PlaylistManager.createLoadIntent(this, "Audio34197_playlist.json");
						pendingIntentObj.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

						pendingIntent = PendingIntent.getService(this, requestCode, pendingIntentObj, PendingIntent.FLAG_IMMUTABLE);

						if (pendingIntent != null)
						{
							// With the cache service bound the download starts directly; otherwise
							// a DOWNLOAD intent carries the URI, the autoplay flag and the
							// PendingIntent to the service, starting it if needed.
							if (this.audioCacheService != null)
								this.audioCacheService.startDownload(ae.uri, false, true, pendingIntent);
							else
							{
								// create an Intent for the AudioCacheService
								pendingIntentObj = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(),
									AudioCacheService.class);
								pendingIntentObj.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", ae.uri);
								pendingIntentObj.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
								pendingIntentObj.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(pendingIntentObj);
							}
							getEventPrefix();
							getString(R.string.Audio34197_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio34197");
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Download only: same routing as above without an autoplay intent; live streams and
			// items that are not downloadable are skipped.
			case 12: // download only
				if (this.playlist != null)
				{
					AudioItem ae = this.playlist.getItem(id);
					if (ae != null && ae.isDownloadable() && !ae.type.isLiveStream())
					{
						if (this.audioCacheService != null)
							this.audioCacheService.download(ae.uri, false);
						else
						{
							// create an Intent for the AudioCacheService
							Intent intentObj = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(),
								AudioCacheService.class);
							intentObj.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", ae.uri);
							intentObj.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
							this.startService(intentObj);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: // cancel download
				if (this.playlist != null && this.audioCacheService != null)
				{
					AudioItem ae = this.playlist.getItem(id);
					if (ae != null)
						this.audioCacheService.cancelDownload(ae.uri);
				}
				break;
			// Groups 14 and 15 both start the chosen track through playTrack.
			case 14:
				this.playTrack(id);
				getEventPrefix();
				getString(R.string.Audio34197_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio34197");
				break;

			case 15:
				this.playTrack(id);
				getEventPrefix();
				getString(R.string.Audio34197_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio34197");
				break;

			// Pause and stop act only when the row is the service's current track on this same
			// playlist, so choosing them on another row does nothing. Start position and
			// auto-resume are reset before the intent is sent.
			case 16: // pause
				if (this.audioService != null)
				{
					boolean isCurrent =
						(this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id));
					if (isCurrent)
					{
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);

						intent = new Intent(
							this.audioService.getPauseAction(), null, this,
							this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			case 17: // stop
				if (this.audioService != null)
				{
					boolean isCurrent =
						(this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id));
					if (isCurrent)
					{
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);

						intent = new Intent(
							this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			// Rewind seeks the service to 0 only for the current track, while the stored progress
			// for the row's URI is reset whenever the cache service is bound. The list is redrawn
			// if either happened.
			case 18: // rewind
				if (this.audioService != null && this.playlist != null)
				{
					boolean isCurrent =
						(this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id));
					if (isCurrent)
					{
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
					}

					if (this.audioCacheService != null)
						this.audioCacheService.setProgress(this.playlist.getUri(id), 0);

					if (isCurrent || this.audioCacheService != null)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Delete goes straight to the bound cache service, or through a DELETE intent with the
			// URI when it is not bound.
			case 19: // delete
				if (this.playlist != null)
				{
					AudioItem ae = this.playlist.getItem(id);
					if (ae != null)
					{
						if (this.audioCacheService != null)
							this.audioCacheService.deleteCachedFile(ae.uri);
						else
						{
							// create an Intent for the AudioCacheService
							Intent intentObj = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
								this.getApplicationContext(),
								AudioCacheService.class);
							intentObj.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", ae.uri);
							this.startService(intentObj);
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
	 * Type 1, 2 or 3 maps to TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. The pending fields
	 * are set first so the asynchronous paths can finish the request later. With storage
	 * permission granted, the sound is set now and the pending fields cleared; if a rationale is
	 * due, a dialog asks first; otherwise the system prompt opens with the type as request code
	 * and onRequestPermissionsResult finishes the job.
	 */
	private void setRingtoneWithPermission(final int type, final int itemId)
	{
		this.pendingPermissionRequest = type;
		this.pendingPermissionItemId = itemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			// Permission has already been granted
			switch (type)
			{
				case 1:
					this.setRingtoneOrSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setRingtoneOrSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setRingtoneOrSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingPermissionRequest = -1;
			this.pendingPermissionItemId = -1;
		}
		else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			// Show an explanation to the user asynchronously, then request
			// the permission if the user agrees.
			String prompt = getString(R.string.file_save_permission_request);
			this.showPermissionDialog(prompt,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending type, so
								// onRequestPermissionsResult can map it back to 1, 2 or 3.
								ActivityCompat.requestPermissions(Audio34197.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									Audio34197.this.pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio34197.this.pendingPermissionRequest = -1;
								Audio34197.this.pendingPermissionItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Audio34197.this.pendingPermissionRequest = -1;
						Audio34197.this.pendingPermissionItemId = -1;
					}
				}
			);
		}
		else
		{
			// Ask request permission now
			ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; dismissing
	 * with back goes to cancelListener.
	 */
	private void showPermissionDialog(String prompt,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setMessage(prompt)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types from setRingtoneWithPermission. A grant sets
	 * the sound for the remembered index; a denial or an empty result, which the system gives when
	 * the request is interrupted, does nothing. The pending fields are cleared after every result,
	 * whatever its code.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(final int requestCode,
		final String permissions[], final int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setRingtoneOrSound(this.pendingPermissionItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setRingtoneOrSound(this.pendingPermissionItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setRingtoneOrSound(this.pendingPermissionItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingPermissionRequest = -1;
		this.pendingPermissionItemId = -1;
	}

	/**
	 * Remembers the request, then asks the user before opening the system screen where this
	 * package can be allowed to modify system settings. Request code 50 brings the user back
	 * through onActivityResult, which checks canWriteSettings again. Declining or cancelling
	 * clears the pending fields.
	 */
	private void requestWriteSettingsPermission(int type, int itemId)
	{
		this.pendingPermissionRequest = type;
		this.pendingPermissionItemId = itemId;

		String prompt = getString(R.string.write_settings_permission_request);
		showPermissionDialog(prompt,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Open the system screen for granting permission
							// to modify system settings.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Audio34197.this.pendingPermissionRequest = -1;
							Audio34197.this.pendingPermissionItemId = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					Audio34197.this.pendingPermissionRequest = -1;
					Audio34197.this.pendingPermissionItemId = -1;
				}
			}
		);
	}

	private boolean canWriteSettings()
	{
		int sdkVersion = Build.VERSION.SDK_INT;
		// Below API level M the check is skipped and true is returned; from M on,
		// Settings.System.canWrite gives the answer.
		return (sdkVersion >= Build.VERSION_CODES.M) ?
			Settings.System.canWrite(this) : true;
	}

	/**
	 * Builds the texts for a live stream's info dialog and shows it. The work is posted to the
	 * main-thread handler, so the caller's thread does not matter. The task and pending item are
	 * cleared first, so a rotation after this point does not restart the lookup.
	 */
	void loadTrackInfo(final AudioItem ae, final ShoutcastMetadata metadata)
	{
		this.trackInfoTask = null;
		this.pendingAudioItem = null;
		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				public void run()
				{
					// Close the dialog
					Audio34197.this.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

					String lineSeparator = System.getProperty("line.separator");
					// The metadata is compared by reference with ShoutcastMetadata.empty(), so only
					// that exact object counts as no data. A serverStatus of 0 reads as offline
					// and any other value as online.
					if (metadata != null && metadata != ShoutcastMetadata.empty())
					{
						// Set the title
						String info_text =
							ae.title;
						// Example: item title "Morning Stream" and song "Psalm 1" give "Morning
						// Stream", two line separators, then "Psalm 1"; an empty song title leaves
						// only the item title.
						if (metadata.getSongTitle().length() > 0)
							info_text += lineSeparator + lineSeparator +
								metadata.getSongTitle();
						Audio34197.this.trackInfoTitle = info_text;

						// Set the Shoutcast stats, one per line
						info_text =
							getString(metadata.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						// After the status line come four more: current and unique listeners, peak
						// listeners, maximum listeners and bitrate, each joined by the platform
						// line separator.
						info_text +=
							lineSeparator;
						info_text +=
							getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);
						info_text +=
							lineSeparator;
						info_text +=
							getString(R.string.metadata_peak_listeners,
								metadata.peakListeners);
						info_text +=
							lineSeparator;
						info_text +=
							getString(R.string.metadata_max_listeners,
								metadata.maxListeners);
						info_text +=
							lineSeparator;
						info_text +=
							getString(R.string.metadata_bitrate,
								metadata.bitrate);
						Audio34197.this.trackInfoShoutcast = info_text;
					}
					else
					{
						// Set everything to the values from the AudioItem
						Audio34197.this.trackInfoTitle = ae.title;
						Audio34197.this.trackInfoShoutcast = "";
					}

					// These fields are not supported by the metadata
					Audio34197.this.trackInfoArtist = "";
					Audio34197.this.trackInfoAlbum = "";
					Audio34197.this.trackInfoYear = "";

					// We always fall back to the description from the track
					Audio34197.this.trackInfoDescription = ae.description;

					// Init scroll Y
					Audio34197.this.trackInfoScrollY = 0;

					// Show the track info dialog
					Audio34197.this.showingTrackInfo = true;
					Audio34197.this.showDialog(DIALOG_TRACK_INFO_ID);

					// Record analytics
					if (Audio34197.this.isNewTrackInfo(ae.uri))
					{
						// The analytics label depends on whether the URI differs from
						// lastInvalidTrackHtml; both labels go with the same dialog.
						Analytics.trackEvent(
							"Audio",
							"Show Track Info",
							"Valid 7.html");
					}
					else
					{
						Analytics.trackEvent(
							"Audio",
							"Show Track Info",
							"Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * True while the info dialog is meant to be on screen: set before it is shown, cleared by OK
	 * or back. onPrepareDialog fills the dialog only when it is set, and it is saved across
	 * restarts.
	 */
	boolean showingTrackInfo;
	/**
	 * Ids for the activity's managed dialogs; showDialog and removeDialog use them, and the
	 * platform recreates a managed dialog after a configuration change and calls onPrepareDialog
	 * again.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

	/**
	 * The info dialog keeps its inflated view in trackInfoView, where onPrepareDialog and
	 * onSaveInstanceState find the text views and scroll view. The progress dialog is
	 * indeterminate, and cancelling it with back stops the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO_ID:
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Audio34197.this.showingTrackInfo = false;
						}
					});

				// close the dialog when the user presses the back button
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Audio34197.this.showingTrackInfo = false;
						}
					});

				dialog = builder.create();
				break;

			case DIALOG_GETTING_TRACK_INFO_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancel the lookup when the user presses the BACK button
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Only a running task is cancelled; the dialog is removed so the next
						// showDialog creates a fresh one.
						if (Audio34197.this.trackInfoTask != null)
						{
							Audio34197.this.trackInfoTask.cancel(true);
							Audio34197.this.trackInfoTask = null;
							Audio34197.this.pendingAudioItem = null;
							Audio34197.this.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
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

	/**
	 * Runs before each showing. For the info dialog it fills five sections from the stored
	 * strings; for the progress dialog it starts the lookup that fits the pending item, so showing
	 * that dialog is what triggers the fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO_ID:
				// Each optional section, artist, album, year, stream stats and description, shows
				// with its heading and divider only when its text is non-empty and is hidden
				// entirely otherwise; an empty title is replaced by a placeholder string.
				if (this.showingTrackInfo && this.trackInfoView != null)
				{
					TextView v =
						(TextView)this.trackInfoView.findViewById(R.id.title_text);
					if (v != null)
					{
						if (this.trackInfoTitle != null &&
							this.trackInfoTitle.length() > 0)
						{
							v.setText(this.trackInfoTitle);
						}
						else
							v.setText(getString(R.string.track_has_no_title));
					}

					View headingView =
						this.trackInfoView.findViewById(R.id.artist_heading);
					View lineView =
						this.trackInfoView.findViewById(R.id.artist_line);
					v =
						(TextView)this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null &&
						this.trackInfoArtist.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (v != null)
						{
							v.setText(this.trackInfoArtist);
							v.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (v != null)
							v.setVisibility(View.GONE);
					}

					headingView =
						this.trackInfoView.findViewById(R.id.album_heading);
					lineView =
						this.trackInfoView.findViewById(R.id.album_line);
					v =
						(TextView)this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (v != null)
						{
							v.setText(this.trackInfoAlbum);
							v.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (v != null)
							v.setVisibility(View.GONE);
					}

					headingView =
						this.trackInfoView.findViewById(R.id.year_heading);
					lineView =
						this.trackInfoView.findViewById(R.id.year_line);
					v =
						(TextView)this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (v != null)
						{
							v.setText(this.trackInfoYear);
							v.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (v != null)
							v.setVisibility(View.GONE);
					}

					headingView =
						this.trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView =
						this.trackInfoView.findViewById(R.id.shoutcast_line);
					v =
						(TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null &&
						this.trackInfoShoutcast.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (v != null)
						{
							v.setText(this.trackInfoShoutcast);
							v.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (v != null)
							v.setVisibility(View.GONE);
					}

					headingView =
						this.trackInfoView.findViewById(R.id.description_heading);
					lineView =
						this.trackInfoView.findViewById(R.id.description_line);
					v =
						(TextView)this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null &&
						this.trackInfoDescription.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (v != null)
						{
							v.setText(this.trackInfoDescription);
							v.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)
									this.trackInfoView.findViewById(R.id.scrollview);
							// Posted so the restore runs after the view has been laid out with the
							// new text.
							if (scrollView != null)
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, Audio34197.this.trackInfoScrollY);
									}
								});
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (v != null)
							v.setVisibility(View.GONE);
					}

				}
				break;

			case DIALOG_GETTING_TRACK_INFO_ID:
				final AudioItem ae = this.pendingAudioItem;
				if (ae != null)
				{
					// Live streams get their metadata from the stream
					// server; other tracks are read from the file.
					if (ae.type.isLiveStream())
					{
						// don't refetch the info for a known invalid page
						if (this.isNewTrackInfo(ae.uri))
						{
							// The listener is built with this activity and the item; trackInfoTask
							// holds the task so cancelling the progress dialog can stop it.
							this.pendingAudioItem = ae;
							TrackInfoLoader.ResultListener listener =
							new Audio34197TrackDownloadListener(this, ae);
							MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
							this.trackInfoTask = fetchTask;
							fetchTask.execute(new String[] { ae.uri });
							return;
						}
						this.loadTrackInfo(ae, ShoutcastMetadata.empty());
						return;
					}

					this.pendingAudioItem = ae;
					// Callback for file-based metadata. It clears the lookup state, closes the
					// progress dialog and fills the dialog fields from the metadata, falling back
					// to the item's title when the file has none. Without metadata only the item's
					// title and description are shown, and stream stats are blank on this path.
					MetadataCallback listener =
					new MetadataCallback()
					{
						public void onMetadata(TrackMetadata ti)
						{
							Audio34197.this.trackInfoTask = null;
							Audio34197.this.pendingAudioItem = null;
							Audio34197.this.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

							if (ti != null)
							{
								Audio34197.this.trackInfoTitle = ti.title;
								if (Audio34197.this.trackInfoTitle == null ||
									Audio34197.this.trackInfoTitle.length() == 0)
								{
									// If the file provides no title, use the title of
									// the AudioItem.
									Audio34197.this.trackInfoTitle = ae.title;
								}
								Audio34197.this.trackInfoArtist = ti.artist;
								Audio34197.this.trackInfoAlbum = ti.album;
								Audio34197.this.trackInfoYear = ti.year;
								String info_text = ae.description;
								if (info_text != null &&
									info_text.length() > 0)
								{
									Audio34197.this.trackInfoDescription =
										info_text;
								}
								else
								{
									// Fall back to the description of the AudioItem.
									Audio34197.this.trackInfoDescription =
										ae.description;
								}
							}
							else {
								// Set everything to the values from the
								// AudioItem.
								Audio34197.this.trackInfoTitle = ae.title;
								Audio34197.this.trackInfoArtist = "";
								Audio34197.this.trackInfoAlbum = "";
								Audio34197.this.trackInfoYear = "";
								Audio34197.this.trackInfoDescription = ae.description;
							}
							Audio34197.this.trackInfoShoutcast = "";

							// Init scroll Y
							Audio34197.this.trackInfoScrollY = 0;

							// Show the track info dialog
							Audio34197.this.showingTrackInfo = true;
							Audio34197.this.showDialog(DIALOG_TRACK_INFO_ID);

							if (ti  != null)
								Analytics.trackEvent("Audio", "Show Track Info", "Valid 6.xml");
							else
								Analytics.trackEvent("Audio", "Show Track Info", "Error");
						}
					};
					// Assets are opened under the playlist folder when it is set: folder "audio"
					// and uri "track1.mp3" give "audio/track1.mp3"; a null or empty folder uses
					// the uri alone.
					if (ae.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						this.trackInfoTask = assetTask;
						try {
							String filepath = ae.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + filepath : filepath;
							// openFd throws an IOException for assets stored compressed, which
							// ends in the title-and-description dialog below.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							return;
						}
						catch (IOException e)
						{
							// On failure the lookup state is cleared and
							// Audio34197TrackInfoErrorTask is posted to the main thread with the
							// item.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingAudioItem = null;
							if (this.handler != null)
							{
								this.handler.post(new Audio34197TrackInfoErrorTask(this, ae));
							}
							return;
						}
					}
					// Any other non-stream track is read from its URI by a background task, with
					// the same callback as assets.
					RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
					this.trackInfoTask = remoteTask;
					remoteTask.execute(new String[] { ae.uri });
					return;
				}
				else
				{
					// With no item, the progress dialog is closed and a toast tells the user; no
					// info dialog is shown.
					if (this.handler != null)
					{
						this.handler.post(new Audio34197TrackInfoFailedTask(this));
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	private boolean isNewTrackInfo(String filename)
	{
		// False for a null name or one equal to lastInvalidTrackHtml; true otherwise, including
		// when no invalid page has been recorded.
		return (filename != null && !filename.equals(this.lastInvalidTrackHtml));
	}

	/**
	 * Code 50 is the return from the write-settings screen. If permission is now given and a
	 * request is pending, setRingtoneWithPermission runs again and still checks storage permission
	 * before setting the sound; if not, the pending request is dropped. Every code, 50 included,
	 * is then passed to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 50)
		{
			if (this.canWriteSettings())
			{
				if (this.pendingPermissionRequest != -1 && this.pendingPermissionItemId != -1)
					this.setRingtoneWithPermission(
						this.pendingPermissionRequest, this.pendingPermissionItemId);
			}
			else
			{
				this.pendingPermissionRequest = -1;
				this.pendingPermissionItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

    //
    // Helpers
    //

    private boolean hasTelephony()
    {
		// A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports a
		// device without a phone.
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sets the given sound by starting SetRingtoneService with the item, the playlist folder and
     * the RingtoneManager type. It needs mounted external storage, a loaded playlist and a valid
     * index, refuses live streams, and refuses TYPE_RINGTONE on a device without telephony; each
     * refusal is reported with a toast.
     */
    private void setRingtoneOrSound(int itemId, int type)
    {
    	final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
        	if (this.playlist != null)
			{
				AudioItem ae = null;
				if (this.playlist.isValidIndex(itemId))
					ae = this.playlist.getItem(itemId);
				if (ae != null)
				{
					if (ae.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
							this.getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
					else if (this.hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intentObj = new Intent(this, SetRingtoneService.class);
						intentObj.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", ae);
						intentObj.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intentObj.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intentObj);
					}
					else
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
        }
		else
        {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					this.getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String value = null;

		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				value = getString(R.string.alarm_sound); break;
			case RingtoneManager.TYPE_NOTIFICATION:
				value = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_RINGTONE:
				value = getString(R.string.ringtone); break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return value;
	}

	/**
	 * Builds "<title> (<album>, <year>, <artist>)" from the item, leaving out empty parts and the
	 * brackets when all three are empty. For example, title "Genesis 1", album "Old Testament", no
	 * year and artist "Reader" give "Genesis 1 (Old Testament, Reader)". Remote items get a space
	 * and their URI appended. A missing title falls back to the URI alone, and the result is
	 * always passed through the listening_to string.
	 */
	private String buildShareText(AudioItem item)
	{
		String title = "";
		if (item != null)
		{

			// Build a single text string in the format of:
			// <TITLE> (<ALBUM>, <WORK>, <ARTIST>)
			title = item.title;
			if (title != null && title.length() > 0)
			{
				boolean hasAlbum = (item.album != null && item.album.length() > 0);
				boolean hasWork = (item.year != null && item.year.length() > 0);
				boolean hasArtist = (item.artist != null && item.artist.length() > 0);
				if (hasAlbum || hasWork || hasArtist)
				{
					title += " (";
					if (hasAlbum)
					{
						title += item.album;
						if (hasWork)
							title += ", " + item.year;
						if (hasArtist)
							title += ", " + item.artist;
					}
					else if (hasWork)
					{
						title += item.year;

						if (hasArtist)
							title += ", " + item.artist;
					}
					else if (hasArtist)
						title += item.artist;

					title += ")";
				}

				// Add the URI for web tracks.
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += ' ';
					title += item.uri;
				}
			}
			else
			{
				// Only supply a URI if this track doesn't have a title.
				title = item.uri;
				if (title == null || title.length() <= 0)
					title = "";
			}
		}

		return getString(R.string.listening_to, title);
	}

	//
	// Button handling
	//

	@Override
	public void onClick(View v)
	{
		// Play hands the service this playlist and asks for its current index, or 0 without a
		// playlist; pause and stop send the matching action. Previous and next go to the service
		// only when it plays this playlist, and otherwise just move the local selection and redraw
		// the list. Play, pause and stop do nothing while audioService is null.
		if (v == null)
			return;

		final int id = v.getId();

		if (id == R.id.play)
		{
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;

				// send it an intent to play the currently selected item in the list
				Intent intent = new Intent(
					this.audioService.getPlayAction(), null,
					this, this.audioService.getClass());
				final int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventPrefix();
				getString(R.string.Audio34197_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio34197");
			}
		}
		else if (id == R.id.pause)
		{
			if (this.audioService != null)
			{
				Intent intent = new Intent(
					this.audioService.getPauseAction(), null,
					this, this.audioService.getClass());
				this.startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (this.audioService != null)
			{
				Intent intent = new Intent(
					this.audioService.getStopAction(), null,
					this, this.audioService.getClass());
				this.startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (this.isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(
					this.audioService.getPreviousAction(), null,
					this, this.audioService.getClass());
				this.startService(intent);
			}
			else if (this.playlist != null)
			{
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (this.isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(
					this.audioService.getNextAction(), null,
					this, this.audioService.getClass());
				this.startService(intent);
			}
			else if (this.playlist != null)
			{
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
			// state.
			Playlist.ShuffleMode value = this.getPlaylistMode();
			if (value == Playlist.ShuffleMode.SEQUENTIAL)
			{
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			Playlist.RepeatMode value = this.getRepeatMode();
			switch (value)
			{
				case OFF:
					this.setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	/** Shows the refresh progress, or defers it until the menu item exists. */
	private void showRefreshAction()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		}
		else
			this.startProgressWhenReady = true;
	}

	/** Ends the refresh progress on the refresh menu item. */
	private void hideRefreshAction()
	{
		if (this.refreshMenuItem != null)
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		this.startProgressWhenReady = false;
	}

	//
	// Music Manager related methods
	//

	private void refreshPlaybackUi()
	{
		// The seek bar is looked up on every call, as onStop drops it. When the service plays this
		// playlist, the bar's maximum is the track duration and the position and total time are
		// filled in; the progress loop starts if playing, a listener forwards user seeks, and play
		// or pause is shown. Otherwise the controls reset to zero, the placeholder title and a
		// stopped blink, and the list is redrawn.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

		if (this.seekBar != null)
		{
			if (this.audioService != null && this.isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(this.audioService.getDuration());
					// The title is taken from the service only when no view is cached, there is no
					// status text, or it shows the no-track placeholder, so any other text already
					// shown stays.
					if (this.trackTitleView == null || this.statusText == null ||
						this.statusText.equals(getString(R.string.no_track)))
					{
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					// -1 from the service means the position or duration is unknown and shows as
					// 0:00.
					int pos = audioService.getCurrentPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						this.setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}

					pos = audioService.getDuration();
					if (pos != -1)
						this.setTotalTimeText(TimeFormatter.format(pos));
					else
						this.setTotalTimeText("0:00");

					// If the track is playing, queue up another update in a second.
					if (audioService.isPlaying())
						seekBar.postDelayed(this.progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				// A new listener replaces the old one on each refresh. A user drag seeks the
				// service only while it still plays this playlist, but the time label follows the
				// thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				this.setPlayPauseVisible(this.audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				this.setPlayPauseVisible(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");

				this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Receives the playback service's local broadcasts and updates the controls. Nothing is done
	 * unless the service is playing this activity's playlist, so broadcasts about another playlist
	 * leave the controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Ignore broadcasts unless the service plays the displayed playlist.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action))
			{
				String value = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws for a null or unknown state name, so the extra must hold one
				// of the PlaybackState names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
				switch (state)
				{
					// Paused shows play and starts the blink; Playing restarts the progress loop
					// through refreshPlaybackUi; Stopped zeroes the bar; Preparing shows the new
					// title and resets progress. The list is redrawn after every state change.
					case Paused:
						setPlayPauseVisible(false);
						if (titleBlinker != null)
							titleBlinker.start();
						break;
					case Playing:
						refreshPlaybackUi();
						setPlayPauseVisible(true);
						stopTitleBlink();
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						setPlayPauseVisible(false);
                        stopTitleBlink();

						// A stopped track blanks the title, unless it already shows the no-track
						// placeholder, which is kept.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Preparing:
						// Update the track title
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						setPlayPauseVisible(true);
						stopTitleBlink();

						// Reset the seekbar
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
				    adapter.notifyDataSetChanged();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int p = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(p);
					setCurrentTimeText(TimeFormatter.format(p));
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty or missing text becomes the no-track placeholder. While the service is
				// stopped and a real title is showing, the new text is blanked instead, matching
				// the Stopped case above.
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null &&
					!statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action))
			{
				// nothing to do
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action))
			{
				// A non-null error message replaces the title line.
				final String error =
					intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	/**
	 * Loads the saved playlist if it's not older than the given age.
	 *
	 * @param maxAge Maximum age in milliseconds.
	 */
	private void loadPlaylist(long maxAge)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
		// PlaylistManagerReceiver start an expand.
		Intent intentObj = new Intent(
			"com.dalvitix.dev3.englishaudiobible.Audio34197.PlaylistManager.action.LOAD",
			null,
			Audio34197.this,
			Audio34197_PlaylistManager.class);

		intentObj.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34197_playlist.json");
		intentObj.putExtra(
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);

		startService(intentObj);
	}

	/**
	 * Saves the current playlist.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.dalvitix.dev3.englishaudiobible.Audio34197.PlaylistManager.action.SAVE",
			null,
			Audio34197.this,
			Audio34197_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34197_playlist.json");

		// The playlist is handed over through the manager's static setter before the SAVE intent
		// is sent, the same handoff expandPlaylist uses.
		Audio34197_PlaylistManager.setPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * service's current track selected in it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers set this.playlist to newPlaylist before calling, so the matches check compares
		// the service's list with the new one. If they do not match and the service's list is not
		// even the same playlist, nothing changes and the service keeps its own. Otherwise the
		// service's current track is located in the new list, its playback state copied, and the
		// new list given to the service.
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist serviceList = this.audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepare();
				if (!serviceList.matches(this.playlist))
				{
					if (!serviceList.isSameAs(newPlaylist))
						return;

					// The service's index is kept when it still points at the item the service is
					// playing. Otherwise that item is searched for in the new list, first with
					// indexOf and then by URI; -1 from both means no selection is carried over.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), this.audioService.getCurrentItem()))
					{
						AudioItem current = this.audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						}
						else
							index = -1;
					}
					// An index of -1 or out of range leaves the new list's selection as it was.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Returns whether the cached file exists in the cache service's storage.
	 */
	private boolean cachedFileExists(String fileName)
	{
		// False when the cache service is not bound or the name is null or empty; otherwise checks
		// the path on disk.
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(fileName).exists();
	}

    /**
     * Swaps the play and pause button visibilities based on the passed in value
     * and whether or not the music is actually playing.
     * @param value {@code true} if music is playing, otherwise {@code false}.
     */
    private void setPlayPauseVisible(boolean value)
    {
    	// Pause is shown only while the service actually plays this playlist; in every other case
    	// play is shown, even if the caller passed true.
    	value = value && this.isPlayingCurrentPlaylist();

		if (this.playButton == null)
			this.playButton = (ImageButton)findViewById(R.id.play);
		if (this.playButton != null)
		{
			if (value)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		}

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		if (this.pauseButton != null)
		{
			if (value)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		}

    }

	/**
	 * SHUFFLE only tints the button with the active color; SEQUENTIAL and any other mode restore
	 * the plain shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuf = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuf != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				default:
					shuf.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuf.setColorFilter(this.themeColorInactive, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuf.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS uses the plain icon, both with the
	 * active tint; OFF and anything else use the plain icon with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			switch (mode)
			{
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(this.themeColorInactive, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(this.themeColorInactive, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so quick toggles replace the shown text instead of queuing a toast per
	 * tap. Empty or null messages are ignored.
	 */
	private void showToast(final String message)
	{
		if (message != null && message.length() > 0)
		{
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Sets the total time text next to the duration seekbar.
	 * @param value Value to set the time text
	 */
	private void setTotalTimeText(final String value)
	{
		if (this.totalTimeView == null)
			this.totalTimeView = (TextView)findViewById(R.id.time_total);
		if (this.totalTimeView != null)
			this.totalTimeView.setText(value);
	}

	/**
	 * Sets the current time text next to the duration seekbar.
	 * @param value Value to set the time text
	 */
	private void setCurrentTimeText(final String value)
	{
		if (this.currentTimeView == null)
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		if (this.currentTimeView != null)
			this.currentTimeView.setText(value);
	}

	private void setTrackTitle(String t)
	{
		// statusText is set even when the view is missing; it is what onSaveInstanceState keeps
		// and what other methods compare against the no-track placeholder.
		this.statusText = t;
		if (this.trackTitleView == null)
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		if (this.trackTitleView != null)
			this.trackTitleView.setText(t);
	}

	private void stopTitleBlink()
	{
		// Only acts while currentTimeView is cached; the view is made visible so a blink stopped
		// mid-cycle does not leave the time hidden.
		if (this.titleBlinker != null && this.currentTimeView != null)
		{
			this.titleBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Must match the "PlaylistIsExpandable" literal onCreate reads.
	 */
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

	/**
	 * Background pass over every playlist item that reconciles cache entries with files on disk
	 * and, when the service is bound, with playback. doInBackground returns true when any entry
	 * changed, and onPostExecute then redraws the list unless the task was cancelled. The caller
	 * sets activity before execute, and the scan stops early when cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio34197 activity;

		@Override
		protected void onPostExecute(Object result)
		{
			// The cast relies on doInBackground returning a Boolean on every path.
			final boolean changed = (Boolean)result;

			if (!this.isCancelled() && changed && this.activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
				    adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			Playlist playlist = this.activity.playlist;
			boolean result = false;

			if (playlist != null && this.activity.audioCacheService != null)
			{
				// determine whether to check for file existence on the SD card
				final boolean cacheCheckFileExistence = CacheSettings.isCacheEnabled();
				final boolean cacheUpdateQueued = CacheSettings.isAutoDownloadEnabled();

				if (this.activity.audioService != null)
				{
					boolean isActivePlaylist = this.activity.playlist.isSameAs(
						this.activity.audioService.getPlaylist());
					// When the service plays another playlist, rows are compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem serviceItem = isActivePlaylist ?
						this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = this.activity.playlist.size();
					result = false;
					for (int i = 0; i < count && !this.isCancelled(); i++)
					{
						AudioItem ae = this.activity.playlist.getItem(i);
						if (ae != null)
						{
							String filename = ae.uri;
							boolean isCurrentItem = ae.isSameAs(serviceItem);

							// If the file is in the cache, process its cache state.
							if (this.activity.audioCacheService.hasEntry(filename))
							{
								CacheItem cacheItem = this.activity.audioCacheService.getItem(filename);
								// A cached entry stays cached only if the disk check is on and its
								// file exists; otherwise it is marked as not in the cache.
								if (cacheItem.cached)
								{
									// Finish a pending deletion unless the
									// file is verified to still exist.
									if (!(cacheCheckFileExistence && this.activity.cachedFileExists(cacheItem.fileName)))
									{
										this.activity.audioCacheService.setInCache(filename, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Keep a downloaded item only if its file
									// is verified to exist.
									if (cacheCheckFileExistence && this.activity.cachedFileExists(cacheItem.fileName))
										this.activity.audioCacheService.setInCache(filename, true);
									else
										this.activity.audioCacheService.setState(filename, CacheItem.CacheState.NONE);
									// Both outcomes for a downloaded entry change it, so the list
									// is marked for a redraw.
									result = true;
								}

								// Re-queue queued items, or reset items that
								// are no longer playing.
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded again when auto-download is on,
								// except live streams and items that cannot be downloaded. Entries
								// still marked PLAYING or STREAMING that are not the service's
								// current item on this playlist are set to STOPPED.
								if (cacheUpdateQueued &&
									state == CacheItem.CacheState.QUEUED)
								{
									if (ae.isDownloadable() && !ae.type.isLiveStream())
										this.activity.audioCacheService.download(ae.uri, false);
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!isActivePlaylist || !isCurrentItem))
								{
									this.activity.audioCacheService.setState(filename, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// Mirror the service's state on its current item.
							if (isActivePlaylist && isCurrentItem)
							{
								// The service's current item gets STREAMING or PLAYING while
								// playing and PAUSED while paused; when stopped, the item is
								// skipped and its entry left as is.
								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
										this.activity.audioCacheService.setState(filename, CacheItem.CacheState.STREAMING);
									else
										this.activity.audioCacheService.setState(filename, CacheItem.CacheState.PLAYING);
								}
								else
								{
									if (!this.activity.audioService.isPaused())
										continue;
									this.activity.audioCacheService.setState(filename, CacheItem.CacheState.PAUSED);
								}
								result = true;
							}
						}
					}
				}
				else
				{
					// Without a bound playback service only the disk checks run, and playback
					// states are left untouched.
					final int count = this.activity.playlist.size();
					result = false;
					for (int i = 0 ; i < count && !this.isCancelled(); i++)
					{
						AudioItem ae = this.activity.playlist.getItem(i);
						if (ae != null)
						{
							String filename = ae.uri;
							if (this.activity.audioCacheService.hasEntry(filename))
							{
								CacheItem cacheItem = this.activity.audioCacheService.getItem(filename);
								if (cacheItem.cached)
								{
									if (cacheCheckFileExistence && this.activity.cachedFileExists(cacheItem.fileName))
										continue;
									this.activity.audioCacheService.setInCache(filename, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cacheCheckFileExistence && this.activity.cachedFileExists(cacheItem.fileName))
										this.activity.audioCacheService.setInCache(filename, true);
									else
										this.activity.audioCacheService.setState(filename, CacheItem.CacheState.NONE);
								}
								result = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null)
			{
				final AudioCacheService service = this.activity.audioCacheService;
			}

			// The Boolean is read back in onPostExecute.
			return new Boolean(result);
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the manager's results. A loaded or expanded playlist replaces this.playlist, takes
	 * the stored shuffle and repeat modes, and is synced to the service and the list; a failed
	 * load triggers an expand; an expanding error only hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio34197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Share the loaded playlist with the service unless the
				// service is busy with another playlist.
				boolean updateService = !(Audio34197.this.audioService == null
					|| Audio34197.this.audioService.getPlaylist() != null
					&& !Audio34197.this.audioService.getPlaylist().isSameAs(Audio34197.this.playlist));
				// updateService is computed above before this.playlist is replaced, so isSameAs
				// compares the service's list with the previous local one. It is true when the
				// service is bound and holds no playlist or the same one as before, and false when
				// it is busy with another.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist loadedPlaylist = Audio34197_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					// Modes from the preferences override whatever the loaded playlist carried, so
					// the user's last choice is kept.
					Audio34197.this.playlist = loadedPlaylist;
					Audio34197.this.playlist.repeatMode = repeatMode;
					Audio34197.this.playlist.shuffleMode = shuffleMode;

					Audio34197.this.syncServicePlaylist(Audio34197.this.playlist);

					Audio34197.this.updatePlaylistAdapter();
					Audio34197.this.updateShuffleIndicator(Audio34197.this.getPlaylistMode());
					Audio34197.this.updateRepeatIndicator(Audio34197.this.getRepeatMode());

					// The loaded playlist is written back right away through savePlaylist.
					Audio34197.this.savePlaylist();

					if (updateService)
					{
						// Tell the service the newly loaded playlist.
						Audio34197.this.audioService.setPlaylist(Audio34197.this.playlist);
						Audio34197.this.audioService.startPosition = 0;
					}

					// After refreshing, a service paused on this playlist starts the blink, as in
					// onServiceConnected.
					Audio34197.this.refreshPlaybackUi();
					if (Audio34197.this.audioService != null &&
						Audio34197.this.isPlayingCurrentPlaylist())
					{
						if (Audio34197.this.audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (Audio34197.this.titleBlinker != null)
								Audio34197.this.titleBlinker.start();
						}
					}
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio34197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Run the content expander in order to update the playlist.
				Audio34197.this.expandPlaylist();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio34197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as the loaded case minus the save, since the expand intent already
				// asked the manager to save; the refresh progress is hidden even when no playlist
				// came back.
				boolean updateService = !(Audio34197.this.audioService == null
					|| Audio34197.this.audioService.getPlaylist() != null
					&& !Audio34197.this.audioService.getPlaylist().isSameAs(Audio34197.this.playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist expandedPlaylist = Audio34197_PlaylistManager.getPlaylist();
				if (expandedPlaylist != null)
				{
					Audio34197.this.playlist = expandedPlaylist;
					Audio34197.this.playlist.repeatMode = repeatMode;
					Audio34197.this.playlist.shuffleMode = shuffleMode;

					Audio34197.this.syncServicePlaylist(Audio34197.this.playlist);

					Audio34197.this.updatePlaylistAdapter();
					Audio34197.this.updateShuffleIndicator(Audio34197.this.getPlaylistMode());
					Audio34197.this.updateRepeatIndicator(Audio34197.this.getRepeatMode());

					if (updateService)
					{
						// Tell the service the newly expanded playlist.
						Audio34197.this.audioService.setPlaylist(Audio34197.this.playlist);
						Audio34197.this.audioService.startPosition = 0;
					}
				}

				Audio34197.this.hideRefreshAction();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio34197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio34197.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra tells which operation failed.
				final String playlistError =
					intent.getStringExtra(
						"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (playlistError != null)
				{
					// valueOf throws for a name PlaylistStatus does not know. Only ERROR_EXPANDING
					// has an effect, hiding the refresh progress; load and save errors are ignored
					// here.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistError);
					switch (status)
					{
						case ERROR_EXPANDING:
							Audio34197.this.hideRefreshAction();
							break;
						case ERROR_LOADING:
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
